/*
 * Stand-in for the Google Play in-app billing (version 3) helper: one purchase. The store here
 * holds no signing key, so the purchase data comes unsigned.
 */
package syronor.inappbillingvar3.pac.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mSku;
    private final long mPurchaseTime;
    private final String mOriginalJson;

    Purchase(String packageName, String sku, long purchaseTime) {
        mSku = sku;
        mPurchaseTime = purchaseTime;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "order." + purchaseTime);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOriginalJson = json.toString();
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
