package jp.syronor.activation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/*
 * 認証で使う端末情報と保存値の変換
 */
final class Utility {

	private Utility() {}

	static String getIMEI(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	static String getIMSI(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	}

	// 接続中の回線がモバイル回線か
	static boolean check3G(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	static boolean isDebug(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	static String encode(String value) {
		return value == null ? null : Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	static String decode(String value) {
		return value == null ? null : new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}

	// 署名証明書のCRC32がサーバーから受け取った値と一致するか(まだ受け取っていなければtrue)
	static boolean checkSignature(Context context) {
		long serverCRC = CActivation.getServerCRC();
		if (serverCRC == 0 || serverCRC == Long.MAX_VALUE) {
			return true;
		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			CRC32 crc = new CRC32();
			crc.update(info.signatures[0].toByteArray());
			return crc.getValue() == serverCRC;
		} catch (Exception e) {
			return false;
		}
	}
}
