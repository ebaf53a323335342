/*
 * Keeps one process-wide PurchaseCallback in a static field and relays each billing event to the
 * matching method on it. Registering replaces any earlier callback. Every relay checks the field
 * first, so events that arrive while none is registered are dropped without error.
 */
package syronor.sample.pac.inapp;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Forwards billing results to the registered PurchaseCallback.<br/>
 */
public class PurchaseController {

	private static PurchaseCallback sPurchaseCallback;

	/**
	 * Registers the PurchaseCallback that receives billing results.<br/>
	 * 
	 * @param callback
	 *            PurchaseCallback instance
	 */
	public static void regist(PurchaseCallback callback) {
		sPurchaseCallback = callback;

	}

	/**
	 * Unregisters the PurchaseCallback.<br/>
	 * 
	 * @param callback
	 *            PurchaseCallback instance
	 */
	public static void unregist(PurchaseCallback callback) {
		// The argument is ignored: whichever callback is registered is cleared, even if a
		// different one was passed.
		sPurchaseCallback = null;
	}

	/**
	 * Lets callers see whether events would be delivered before relaying them.
	 */
	public static boolean callback_chack() {
		if (sPurchaseCallback != null) {
			return true;
		} else {
			return false;
		}
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseCallback != null) {
			sPurchaseCallback.MarketBillingSupported(supported);
		}

	}

	public static void chackBuyRequst(boolean resupons_code) {
		if (sPurchaseCallback != null) {
			sPurchaseCallback.buyRequstChack(resupons_code);
		}

	}

	public static void SynchronizationResponsChack(
			Consts.Syronor_ResponseCode responseCode) {

		if (sPurchaseCallback != null) {
			sPurchaseCallback.SynchronizationResponsCode(responseCode);
		}

	}

	public static void AsynchronousResponsChack(Consts.Syronor_ResponseCode responseCode) {
		if (sPurchaseCallback != null) {
			sPurchaseCallback.AsynchronousResponsCode(responseCode);
		}

	}

	public static void last_checkResponseCode(boolean resupons_code) {
		if (sPurchaseCallback != null) {
			sPurchaseCallback.lastChack(resupons_code);
		}

	}

	public static void buyPage(PendingIntent pending_intent, Intent intent) {
		if (sPurchaseCallback != null) {
			sPurchaseCallback.startBuyPageActivity(pending_intent, intent);
		}
	}

	/**
	 * Returns true only when a callback received the lists, so the caller can tell when the result
	 * was dropped.
	 */
	public static boolean resulrData(int type,
			ArrayList<String> responseCodeList, ArrayList<String> itemNameList,
			ArrayList<String> priceList) {
		boolean restut_call = false;
		if (sPurchaseCallback != null) {
			sPurchaseCallback.get_resulrData(type, responseCodeList,
					itemNameList, priceList);
			restut_call = true;
		}
		return restut_call;
	}

}
