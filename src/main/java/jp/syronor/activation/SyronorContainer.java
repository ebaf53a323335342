package jp.syronor.activation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.yahoo.android.ymarket.secretdeliver.YSecretDeliver;
import jp.syronor.sendmail.SendMail;

/*
 * 認証コンテナ
 * 起動したActivity(ターゲット)とマーケットを保持し、マーケットごとの認証画面を起動する
 */
public final class SyronorContainer {

	private static final String TAG = "SyronorContainer";

	public enum Market { Android, Syronor, Auto, Disabled, Both, Yahoo, Tstore }

	/** 認証画面からの結果通知 */
	public interface Callback {
		void onSuccess(Activity activity);
		void onSuccessDialog(Activity activity);
		void onFailed(Activity activity);
		void onFailedDialog(Activity activity);
		void onErrorDialog(Activity activity);
	}

	private static final SyronorContainer instance = new SyronorContainer();
	private static final List<ActivationError> errors = new ArrayList<ActivationError>();

	private static Activity target;
	private static Market market;
	private static Activity failedActivity;	// 認証に失敗した画面(お問い合わせの表示先)

	public static boolean opened = false;
	public static long lastContactTime = 0;
	public static Callback syronorCallback;

	public boolean mTstoreCheck = false;
	public YSecretDeliver yahooSecretDeliver;

	private boolean googleRefused = false;	// Both/Auto: Googleの認証を試した

	private static final Callback programCallback = new Callback() {
		public void onSuccess(Activity activity) {
			Log.d(TAG, "認証成功");
		}

		// 認証画面を閉じ、ターゲットを起動し直す(認証済みなので次の画面へ進む)
		public void onSuccessDialog(Activity activity) {
			opened = false;
			activity.finish();
			activity.startActivity(new Intent(activity, target.getClass()));
		}

		public void onFailed(Activity activity) {
			failedActivity = activity;
		}

		public void onFailedDialog(Activity activity) {
			activity.finish();
		}

		public void onErrorDialog(Activity activity) {
			activity.finish();
		}
	};

	private SyronorContainer() {}

	public static SyronorContainer getInstance() {
		return instance;
	}

	public void init(Activity activity, Market marketType) {
		target = activity;
		market = marketType;
		googleRefused = false;
		syronorCallback = programCallback;
	}

	public static boolean isInitialized() {
		return target != null;
	}

	public static Market getMarketType() {
		return market;
	}

	public static Activity getTarget() {
		return target;
	}

	public boolean isAuthorized() {
		switch (market) {
		case Android:
			return GActivation.checkPreference(target);
		case Both:
		case Auto:
			return CActivation.checkPreference(target) || GActivation.checkPreference(target);
		case Tstore:
			return mTstoreCheck;
		case Yahoo:
			return yahooSecretDeliver != null;
		default:	// Syronor, Disabled
			return CActivation.checkPreference(target);
		}
	}

	public void authorize() {
		Class<? extends Activity> activation;
		switch (market) {
		case Android:
			activation = GActivation.class;
			break;
		case Both:
		case Auto:
			// Googleが拒否した後はベンダー認証へ
			activation = googleRefused ? CActivation.class : GActivation.class;
			googleRefused = true;
			break;
		case Yahoo:
			activation = YActivation.class;
			break;
		case Tstore:
			activation = TstoreActivation.class;
			break;
		default:	// Syronor, Disabled
			activation = CActivation.class;
			break;
		}
		Intent it = new Intent(target, activation);
		if (activation == CActivation.class) {
			it.putExtra("ACTIVATION", market.name());
		}
		target.startActivity(it);
	}

	public static void addError(ActivationError error) {
		errors.add(error);
	}

	public static List<ActivationError> getError() {
		return errors;
	}

	public static void clearError() {
		errors.clear();
	}

	// 認証に失敗した画面でお問い合わせダイアログを表示する
	public static void sendMail() {
		Activity activity = failedActivity != null ? failedActivity : target;
		String appId = "";
		try {
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			appId = ai.metaData.getString("appID");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		SendMail.otoiawase(new Handler(), activity, appId, CActivation.getSyronorID(activity));
	}
}
