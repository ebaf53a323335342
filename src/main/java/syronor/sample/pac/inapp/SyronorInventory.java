package syronor.sample.pac.inapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyronorInventory {

    private static final String TAG = "SyronorInventory";

	private static final int NOT_CONSUMABLE = 0;

	// key = SKU, value = third field of the server entry (NOT_CONSUMABLE if not consumable).
	private Map<String, Integer> mInventory = new HashMap<String, Integer>();

	/**
	 * Parse server response and set items in the inventory.
	 * @param serverResponse comma separated list of "SKU=...=..." entries
	 */
	public SyronorInventory(String serverResponse) {
		String[] items = serverResponse.split(",");
        Log.i(TAG, "items.length: " + Integer.toString(items.length));
        Log.i(TAG, "items[0].equals: " + items[0]);
		if (items.length > 0 && !items[0].equals("") && !items[0].contains("ERR")) {
			for (String item : items) {
				String[] properties = item.split("=");
				if (properties.length > 2 && !properties[0].equals("")) {
					mInventory.put(properties[0], Integer.parseInt(properties[2]));
				}
			}
		}
    	Log.i(TAG, "mInventory: " + mInventory.toString());
	}

	/**
	 * Returns true if inventory empty.
	 */
	public boolean isEmpty() {
		return mInventory.size() == 0;
	}

	/**
	 * Returns true if item exists in the inventory.
	 * @param SKU Item's SKU
	 */
	public boolean exists(String SKU) {
		return mInventory.containsKey(SKU);
	}

	/**
	 * Returns true if item is consumable (!= NOT_CONSUMABLE)
	 * @param SKU Item's SKU
	 */
	public boolean isConsumable(String SKU) {
		return mInventory.get(SKU) != NOT_CONSUMABLE;
	}

	/**
	 * Returns consumable items.
	 * @return String array of consumable items
	 */
	public String[] getConsumableItems() {
		ArrayList<String> result = new ArrayList<String>();
		for (Map.Entry<String, Integer> item : mInventory.entrySet()) {
			if (item.getValue() != NOT_CONSUMABLE) {
				result.add(item.getKey());
			}
		}
		return result.toArray(new String[0]);
	}
}
