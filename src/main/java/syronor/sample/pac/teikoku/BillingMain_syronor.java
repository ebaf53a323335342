/*
 * Runs a server-checked purchase flow. start_Billing stores the item code and calls payInfo, which
 * sends a GET with the package name and uid on a background httpres and parses the colon-separated
 * reply in dataLoad. pay_result then opens the store page in a browser, calls notBilling, or
 * splits the item lists and calls item_Get. Subclasses receive results by overriding the three
 * empty hooks.
 */
package syronor.sample.pac.teikoku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import syronor.sample.pac.teikoku.http.httpres;

public class BillingMain_syronor {


	private httpres http;

	private Activity act;
	/**
	 * True lets the next zero-point reply open the browser; it is cleared after opening, so the
	 * following check calls notBilling instead of opening the page again.
	 */
	public boolean http_flag;
	private String dlContent;
	private String uid;
	private String pacName;
	private String item;

	public BillingMain_syronor(Activity activity,String dl_code,String uuid){
		act = activity;
		http_flag = true;
		dlContent = dl_code;
		uid       = uuid;
		pacName = act.getPackageName();
	}

	// Called with the purchase result; meant to be overridden
	public void item_Get(int p,String[] dlitem,String dlrespons,String[] flagitem){}

	// Called when nothing was purchased; meant to be overridden
	public void notBilling(){}

	// Called on a billing error; meant to be overridden
	public void biillingError(String err_code){}

	public void start_Billing(String item_code){
		item = item_code;
		payInfo();
	}


	// Asks the server for the payment state
	public void payInfo(){

		// Any earlier request is shut down and cancelled before a new one takes its place.
		if(http != null){
			http.free_httpres();
			http = null;
		}

		String url =  "http://store.example/app/item/paymentcheck.php?";
		
		url = url + "pname=" + pacName + "&u_id=" + uid;
		ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if(nInfo != null && nInfo.isConnected()){
			http = new httpres(act, url, false) {
				@Override
				public void dataLoad(String p) {
					
					// Reply "3:DATAOK1a,b:DATAOK2c" gives point 3, data1 "DATAOK1a,b" and data2
					// "DATAOK2c"; the markers stay inside the values.
					String[] payDat = p.split(":", 0);
					int len = payDat.length;
					String data1 = "";
					String data2 = "";
					boolean resultFlag = true;
					// An empty or non-numeric first field gives -1, and the whole reply goes to
					// the error hook.
					int point = payPoint_re(payDat[0]);
					if(point == -1){
						resultFlag = false;
						payInfo_error(p);
					}else{
						// A one-field reply leaves both lists empty. If the second field holds
						// neither marker, or a third field lacks DATAOK2, the reply is an error
						// and pay_result is skipped.
						if(len > 1){
							if(payDat[1].indexOf("DATAOK1") != -1){
								data1 = payDat[1];
								if(len > 2){
									if(payDat[2].indexOf("DATAOK2") != -1){
										data2 = payDat[2];
									}else{
										resultFlag = false;
										payInfo_error(p);
									}
								}
							}else{
								// When the second field holds DATAOK2, any third field is ignored.
								if(payDat[1].indexOf("DATAOK2") != -1){										
									data2 = payDat[1];
								}else{
									resultFlag = false;
									payInfo_error(p);
								}
							}
						}
					}
					if(resultFlag){
						pay_result(point,data1, data2);
					}
				}
			};
			http.execute("start");
			
		}else{
			// With no connected network no request is made.
			payInfo_error("NOTACCESS");
			
		}
		
	}

	// Returns the point value, or -1 if the code is not a number
	public int payPoint_re(String code){
		String result_code = code;
		int i = -1;
		try{
			i = Integer.parseInt(result_code);
		}catch(NumberFormatException e){
			
		}
		return i;
	}

	public void pay_result(int p,String item1,String item2){
		int Point = p;
		String dlitem = item1;
		String flagitem = item2;
		// Zero points, data1 equal to the constructor's dl_code and an empty data2 mean nothing
		// new was bought.
		if(((Point == 0) && dlitem.equals(dlContent)) && flagitem.equals("")){
			// An empty item code goes straight to notBilling, even on the first check.
			if(http_flag && !item.equals("")){
				http_flag = false;
				syronorBrowser();

			}else{
				http_flag = true;
				notBilling();
			}
		}else{
			// Each list is split on commas; item_Get also receives data1 unsplit.
			String[] dataok1 = dlitem.split(",",0);
			String[] dataok2 = flagitem.split(",",0);
			http_flag = true;
			item_Get(Point,dataok1,dlitem,dataok2);
			
		}
	}

	public void payInfo_error(String code){
		biillingError(code);
	}

	
	// Opens the store page in the browser
	private void syronorBrowser(){
		String accessUrl = "http://store.example/app/item/store.php?item_code=" + item + "&pname=" + pacName +"&u_id=" + uid;
		Log.i("syronorBrowser", accessUrl);
		Uri uri = Uri.parse(accessUrl);
		Intent acessIntent = new Intent(Intent.ACTION_VIEW, uri);
		act.startActivity(acessIntent);
	}
}
