/*
 * Asks a remote server whether the calling app's package and a per-device id have paid, and
 * reports the outcome through overridable callbacks. start_Billing decides which id to use. For
 * packages containing ".ausp" it reads the id stored in SharedPreferences; if none is stored,
 * uuidGet fetches one, saves it and calls start_Billing again. payInfo sends the check through
 * httpres and splits the colon-separated reply into a point value and optional DATAOK1/DATAOK2
 * parts. pay_result then routes these to item_Get, notBilling, a store page in the browser, or
 * biillingError; results arrive only after the network reply.
 */
package syronor.sample.pac.ausp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import syronor.sample.pac.ausp.http.httpres;

//課金システムです。このクラスを導入してください
public class BillingMain_syronor {
	//--------------注意事項----------------
	//このクラスはネットワーク接続しないと結果を返しません
	//---------------------------------------
	private static final String KEY = "PAYLIB_KEY";//SharedPreferences名
	/**
	 * Key in the "PAYLIB_KEY" preferences file; uuidSav writes it and start_Billing reads it back,
	 * with "" meaning no id stored yet.
	 */
	private static final String UID_KEY = "UUID_KEY";//uuid 保存キー
	private static final String UID_URL = "http://android.vendor.example/app/item/getuuid.php?";// uuid 取得用URL
	
	private String dev_name;//機種名前格納変数　
	private Activity act;//　ActivityのContextオブジェクト
	private httpres http;// 通信用クラス
	/**
	 * Editor and reader both come from the same preferences file opened in the constructor.
	 */
	SharedPreferences.Editor e;//  ローカル変数セッターオブジェクト
	SharedPreferences pref;//　ローカル変数ゲットオブジェクト
	/**
	 * Set by the constructor, then replaced for ".ausp" packages by the stored id in start_Billing
	 * or by a fetched id in uuidGet.
	 */
	private String uid;//　uuid
	private String pacName;//　パッケージネーム格納変数
	/**
	 * pay_result compares against this, and payInfo overwrites it with the DATAOK1 part of each
	 * reply that has one.
	 */
	private String dlContent;//　ダウンロードコンテンツフラグ文字列
	/**
	 * Set by start_Billing and read by pay_result and syronorBrowser, so start_Billing must run
	 * before any reply is handled.
	 */
	private String item;// storeを読み込む時に使う変数
	/**
	 * Alternates on free results: the first one with a non-empty item opens the store and clears
	 * it, the next calls notBilling and sets it again.
	 */
	public boolean http_flag;// trueの時はストアをブラウザで開く

	//コンストラクタ
	//Activity act	:この変数には呼び出し元Activityを渡します
	//String dl_code:ダウンロードコードを渡します
	//String uuid　　:このクラスで使う管理用ID
	public BillingMain_syronor(Activity obj, String dl_code, String uuid) {
		Log.i("BillingMain_syronor", "BillingMain_syronor_con");
		act = obj;
		http_flag = true;
		dlContent = dl_code;
		uid = uuid;

		pacName = act.getPackageName();
		Log.i("pacName", "pacName = " + pacName);

		String en_str = "";
		try {
			// Encoded so the model name can go into the uuidGet query string; if encoding fails,
			// dev_name stays "".
			en_str = URLEncoder.encode(Build.MODEL, "utf-8");// 機種名取得＆置換
		} catch (UnsupportedEncodingException e) {
			Log.d("error", "" + e);
		}
		dev_name = en_str;
		pref = obj.getSharedPreferences(KEY,
				Activity.MODE_PRIVATE);
		e = pref.edit();
	}
	
	//アイテム取得処理　
	//int point :サーバーから返されたポイント値
	//String[] dlitem　:DATAOK1データをカンマで分割した配列
	//String dlrespons　:分割前のDATAOK1データ
	//String[] flagitem　:DATAOK2データをカンマで分割した配列
    public void item_Get(int point,String[] dlitem,String dlrespons,String[] flagitem){
    	}
	
	//未課金処理
    public void notBilling(){}
		
	//課金に失敗したとき用
	//void biillingError　:エラーコードを渡します
	public void biillingError(String err_code) {}
	
	//アイテム番号を元に課金処理を行う
	public void start_Billing(String item_code) {
		Log.i("start_Billing", "item_code = " + item_code);
		Log.i("start_Billing", "pacName = " + pacName);
		Log.i("start_Billing", "name = " + pacName.indexOf(".ausp"));
		item = item_code;
		// Only ".ausp" packages use the stored or server-issued id; others keep the uuid passed to
		// the constructor.
		if (pacName.indexOf(".ausp") != -1) {
			uid = pref.getString(UID_KEY, "");
			Log.i("start_Billing", "true");
			Log.i("uid=", uid);
			if (uid.equals("")) {
				Log.i("uid", "UIDGET");
				uuidGet();
			} else {
				Log.i("uid", "payInfo");
				payInfo();
			}
		} else {
			Log.i("start_Billing", "false");
			payInfo();
		}
	}

	//pakcagename uuidを元に支払い済みかを判定する 
	public void payInfo() {
		// Shuts down and cancels any earlier request, so this instance has at most one request
		// running.
		if (http != null) {
			http.free_httpres();
			http = null;
		}
		String url = "http://android.vendor.example/app/item/paymentcheck.php?";
		url += "pname=" + pacName;
		url += "&u_id=" + uid;

		ConnectivityManager cm = (ConnectivityManager) act
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()) {
			http = new httpres(act, url, false) {
				public void dataLoad(String resStr) {
					// Reply shape is "point[:part[:part]]"; for "5:DATAOK1,a" the point is 5,
					// data1 is "DATAOK1,a" and data2 is "".
					String[] payDat = resStr.split(":", 0);
					int len = payDat.length;
					String data1 = "";
					String data2 = "";
					boolean resultFlag = true;

					// An empty or non-numeric first part, and also a literal "-1", reports the
					// whole reply as the error code.
					int point = payPoint_re(payDat[0]);
					if (point == -1) {//pointデータが不正だった場合のエラー処理用
						resultFlag = false;
						payInfo_error(resStr);
					} else {
						if (len > 1) {
							if (payDat[1].indexOf("DATAOK1") != -1) {
								data1 = payDat[1];
								dlContent = payDat[1];
								// A third part is only examined after a DATAOK1 part, and it must
								// contain DATAOK2.
								if (len > 2) {
									if (payDat[2].indexOf("DATAOK2") != -1) {
										data2 = payDat[2];
									} else {
										resultFlag = false;
										payInfo_error(resStr);
									}
								}
							} else {
								// When the second part is not DATAOK1, it must be DATAOK2 instead.
								if (payDat[1].indexOf("DATAOK2") != -1) {
									data2 = payDat[1];
								} else {
									resultFlag = false;
									payInfo_error(resStr);
								}
							}
						}
					}

					if (resultFlag) {
						pay_result(point, data1, data2);
					}
				}
			};
			http.execute("start");
		} else {
			payInfo_error("NOTACCESS");//ネットワークエラー
		}
	}
	
	// 数値に変換できなければ-1を返す
	public int payPoint_re(String code) {
		String result_code = code;
		int p_int = -1;
		try {
			p_int = Integer.parseInt(result_code);
		} catch (NumberFormatException e) {

		}
		return p_int;
	}

	// 引数1 ポイント値
	// 引数2 DATAOK1データ
	// 引数3 DATAOK2データ
	public void pay_result(int point, String item1, String item2) {
		int Point = point;
		String dlitem = item1;
		String flagitem = item2;
		// Free-result case: point 0 with no DATAOK2 part; when a DATAOK1 part exists it always
		// matches, because payInfo has just copied it into dlContent.
		if (Point == 0 && dlitem.equals(dlContent) && flagitem.equals("")) {
			if (http_flag && !item.equals("")) {
				http_flag = false;
				syronorBrowser();
			} else{
				http_flag = true;
				notBilling();
				}
		} else {
			// Splitting "" yields [""], so item_Get always receives arrays of at least one
			// element.
			String[] dataok1 = dlitem.split(",", 0);
			String[] dataok2 = flagitem.split(",", 0);
			http_flag = true;
			item_Get(Point, dataok1, dlitem, dataok2);
		}
	}

	/**
	 * All failure paths, both network and reply format, reach biillingError through here.
	 */
	public void payInfo_error(String code) {
		biillingError(code);
	}
	
	private void syronorBrowser() {// URLリンク呼び出し
		// Item code, package and id are appended as they are, without URL encoding.
		String accessUrl = "http://android.vendor.example/app/item/store.php?" + "item_code=" + item + "&pname="
				+ pacName + "&u_id=" + uid;
		Log.i("syronorBrowser", accessUrl);
		Uri uri = Uri.parse(accessUrl);
		Intent acessIntent = new Intent(Intent.ACTION_VIEW, uri);
		act.startActivity(acessIntent);
	}
	
	private void uuidGet() {
		if (http != null) {
			http.free_httpres();
			http = null;
		}
		String url = UID_URL;
		url += "pname=" + pacName;
		url += "&dev=" + dev_name;

		ConnectivityManager cm = (ConnectivityManager) act
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()) {
			http = new httpres(act, url, false) {
				public void dataLoad(String resStr) {
					// A reply of exactly 32 bytes (in the default charset) counts as an id. The id
					// is saved, then start_Billing reads it back and goes on to payInfo.
					byte[] byte_len = resStr.getBytes();
					if (byte_len.length == 32) {
						uuidSav(resStr);
						uid = resStr.toString();
						start_Billing(item);
					} else {
						// An empty reply becomes "ACCESSERROR"; any other reply of the wrong
						// length is passed on as the error code.
						if (resStr.equals("") || resStr == null) {
							payInfo_error("ACCESSERROR");
						} else {
							payInfo_error(resStr);
						}
					}
				}
			};
			http.execute("start");
		} else {
			payInfo_error("NOTACCESS");
		}
	}
	
	public void uuidSav(String uid) {// 端末内にデータを保存
		e.putString(UID_KEY, uid);
		// commit writes synchronously, so the start_Billing call that follows reads the new id.
		e.commit();
	}

}
