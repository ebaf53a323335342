package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/*
 * 任意で設定出来る Activity
 * マニフェストのmeta-data タグにアプリ起動の際起動したいActivityのクラス名を指定する
 * key PlayMainActivity value 要起動のActivityクラス名
 */

public class SyronorStartActivity extends Activity {

	private boolean optionRteurn;// authの結果返ってくる
	private SyronorContainer kContainer;// SyronorContainer

	private String pacname; // パッケージ名

	private int versionCode; // バージョンコード
	private String versionName; // バージョン
	private String osVersion; // OSバージョン

	// アプリバージョンチェック状態
	// 0=未実行,1=バージョンチェック実行中,2=チェック完了&最新版&オフライン
	private int appVersionCheck;

	private Activity me;

	private String startAct = "";	// メインアクティビティのクラス名

	// インスタンス
	private final SyronorStartActivity myInstance = this;
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();


	@Override
	public void onStart() {
		super.onStart();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
			}
		});

		Log.d("Activation", "SyronorStartActivity");

		me = this;
		try {

			// マニフェストファイルからメタデータを取得
			ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA);;
			Bundle bundle = ai.metaData;
			startAct = bundle.getString("PlayMainActivity");

			String marketCodeStr = bundle.getString("authCode");
			SyronorContainer.Market marketCode = null;
			if (marketCodeStr.equals("Android")) {	marketCode = SyronorContainer.Market.Android; Log.d("marketCode", "Market.Android");
			} else if (marketCodeStr.equals("Syronor")) {	marketCode = SyronorContainer.Market.Syronor; Log.d("marketCode", "Market.Syronor");
			} else if (marketCodeStr.equals("Auto")) {	marketCode = SyronorContainer.Market.Auto; Log.d("marketCode", "Market.Auto");
			} else if (marketCodeStr.equals("Disabled")) {	marketCode = SyronorContainer.Market.Disabled; Log.d("marketCode", "Market.Disabled");
			} else if (marketCodeStr.equals("Both")) {	marketCode = SyronorContainer.Market.Both; Log.d("marketCode", "Market.Both");
			} else if (marketCodeStr.equals("Yahoo")) {	marketCode = SyronorContainer.Market.Yahoo; Log.d("marketCode", "Market.Yahoo");
			} else if (marketCodeStr.equals("Tstore")) {	marketCode = SyronorContainer.Market.Tstore; Log.d("marketCode", "Market.Tstore");
			}

			if (marketCode == null) {
				return;
			}

			// コンテナ
			kContainer = SyronorContainer.getInstance();

			// コンテナの初期化
			kContainer.init(myInstance, marketCode);

			// 認証がされていない場合
			if (!kContainer.isAuthorized()) {
				kContainer.authorize();
			} else {
				// 認証済
				optionRteurn = true;
				appVersionCheck = 0;	// アプリバージョンチェック状態

				// バージョンチェック
				if(appVersionCheck == 0){
					app_version_check();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			me.finish();
		}

		return;
	}


	/*
	 * キーイベント フックより一番最初のイベント フックされるイベントを無効にすることができるメソッド
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;

		// キーイベント フック
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// フックしたキーイベントがバック ボタンの場合
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				result = false;
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;

	}


    /**
     * 画面消去時イベント
     */
    @Override
    protected void onPause() {

        // このメソッドが呼び出されたら Activity を終了する
        finish();
        super.onPause();
    }


	/********************************************************
	 *
	 * 確認用関数
	 *
	 ********************************************************/


	/**
	 * アプリバージョンチェック
	 */
	private void app_version_check() {

		// アプリバージョンチェック状態を「実行中」に設定
		appVersionCheck = 1;

		// パッケージ取得
		PackageManager pm = getPackageManager();

		boolean error = false;

		pacname = me.getPackageName();

			try {
				try {

					ApplicationInfo applicatioInfo;
					applicatioInfo = me.getPackageManager().getApplicationInfo(
							me.getPackageName(), PackageManager.GET_META_DATA);

				    String multi_pac = applicatioInfo.metaData.getString("multi_package_identifier");
				    if (multi_pac != null) {
				    	pacname =  me.getPackageName() + multi_pac;
				    }

				} catch (PackageManager.NameNotFoundException e1) {
					error = true;
				}//try

				PackageInfo packageinfo = pm.getPackageInfo(getPackageName(), 0);
				versionName  = packageinfo.versionName;	// バージョン取得
				versionCode = packageinfo.versionCode;
				osVersion = Build.VERSION.RELEASE;	// OSバージョン取得
			} catch (Exception e) {
				error = true;
			}

			if(!error){
				SyronorStartActivity.this.runOnUiThread(new Runnable() {
					public void run() {

					new AsyncTask<Void, Void, String>(){

						String message;

						@Override
						protected String doInBackground(Void... params) {

							String url = "https://www.app-publisher.example/smartphone_app_management/ver_check.php";
							HttpClient httpClient = new DefaultHttpClient();
							HttpPost post = new HttpPost(url);

							HttpParams httpParameters = new BasicHttpParams();


							// ArrayListにBasicNameValuePairを格納
							List<NameValuePair> lparams = new ArrayList<NameValuePair>();
							lparams.add(new BasicNameValuePair("current_version", versionName));
							lparams.add(new BasicNameValuePair("current_versioncode", Integer.toString(versionCode)));
							lparams.add(new BasicNameValuePair("os_version", osVersion));
							lparams.add(new BasicNameValuePair("package_name", pacname));

							// 接続のタイムアウト
							HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
							// データ取得のタイムアウト
							HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);

							// タイムアウトを設定したパラメータでクライアントを作成
							httpClient = new DefaultHttpClient(httpParameters);


							try {
								post.setEntity(new UrlEncodedFormEntity(lparams, "UTF-8"));
								HttpResponse res = httpClient.execute(post);
								message = EntityUtils.toString(res.getEntity(), "UTF-8");

								if(res.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
									message = "ERROR";
								}

							} catch (Exception e) {
								message = "ERROR";
							}
							return "";

						}
						protected void onPostExecute(String msg) {
							Log.d("onPostExecute", message);


								if (message.equals("SAME") || message.equals("ERROR") || message.equals("")) {
									// 最新版 or 通信エラー

									// アプリバージョンチェック状態 を「チェック完了」に設定
									appVersionCheck = 2;

									// Activity切り替え
									Class<?> distActivity;
									try {
										distActivity = Class.forName(startAct, false, me.getClassLoader());
										Intent it = new Intent(myInstance, distActivity);
										startActivity(it);
									} catch (Exception e) {
										e.printStackTrace();
										me.finish();
									}

									return;
								} else {

									me.runOnUiThread(new Runnable() {
										public void run() {

											AlertDialog.Builder builder;
											builder = new AlertDialog.Builder(me);
											builder.setTitle("アプリ更新");		// タイトル

											if (message.substring(0, 1).equals("T")) {	// 強制更新

												builder.setMessage("本アプリは新しいバージョンが公開されています。プレイを続行するには最新版をインストールしてください。");
												builder.setPositiveButton("ダウンロードする",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int id) {
														dialog.cancel();

														Uri uri = Uri.parse(message.substring(1));
														Intent i = new Intent(Intent.ACTION_VIEW, uri);
														try {
															me.startActivity(i);
														} catch (Exception e) {
														}

													}
												});

											} else if (message.substring(0, 1).equals("F")) {	// 任意更新

												builder.setMessage("本アプリは新しいバージョンが公開されています。最新版をダウンロードしますか？");
												builder.setPositiveButton("する",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int id) {
														dialog.cancel();

														Uri uri = Uri.parse(message.substring(1));
														Intent i = new Intent(Intent.ACTION_VIEW, uri);
														try {
															me.startActivity(i);
														} catch (Exception e) {
														}

													}
												});

												builder.setNegativeButton("しない",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int id) {
														// アプリバージョンチェック状態 を「チェック完了」に設定
														appVersionCheck = 2;

														// Activity切り替え
														Class<?> distActivity;
														try {
															distActivity = Class.forName(startAct, false, me.getClassLoader());
															Intent it = new Intent(myInstance, distActivity);
															startActivity(it);
														} catch (Exception e) {
															e.printStackTrace();
															me.finish();
														}
													}
												});

											}

											builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
												@Override
												public void onCancel(DialogInterface arg0) {
													me.finish();
												}
											});


											AlertDialog alert = builder.create();
											alert.show();
										}
									});
								}
						}
					}.execute(null, null, null);

					}
				});

			}else{
				// アプリバージョンチェック状態 を「チェック完了」に設定
				appVersionCheck = 2;

				// Activity切り替え
				Class<?> distActivity;
				try {
					distActivity = Class.forName(startAct, false, me.getClassLoader());
					Intent it = new Intent(myInstance, distActivity);
					startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
					me.finish();
				}

			}
	}
}
