package jp.syronor.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.skt.arm.ArmListener;
import com.skt.arm.ArmLog;
import com.skt.arm.ArmManager;

public class TstoreActivation extends Activity implements ArmListener {

	private ArmManager arm; //ARM Manager instance
	private ProgressDialog pDlg;
	private String AID;

	@Override
	public void onStart() {
		Log.i("DEBUG", "onStart");
		super.onStart();

		try {

			// マニフェストファイルからtstoreAIDを取得
			ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA);;
			Bundle bundle = ai.metaData;
			AID = bundle.getString("AID");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			this.finish();
		}

		runArmService();

	}

	protected void runArmService() {


		try {
			Log.i("DEBUG", "run");
			pDlg = ProgressDialog.show(TstoreActivation.this, "Auth", "Authenticate Application");
			arm = null;
			ArmLog.mBLogEnable = false;
			arm = new ArmManager(this);
			arm.setArmListener(this);
			arm.ARM_Plugin_ExecuteARM(AID);
		} catch (Exception e) {
			Log.i("DEBUG", "run exception!");
			e.printStackTrace();
			TstoreActivation.this.finish();
		}

	}

	@Override
	public void onArmResult(){

		Log.i("DEBUG", "onARMResult");

		boolean result = false;
		if(pDlg == null) {
			Log.i("DEBUG", "null!");
		}

		// ダイアログ消去
		pDlg.dismiss();

		Log.i("DEBUG", "moving on");

		CharSequence msg = null;

		// ネットワークの状態
		Log.i("DEBUG", "moving 1");
		Log.i("DEBUG", "netState" + Integer.toString(arm.nNetState));
		switch (arm.nNetState) {

		case 1:
			result = true;
			break;

		case 3:
			msg = getText(R.string.ka_tstore_no_tstore_error);
			break;

		case 20:
			msg = getText(R.string.ka_tstore_auth_error);
			break;

		default:
			msg = getText(R.string.ka_tstore_unknown_error);
			break;
		}

		Log.i("DEBUG", "moving 2");

		// ARM実行結果の判断
		if (result) {
			Log.i("DEBUG", "onARMResult - true");
			// ARM Success
			SyronorContainer.getInstance().mTstoreCheck = true;
			SyronorContainer.syronorCallback.onSuccessDialog(this);

		} else {
			Log.i("DEBUG", "onARMResult - false");
			// ARM Failed
			if (isOnline() == false) {
				msg = getText(R.string.ka_tstore_no_internet_error);
			}

			// TstoreCheckはfalse
			SyronorContainer.getInstance().mTstoreCheck = false;

			// 表示
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

			if(arm.nNetState == 3){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					public void run(){
						fin();		// 失敗コールバック呼出
					}
				}, 2000);
		    } else {
				fin();		// 失敗コールバック呼出
		    }

		}
	}

	private void fin() {
		SyronorContainer.syronorCallback.onFailedDialog(this);
	}


	// 接続チェック
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
			return false;
		}
		return true;
	}

	/*
	 * キーイベント フックより一番最初のイベント フックされるイベントを無効にすることができるメソッド
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;

		// キーイベント フック
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// フックしたキーイベントがバック ボタンの場合
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				result = false;
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

}
