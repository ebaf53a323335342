/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and delivers the body text to an
 * overridable dataLoad on the UI thread. The constructor builds a DefaultHttpClient with 30-second
 * timeouts. After execute(), doInBackground calls dataLoad_start, then getData or postData
 * depending on postFlag, and stores the text in returnStr. onPostExecute shuts the client down
 * before calling dataLoad. For POST, fields are added with postData_set before execute;
 * free_httpres stops both the client and the task.
 */
package syronor.sample.pac.ausp.http;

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

//通信取得用クラス
public class httpres extends AsyncTask<String, Integer, Long> {

	Context context;
	/**
	 * GET failures return this empty string, while postData returns "IOException", so callers of
	 * the GET path treat "" as failure.
	 */
	private static final String ERROR_CODE = "";// getData失敗時の戻り値
	/**
	 * Written on the background thread and read in onPostExecute after AsyncTask hands the result
	 * over.
	 */
	public String returnStr = "";// データ格納用String
	List<NameValuePair> nameValuePair;// Key.Value 格納用
	boolean postFlag;// http処理フラグ
	HttpClient httpclient;// httpクライアント

	// コンストラクタ 1-httpres呼び出しコンテキスト 2-URL 3-処理種類（trueではpostData()、falseではgetData()を呼びます)
	public httpres(Context con, String sUrl, boolean postflag) {
		postFlag = postflag;
		context = con;
		url = sUrl;
		// Created here so that postData_set and postData always have a list to work with.
		if (nameValuePair == null) {
			nameValuePair = new ArrayList<NameValuePair>(1);
		}// Listのインスタンスが無ければインスタンス作成

		httpClient_set();
	}

	String url;

	public void postData_set(String key, String dat) {// データの予約用配列に値を追加する。
		if (nameValuePair == null) {
			nameValuePair = new ArrayList<NameValuePair>(1);
		}
		nameValuePair.add(new BasicNameValuePair(key, dat));
	}

	/**
	 * Cancelling the task before it finishes means AsyncTask skips onPostExecute, so dataLoad is
	 * not called for that request.
	 */
	public void free_httpres() {// http接続を停止・asyncTaskを停止
		httpClient_stop();
		cancel(true);
	}

	// -------------------------------------------------------------
	// 以下必要に応じてオーバーライドするメソッドです
	// -------------------------------------------------------------
	public void dataLoad_start() {
	}

	public void dataLoad(String resStr) {
	}

	// -------------------------------------------------------------

	@Override
	protected Long doInBackground(String... arg0) {//タスク処理
		Log.i("httpres", "doInBackground");
		// Runs on the background thread, so overrides must not touch views.
		dataLoad_start();
		String reponsStr;
			if (postFlag) {
				reponsStr = postData();
			} else {
				reponsStr = getData();
			}
			returnStr = reponsStr;
		Log.i("httpres", "miss");
		// The Long result is unused; the body travels through returnStr instead.
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		Log.i("httpres", "onPostExecute");
		// The client is shut down before dataLoad, so the callback may start a new request.
		free_httpres();
		dataLoad(returnStr);
	}

	// -------------------------------------------------------------
	// HttpClient情報
	public void httpClient_set() {
		httpClient_stop();
		httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		// Connect and read timeouts are each 30000 ms, i.e. 30 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
	}

	public void httpClient_stop() {
		if (httpclient != null) {
			httpclient.getConnectionManager().shutdown();
			httpclient = null;
		}
	}

	// -------------------------------------------------------------
	// 内部処理

	// 0=getData用
	public String getData() {
		try {
			String sReturn = "";
			Log.i("getData", "try");
			HttpGet objGet = new HttpGet(url);
			HttpResponse objResponse = httpclient.execute(objGet);
			// Statuses below 400 have their body read; any other status returns "".
			if (objResponse.getStatusLine().getStatusCode() < 400) {// 送信成功してるか
				Log.i("getData", "access"
						+ objResponse.getStatusLine().getStatusCode());
				InputStream objStream = objResponse.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				String sLine = "";
				// readLine drops line breaks, so a body of "a\nb" comes back as "ab".
				while ((sLine = objBuf.readLine()) != null) {
					objJson.append(sLine);
				}
				sReturn = objJson.toString();
				objStream.close();
			}
			return sReturn;

		} catch (IOException e) {
			Log.d("error", "" + e);
		}
		return ERROR_CODE;
	}

	// 1=postData用
	public String postData() {
		try {
			String sReturn = "";
			Log.i("postData", "try");
			HttpPost httppost = new HttpPost(url);
			// Form fields queued with postData_set are sent as a URL-encoded body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() < 400) {// 送信成功してるか
				Log.i("postData", "access"
						+ response.getStatusLine().getStatusCode());
				InputStream objStream = response.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				String sLine = "";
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
		// Returned after an IOException, which differs from the "" returned for a status of 400 or
		// above.
		return "IOException";
	}

}
