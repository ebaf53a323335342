/*
 * Hosts the game view, sets up in-app billing and starts the notification service. onCreate builds
 * the view, restores saved purchase data from preferences and picks a billing class by OS level.
 * The billing callbacks report their outcome through syronor_billing_flag, syronor_billing_pattern
 * and syronor_billing_point. syronorGetPY loads item codes and prices, which
 * startSyronorMarketBilling then uses by index, and the purchase result returns through
 * onActivityResult. The lifecycle callbacks pause and resume the view's sound, and destroying the
 * activity ends the process.
 */
package free.syronor.wws.eofa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import syronor.sample.pac.BillingMain;
import syronor.sample.pac.BillingV3Main;
import syronor.sample.pac.http.itemcodeGet;

public class wwsStartA extends Activity {

	// Billing----------------------------------
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	/**
	 * Stores the billing save string under DLDATA; onCreate reads it back and passes it to the
	 * billing constructor.
	 */
	public void save(String dat){
		editor.putString("DLDATA", dat);
		editor.commit();
	}
	itemcodeGet item;
	String dl_res;
	BillingMain billingmain;
    AlertDialog ok_Dialog;
	public void chackDialog(String title,String messege) {
	}

	public void Toast_messegDraw(String snd_messege){
	}
	
	
    final int SYRONOR_ITEM_ID_MAX = 5;
    /**
     * Holds five item-code slots, filled by syronorGetPY and read by index when a purchase starts.
     */
    String syronor_item_id[]=new String[SYRONOR_ITEM_ID_MAX];
    public String syronor_billing_pattern=null;
    public int syronor_billing_flag=0;    //    1:on 0:off　<0:error
    public int syronor_billing_point=0;   //    課金ポイント
    public void syronorGetPY(){
    	item=new itemcodeGet(this){
			@Override
			public void itemListError(String err_code) {
			}

			@Override
			public void itemList(int itemCnt, String[] codelist, int[] pay,int[] point) {
				// Codes fill slots 0 to itemCnt-1, so itemCnt must not exceed five.
				for(int i=0;i<itemCnt;i++){
					syronor_item_id[i]=codelist[i];
				}
				
				// Only the first four prices and points are copied, so both arrays need at least
				// four entries.
				wwsmain.KAKIN_POINT_YEN[0]=pay[0];
				wwsmain.KAKIN_POINT_YEN[1]=pay[1];
				wwsmain.KAKIN_POINT_YEN[2]=pay[2];
				wwsmain.KAKIN_POINT_YEN[3]=pay[3];
				
				wwsmain.KAKIN_POINT_BUY[0]=point[0];
				wwsmain.KAKIN_POINT_BUY[1]=point[1];
				wwsmain.KAKIN_POINT_BUY[2]=point[2];
				wwsmain.KAKIN_POINT_BUY[3]=point[3];
			}
    		
    	};
		this.runOnUiThread(new Runnable(){
		    @Override
		    public void run(){

		    	item.listGet_start();
				}
		    });

    	
    }
    public void startSyronorMarketBilling(final int item_no){
    	// Resetting to 0 marks a purchase as pending until a billing callback sets it to 1, -1 or
    	// -2.
    	syronor_billing_flag=0;
    	
		this.runOnUiThread(new Runnable(){
		    @Override
		    public void run() {
		    	// A negative item_no starts billing with an empty code instead of looking up an
		    	// array slot.
		    	if(item_no>=0){
					billingmain.start_Billing(syronor_item_id[item_no]);
					Toast_messegDraw("★ｱｲﾃﾑID:"+syronor_item_id[item_no]);
		    	}else{
		    		billingmain.start_Billing("");
		    	}
			}
		});
    	
    }
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only request code 0, the billing result, is handled.
		switch(requestCode){
		case 0:
			//　課金の戻り先処理
			// RESULT	購入された
			
			if(data!=null){	
				// A RESPONS value of RESULT means the purchase went through; any other value goes
				// to payInfo_error, and a missing Intent reports "NULL".
				String res=data.getStringExtra("RESPONS");
				if(res.equals("RESULT")){
					this.billingmain.payInfo();
				}else{
					this.billingmain.payInfo_error(res);
				}
			}else{
				this.billingmain.payInfo_error("NULL");
			}
			
			
			break;
		}
	}
	// Billing----------------------------------
	private wwsMainA wwsmain;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wwsmain=new wwsMainA(this);		//	wwsMain作成	
		// Window features must be requested before setContentView, which comes later in this
		// method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	// タイトルを削除
		getWindow().addFlags(WindowManager. LayoutParams. FLAG_FULLSCREEN);	// Full...
		{
			DisplayMetrics metrics = new DisplayMetrics();	//	解像度取得
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Averages the horizontal and vertical density, so 240 and 260 dpi give 250.
			wwsmain.DPI=(int)((metrics.xdpi + metrics.ydpi)/2);	//	tablet？フォントを大きく
		}

		// Billing----------------------------------
		pref = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
		editor= pref.edit();
		// Gives an empty string when nothing has been saved yet.
		dl_res=pref.getString("DLDATA","");

        //        if android OS 2.2 or upper then run android v3 billing
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.billingmain = new BillingV3Main(this, this.dl_res){
                @Override
                public void biillingError(String err_code) {
                    // -1 marks an error, and its code is kept in syronor_billing_pattern.
                    syronor_billing_flag=-1;
                    syronor_billing_pattern=err_code;
                    syronor_billing_point=0;

                    Toast_messegDraw("2: "+err_code);
                }

                @Override
                public void item_Get(int point, String[] item_code, String save_str,
                                     String[] check_str) {
                    // 1 marks success; the points are recorded and the save string is persisted
                    // through save.
                    syronor_billing_flag=1;
                    syronor_billing_pattern=null;
                    syronor_billing_point=point;
                    save(save_str);
                }

                @Override
                public void notBilling() {
                    // -2 means there was no purchase to deliver.
                    syronor_billing_flag=-2;
                    syronor_billing_pattern=null;
                    syronor_billing_point=0;

                    Toast_messegDraw("コンテンツに更新が無い");
                }
            };
        } else {
            // Older versions get BillingMain with the same flag handling; only the toast prefix
            // differs.
            this.billingmain = new BillingMain(this, this.dl_res) {
                @Override
                public void biillingError(String err_code) {
                    syronor_billing_flag=-1;
                    syronor_billing_pattern=err_code;
                    syronor_billing_point=0;

                    Toast_messegDraw("1: "+err_code);
                }

                @Override
                public void item_Get(int point, String[] item_code, String save_str,
                                     String[] check_str) {
                    syronor_billing_flag=1;
                    syronor_billing_pattern=null;
                    syronor_billing_point=point;
                    save(save_str);
                }

                @Override
                public void notBilling() {
                    syronor_billing_flag=-2;
                    syronor_billing_pattern=null;
                    syronor_billing_point=0;

                    Toast_messegDraw("コンテンツに更新が無い");
                }
            };
        }
		// Billing----------------------------------
	
		
		setContentView(
			wwsmain
		);
		
		
		//	マーケット切り替え箇所
		wwsmain.KDDI					=1;
		
		// Starts the price-list fetch and the notification cycle once the view is set.
		syronorGetPY();
		startService(new Intent(this, syronor_notificationService.class));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sound resumes here only if the window already has focus; otherwise onWindowFocusChanged
		// resumes it when focus arrives.
		if (hasWindowFocus()){	//		hasFocus==true
			wwsmain.pause_flg=0;
			wwsmain.resumeSound();			
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if	(hasFocus){
			wwsmain.pause_flg = 0;
			wwsmain.resumeSound();
		}
		
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both onPause and onStop set the pause flag and stop sound, so either one silences the
		// game.
		wwsmain.pause_flg = 1;
		wwsmain.stopSound();
	}

	@Override
	public void onStop() {
		super.onStop();
		wwsmain.pause_flg = 1;
		wwsmain.stopSound();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		wwsmain.onDestroy();

		// Ends the process once wwsmain has run its own onDestroy.
		android.os.Process.killProcess(android.os.Process.myPid());	//プロセス自殺＆強制終了
	}
}
