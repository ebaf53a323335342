/*
 * Parses a comma-separated server response into a map from SKU to an integer flag, where 0 marks a
 * non-consumable item and any other value a consumable one, then answers lookups on that map. Each
 * item splits on = into at least three parts, SKU first and integer third, so "a=x=1,b=y=0" yields
 * consumable a and non-consumable b.
 */
package syronor.inappbillingvar3.pac.inapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyronorInventory {
    private static final String TAG = "SyronorInventory";

    private static final int NOT_CONSUMABLE = 0;

    private Map<String, Integer> mInventory;

    public SyronorInventory(String serverResponse) {
        mInventory = new HashMap<String, Integer>();

        String[] items = serverResponse.split(",");
        Log.i(TAG, "items.length: " + Integer.toString(items.length));
        Log.i(TAG, "items[0].equals: " + items[0]);

        // An empty response splits into one empty item, and a first item containing ERR causes the
        // whole response to be ignored; either way the inventory stays empty.
        if (items.length > 0 && !items[0].equals("") && !items[0].contains("ERR")) {
            for(String item: items) {
                String[] properties = item.split("=");
                // Items with fewer than three parts or an empty SKU are skipped, a repeated SKU
                // keeps its last value, and a non-numeric third part throws NumberFormatException.
                if(properties.length > 2 && !properties[0].equals("")) {
                    mInventory.put(properties[0], Integer.parseInt(properties[2]));
                }
            }
        }

        Log.i(TAG, "mInventory: " + mInventory.toString());
    }

    public boolean isEmpty() {
        if(mInventory.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean exists(String SKU) {
        return mInventory.containsKey(SKU);
    }

    public boolean isConsumable(String SKU) {
        // The SKU must be present, as checked by exists, because the stored Integer is unboxed for
        // the comparison.
        return mInventory.get(SKU) != NOT_CONSUMABLE;
    }

    public String[] getConsumableItems() {
        ArrayList<String> result = new ArrayList<String>();
        for (Map.Entry<String, Integer> sampleItem : mInventory.entrySet()) {
            if (sampleItem.getValue() != NOT_CONSUMABLE) {
                result.add(sampleItem.getKey());
            }
        }

        return result.toArray(new String[]{});
    }
}
