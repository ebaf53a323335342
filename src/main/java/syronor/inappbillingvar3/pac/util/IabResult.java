/*
 * Wraps a billing response code together with a readable message and a separate code-specific
 * error name. Both strings are fixed in the constructor. Success means only code 0; any other code
 * counts as failure.
 */
package syronor.inappbillingvar3.pac.util;

public class IabResult {
    int mResponse;
    String mMessage;
    
    String mAPI2ErrorMessage;
    
    public IabResult(int response, String message) {
        mResponse = response;
        // A blank or null message is replaced by the code's description; otherwise the description
        // is appended, e.g. "timeout" becomes "timeout (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
        mAPI2ErrorMessage = errorMessageFromErrorCode( response ); 
    }			

	/**
	 * Codes -1005 and 1 both map to the user-cancelled name. Code 0, code 2 and any other unlisted
	 * code give an empty string.
	 */
	private String errorMessageFromErrorCode( int code ) {
		String message = "";
		
		switch ( code ) {
		case -1005:
			message = "BILLINGERROR_USER_CANCELED";
			break;
		case -1004:
			message = "BILLINGERROR_NOTREPUEST";
			break;
		case -1003:
			message = "BILLINGERROR_VERIFICATION_FAILED";
			break;
		case -1002:
			message = "NOTPAY";
			break;
		case -1001:
			message = "NOTACCESS";
			break;
			
		case 1:
			message = "BILLINGERROR_USER_CANCELED";
			break;
		case 3:
			message = "BILLINGERROR_RESULT_BILLING_UNAVAILABLE";
			break;
		case 4:
			message = "BILLINGERROR_RESULT_ITEM_UNAVAILABLE";
			break;
		case 5:
			message = "BILLINGERROR_RESULT_DEVELOPER_ERROR";
			break;
		case 6:
			message = "BILLINGERROR_RESULT_ERROR";
			break;
		case 7:
			message = "BILLINGERROR_ITEM_ALREADY_OWNED";
			break;
		case 8:
			message = "BILLINGERROR_ITEM_NOT_OWNED";
			break;
		default:
			message = "";
			break;
			
		}
		
		return message;
	}

    
    public int getResponse() { return mResponse; }
    public String getMessage()  { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
    
    public String getAPI2ErrorMessage() { return mAPI2ErrorMessage; }

}
