package syronor.sample.pac.inapp;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報の検証: 発行したnonceを覚えておき、マーケットから届いた購入データを解析する
 */
public class Security {

	private static final String TAG = "Security";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	/** 購入データ1件 */
	public static class VerifiedPurchase {
		public Consts.Syronor_PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public long purchaseTime;

		public VerifiedPurchase(Consts.Syronor_PurchaseState purchaseState, String notificationId,
				String productId, long purchaseTime) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.purchaseTime = purchaseTime;
		}
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	private static synchronized boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}

	/**
	 * 購入データ(JSON)を解析する。データか署名がない時、nonceが発行したものでない時はnull
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null || signature.length() == 0) {
			Log.e(TAG, "データまたは署名がありません");
			return null;
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject json = new JSONObject(signedData);
			long nonce = json.optLong("nonce");
			if (!isNonceKnown(nonce)) {
				Log.w(TAG, "発行していないnonce: " + nonce);
				return null;
			}
			removeNonce(nonce);
			JSONArray orders = json.optJSONArray("orders");
			int count = orders == null ? 0 : orders.length();
			for (int i = 0; i < count; i++) {
				JSONObject order = orders.getJSONObject(i);
				purchases.add(new VerifiedPurchase(
						Consts.Syronor_PurchaseState.valueOf(order.getInt("purchaseState")),
						order.has("notificationId") ? order.getString("notificationId") : null,
						order.getString("productId"),
						order.getLong("purchaseTime")));
			}
		} catch (JSONException e) {
			Log.e(TAG, "購入データを解析できません: " + e);
			return null;
		}
		return purchases;
	}
}
