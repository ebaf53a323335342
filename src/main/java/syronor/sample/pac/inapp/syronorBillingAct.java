/*
 * Runs an in-app purchase flow as a small state machine held in sflag. START fetches a device id
 * from the server, INAPP hands off to the billing service, PAYINFO posts a saved payment record to
 * the server, and END does nothing further. onCreate picks the first state from what the service
 * has stored and calls nextAct; HTTP replies come back through returnHttp, which moves sflag on
 * and calls nextAct again. Billing events arrive through syronorCallback, registered with
 * PurchaseController from onStart until onStop, while a Handler-based timer polls access_info once
 * a second while the activity is resumed. The result codes built here reach the caller through
 * finish(String), in the "RESPONS" extra.
 */
package syronor.sample.pac.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import free.syronor.wws.eofa.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import syronor.sample.pac.BillingTestActivity;
import syronor.sample.pac.http.httpres;

public class syronorBillingAct  extends Activity{
	/**
	 * Values of sflag; nextAct and returnHttp both switch on them.
	 */
	private static final int START = 0;
	private static final int INAPP = 1;
	private static final int PAYINFO = 2;
	private static final int END = 3;
	/**
	 * nextAct appends "pname" and "dev" query parameters to UID_URL, while POST_URL receives form
	 * fields from accessHttp_post.
	 */
	private static final String UID_URL =
		"http://billing.example/app/item/getuuid.php?";
	private static final String CHECK_URL =
		"http://billing.example/app/item/paymentcheck.php?";
	private static final String POST_URL =
		"http://billing.example/app/item/paymentreg.php";

	String dev_name;
	String item_name;
	String pac_name;
	private syronorBillingService syronor_Service;
	private syronorCallback syronor_call;
	private int sflag = 0;
	private String uuid;
	/**
	 * Set on pause or when the history check starts; lastChack ignores its result while this is
	 * false.
	 */
	private boolean startFlag;
	private httpres http;
	ProgressDialog load_Dialog;
	AlertDialog chack_Dialog;
	/**
	 * free() sets this to null, and onResume then reports "SUSPENSION" instead of polling.
	 */
	public timer time_Restriction;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		Log.i("syronorInapp","onCreate");
		super.onCreate(savedInstanceState);
		sflag = START;
		startFlag = false;

		// no-title.
		// status-bar hide.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing the force-not-fullscreen flag lets FLAG_FULLSCREEN hide the status bar.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		setContentView(R.layout.billing);

		Intent item = getIntent();
		item_name = item.getStringExtra("SYRONOR_ITEM_ID");

		pac_name = getPackageName();
		String en_str = "";

		try {
			// The model name is URL-encoded because it goes into a query string; if encoding
			// fails, dev_name stays empty.
			en_str = URLEncoder.encode( Build.MODEL , "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("error", "" + e);
		}
		dev_name = en_str;


		syronor_Service = new syronorBillingService();
		syronor_Service.setContext( this );
		syronor_call = new syronorCallback();
		time_Restriction = new timer();

		// Registered before any service call so that billing responses reach syronor_call.
		PurchaseController.regist(syronor_call);

		// An empty stored id starts at START; a stored id with no backup record goes to INAPP, and
		// one with a backup goes to PAYINFO.
		uuid = syronor_Service.service_resUuid();
		Log.i("syronorInapp",uuid);
		if(uuid.equals("")||uuid==null){
			Log.i("syronorInapp","not_uuid");
			sflag = START;
		}else{
			String dat = syronor_Service.service_resBackup();
			if(dat.equals("")||dat==null){
				sflag = INAPP;
			}else{
				sflag = PAYINFO;
			}
		}
		nextAct();
	}

	protected void onStart() {
		Log.i("syronorInapp","onStart");
		super.onStart();
		// Registered again on each start because onStop unregisters it.
		PurchaseController.regist(syronor_call);
	}

	protected void onResume(){
		Log.i("syronorInapp","onResume");
		super.onResume();

		if(time_Restriction!=null){
			// A delay of 0 queues the first tick at once; ticks then repeat every second until
			// stop().
			time_Restriction.sleep(0);
		}else{
			errorAct("SUSPENSION");
		}
	}

	protected void onRestart(){
		super.onRestart();
	}

	protected void onPause(){
		Log.i("syronorInapp","onPause");
		// After a pause, lastChack reports its result even when the history check did not set
		// this.
		startFlag = true;
		super.onPause();
		if(time_Restriction!=null){
			// Polling halts while paused and restarts in onResume, but timaCnt is not reset.
			time_Restriction.stop();
		}
	}

	protected void onStop() {
		Log.i("syronorInapp","onStop");
		super.onStop();
		PurchaseController.unregist(syronor_call);
	}
	protected void onDestroy() {
		Log.i("syronorInapp","onDestroy");
		super.onDestroy();
		free();
		System.gc();

	}
	/**
	 * Releases the pending request, both dialogs and the timer, nulling each field, then unbinds
	 * the service.
	 */
	public void free(){
		if( http != null ){
			http.free_httpres();
			http = null;
		}
		if(load_Dialog!=null){
			load_Dialog.dismiss();
			load_Dialog = null;
		}
		if(chack_Dialog!=null){
			chack_Dialog.dismiss();
			chack_Dialog = null;
		}
		if(time_Restriction!=null){
			time_Restriction.stop();
			time_Restriction = null;
		}
		if(syronor_Service!=null){
			Log.i("syronorBillingService","end");
			syronor_Service.unbind();
		}
	}
	/**
	 * Returns true for every key except Back without calling super, so other keys are consumed
	 * here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return true;
	}

	/**
	 * Drops any earlier request first, so returnHttp gets the reply of the newest one; with no
	 * connected network it reports "NOTACCESS" and sends nothing.
	 */
	public void accessHttp_get( String url ) {
		if( http != null ){
			http.free_httpres();
			http = null;
		}
		ConnectivityManager cm =
			(ConnectivityManager)getSystemService(Service.CONNECTIVITY_SERVICE );
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if( nInfo == null || nInfo.isConnected() == false ){
			errorAct("NOTACCESS");
		} else {
			http = new httpres( this, url , false ) {
				@Override
				public void dataLoad( String resStr ) {
					returnHttp(resStr);
				}
			};
			http.execute( "start" );
		}
	}


	/**
	 * Sends u_id, item_code, time and the package name as form fields, and the reply goes to
	 * returnHttp like a GET reply.
	 */
	public void accessHttp_post( String url,String uid,String item,String time) {
		if( http != null ){
			http.free_httpres();
			http = null;
		}
		ConnectivityManager cm =
			(ConnectivityManager)getSystemService(Service.CONNECTIVITY_SERVICE );
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if( nInfo == null || nInfo.isConnected() == false ){
			errorAct("NOTACCESS");
		} else {
			http = new httpres( this, url ,true) {
				@Override
				public void dataLoad( String resStr ) {
					returnHttp(resStr);
				}
			};
			Log.i("u_id",uid);
			Log.i("item_code",item);
			Log.i("time",time);
			http.postData_set("u_id",uid);
			http.postData_set("item_code",item);
			http.postData_set("time",time);
			http.postData_set("pname",pac_name);
			http.execute( "start" );
		}
	}

	/**
	 * In START, a reply of exactly 32 bytes is taken as the device id, saved and followed by
	 * INAPP; any other text becomes the error code, and an empty reply becomes "ACCESSERROR". For
	 * example, a reply "NG" is 2 bytes, so errorAct("NG") ends the activity.
	 */
	public void returnHttp(String respons) {
		Log.i("syronorInapp",respons+sflag);
		switch(sflag){
		case START:
			byte[] byte_len = respons.getBytes();
			if(byte_len.length == 32){
				syronor_Service.service_savUuid(respons);
				uuid = respons.toString();
				sflag = INAPP;
			}else{
				if(respons.equals("")||respons==null){
					errorAct("ACCESSERROR");
				}else{
					errorAct(respons);
				}
			}
			break;
		case INAPP:
			Log.i("syronorInapp","INAPP");
			break;
		case PAYINFO:
			Log.i("syronorInapp","PAYINFO");
			// Set before branching so that the nextAct call at the end does nothing after a
			// payment reply.
			sflag = END;
			if(respons.equals("OK")){
				syronor_Service.service_savBackClear();
				result("RESULT");
			}else{
				if(respons.equals("")||respons==null){
					errorAct("ACCESSERROR");
				}else{
					errorAct(respons);
				}
			}
			break;
		}
		// After an error, finish has already set sflag to END, so this call starts nothing.
		nextAct();
	}

	public void result(String resultcode){
		finish(resultcode);
	}

	public void errorAct(String errcode){
		finish(errcode);
	}

	/**
	 * Every result and error code ends here; sflag becomes END so later nextAct calls do nothing.
	 */
	public void finish(String code){
		free();
		sflag = END;
		// The intent only carries the code back through setResult; it does not start
		// BillingTestActivity.
		Intent i = new Intent(getApplicationContext(), BillingTestActivity.class);
		i.putExtra("RESPONS", code);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * PAYINFO waits here because its POST is sent by access_info on a timer tick, not by this
	 * method.
	 */
	public void nextAct(){
		String url;
		switch(sflag){
		case START:
			url = (UID_URL);
			url += ("pname=" + pac_name + "&dev=" + dev_name);
			Log.i("nextAct",url);
			accessHttp_get(url);
			break;
		case INAPP:
			syronor_Service.buychack();
			break;
		case PAYINFO:
			break;
		case END:
			break;
		}
	}
	/**
	 * Replaces any dialog already shown with a spinner that cannot be cancelled.
	 */
	public void loadDialog(
		String title,
		String messege
		){
		if(load_Dialog != null){
			load_Dialog.dismiss();
			load_Dialog = null;
		}
		load_Dialog = new ProgressDialog(this);
		load_Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_Dialog.setCancelable(false);
		load_Dialog.setTitle(title);
		load_Dialog.setMessage(messege);
		load_Dialog.show();
	}

	public void loadDialog_stop(
		){
		if(load_Dialog != null){
			load_Dialog.dismiss();
			load_Dialog = null;
		}
	}

	/**
	 * Replaces any shown dialog; the key listener consumes Back and Search so only the OK button
	 * closes it.
	 */
	public void chackDialog(
		String title,
		String messege
		){
		if(chack_Dialog != null){
			chack_Dialog.dismiss();
			chack_Dialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle(title);
		builder.setMessage(messege);
		builder.setOnKeyListener(
			new DialogInterface.OnKeyListener()
		 	{
				public boolean onKey(
				DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (KeyEvent.KEYCODE_SEARCH == keyCode ||  KeyEvent.KEYCODE_BACK == keyCode ) {
					 return true;
					}
					return false;
				}
		 	}
		);
		builder.setNeutralButton(
			"OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					okAct();
				}
			}
		);
		chack_Dialog = builder.create();
		chack_Dialog.show();
	}

	public void okAct(){

	}
	/**
	 * Clears the stored check flag; with an empty item name the code is "NOTPAY", otherwise
	 * "TIMEOUT".
	 */
	public void timeOut(){
		syronor_Service.service_savChackFlag(false);
		if(item_name.equals("")){
			errorAct("NOTPAY");
		}else{
			errorAct("TIMEOUT");
		}
	}
	/**
	 * Runs on each timer tick; while the service has no backup item code it does nothing,
	 * otherwise it switches to PAYINFO and posts the item code and time with the device id.
	 */
	public void access_info(){
		String item_code = syronor_Service.service_resBackup();
		String time = syronor_Service.service_resData();
		if(item_code.equals("")){
		}else{
			if(time_Restriction!=null){
				time_Restriction.stop();
			}
			sflag=PAYINFO;
			accessHttp_post(POST_URL,uuid,item_code,time);
		}
	}

	/**
	 * Turns billing service events into service calls or error codes for this activity.
	 */
	class syronorCallback extends PurchaseCallback {
		public syronorCallback() {
			super(syronorBillingAct.this);
		}
		/**
		 * Callback
		 * サービスがバインドされた時の処理
		 */
		public void MarketBillingSupported(boolean supported) {
			// If the check flag is already set or no item was requested, it queries purchase
			// history; otherwise it starts buying item_name and sets the flag, so a later start
			// takes the history path.
			if (supported) {
					boolean chack = syronor_Service.service_resChackFlag();
					if(chack || item_name==null || (item_name.equals(""))){
						startFlag = true;
						syronor_Service.historrychack();
					}else{
						syronor_Service.requestStart( item_name );
						syronor_Service.service_savChackFlag(true);
					}
			} else {
				errorAct("BILLINGERROR_NOTSUPPORTED");
			}
		}
		public void buyRequstChack(boolean resultCode) {
		}
		/**
		 * Callback
		 * 同期的な処理の結果が返ってきた時の処理
		 */
		public void SynchronizationResponsCode(Consts.Syronor_ResponseCode responseCode) {

			// RESULT_OK does nothing here, since the flow goes on through other callbacks; each
			// failure maps to its own code, and a user cancel also clears the check flag.
			if( responseCode == Consts.Syronor_ResponseCode.RESULT_OK ){
			}else{
				if( responseCode == Consts.Syronor_ResponseCode.RESULT_USER_CANCELED ){
					errorAct("BILLINGERROR_USER_CANCELED");
					syronor_Service.service_savChackFlag(false);
				}else if( responseCode == Consts.Syronor_ResponseCode.RESULT_SERVICE_UNAVAILABLE ){
					errorAct("BILLINGERROR_RESULT_SERVICE_UNAVAILABLE");
				}else if( responseCode == Consts.Syronor_ResponseCode.RESULT_BILLING_UNAVAILABLE ){
					errorAct("BILLINGERROR_RESULT_BILLING_UNAVAILABLE");
				}else if( responseCode == Consts.Syronor_ResponseCode.RESULT_ITEM_UNAVAILABLE ){
					errorAct("BILLINGERROR_RESULT_ITEM_UNAVAILABLE");
				}else if( responseCode == Consts.Syronor_ResponseCode.RESULT_DEVELOPER_ERROR ){
					errorAct("BILLINGERROR_RESULT_DEVELOPER_ERROR");
				}else if( responseCode == Consts.Syronor_ResponseCode.RESULT_ERROR ){
					errorAct("BILLINGERROR_RESULT_ERROR");
				}else{
					errorAct("BILLINGERRORNOT_SERVER");
				}
			}
		}
		public void AsynchronousResponsCode(Consts.Syronor_ResponseCode responseCode) {
			// Asynchronous failures only tell a user cancel apart; every other code becomes
			// "BILLINGERRORNOT_SERVER".
			if( responseCode == Consts.Syronor_ResponseCode.RESULT_OK ){
			}else{
				if( responseCode == Consts.Syronor_ResponseCode.RESULT_USER_CANCELED ){
					errorAct("BILLINGERROR_USER_CANCELED");
					syronor_Service.service_savChackFlag(false);
				}else{
					errorAct("BILLINGERRORNOT_SERVER");
				}
			}
		}
		//トランザクションの取得のコールバック
		public void lastChack(boolean resultCode) {
			// On success it clears the check flag and only logs the stored notification; on
			// failure it ends with "BILLINGERROR_NOTREPUEST".
			if(startFlag){
				if(resultCode){
					syronor_Service.service_savChackFlag(false);
					String notify = syronor_Service.service_resNotify();
					Log.i("nextAct",notify);
				}else{
					errorAct("BILLINGERROR_NOTREPUEST");
				}
			}
		}
		public void get_resulrData(
			int cnt,
			ArrayList<String> chack_notifyList,
			ArrayList<String> chack_itemList,
			ArrayList<String> notifyList
			) {
		}
	}

	/**
	 * Counts ticks across the activity's life; the tick where timaCnt reaches 31, about 30 seconds
	 * after the first, calls timeOut.
	 */
	public class timer extends Handler {
		int timaCnt=0;
		//処理毎に呼び出し
		public void handleMessage(Message msg) {
			timaCnt++;

			access_info();

			if( timaCnt > 30 ){
				timeOut();
			}
			if(this!=null){
				sleep(1000);
			}

		}
		//処理呼び出し
		public void sleep(long delayMills) {
			//timer.queue クリア
		    removeMessages(0);
			//timer.queue にメッセージ queue
		    sendMessageDelayed(obtainMessage(0), delayMills);
		}
		//処理のstop
		public void stop() {
		    // Removes the queued tick without touching timaCnt.
		    removeMessages(0);
		}
	}
}
