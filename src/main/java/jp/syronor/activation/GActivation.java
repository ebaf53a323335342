/*
 * Runs a Google Play license check as a blocking screen and routes the outcome to the callbacks
 * held in SyronorContainer. onCreate shows an uncancelable spinner and checks the app signature.
 * It then builds the LicenseChecker on one background task and starts checkAccess on a second task
 * once the first finishes. MyLicenseCheckerCallback dismisses the spinner, records the result in
 * the syronorPref preferences and passes control to the success, failure or error callback.
 * onPause cancels pending tasks and onDestroy releases the checker.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ResponseData;
import com.android.vending.licensing.StrictPolicy;

import java.util.Map;

public final class GActivation extends Activity {

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private static final String TAG ="GActivation";
	private Handler mHandler;
	private GActivation myInstance;
	
	
	public ProgressDialog progress;


	/**
	 * The Base64 public key used to verify license responses is built from these three pieces plus
	 * the final literal when the class loads.
	 */
	private static final String pstr1 ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0WwajI3C83fulyAqG85PRtWF8L9no6ENsx9iPdWAq3OCKZo"; 
	private static final String pstr2="EtESluAv49yTvMEB7NSUQND3h1XneSsNDlyv9rJO41PH2aBydhNytf5NOqINi5Yb+9PZLzjhoPTcnqZpLc60y9Pq81"; 
	private static final String pstr3="1+ruLzF0zakz/ULPDUvqAKQj9xFXV7hDZfd3gOninLk/6lzxG78verb/Uu+ZHQslBFAPtvpF0pxtZ60sYzBLsq5e"; 
	private static final String BASE64_PUBLIC_KEY = pstr1+pstr2+pstr3+"wdqyjVq70V1knHC5YthPpSzhnd9ZL5nj0Ky0XZQr1clQbXd/CnfcLuLFTeuOoYxmO5/JHdFGqUw1O96k4xEZz3sWU5q3HWkH43cNG9dW12BWNIrM6xcYwIDAQAB"; 
	
	/**
	 * This is the preference key under which the encoded TRUE or FALSE license result is stored.
	 */
	public static final String GOOGLE_ACTIVATION_IS_OK= "GOOGLE_ACTIVATION_IS_OK"; 
	public static final String GOOGLE_ACTIVATION_IS_PERMANENT= "GOOGLE_ACTIVATION_IS_PERMANENT";
	public static final String GOOGLE_IMEI= "GOOGLE_IMEI";
	public static final String GOOGLE_IMSI= "GOOGLE_IMSI";
	public static final String GOOGLE_SIGNATURE = "GOOGLE_SIGNATURE";
	public static final String GOOGLE_CURRENT_TIME = "GOOGLE_CURRENT_TIME";
	public static final String GOOGLE_EXPIRES = "GOOGLE_EXPIRES";
	public static final String TRUE  = "TRUE";
	public static final String FALSE  = "FALSE";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myInstance = this;
		// Requested before any content is set, because requestWindowFeature must run before the
		// window is built.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		mHandler = new Handler();
		progress = new ProgressDialog(this);
 
		progress.setTitle("License Check");
		progress.setMessage(getString(R.string.ka_licensing));
		progress.setIndeterminate(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.show();
		
		// The toast is skipped for the Both market, where a failed check falls over to another
		// authorization instead of showing a dialog (see returnFalse).
		if (SyronorContainer.getMarketType() != SyronorContainer.Market.Both){
			Toast.makeText(this, "Now starting app...", Toast.LENGTH_SHORT).show();
		}
		
		// A debug build bypasses the signature requirement. Otherwise a wrong signature records an
		// INVALID_SIGNATURE error and goes straight to the failure path without contacting the
		// license server.
		if (Utility.checkSignature(this) || Utility.isDebug(getApplicationContext())){
			String debug = "";
			if (Utility.isDebug(getApplicationContext())){
				debug = "デバッグモードで起動中。";
			}
			Log.v(TAG, "署名は問題ないです。" + debug);
			// The checker is built off the UI thread, and doCheck runs from onPostExecute, so
			// checkAccess starts only after prepareCheck has returned.
			prepareWorker = new AsyncTask<Void,Void,Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					prepareCheck();
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					doCheck();
				}
			};
			prepareWorker.execute((Void)null);
			
		} else {
			Log.w(TAG,"署名が間違っています！！！！");
			SyronorContainer.addError(new ActivationError().Builder().setCode(ActivationError.INVALID_SIGNATURE).setInfo("署名エラー"));
			returnFalse();
		}
	}
	
	private void prepareCheck(){
		try {
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			
			// StrictPolicy allows access only on a licensed response from the server, so no cached
			// approval is reused.
			mChecker = new LicenseChecker(this, new StrictPolicy(),BASE64_PUBLIC_KEY);

		} catch (Exception e){
			Log.e(TAG, "PrepareCheck" + e.toString());
		}

	}


	/**
	 * These are ids for showDialog; this class only ever shows NOT_LICENSED_DIALOG.
	 */
	private static final int NOT_LICENSED_DIALOG = 0;
	private static final int NOT_LICENSED_DIALOG_ALREADY = 1;
	private static final int NOT_LICENSED_DIALOG_CHANGED = 2;
	private static final int NOT_LICENSED_DIALOG_INVALID = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case NOT_LICENSED_DIALOG:
			// Both buttons report the failure through onFailedDialog with this activity, but only
			// once the container is initialized; the mail button first calls sendMail.
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.ka_failed)
					.setMessage(R.string.ka_unlicensed_dialog_body)
					.setPositiveButton(R.string.ka_mail_button,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									SyronorContainer
											.sendMail();
									if (SyronorContainer
											.isInitialized())
										SyronorContainer.syronorCallback
												.onFailedDialog(myInstance);
								}
							})
					.setNegativeButton(R.string.ka_quit_button,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (SyronorContainer
											.isInitialized())
										SyronorContainer.syronorCallback
												.onFailedDialog(myInstance);
								}
							}).setCancelable(false).create();
			break;
		// cases 1-3 fall through on purpose
		case NOT_LICENSED_DIALOG_ALREADY:
			returnTo();
		case NOT_LICENSED_DIALOG_CHANGED:
			returnTo();
		case NOT_LICENSED_DIALOG_INVALID:
			returnFalse();
		}
		return result;
	}
	private AsyncTask<Void,Void,Void> checkerWorker;
	private AsyncTask<Void,Void,Void> prepareWorker;
	private void doCheck() {
		checkerWorker = new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// The result does not come back through this task's onPostExecute; it arrives
				// later through mLicenseCheckerCallback.
				mChecker.checkAccess(mLicenseCheckerCallback);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};
		checkerWorker.execute((Void)null);
	}

	private void displayResult(final String result) {
		mHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);

			}
		});
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		
		/**
		 * This overload passes null, so the timestamp update below is skipped.
		 */
		public void allow() {
			allow(null);
		}
		
		/**
		 * When data is present, its timestamp becomes SyronorContainer.lastContactTime. The
		 * licensed flag is saved, and then onSuccess and onSuccessDialog run in that order.
		 */
		public void allow(ResponseData rd) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			if (rd != null){
				SyronorContainer.lastContactTime = rd.timestamp;
			}

			progress.dismiss();
			if (SyronorContainer.isInitialized())
				saveLicensedPreferences(SyronorContainer.getTarget(),rd);
			if (SyronorContainer.syronorCallback != null)
			SyronorContainer.syronorCallback.onSuccess(myInstance);
			returnTo();

		}

		/**
		 * The FALSE flag is stored before choosing between the fallback authorization and the
		 * failure dialog.
		 */
		public void dontAllow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			progress.dismiss();
			saveFailed(SyronorContainer.getTarget());
			returnFalse();

		}

		/**
		 * The error code is not inspected; every application error leads to onErrorDialog, and
		 * nothing is written to preferences.
		 */
		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			progress.dismiss();
			returnError();
		}
		
		
	}

	private void returnTo() {
		SyronorContainer.syronorCallback.onSuccessDialog(this);
	}
	private void returnFalse() {
		// For the Both market a failed check hands over to SyronorContainer's authorize. Otherwise
		// onFailed is reported and the unlicensed dialog is shown.
		if (SyronorContainer.getMarketType() == SyronorContainer.Market.Both){
			SyronorContainer.getInstance().authorize();
		} else {
			SyronorContainer.syronorCallback.onFailed(myInstance);
			showDialog(NOT_LICENSED_DIALOG);	
		}
		

	}

	private void returnError() {
		SyronorContainer.syronorCallback.onErrorDialog(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back cannot finish this screen: on key down the task moves to the background, and any
		// other back action is consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				moveTaskToBack(true);
				return false;
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	

	/**
	 * Clears every entry in syronorPref; when there are no entries, no commit is made.
	 */
	public static synchronized void removePreference(Context savedata){
		SharedPreferences pref = savedata.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor e  = pref.edit();
		Map<String,?> keys = pref.getAll();

		if (keys.size() > 0){
		  for (String key : keys.keySet()){
			  e.remove(key);
		  }
		  e.commit();
		}
	}
	/**
	 * Stores only the encoded TRUE flag, whatever rd holds, and returns 0.
	 */
	private synchronized long saveLicensedPreferences(Context savedata,ResponseData rd){
		SharedPreferences pref = savedata.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor e  = pref.edit();
		
	e.putString(GOOGLE_ACTIVATION_IS_OK,Utility.encode(TRUE));
	e.commit();
	Log.e("認証","認証に成功したのでセーブを保存");
	return 0;
}
	public synchronized void saveFailed(Context savedata){
		SharedPreferences pref = savedata.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor e  = pref.edit();
		e.putString(GOOGLE_ACTIVATION_IS_OK, Utility.encode(FALSE));
		e.commit();
		// Reads the flag back only to log it; after the commit above, false means the FALSE value
		// was read back.
		boolean result = checkPreference(SyronorContainer.getTarget());
		Log.d("セーブの結果","" + result);
	}

	public static synchronized boolean checkPreference(Context savedata){
		SharedPreferences pref = savedata.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		// A missing key falls back to TRUE, so a device with nothing saved counts as licensed. A
		// stored value counts only if its decoded form equals TRUE exactly.
		boolean result =  Utility.decode(pref.getString(GOOGLE_ACTIVATION_IS_OK,TRUE)).equals(TRUE);
		return result;
	}
	
	@Override
	protected void onPause() {
		if (checkerWorker != null){
			// Running tasks are interrupted only when the activity is finishing. In both cases the
			// references are dropped and the spinner is dismissed.
			checkerWorker.cancel(isFinishing());
		}
		checkerWorker = null;
		if (prepareWorker != null){
			prepareWorker.cancel(isFinishing());
		}
		prepareWorker = null;
	
		if (progress != null){
			progress.dismiss();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// mChecker stays null if the signature check failed, prepareCheck threw, or the prepare
		// task never ran, so it is released only when it was built.
		if (mChecker != null){
			mChecker.onDestroy();
			
		}
		super.onDestroy();
	}


}
