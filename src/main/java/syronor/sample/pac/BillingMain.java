/*
 * Asks a payment-check endpoint, using the package name and a stored user ID, what the user has
 * paid for, then passes the outcome to item_Get, notBilling or biillingError, which have empty
 * bodies here. start_Billing records the item code and calls payInfo. payInfo sends the request,
 * and its dataLoad callback parses the reply and calls pay_result or payInfo_error. http_flag
 * carries state between calls: an unchanged, empty result first launches the purchase activity,
 * and the next unchanged result reports notBilling instead of launching it again.
 */
package syronor.sample.pac;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import syronor.sample.pac.http.httpres;
import syronor.sample.pac.inapp.syronorBillingAct;
import syronor.sample.pac.inapp.savePreData;

public class BillingMain {

    private Activity act;
    private boolean http_flag;
    /**
     * Holds the last download-item string the server returned; pay_result compares against it to
     * detect that nothing changed.
     */
    private String dlContent;
    private String item = "";
    private String pacName;

    private httpres http;

    public BillingMain(Activity activity, String dl_code ) {

        act = activity;
        http_flag = true;
        dlContent = dl_code;
        pacName = act.getPackageName();

    }

	public void item_Get(int point, String[] dlitem, String dlrespons, String[] flagitem) {

	}

	public void notBilling() {

	}

	public void biillingError(String errorcode) {

	}

	public void start_Billing( String item_code ) {
		item = item_code;
		payInfo();
	}

    public void payInfo() {

        String payInfo;

        // Frees any earlier request first, so only one request is outstanding at a time.
        if (http != null) { http.free_httpres(); http = null; }
        savePreData dat = new savePreData(act,pacName);
        String uid = dat.resUuid();
        payInfo = "https://api.example/app/item/paymentcheck.php?";
        payInfo = payInfo + "pname=" + pacName + "&" + "u_id=" + uid ;

        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(act.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no network, which leads to the
            // "NOTACCESS" error.
            if(nInfo != null && nInfo.isConnected()){
	            if(!uid.equals("")){
	                http = new httpres(act, payInfo, false) {
		                    // Response is "point[:DATAOK1...][:DATAOK2...]"
		                    public void dataLoad(String serch) {
		                        // For example, "3:DATAOK1a,b:DATAOK2c" gives point 3, data1
		                        // "DATAOK1a,b" and data2 "DATAOK2c"; "0:DATAOK2x" sets only data2.
		                        // A third part is checked only when the second part holds DATAOK1.
		                        String[] payDat = serch.split(":",0);
		                        int len = payDat.length;
		                        boolean result_flag = true;
		                        String data1 = "";
		                        String data2 = "";
	
		                        int point = payPoint_re(payDat[0]);
		                        // A non-numeric first part reports an error with the whole reply
		                        // as the code.
		                        if( point == -1){
		                            result_flag = false;
		                            payInfo_error(serch);
		                        }else{
		                            if(len>1){
		                                if(payDat[1].indexOf("DATAOK1") != -1){
		                                    data1 = payDat[1];
		                                    if(len>2){
		                                        if(payDat[2].indexOf("DATAOK2") != -1){
		                                            data2 = payDat[2];
		                                        }else{
		                                            result_flag = false;
		                                            payInfo_error(serch);
		                                        }
		                                    }
		                                }else if(payDat[1].indexOf("DATAOK2") != -1){
		                                    data2 = payDat[1];
		                                }else{
		                                    result_flag = false;
		                                    payInfo_error(serch);
		                                }
		                            }
		                        }
		                        if( result_flag){
		                            pay_result(point, data1, data2);
		                        }
	
		                        return;
	                    }
	                };
	                http.execute(new String[]{"start"});
	            }else{
	                // With no user ID there is nothing to look up, so the purchase activity opens
	                // directly, and the flag is cleared so a later unchanged result goes to
	                // notBilling.
	                http_flag = false;
	                access_Activity();
	            }
            }else{
                payInfo_error("NOTACCESS");
            }
    }

    /**
     * Returns -1 for a non-numeric string, so a server value of "-1" is also treated as an error.
     */
    public int payPoint_re(String code) {

        String result_code = code;
        int i = -1;
    	
    	try {
    			
    			i = Integer.parseInt(result_code);
  
    		} catch (NumberFormatException e) {}
    		
    		return i;
    }

    public void pay_result(int point, String item1, String item2 ){

        int Point = point;
        String dlitem = item1;
        String flagitem = item2;

        String[] dataok1;
        String[] dataok2;

        // Point 0, the same download string and no flag items mean nothing has changed; the flag
        // decides whether this is the first such result (launch the purchase screen) or the one
        // after it (notBilling).
        if( Point==0 && dlitem.equals(dlContent) && flagitem.equals("")){
            if(http_flag){
                http_flag = false;
                access_Activity();
            }
            else{
                http_flag = true;
                notBilling();
            }
        }else{
            dlContent = dlitem;
            // An empty flag string splits into one empty element, not an empty array.
            dataok1 = dlitem.split(",", 0);
            dataok2 = flagitem.split(",", 0);

			http_flag = true;
			item_Get( Point, dataok1, dlitem, dataok2);
        }

        return;
    }

    public void payInfo_error(String code) {

        String error = code;
        // The flag is reset so the next unchanged result launches the purchase screen again.
        http_flag = true;
        biillingError(error);

        return;
    }

    public void access_Activity(){

        Intent i = new Intent(act.getApplicationContext(), syronorBillingAct.class);
        // The item is the code given to start_Billing, or "" when payInfo was called directly.
        i.putExtra("SYRONOR_ITEM_ID",item);
        act.startActivityForResult(i, 0);
        return;
    }
}
