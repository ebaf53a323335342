/*
 * Stand-in for the Google Play in-app billing (version 3) helper: the items the account owns.
 */
package syronor.inappbillingvar3.pac.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchases.keySet());
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
