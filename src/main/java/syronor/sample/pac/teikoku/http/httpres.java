/*
 * Runs one HTTP GET or POST on an AsyncTask background thread, using its own DefaultHttpClient
 * with 30-second connect and read timeouts. Callers subclass it and override dataLoad_start, which
 * runs on the background thread before the request, and dataLoad, which runs on the UI thread with
 * the body after the client is shut down. A POST body is form-encoded from the pairs added with
 * postData_set before execute. Failures come back as strings: a GET failure becomes empty, a POST
 * failure becomes "IOException", and a status of 400 or more gives an empty body.
 */
package syronor.sample.pac.teikoku.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class httpres extends AsyncTask<String, Integer, Long>{

	private static final String ERROR_CODE = "";
	HttpClient httpclient;
	Context context;
	String url;
	public String returnStr;
	boolean postFlag;


	/**
	 * 【コンストラクタ】
	 * @param cont context
	 * @param sUrl 接続先URL
	 * @param postflag trueならPOST、falseならGET
	 */
	public httpres(Context cont,String sUrl,boolean postflag){
		returnStr = "";
		postFlag = postflag;
		context = cont;
		url = sUrl;
		// The list field has no initializer, so it is still null here and is created once per
		// instance.
		if(nameValuePair == null){
			nameValuePair = new ArrayList<NameValuePair>(1);
		}

		// httpClient_set shuts down any existing client before making a new one.
		httpClient_set();
	}

	public void postData_set(String key,String dat){
		if(nameValuePair == null){
			nameValuePair = new ArrayList<NameValuePair>(1);
		}
		nameValuePair.add(new BasicNameValuePair(key,dat));
	}

	/**
	 * Called from onPostExecute before dataLoad, so the client is already gone when the result is
	 * handed over; each request needs a new instance, because an AsyncTask runs only once.
	 */
	public void free_httpres(){
		httpClient_stop();
		cancel(true);
	}


	public void dataLoad_start(){}

	public void dataLoad(String p){}

	/**
	 * 【スレッド処理開始＞通信実行】
	 * @param arg0 ダミー
	 * @return なし
	 */
	@Override
	protected Long doInBackground(String... arg0) {

		Log.i("httpres","doInBackground");
		dataLoad_start();

		String reponsStr;


		if(postFlag){
			reponsStr = postData();
		}else{
			reponsStr = getData();
		}
		// Set on the background thread and read in onPostExecute after the task finishes; a null
		// from getData becomes ERROR_CODE.
		returnStr = reponsStr != null ? reponsStr : ERROR_CODE;

		Log.i("httpres","miss");

		// The Long result is not used; the body travels in returnStr.
		return null;

	}

	/**
	 * 【onPostExecute処理＞取得結果を渡す】
	 * @param result 未使用
	 */
	@Override
	protected void onPostExecute(Long result) {
		Log.i("httpres", "onPostExecute");

		free_httpres();
		dataLoad(returnStr);
	}



	public void httpClient_set(){
		// HTTP取得インスタンス作成
		httpClient_stop();

		httpclient = new DefaultHttpClient();
		final HttpParams httpParams = httpclient.getParams();
		// Both timeouts are 30000 ms, or 30 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);


	}

	public void httpClient_stop(){
		if(httpclient != null){
			httpclient.getConnectionManager().shutdown();
			httpclient = null;
		}
	}


	/**
	 * 【HTTPAccess】GETでデータを取得する
	 * @return レスポンス文字列、エラー時はnull
	 */
	public String getData(){

		// レスポンス結果

		try {
			String sReturn = "";
			Log.i("getData", "try");


			// GETリクエスト作成
			HttpGet objGet = new HttpGet(url);
			// リクエスト実行
			HttpResponse objResponse = httpclient.execute(objGet);
			// A status of 400 or more returns an empty string, not null, so dataLoad sees it the
			// same way as an empty body.
			if ((objResponse.getStatusLine().getStatusCode()) < 400) {
				Log.i("getData", "access" + objResponse.getStatusLine().getStatusCode());
				InputStream objStream = objResponse.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				String sLine;
				// readLine drops line breaks, so "a\nb" comes back as "ab".
				while ((sLine = objBuf.readLine()) != null) {
					objJson.append(sLine);
				}
				sReturn = objJson.toString();
				objStream.close();
			}

			return sReturn;
		} catch (IOException e) {
			Log.d("error", e + "");
		}

		return null;
	}


	/**
	 * 【HTTPAccess】POSTでデータを送信する
	 * @return レスポンス文字列、エラー時は"IOException"
	 */
	public String postData(){

		// レスポンス結果

		try {
			String sReturn = "";
			Log.i("postData", "try");

			HttpPost httppost = new HttpPost(url);
			// The entity constructor can throw UnsupportedEncodingException, an IOException, which
			// the catch below handles.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
			HttpResponse response = httpclient.execute(httppost);


			if ((response.getStatusLine().getStatusCode()) < 400) {

				Log.i("postData", "access" + response.getStatusLine().getStatusCode());

				InputStream objStream = response.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				String sLine;
				while ((sLine = objBuf.readLine()) != null) {
					objJson.append(sLine);
				}
				sReturn = objJson.toString();
				objStream.close();
			}
			return sReturn;

		} catch (IOException e) {

			Log.i("postData", "null2");
			e.printStackTrace();

		}

		// This literal reaches dataLoad unchanged, so callers must compare against it to detect a
		// POST failure.
		return "IOException";
	}
	List<NameValuePair> nameValuePair;
}
