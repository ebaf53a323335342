/*
 * Shows a fixed web page inside a dialog, after first checking that the device has an active
 * network and that the page answers over HTTP. When connected, show starts an AsyncTask on the UI
 * thread. The task shows a spinner, sends a GET in the background, then posts either the WebView
 * dialog or a retry dialog back to the UI thread. Every retry button calls show again, so each
 * retry repeats the whole check from the start.
 */
package free.syronor.wws.eofa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class SyronorASCT {
	/**
	 * The same address is fetched once to probe it and then loaded again by the WebView, so a
	 * successful show requests the page twice.
	 */
	private final static String ASCT_URL = "http://www.publisher.example/asct/asct.html";

	/** プライベートコンストラクタ */
	private SyronorASCT() {}

	/**
	 * ASCTページをダイアログ内のWebViewで表示します.<br />
	 * 接続できない時はリトライ用のダイアログを表示します.
	 * @param activity アクティビティ
	 */
	public static void show(final Activity activity) {
		// checkReachable only looks at the active network state, so true does not mean the page
		// can be reached; the GET below decides that.
		if (checkReachable(activity)) {
		    // The AsyncTask is created and executed on the UI thread, so show may be called from
		    // any thread.
		    activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			    		private ProgressDialog progressDialog = null;
			    		
			    		@Override
			    		protected void onPreExecute() {
			    			if (progressDialog != null) {
			    				progressDialog.dismiss();
			    				progressDialog = null;
			    			}
			    			
			    			progressDialog = new ProgressDialog(activity);
			    			progressDialog.setMessage("サイトを開いています");
			    			progressDialog.setIndeterminate(false);
			    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    			progressDialog.show();
			    			
			    			super.onPreExecute();
			    		}
			    		
			    		@Override
			    		protected void onPostExecute(Void result) {
			    			if (progressDialog != null) {
			    				progressDialog.dismiss();
			    				progressDialog = null;
			    			}
			    			
			    			super.onPostExecute(result);
			    		}
				    	
			    		@Override
						protected Void doInBackground(Void... params) {
			    			// A new client is created on each call, and the finally block shuts
			    			// down its connection manager whether the request succeeds, returns an
			    			// error status or throws.
			    			HttpClient httpClient = new DefaultHttpClient();
			    			HttpGet httpGet = new HttpGet(ASCT_URL);
			    			
			    			try {
			    				HttpResponse httpResponse = httpClient.execute(httpGet);
			    				// Any status of 400 or above counts as a failure: 404 or 503 leads
			    				// to the retry dialog, while anything below 400 opens the WebView.
			    				if (httpResponse.getStatusLine().getStatusCode() >= 400) {
			    					// doInBackground runs off the UI thread, so dialogs must be
			    					// posted through runOnUiThread.
			    					activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
							    			new AlertDialog.Builder(activity)
							    				.setTitle("接続エラー")
							    				.setMessage("サイトに接続出来ませんでした")
							    				.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														SyronorASCT.show(activity);
													}
												})
							    				.setNegativeButton(android.R.string.cancel, null)
							    				.create().show();
										}
			    					});
			    				}
			    				else {
			    					activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											WebView webView = new WebView(activity);
											// A plain WebViewClient keeps link navigation inside
											// this WebView instead of handing it to an external
											// browser.
											webView.setWebViewClient(new WebViewClient());
											webView.pageUp(false);
											webView.pageDown(false);
											webView.loadUrl(ASCT_URL);
											
											AlertDialog dialog = new AlertDialog.Builder(activity)
												.setPositiveButton("閉じる", null)
												.create();
											dialog.setView(webView, 0, 0, 0, 0);
											dialog.show();
										}
			    					});
			    				}
			    			}
			    			catch (Exception e) {
			    				// Any exception from execute, such as an unknown host or a
			    				// timeout, gives the same retry dialog as an error status.
			    				e.printStackTrace();
			    				activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
						    			new AlertDialog.Builder(activity)
						    				.setTitle("接続エラー")
						    				.setMessage("サイトに接続出来ませんでした")
						    				.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													SyronorASCT.show(activity);
												}
											})
						    				.setNegativeButton(android.R.string.cancel, null)
						    				.create().show();
									}
			    				});
			    			}
			    			finally {
			    				httpClient.getConnectionManager().shutdown();
			    			}
			    			
							return null;
						}
			        };
			        task.execute();
				}
			}); 
		}
		else {
			// With no active network, no request is made and the message asks the user to check
			// the device settings.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
	    			new AlertDialog.Builder(activity)
	    				.setTitle("接続エラー")
	    				.setMessage("ネットワークに接続できません\n端末の設定を確認して下さい")
	    				.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								SyronorASCT.show(activity);
							}
						})
	    				.setNegativeButton(android.R.string.cancel, null)
	    				.setCancelable(true)
	    				.create().show();
				}
			});
		}
	}

	/**
	 * インターネットに接続出来るかチェックします.
	 * @param context	コンテキスト
	 * @return			接続出来る時はtrue, 出来ない時はfalse
	 */
	private static boolean checkReachable(Context context) {
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		// A null NetworkInfo means there is no active network, which counts as unreachable.
		return networkInfo != null ? networkInfo.isConnected() : false;
	}
}
