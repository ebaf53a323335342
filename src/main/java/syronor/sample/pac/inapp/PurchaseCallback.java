package syronor.sample.pac.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import java.util.ArrayList;

/**
 * PurchaseControllerから課金結果を受け取るコールバック
 */
public abstract class PurchaseCallback {

	private static final String TAG = "PurchaseCallback";

	private final Activity mActivity;

	public PurchaseCallback(Activity activity) {
		mActivity = activity;
	}

	/** 課金がサポートされているか */
	public abstract void MarketBillingSupported(boolean supported);

	/** 購入リクエストの結果 */
	public abstract void buyRequstChack(boolean resultCode);

	/** 同期的な応答コード */
	public abstract void SynchronizationResponsCode(Consts.Syronor_ResponseCode responseCode);

	/** 非同期的な応答コード */
	public abstract void AsynchronousResponsCode(Consts.Syronor_ResponseCode responseCode);

	/** 通知確認の結果 */
	public abstract void lastChack(boolean resultCode);

	/** 購入データ */
	public abstract void get_resulrData(int cnt, ArrayList<String> responseCodeList,
			ArrayList<String> itemNameList, ArrayList<String> priceList);

	/** マーケットの購入画面を開く */
	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "購入画面を開けません: " + e);
		}
	}
}
