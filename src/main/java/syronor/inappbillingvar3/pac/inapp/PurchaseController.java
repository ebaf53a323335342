/*
 * Holds one static PurchaseCallback and forwards billing events to it: each notifier method passes
 * its argument to the matching callback method and does nothing when no callback is registered.
 * regist replaces any earlier callback, so only the most recent registration receives events.
 */
package syronor.inappbillingvar3.pac.inapp;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;

public class PurchaseController {

    /**
     * Shared by the whole process; while it is null, every event is dropped.
     */
    private static PurchaseCallback sPurchaseCallback = null;

    public static void regist(PurchaseCallback sCallback) {
        sPurchaseCallback = sCallback;
    }

    /**
     * The argument is not compared, so whatever callback is registered is cleared, even a
     * different one.
     */
    public static void unregist(PurchaseCallback sCallback) {
        sPurchaseCallback = null;
    }

    public static boolean callback_chack() {

        return sPurchaseCallback != null;
    }

    public static void checkBillingSupportedResponse(boolean responseCode) {
        if (sPurchaseCallback != null) {
            sPurchaseCallback.MarketBillingSupported(responseCode);
        }
    }

    public static void chackBuyRequst(boolean resupons_code) {
        if (sPurchaseCallback != null) {
            sPurchaseCallback.buyRequstChack(resupons_code);
        }
    }

    public static void SynchronizationResponsChack(Consts.Syronor_ResponseCode responseCode) {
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

    public static void buyPage(PendingIntent pending, Intent intent) {
        if (sPurchaseCallback != null) {
            sPurchaseCallback.startBuyPageActivity(pending, intent);
        }
    }

    /**
     * Returns true only if a callback was registered and received the lists; false tells the
     * caller the data was not delivered.
     */
    public static boolean resulrData(int responseCode,
            ArrayList<String> purchaseIDList, ArrayList<String> artributesList,
            ArrayList<String> country) {

        boolean cals_chack = false;
        if (sPurchaseCallback != null) {
            sPurchaseCallback.get_resulrData(responseCode, purchaseIDList,
                    artributesList, country);

            cals_chack = true;
        }
        return cals_chack;
    }

}
