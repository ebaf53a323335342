/*
 * Runs a purchase check on a background thread. It posts the public key, the signed data and the
 * signature as form fields to a remote endpoint and treats a reply body of exactly "OK" as
 * verified. doInBackground turns that outcome into a Long, 1 for verified and 0 otherwise. The
 * strings passed to execute are ignored, so all input comes from the constructor.
 */
package syronor.inappbillingvar3.pac.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SyronorServerVerifier extends AsyncTask<String, Integer, Long> {

	static final String TAG = "SyronorServerVerifier";

	Context mContext;
	String mPublicKey;
	String mData;
	String mSignature;

	public SyronorServerVerifier(Context context, String base64PublicKey, String signedData, String signature) {
		mContext   = context;
		mPublicKey = base64PublicKey;
		mData      = signedData;
		mSignature = signature;
	}

	/**
	 * This makes a blocking network call, so it runs from doInBackground and not on the main
	 * thread. Protocol and I/O errors are only logged and give false.
	 */
	private boolean verifyPurchase() {
		boolean result = false;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://api.example/app/item/in_app_verify.php");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("pk", mPublicKey));
			nameValuePairs.add(new BasicNameValuePair("data", mData));
			nameValuePairs.add(new BasicNameValuePair("sig", mSignature));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			String answer = EntityUtils.toString(response.getEntity());
			Log.i(TAG, "response:" + answer);
			// The match is exact and case-sensitive: a reply of "ok" or "OK\n" counts as not
			// verified.
			if (answer.equals("OK")) { result = true; }
		} catch (ClientProtocolException e) {
			Log.i(TAG, "error:" + e.getMessage());
		} catch (IOException e) {
			Log.i(TAG, "error:" + e.getMessage());
		}
		return result;
	}	

	@Override
	protected Long doInBackground(String... params) {
		Long result = (long) 0;
		if (verifyPurchase()) { result =(long) 1; }
		return result;
	}
}
