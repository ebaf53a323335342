/*
 * Runs in-app billing requests against the market billing service and handles the broadcasts that
 * come back. A public call such as requestStart builds a syronor_requestClass subclass and calls
 * syronor_requestRun. That either sends the request at once over the static mService or binds and
 * parks it in saveRequest until onServiceConnected replays it. onStart dispatches receiver
 * intents, checks purchase data and stores it through savePreData, then confirms the
 * notifications. setContext must run before the service_* accessors, because they all read the
 * static pref_dat.
 */
package syronor.sample.pac.inapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Calendar;

public class syronorBillingService extends Service implements
		ServiceConnection {
	/**
	 * Static, so every instance shares one binder; it is null until the first connection and is
	 * cleared on disconnect or by reset_Service.
	 */
	private static IMarketBillingService mService;
	/**
	 * Holds at most one request waiting for a connection; a later request made while unbound
	 * replaces it.
	 */
	private static syronor_requestClass saveRequest = null;

	private static savePreData pref_dat; //データを格納するためのクラス

	/**
	 * Attaches the caller's context so that bindService, getPackageName and unbindService work on
	 * an instance not started by the system.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);			//親クラスのコンテキストを保持
		final String pacName = context.getPackageName();
		pref_dat = new savePreData(context, pacName); //データの（取得、保存に使う）共通クラス
	}

	public String service_resUuid() {		//お客様の特定
		return pref_dat.resUuid();
	}

	public boolean service_resChackFlag() { // チャックフラグ
		return pref_dat.resChackFlag();
	}

	public String service_resBackup() { // 前回データ
		return pref_dat.resBackup();
	}

	public String service_resData() { // 今回データ
		return pref_dat.resData();
	}

	public String service_resNotify() { // 通知idリスト
		return pref_dat.resNotify();
	}

	public String service_resOldnotify() { // 通知020済み通知idリスト(OK)
		return pref_dat.resOldnotify();
	}

	public void service_savChackFlag(boolean flaf) { // チャックフラグ
		pref_dat.savChackFlag(flaf);
	}

	public void service_savUuid(String ruid) { // お客様の特定
		pref_dat.savUuid(ruid);
	}

	public void service_savNotify(String notify) { // 通知リスト
		pref_dat.savNotify(notify);
	}

	public void service_savBackClear() {
		pref_dat.savBackClear();
	}

	/**
	 * Binds by the market action with BIND_AUTO_CREATE; true only means the bind was accepted, and
	 * the binder arrives later in onServiceConnected.
	 */
	private boolean bindToMarketBillingService() {
		return bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this, Context.BIND_AUTO_CREATE);
	}

	public boolean buychack() {  //購入が可能かの確認
		Log.i("syronorBillingService", "syronor_MarketSuppoted");
		return new syronor_MarketSuppoted().syronor_requestRun();
	}

	public boolean requestStart(final String item_id) {
		Log.i("syronorBillingService", "requestStart");
		return new syronor_RequestPurchase(item_id).syronor_requestRun();
	}
	
	public boolean requestPureInfoGet(String[] notifyIds) {
		Log.i("syronorBillingService", "requestPureInfoGet");
		return new syronor_PuruesInfoGet(notifyIds).syronor_requestRun();
	}
	
	public boolean confirmNotifications(String[] notifyIds){
		Log.i("syronorBillingService", "confirmNotifications");
		return new syronor_InfoGetOK(notifyIds).syronor_requestRun();
	}
	
	public boolean historrychack() {
		Log.i("syronorBillingService", "historrychack");
		return new syronor_historry().syronor_requestRun();
	}
	
	// レシーバーから呼ばれる
	@Override
	public void onStart(Intent intent, int startId) {
		// Each branch handles one receiver action; whatever the branch, unbind below ends by
		// stopping the service.
		final String action = intent.getAction();
		if ("syronor.buy.pace.GET_PURCHASE_INFORMATION".equals(action)) {
			// 購入情報問い合わせに応答する
			final String notifyId = intent.getStringExtra("notification_id");
			requestPureInfoGet(new String[]{notifyId});

		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			// 購入状態の通知
			final String signedData = intent.getStringExtra("inapp_signed_data");
			final String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(signedData, signature);
			
		} else if ("syronor.buy.pace.CONFIRM_NOTIFICATION".equals(action)) {
			// 通知IDを返し通知を無効化します。
			final String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(notifyIds); 
			
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing response_code extra falls back to RESULT_ERROR, so it is reported as a
			// failure rather than read as OK.
			final int responseCodeIndex = intent.getIntExtra("response_code",
					Consts.Syronor_ResponseCode.RESULT_ERROR.ordinal());
			final Consts.Syronor_ResponseCode responseCode = Consts.Syronor_ResponseCode.valueOf(responseCodeIndex);
			if(responseCode != Consts.Syronor_ResponseCode.RESULT_OK){
				PurchaseController.AsynchronousResponsChack(responseCode);
			}
		}
		Log.i("syronorBillingService", "Service");
		unbind();
	}

	/**
	 * Rebuilds pref_dat from this service when the process started here without setContext having
	 * run.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		if(pref_dat == null){
			final String pacName = getPackageName();
			pref_dat = new savePreData(this, pacName); // データの（取得、保存に使う）共通クラス
			Log.i("pur_pacName", pacName);
		}
		
		final ArrayList<Security.VerifiedPurchase> purchases;
		//購入状態を示すデーターを解析する
		purchases = Security.verifyPurchase(signedData, signature);
		// Stops here when verification returns null, so nothing is saved and nothing is confirmed.
		if (purchases == null) {
			return;
		}

		final ArrayList<String> notifyList = new ArrayList<String>();
		Log.i("syronorBillingService", "purchaseStateChanged");
		// payOknotif is a single String, so the check below is a substring match against the whole
		// stored list.
		final String payOknotif = service_resOldnotify(); //０２０送信済み通知id
		
		// Every non-null notification id is collected for confirmation whatever its state, but
		// only PURCHASED entries not already listed are saved. For example, a PURCHASED "a" and a
		// refunded "b" save a record for "a" and confirm both.
		for (Security.VerifiedPurchase vp : purchases) {
			if (vp.notificationId != null) {
				notifyList.add(vp.notificationId); //通知確認用に保持
			}
			// 購入済みで、送信済みリストにない通知IDのデータを保存
			if (vp.purchaseState == Consts.Syronor_PurchaseState.PURCHASED &&
					!payOknotif.contains(vp.notificationId)) {
				
				//データを保存
				pref_dat.savBackup(vp.productId,
						long_date(vp.purchaseTime),
						vp.notificationId);	
			} 
		}

		if (!notifyList.isEmpty()) {
			final String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
			// 通知を確認済みにする
			confirmNotifications(notifyIds);
		}
	}
	

	/**
	 * Formats a millisecond time as year-MM-dd HH:mm:ss in the device's default zone;
	 * Calendar.MONTH counts from zero, hence the +1.
	 */
	public String long_date(final long time) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final int second = cal.get(Calendar.SECOND);

		String dat = "";
		dat += year + "-";
		dat += tenCode(month) + "-";
		dat += tenCode(day) + " ";
		dat += tenCode(hour) + ":";
		dat += tenCode(minute) + ":";
		dat += tenCode(second);

		Log.i("syronor_Service", "long_date = " + dat);
		return dat;
	}

	/**
	 * Pads to two digits: 7 becomes "07" and 10 stays "10".
	 */
	public String tenCode(final int m) { //10未満は先頭に0を付ける
		String res;
		if (m < 10) res = "0" + m;
		else res = "" + m;
		return res;
	}

	/**
	 * Called once a connection exists. On success the parked request is dropped; if it fails, the
	 * request stays parked and a new bind is started.
	 */
	private void runPendingRequests() {
		// Start running any pending requests that were added before the
		// service was connected.
		if (saveRequest != null) {
			if (saveRequest.runIfConnected()) {
				saveRequest = null;
			} else {
				bindToMarketBillingService();
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// An existing binder is kept; only the first connection sets it.
		if (mService == null) {
			mService = IMarketBillingService.Stub.asInterface(service);
		}
		runPendingRequests();
	}

	/**
	 * Offers no binding to clients; the service is driven through onStart.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i("syronorBillingService", "ServiceCut");
		mService = null;
	}

	/**
	 * IllegalArgumentException is swallowed so that unbinding while not bound does not stop
	 * stopSelf from running.
	 */
	public void unbind() {
		try {
			Log.i("syronorBillingService", "unbind");
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// This might happen if the service was disconnected
		}
		stopSelf(); //サービスの停止
	}

	//リクエスト共通クラス
	abstract class syronor_requestClass {
		/**
		 * Stores the value run returned; for the purchase request it is REQUEST_ID or the
		 * invalid-id constant.
		 */
		protected long syronor_RequestId;
		
		//サービス接続を破棄
		protected void reset_Service() {
			mService = null;
		}

		// サービス実行
		public boolean syronor_requestRun() {
			// Returns false only when there is no connection and the bind is refused. True means
			// the request was either sent or parked, not that it succeeded.
			boolean run = true;
			//BillingServiceにバインド
			if (!runIfConnected()) {
				if (bindToMarketBillingService()) {
					saveRequest = this;
				} else {
					run = false;
				}
			}
			return run;
		}

		//runを実行
		public boolean runIfConnected() {
			// True only after run finishes without a RemoteException. On that exception
			// reset_Service is called and false tells the caller to bind again.
			if (mService != null) {
				try {
					syronor_RequestId = run();
					return true;
				} catch (RemoteException e) {
					reset_Service();
				}
			}
			return false;
		}
		
		protected void responseCodeReceived(Consts.Syronor_ResponseCode responseCode){}
		
		
		protected abstract long run() throws RemoteException; //サービス抽象メソッド "run"
		
		//リクエストの基本Bundleを作成する
		protected Bundle makebaseRequestBundle(String req) {
			final Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", req);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		//レスポンスコードを返す
		protected Consts.Syronor_ResponseCode responsCode(final Bundle bun) {
			// Maps the raw RESPONSE_CODE through valueOf; a missing key reads as 0.
			final int responseCodeIndex = bun.getInt("RESPONSE_CODE");
			return Consts.Syronor_ResponseCode.valueOf(responseCodeIndex);
		}

		//レスポンスコード判別
		protected boolean responsChack(final Bundle bun) {
			final int responseCodeIndex = bun.getInt("RESPONSE_CODE");
			return (responseCodeIndex == Consts.Syronor_ResponseCode.RESULT_OK.ordinal());
		}
	}
	

	//購入リクエスト
	class syronor_RequestPurchase extends syronor_requestClass {
		public final String itemId; //リクエスト商品id
		public syronor_RequestPurchase(final String item_code) {
			itemId = item_code;
		}

		@Override
		protected long run() throws RemoteException {
			// With an OK response, a PURCHASE_INTENT is handed to PurchaseController.buyPage. If
			// none is present, the failure is reported and the invalid id is returned. Any other
			// code goes to SynchronizationResponsChack.
			final Bundle request = makebaseRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", itemId); //商品Idをリクエストパケージに格納
			final Bundle response = mService.sendBillingRequest(request); //BIllingに送信し応答を返す
			final Consts.Syronor_ResponseCode code = responsCode(response);
			final boolean respons_code = responsChack(response); 
			if(respons_code){
				final PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT"); //購入画面のインテント格納
				if (pendingIntent == null) {	//インテントがない場合
					PurchaseController.chackBuyRequst(false);
					return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
				}
				final Intent intent = new Intent();
				PurchaseController.buyPage(pendingIntent, intent); 

			} else {
				PurchaseController.SynchronizationResponsChack(code); //レスポンスコードチェック
			}
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(Consts.Syronor_ResponseCode code) {}
	}

	class syronor_MarketSuppoted extends syronor_requestClass {

		@Override
		protected long run() throws RemoteException {
			final Bundle request = makebaseRequestBundle("CHECK_BILLING_SUPPORTED");
			final Bundle response = mService.sendBillingRequest(request);
			final boolean responseCode = responsChack(response);
			PurchaseController.checkBillingSupportedResponse(responseCode); //共通コントローラに伝える
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	// 通知の確認
	class syronor_InfoGetOK extends syronor_requestClass {
		final String[] mNotifyIds;

		public syronor_InfoGetOK(final String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			// Sends the confirmation only when PurchaseController.callback_chack allows it;
			// otherwise nothing is sent and the invalid id is returned.
			if (PurchaseController.callback_chack()) {
				final Bundle request = makebaseRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", mNotifyIds);
				final Bundle response = mService.sendBillingRequest(request);
				final int responseCode = response.getInt("RESPONSE_CODE");
				PurchaseController.last_checkResponseCode(responseCode == Consts.Syronor_ResponseCode.RESULT_OK.ordinal());
				return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			} else return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	class syronor_PuruesInfoGet extends syronor_requestClass {
		final String[] mNotifyIds;
		/**
		 * A fresh nonce is made on every run and sent with the request.
		 */
		long mNonce;

		public syronor_PuruesInfoGet(final String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			mNonce = Security.generateNonce();
			final Bundle request = makebaseRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", mNonce);
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			final Bundle response = mService.sendBillingRequest(request);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		/**
		 * On a RemoteException this removes the nonce generated for the failed attempt.
		 */
		@Override
		protected void reset_Service() {
			Security.removeNonce(mNonce);
		}
	}

	class syronor_historry extends syronor_requestClass {
		long mNonce;

		public syronor_historry() {
		}

		@Override
		protected long run() throws RemoteException {
			// Asks the market to replay past transactions. A non-OK code is reported at once; an
			// OK result has nothing further done here.
			mNonce = Security.generateNonce();
			final Bundle request = makebaseRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", mNonce);
			final Bundle response = mService.sendBillingRequest(request);
			final Consts.Syronor_ResponseCode code = responsCode(response);
			final boolean respons_code = responsChack(response); 
			if(!respons_code){
				PurchaseController.SynchronizationResponsChack(code);
			}
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void reset_Service() {
			Security.removeNonce(mNonce);
		}

		@Override
		protected void responseCodeReceived(Consts.Syronor_ResponseCode responseCode) {}
	}
}
