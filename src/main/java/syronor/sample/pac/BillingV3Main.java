/*
 * Checks payment state for the current install against a billing server and decides between
 * reporting new content, reporting nothing new, or launching a purchase activity. start_Billing
 * records the item id and calls payInfo, which sends an asynchronous request keyed by package name
 * and a stored user id. The reply is parsed and handed to pay_result, or to payInfo_error on
 * failure. Results reach the caller only through the three overridable callbacks.
 */
package syronor.sample.pac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import syronor.sample.pac.http.httpres;
import syronor.sample.pac.inapp.syronorBillingV3Act;
import syronor.sample.pac.inapp.savePreData;

public class BillingV3Main extends BillingMain{

	static final String TAG ="BillingV3Main";

	private String dlContent;
	private Activity act;
	/**
	 * Toggle that makes an empty result open the purchase activity once and report no update the
	 * second time; errors and real results reset it to true.
	 */
	private boolean http_flag;
	private httpres http;
	private String item = "";
	private String pacName;
	public BillingV3Main(Activity a , String dlitem) {
		super(a, dlitem);
		act = a;
		http_flag = true;
		dlContent = dlitem;
		pacName = act.getPackageName();
	}

	/**
	 *@see 
	 *postExecute：課金アイテムIDの方が下の関数へ渡ってきます
	 *
	 */
	public void item_Get(int point,String[] dlitem,String dlrespons,String[] flagitem){}
	/**
	 *@see 
	 *postExecute：追加コンテンツに更新がない場合の処理
	 *
	 */
	public void notBilling() {}
	/**
	 *@see 
	 *postExecute：通信エラーの時の処理 
	 *
	 */
	public void biillingError(String err_code) {}
	/**
	 * 
	 *@see 
	 *start_Billing：ここから課金(初回の呼び出し) 
	 * 
	 */
	public void start_Billing(String item_code) {
		Log.i(TAG, "start_Billing");
		item = item_code;
		payInfo();
	}
	/**
	 *
	 *@see 
	 *payInfo：
	 * 
	 */
	public void payInfo() {
		
		// Releases any request still held from an earlier call before building a new one.
		if(http!=null){
			http.free_httpres();
			http = null;
		}
		//u_id取得
		String uid;
		String url;
		savePreData dat = new savePreData(act,pacName);
		uid = dat.resUuid();
		url = "http://billing.example/app/item/paymentcheck.php?";
		url = url + "pname=" + pacName + "&u_id=" + uid;
		 ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo nInfo = cm.getActiveNetworkInfo();
		 
		 if(nInfo != null && nInfo.isConnected()){ 
			 // With no stored user id, the server is skipped and the purchase activity opens
			 // directly.
			 if(!uid.equals("")){
				 Log.i(TAG, "uid is not empty: " + uid);
				 http = new httpres(act ,url ,false) {
					 //--------------------------------
					 //payInfoが取得出来ると、ここから判定されます。 ★
					 //--------------------------------
					 public void dataLoad(String resStr) {
						 Log.i("httpres", "http res: " + resStr);
						 // The expected reply is colon-separated: a point count, then optional
						 // fields marked DATAOK1 (download items) and DATAOK2 (flag items).
						 // "3:DATAOK1,a:DATAOK2,b" yields point 3, data1 "DATAOK1,a" and data2
						 // "DATAOK2,b"; a lone "0" yields point 0 and two empty strings.
						 String[] payDat =	resStr.split(":", 0);
						 int point = 0;
						 int len = payDat.length;
						 String data1 = "";
						 String data2 = "";
						 boolean resultFlag = true;
						
						 // A first field that is not an integer, or is exactly -1, counts as an
						 // error.
						 if ((point=payPoint_re(payDat[0]))== -1){//エラー処理 : elseと同じ
							 resultFlag = false;
							 payInfo_error(resStr);
						 }else{
							 if(len > 1){
								 if(payDat[1].indexOf("DATAOK1")!=-1){
									 data1 = payDat[1];
									 if(len > 2){
										 if(payDat[2].indexOf("DATAOK2")!=-1){	
											 data2 = payDat[2];
										 }else{
											 resultFlag = false;
											 payInfo_error(resStr);
										 }
									 }
								 }else if(payDat[1].indexOf("DATAOK2")!=-1){
									 data2 = payDat[1];
								 }else{
									 resultFlag = false;
									 payInfo_error(resStr);
								 }
							 }
						 }
						 if(resultFlag){
							 pay_result(point,data1,data2);
						 }
					 }	
				 };
				 http.execute(new String[]{"start"});					//非同期通信開始す
			 }else{
				 Log.i(TAG, "uid is empty");
				 access_Activity();
			 }
		 }else{
			 payInfo_error("NOTACCESS");
		 }
	}

	/**
	 *
	 *@see 
	 *payInfo後に呼び出される関数：戻り値をintに変換 
	 * 
	 */
	public int payPoint_re(String code) {
		// -1 doubles as the failure value, so unparseable input and a literal "-1" look the same
		// to callers.
		int p = -1;
		String result_code;
		result_code = code;
		try{
			p =	Integer.parseInt(result_code);
		}catch (NumberFormatException e) {
		}
		return p;
	}
	/**
	 *
	 *@see 
	 *payInfo後に呼び出される関数 
	 * 
	 */
	public void pay_result(int p,String item1,String item2) {
		Log.i(TAG, "pay result:p-" + Integer.toString(p) + ",item1-" + item1 + ",item2-" + item2);
		int Point = p;
		String dlitem = item1;
		String flagitem = item2;

		// "Nothing new" means zero points, the same download list as last seen and no flag items.
		// The first time, it opens the purchase activity; when that returns and the re-check is
		// still empty, notBilling fires instead.
		if(Point==0&&dlitem.equals(dlContent)&&flagitem.equals("")){
			if(http_flag){
				http_flag = false;
				access_Activity();
			}else{
				http_flag = true;
				notBilling();
			}
		}else{
			// Remembers this download list so the next identical reply counts as unchanged.
			dlContent = dlitem;
			String[] dataok1 = dlitem.split(",",0);
			String[] dataok2 = flagitem.split(",",0);
			http_flag = true;
			item_Get(Point,dataok1,dlitem,dataok2);
		}
	}
	/**
	 *
	 *@see 
	 *payInfo後に呼び出される関数 
	 * 
	 */
	public void payInfo_error(String code) {
		http_flag = true;
		biillingError(code);
	}

	/**
	 *
	 *@see 
	 *syronorBillingV3Actを呼び出す
	 * 
	 */
	public void access_Activity() {
		Intent i = new Intent(act.getApplicationContext(), syronorBillingV3Act.class);
		i.putExtra("SYRONOR_ITEM_ID", item);
		// Request code 0 is what BillingTestActivity's onActivityResult matches on.
		act.startActivityForResult(i, 0);
	}
}
