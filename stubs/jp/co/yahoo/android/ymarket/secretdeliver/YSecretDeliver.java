/*
 * Stand-in for Yahoo! Market's secret delivery library. There is no Yahoo! Market on this device:
 * the app starts not activated, and an activation is refused (ACTIVATE_FAILED with an error code,
 * title and message), after which the named activity is started again, as the market app would
 * return to it. The state lives in the process, as the market app keeps it for the device.
 */
package jp.co.yahoo.android.ymarket.secretdeliver;

import android.app.Activity;
import android.content.Intent;

import jp.co.yahoo.android.ymarket.secretdeliver.common.IYSecretDeliverStatus.SecretDeliverStatus;
import jp.co.yahoo.android.ymarket.secretdeliver.common.IYSecretReceiver;

public class YSecretDeliver {

    private static final int ERROR_NO_MARKET = 101;

    private static SecretDeliverStatus sStatus = SecretDeliverStatus.NOT_ACTIVATED;
    private static int sErrorCode = 0;

    private final Activity mActivity;

    public YSecretDeliver(Activity activity) {
        mActivity = activity;
    }

    public SecretDeliverStatus getStatus() {
        return sStatus;
    }

    public int getErrorCode() {
        return sErrorCode;
    }

    public String getErrorTitle(int errorCode) {
        return errorCode == ERROR_NO_MARKET ? "認証エラー" : "エラー";
    }

    public String getErrorMsg(int errorCode) {
        return errorCode == ERROR_NO_MARKET ? "Yahoo!マーケットが見つからないため、アプリを認証できませんでした。" : "";
    }

    /** Delivers no secret: only an activated app has one, and none is activated here. */
    public void getSecret(IYSecretReceiver receiver) {
    }

    public void startActivate(String className) {
        sStatus = SecretDeliverStatus.ACTIVATE_FAILED;
        sErrorCode = ERROR_NO_MARKET;
        Intent back = new Intent();
        back.setClassName(mActivity, className);
        mActivity.startActivity(back);
    }
}
