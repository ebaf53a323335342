/*
 * Runs a purchase of one item, taken from the intent extra, as a small state machine driven by
 * sflag: START fetches a device id from the server, INAPP launches the purchase flow, PAYINFO
 * registers a stored purchase with the server, and END does nothing more. onCreate sets up the
 * billing helper. When setup finishes it queries owned items, loads the app's item catalogue over
 * HTTP and consumes owned consumable items, then nextAct picks the next step from sflag. Completed
 * purchases are saved in savePreData as a backup, which access_info posts. The timer retries
 * access_info once a second while the activity is resumed. result and errorAct both end in
 * finish(String), which returns a code to the caller.
 */
package syronor.sample.pac.inapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import free.syronor.wws.eofa.R;
import free.syronor.wws.eofa.wwsStartA;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import syronor.inappbillingvar3.pac.util.IabHelper;
import syronor.inappbillingvar3.pac.util.IabResult;
import syronor.inappbillingvar3.pac.util.Inventory;
import syronor.inappbillingvar3.pac.util.SyronorServerVerifier;
import syronor.inappbillingvar3.pac.util.Purchase;
import syronor.sample.pac.http.httpres;

public class syronorBillingV3Act extends FragmentActivity {
	/**
	 * Request code handed to launchPurchaseFlow; onActivityResult passes results to mHelper, which
	 * matches them against this code.
	 */
	private static final int RC_REQUEST = 1001;

	private static final String ITEMS_URL = "https://api.shop-server.example/app/item/getitemlist.php?";
	private static final String UID_URL = "https://api.shop-server.example/app/item/getuuid.php?";
	private static final String CHECK_URL = "https://api.shop-server.example/app/item/paymentcheck.php?";
	private static final String POST_URL = "https://api.shop-server.example/app/item/paymentreg.php";
	private httpres http;
	ProgressDialog load_Dialog;
	AlertDialog chack_Dialog;
	public timer time_Restriction;
	Context mContext;
	IabHelper mHelper;
	private SyronorServerVerifier mSyronorServerVerifier;
	private savePreData pref_dat;

	private static final String TAG = "V3Act";
	/**
	 * Values of sflag. returnHttp and nextAct both switch on them, so a new state needs a case in
	 * each.
	 */
	private static final int START = 0;
	private static final int INAPP = 1;
	private static final int PAYINFO = 2;
	private static final int END = 3;

	private int sflag = 0;
	private String uuid;

	String pac_name;
	String dev_name;

	/**
	 * Catalogue built from the item list response; it stays null until that response arrives, and
	 * the purchase and consume paths read it.
	 */
	SyronorInventory mSyronorInventory = null;

	/**
	 * An empty item id means no new purchase is wanted, only re-sending stored payment info to the
	 * server.
	 */
	String mSKU;
	Inventory mInventory = null;
	String mPublicKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sflag = START;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		setContentView(R.layout.billing);

		pac_name = getPackageName();
		pref_dat = new savePreData(this, pac_name);

		String en_str = "";
		try {
			en_str = URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("error", "" + e);
		}
		dev_name = en_str;
		time_Restriction = new timer();
		uuid = pref_dat.resUuid();

		Log.i(TAG, uuid);

		// Initial state: with no stored uuid it starts at START to fetch one; with a stored backup
		// item it starts at PAYINFO to resend it; otherwise it starts at INAPP.
		if (uuid.equals("") || uuid == null) {
			Log.i(TAG, "Act - uid is empty");
			sflag = START;
		} else {
			String dat = pref_dat.resBackup();
			if (!dat.equals("") && dat != null) {
				sflag = PAYINFO;
			} else {
				sflag = INAPP;
			}
		}
		mContext = this;

		mSKU = getIntent().getStringExtra("SYRONOR_ITEM_ID");
		ApplicationInfo ai = null;
		try {
			ai = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			errorAct("No public key");
			e1.printStackTrace();
		}
		// The key comes from the manifest meta-data entry android.publickey and is passed to both
		// IabHelper and the server verifier.
		mPublicKey = ai.metaData.getString("android.publickey");

		mHelper = new IabHelper(this, mPublicKey);
		mHelper.enableDebugLogging(true);

		// Setup is asynchronous, so the inventory is queried only once setup succeeds; a failure
		// ends the activity with the helper's message.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					syronorBillingV3Act.this.errorAct(result.getAPI2ErrorMessage());

				} else {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});

		Log.i("TAG", CHECK_URL + "pname=" + pac_name + "&u_id=" + uuid);

	}

	/**
	 * Stores the owned inventory, then loads the catalogue only when a network is connected. A
	 * non-empty catalogue leads to consumePurchases, which itself continues to nextAct or a
	 * consume call; an empty catalogue goes straight to nextAct.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) {
				syronorBillingV3Act.this.errorAct(result.getAPI2ErrorMessage());

			} else {
				mInventory = inventory;
				Log.d(TAG, "Query inventory was successful.");

				String ITEMS_LIST_URL = ITEMS_URL + "pname=" + pac_name;
				Log.d(TAG, "Item list at: " + ITEMS_LIST_URL);
				Log.d(TAG, "Unlocked data: " + pref_dat.getUnlockedItems());

				if(mSKU.equals("") && !uuid.equals(""))
				{
					sflag = PAYINFO;
				}

				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nInfo = cm.getActiveNetworkInfo();
				if (nInfo != null && nInfo.isConnected()) {
					http = new httpres(mContext, ITEMS_LIST_URL, false) {
						@Override
						public void dataLoad(String resStr) {
							Log.i("httpres", "https res: " + resStr);
							mSyronorInventory = new SyronorInventory(resStr);
							if (!mSyronorInventory.isEmpty()) {
								consumePurchases();
								// Only in PAYINFO are owned items compared with the saved unlocked
								// list.
								if(sflag == PAYINFO)
								{
									checkUnlockedItems();
								}
							} else {
								nextAct();
							}
						}
					};
					http.execute("start");
				} else {
					syronorBillingV3Act.this.errorAct("NOTACCESS");
				}
			}
		}
	};

	/**
	 * Splits the saved unlocked list on commas and posts each owned SKU that is absent from it,
	 * along with its formatted purchase time. Example: saved "a,b" and owned [a, c] posts only c.
	 * An empty saved string splits into one empty entry, so every owned SKU is posted.
	 */
	private void checkUnlockedItems() {
		Log.i(TAG, "Entered checkUnlockedItems");
		
		final ArrayList<String> savedData = new ArrayList<String>(Arrays.asList(pref_dat
				.getUnlockedItems().split(",")));
		final ArrayList<String> googleData = (ArrayList<String>) mInventory.getAllOwnedSkus();
		
		//Check whether the Google Play inventory has something that is not in the saved inventory list
		for(final String item: googleData)
		{
			if(!savedData.contains(item))
			{
				Log.i(TAG, "checkUnlockedItems - sending item " + item);
				accessHttp_post(POST_URL, uuid, item, long_date(mInventory.getPurchase(item).getPurchaseTime()));
			}
		}
	}

	/**
	 * Collects a Purchase for each catalogue-consumable SKU that the user owns and consumes them
	 * in one asynchronous batch. With none to consume, it moves on to nextAct right away.
	 */
	private void consumePurchases() {

		List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
		for (final String SKU : mSyronorInventory.getConsumableItems()) {
			Log.i(TAG, "Consumable SKUs: " + SKU);
			if (mInventory.hasPurchase(SKU)) {
				Log.i(TAG, "purchasesToConsume: +１");
				purchasesToConsume.add(mInventory.getPurchase(SKU));
			}
		}
		Log.i(TAG, "purchasesToConsume size: " + purchasesToConsume.size());
		if (purchasesToConsume.size() > 0) {
			Log.i(TAG, "consuming!");
			mHelper.consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);

		} else {
			nextAct();
		}
	}

	/**
	 * On success, the purchase JSON and signature are checked by SyronorServerVerifier, but only
	 * when a network is connected. A result of 1, logged as OK, counts as verified.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.d(TAG, "Purchase failed. Calling errorAct");
				if (result.getResponse() == 7) { // We already own the item, so
													// register it with the server
					accessHttp_post(POST_URL, uuid, mSKU,
							long_date(mInventory.getPurchase(mSKU).getPurchaseTime()));
				}
				syronorBillingV3Act.this.errorAct(result.getAPI2ErrorMessage());

			} else {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nInfo = cm.getActiveNetworkInfo();
				if (nInfo != null && nInfo.isConnected()) {
					mSyronorServerVerifier = new SyronorServerVerifier(mContext, mPublicKey,
							purchase.getOriginalJson(), purchase.getSignature()) {
						@Override
						protected void onPostExecute(Long result) {
							if (result == 1) {
								Log.i("SyronorServerVerifier", "OK");
								// Consumable catalogue items are consumed first, and saving waits
								// for mConsumeFinishedListener; any other item is saved and sent
								// at once.
								if (!mSyronorInventory.isEmpty()
										&& mSyronorInventory.exists(purchase.getSku())
										&& mSyronorInventory.isConsumable(purchase.getSku())) {
									Log.i("SyronorServerVerifier", "consuming");

									mHelper.consumeAsync(purchase, mConsumeFinishedListener);
								} else {
									// Clears the pending flag that nextAct set before launching
									// the purchase flow.
									pref_dat.savChackFlag(false);
									// The backup holds the SKU and its formatted purchase time;
									// access_info reads them back through resBackup and resData.
									pref_dat.savBackup(purchase.getSku(),
											long_date(purchase.getPurchaseTime()), "");

									Log.d(TAG, "Purchase successful.");
									access_info();
								}
								
							} else {
								Log.i("SyronorServerVerifier", "NOT OK");
								syronorBillingV3Act.this.errorAct("SYRONOR_SERVER_VERIFICATION_FAILED");
							}
						}
					};
					mSyronorServerVerifier.execute("start");
				} else {
					syronorBillingV3Act.this.errorAct("NOTACCESS");
				}
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				pref_dat.savChackFlag(false);
				pref_dat.savBackup(purchase.getSku(), long_date(purchase.getPurchaseTime()), "");

				Log.d(TAG, "Purchase successful.");
				access_info();
			} else {
				syronorBillingV3Act.this.errorAct(result.getAPI2ErrorMessage());
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Results and purchases are paired by the running index counter, so both lists must be in the
	 * same order. access_info runs if at least one consumption succeeded; otherwise the flow
	 * continues with nextAct.
	 */
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(final List<Purchase> purchases,
				final List<IabResult> results) {
			Log.d(TAG, "Multiple consumption finished.");
			int counter = 0;
			boolean needSaving = false;
			for (final IabResult result : results) {
				if (result.isSuccess()) {
					needSaving = true;
					Log.d(TAG, "Consumption successful. Provisioning.");
					pref_dat.savChackFlag(false);
					pref_dat.savBackup(purchases.get(counter).getSku(),
							long_date(purchases.get(counter).getPurchaseTime()), "");

					Log.d(TAG, "Purchase successful.");
				} else {
					syronorBillingV3Act.this.errorAct(result.getAPI2ErrorMessage());
				}
				counter += 1;
			}
			Log.d(TAG, "End consumption flow.");
			if (needSaving) {
				access_info();
			} else {
				nextAct();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// The helper takes the result of the purchase flow; any other activity result goes to the
		// default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// A delay of 0 makes the first access_info attempt run immediately. A null timer means
		// free() already ran, so the activity ends with SUSPENSION.
		if (time_Restriction != null) {
			time_Restriction.sleep(0);
		} else {
			errorAct("SUSPENSION");
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		if (time_Restriction != null) {
			// Stops the retries so that access_info does not keep firing while the activity is
			// paused.
			time_Restriction.stop();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "On destroy");

		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;

		if (mSyronorServerVerifier != null) {
			mSyronorServerVerifier.cancel(true);
			mSyronorServerVerifier = null;
		}

		super.onDestroy();

		free();
		System.gc();
	}

	/**
	 * Releases the HTTP request, both dialogs and the timer. Because finish and onDestroy both
	 * call it, each release is guarded by a null check. Nulling the timer makes a later onResume
	 * end with SUSPENSION.
	 */
	public void free() {
		if (http != null) {
			http.free_httpres();
			http = null;
		}
		if (load_Dialog != null) {
			load_Dialog.dismiss();
			load_Dialog = null;
		}
		if (chack_Dialog != null) {
			chack_Dialog.dismiss();
			chack_Dialog = null;
		}
		if (time_Restriction != null) {
			time_Restriction.stop();
			time_Restriction = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// Only the back key falls through to the default handling; every other key is consumed by
		// returning true.
		case KeyEvent.KEYCODE_BACK://戻るキーが押された
			ret = false;
			break;
		}
		return ret;
	}

	// httpリクエスト送信
	public void accessHttp_get(String url) {
		// Only one request is held in http at a time, so the previous one is released before a new
		// one starts.
		if (http != null) {
			http.free_httpres();
			http = null;
		}
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()) {
			http = new httpres(this, url, false) {
				public void dataLoad(String resStr) {
					returnHttp(resStr);
				}
			};
			http.execute("start");
		} else {
			errorAct("NOTACCESS");
		}
	}

	/**
	 * Posts u_id, item_code, time and pname as form fields; the response goes to returnHttp, which
	 * handles it according to sflag.
	 */
	public void accessHttp_post(final String url, final String uid, final String item,
			final String time) {

		Log.i("TAG", "entering accessHttp_post");

		if (http != null) {
			http.free_httpres();
			http = null;
		}
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()) {
			http = new httpres(this, url, true) {
				public void dataLoad(String resStr) {
					returnHttp(resStr);
				}

			};
			Log.i(TAG, "uid: " + uid);
			Log.i(TAG, "item code: " + item);
			Log.i(TAG, "time: " + time);

			http.postData_set("u_id", uid);
			http.postData_set("item_code", item);
			http.postData_set("time", time);
			http.postData_set("pname", pac_name);

			http.execute("start");
		} else {
			errorAct("NOTACCESS");
		}
	}

	// サーバーからのレスポンス
	public void returnHttp(String respons) {

		Log.i(TAG, respons + sflag);

		// In START, a 32-byte response is taken as the new uuid: it is saved and the state moves
		// to INAPP. Anything else ends with the response text, or with ACCESSERROR when the
		// response is empty. In PAYINFO the state is set to END first, and "OK" clears the backup
		// and finishes with RESULT.
		switch (sflag) {
		case START:
			byte[] byte_len = respons.getBytes();
			if (byte_len.length != 32) {
				if (!respons.equals("") && respons != null) {
					errorAct(respons);
				} else {
					errorAct("ACCESSERROR");
				}
			} else {
				uuid = respons.toString();
				pref_dat.savUuid(uuid);
				sflag = INAPP;
			}
			break;

		case INAPP:
			Log.i(TAG, "INAPP");
			break;

		case PAYINFO:
			Log.i(TAG, "PAYINFO");
			sflag = END;
			if (respons.equals("OK")) {
				pref_dat.savBackClear();
				result("RESULT");
			} else if (!respons.equals("") && respons != null) {
				errorAct(respons);

			} else {
				errorAct("ACCESSERROR");
			}
			break;
		}
		// After a successful START this launches the purchase; once the state is END it does
		// nothing.
		nextAct();
	}

	// 成功時に呼び出される
	public void result(String resultcode) {
		finish(resultcode);
	}

	public void errorAct(String errcode) {
		finish(errcode);
	}

	/**
	 * Setting END here makes any callback that still calls nextAct a no-op. The result is always
	 * RESULT_OK, and the RESPONS extra carries the outcome code.
	 */
	public void finish(String code) {

		free();
		sflag = END;

		Intent i = new Intent(getApplicationContext(), wwsStartA.class);
		i.putExtra("RESPONS", code);
		setResult(RESULT_OK, i);
		finish();
	}

	// 次アクションに移行
	public void nextAct() {
		switch (sflag) {
		case START:
			Log.i(TAG, "next act: START");
			String url = UID_URL + "pname=" + pac_name + "&dev=" + dev_name;
			accessHttp_get(url);
			break;

		case INAPP:
			// With no item id but a known uuid, the flow switches to PAYINFO and waits for the
			// timer's access_info instead of launching a purchase.
			if(mSKU.equals("") && !uuid.equals(""))
			{
				sflag = PAYINFO;
				Log.i(TAG, "next act: PAYINFO");
				break;				
			}
			
			Log.i(TAG, "next act: INAPP");
			// Marks a purchase as pending; the flag is cleared after a successful save or on
			// timeout.
			pref_dat.savChackFlag(true);

			mHelper.launchPurchaseFlow(this, mSKU, RC_REQUEST, mPurchaseFinishedListener);
			break;

		case PAYINFO:
			Log.i(TAG, "next act: PAYINFO");
			break;

		case END:
			Log.i(TAG, "next act: END");
			break;
		}
	}

	/**
	 * NOTPAY means only resending was attempted and nothing was stored; TIMEOUT means a purchase
	 * was in progress.
	 */
	public void timeOut() {
		pref_dat.savChackFlag(false);
		if (mSKU.equals("")) {
			errorAct("NOTPAY");
		} else {
			errorAct("TIMEOUT");
		}
	}

	// 課金情報送信
	public void access_info() {
		Log.i("TAG", "entering access_info");
		String item_code = pref_dat.resBackup();
		String time = pref_dat.resData();
		Log.i("TAG", "access_info - item code: " + item_code);
		if (!item_code.equals("") && !uuid.equals("")) {
			if (time_Restriction != null) {
				time_Restriction.stop();
			}
			sflag = PAYINFO;

			accessHttp_post(POST_URL, uuid, item_code, time);
		}
	}

	/**
	 * A Handler loop driven by message 0; sleep removes any pending tick first, so at most one is
	 * queued.
	 */
	public class timer extends Handler {
		int timaCnt = 0;

		// loop関数
		public void handleMessage(Message msg) {
			// The counter is never reset, so pauses do not restart it. Example: resuming at 0 ms
			// gives ticks about one second apart, and the 31st tick (count 31 > 30) calls timeOut.
			timaCnt++;
			access_info();
			if (timaCnt > 30) {
				timeOut();
			}
			if (this != null) {
				sleep(1000);
			}
		}

		public void sleep(long delayMills) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}

		public void stop() {
			removeMessages(0);
		}
	}

	/**
	 * Replaces any spinner already showing; the new one cannot be cancelled by the user.
	 */
	public void loadDialog(String title, String messege) {
		if (load_Dialog != null) {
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

	public void loadDialog_stop() {
		if (load_Dialog != null) {
			load_Dialog.dismiss();
			load_Dialog = null;
		}
	}

	/**
	 * The dialog swallows the search and back keys, so only the OK button closes it; that button
	 * calls okAct.
	 */
	public void chackDialog(String title, String messege) {
		if (chack_Dialog != null) {
			chack_Dialog.dismiss();
			chack_Dialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(messege);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// 検知したいKeyCodeをここで指定
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				}
				return false;
			}
		});
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				okAct();
			}
		});

		chack_Dialog = builder.create();
		chack_Dialog.show();
	}

	public void okAct() {
	}

	/**
	 * Formats the time as year-month-day hour:minute:second in the default time zone. Calendar
	 * months start at 0, hence the +1. Example: hour 9, minute 5, second 30 gives "09:05:30".
	 */
	public String long_date(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		String dat = year + "-";
		dat = dat + tenCode(month) + "-";
		dat = dat + tenCode(day) + " ";
		dat = dat + tenCode(hour) + ":";
		dat = dat + tenCode(minute) + ":";
		dat = dat + tenCode(second);

		Log.i(TAG, "long_date = " + dat);
		return dat;
	}

	/**
	 * Pads single-digit values with a leading zero: 7 gives "07", while 12 stays "12".
	 */
	public String tenCode(int m) {
		String res;
		if (m < 10) {
			res = "0" + m;
		} else {
			res = "" + m;
		}
		return res;
	}

}
