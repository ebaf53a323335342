package syronor.sample.pac.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * マーケットからのブロードキャストを受けてsyronorBillingServiceに渡すレシーバー
 */
public class syronorBillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.i("syronorBillingReceiver", action);
		final Intent service = new Intent(context, syronorBillingService.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			// 購入情報の問い合わせを依頼する
			service.setAction("syronor.buy.pace.GET_PURCHASE_INFORMATION");
			service.putExtra("notification_id", intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			service.setAction(action);
			service.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
			service.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			service.setAction(action);
			service.putExtra("request_id", intent.getLongExtra("request_id", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID));
			service.putExtra("response_code", intent.getIntExtra("response_code",
					Consts.Syronor_ResponseCode.RESULT_ERROR.ordinal()));
		}
		context.startService(service);
	}
}
