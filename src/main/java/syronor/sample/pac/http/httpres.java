/*
 * Runs one HTTP GET or form-encoded POST on an AsyncTask worker thread and hands the response body
 * to dataLoad, which subclasses override, on the UI thread. The constructor builds the client,
 * postData_set queues POST fields before execute, and doInBackground picks getData or postData by
 * the flag. It then stores the text in returnStr and shuts the client down, so each instance
 * serves a single request.
 */
package syronor.sample.pac.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class httpres extends AsyncTask< String, Integer, Long > {
	Context context;
	String url;
	HttpClient httpclient;

	boolean postFlag;
	List<NameValuePair> nameValuePair;
	/**
	 * Carries the response text from doInBackground to onPostExecute; it stays empty when the
	 * status is 400 or more or a GET fails with an IOException.
	 */
	public String returnStr = "";
	
	private static final String TAG="httpres";

	public httpres(Context _context,String _url,boolean postflag){
		//POSTリクエストか，通常のGETリクエストかのフラグ
		postFlag = postflag;
		context = _context;
		url = _url;
		if(nameValuePair==null){
			//POSTデータのバッファ
			nameValuePair = new ArrayList<NameValuePair>( 1 );
		}
		httpClient_set();
	}
	public void postData_set(String key,String dat){
		//POSTデータをセット（key=datのパラメータを1つセットする）
        if(nameValuePair==null){
			nameValuePair = new ArrayList<NameValuePair>( 1 );
		}
	    nameValuePair.add( new BasicNameValuePair( key, dat ));
	}
	public void free_httpres(){
		cancel(true);
	}
	public void dataLoad_start(){
		//ダウンロード開始時に呼ばれる
	}
	public void dataLoad( String resStr ) {
		//ダウンロード完了時に呼ばれる
	}
	@Override
	protected Long doInBackground( String... arg0 ) {
		Log.i(TAG, "doInBackground");
		String reponsStr;

		// This hook runs on the worker thread, so overrides must not touch views.
		dataLoad_start();
		
		//----------------
		// 通信処理
		//----------------
		if(postFlag){
			reponsStr = postData();
		}else{
			reponsStr = getData();
		}
		returnStr = reponsStr;

		Log.i(TAG,"miss");
		
		// Releases the connections once the body has been read, and leaves httpclient null.
		httpClient_stop();
		
		return null;

	}
	@Override
	protected void onPostExecute( Long result ) {
		Log.i(TAG, "onPostExecute");
		// Runs on the UI thread after doInBackground returns, so dataLoad gets returnStr on the UI
		// thread.
		free_httpres();		
		dataLoad(returnStr);

	}


	//http関連開始
	public void httpClient_set(){
		// Shuts down any earlier client so its connections are released before the field is
		// replaced.
		httpClient_stop();
            httpclient = new DefaultHttpClient();
            HttpParams params = httpclient.getParams();

            // タイムアウト
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            // WebViewと同じユーザーエージェントを使う
            WebView webview = new WebView(context);
            params.setParameter(CoreProtocolPNames.USER_AGENT, webview.getSettings().getUserAgentString() );
	}

	//http関連終了
	public void httpClient_stop(){
		if( httpclient != null ) {
			httpclient.getConnectionManager().shutdown();
			httpclient = null;
		}
	}

	// httpデータ取得
	public String getData(){
		String sReturn = "";
		try {
			Log.i(TAG, "getData: try");

			HttpGet objGet = new HttpGet(url);
			HttpResponse objResponse = httpclient.execute(objGet);

			// Any status below 400, including redirects, counts as success; otherwise the body is
			// not read and an empty string is returned.
			if(objResponse.getStatusLine().getStatusCode() < 400){
				Log.i(TAG, "getData: access "+objResponse.getStatusLine().getStatusCode());
				InputStream objStream = objResponse.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				String sLine;
				// readLine drops line terminators, so a body of a, newline, b comes back as "ab".
				while((sLine = objBuf.readLine()) != null) {
					objJson.append(sLine);
				}
				sReturn = objJson.toString();
				objStream.close();
			}
		} catch(IOException e) {
			Log.d(TAG, "error: " + e);
		}
		return sReturn;
	}

	// httpデータPOST
	public String postData(){
		String strResult = "";
		try{
			Log.i( TAG, "postData: try");

			// POSTデータ作成
			HttpPost httppost = new HttpPost( url );	//URL
			// Sends every pair queued by postData_set as a URL-encoded form body; with no pairs
			// the body is empty.
			httppost.setEntity( new UrlEncodedFormEntity( nameValuePair ));
			// POSTデータの送信
			HttpResponse response = httpclient.execute( httppost );

			if(response.getStatusLine().getStatusCode() < 400){
				Log.i(TAG, "postData: access "+response.getStatusLine().getStatusCode());
				
				InputStream objStream = response.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
								
				StringBuilder objJson = new StringBuilder();
				String sLine;
				while((sLine = objBuf.readLine()) != null) {
					objJson.append(sLine);
				}
				strResult = objJson.toString();
				objStream.close();
			}
		} catch(IOException e) {
			Log.i(TAG, "error: " + e.getMessage());
			e.printStackTrace();
			// Unlike getData, a failure returns the literal text "IOException" rather than an
			// empty string, so callers must check for that value.
			strResult="IOException";
		}
		return strResult;
	}

	
}
