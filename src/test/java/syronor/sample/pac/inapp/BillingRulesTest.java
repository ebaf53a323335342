package syronor.sample.pac.inapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    @Test
    public void marketCodesMapToTheirResponsesAndUnknownOnesToErrors() {
        assertEquals(Consts.Syronor_ResponseCode.RESULT_OK, Consts.Syronor_ResponseCode.valueOf(0));
        assertEquals(Consts.Syronor_ResponseCode.RESULT_USER_CANCELED, Consts.Syronor_ResponseCode.valueOf(1));
        assertEquals(Consts.Syronor_ResponseCode.RESULT_ERROR, Consts.Syronor_ResponseCode.valueOf(6));
        assertEquals(Consts.Syronor_ResponseCode.RESULT_ERROR, Consts.Syronor_ResponseCode.valueOf(7));
        assertEquals(Consts.Syronor_ResponseCode.RESULT_ERROR, Consts.Syronor_ResponseCode.valueOf(-1));
        assertEquals(Consts.Syronor_PurchaseState.REFUNDED, Consts.Syronor_PurchaseState.valueOf(2));
    }

    private static String signed(long nonce) {
        return "{\"nonce\":" + nonce + ",\"orders\":["
                + "{\"notificationId\":\"n1\",\"productId\":\"wws_point100\",\"purchaseTime\":1700000000000,\"purchaseState\":0},"
                + "{\"productId\":\"wws_ticket\",\"purchaseTime\":1700000001000,\"purchaseState\":2}]}";
    }

    @Test
    public void purchaseDataIsReadOnlyForANonceThatWasIssuedOnce() {
        long nonce = Security.generateNonce();
        ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signed(nonce), "sig");
        assertEquals(2, purchases.size());
        assertEquals(Consts.Syronor_PurchaseState.PURCHASED, purchases.get(0).purchaseState);
        assertEquals("n1", purchases.get(0).notificationId);
        assertEquals("wws_point100", purchases.get(0).productId);
        assertEquals(1700000000000L, purchases.get(0).purchaseTime);
        assertNull(purchases.get(1).notificationId);
        assertEquals(Consts.Syronor_PurchaseState.REFUNDED, purchases.get(1).purchaseState);

        assertNull("a nonce is used once", Security.verifyPurchase(signed(nonce), "sig"));
        long removed = Security.generateNonce();
        Security.removeNonce(removed);
        assertNull(Security.verifyPurchase(signed(removed), "sig"));
        long kept = Security.generateNonce();
        assertNull(Security.verifyPurchase(signed(kept), null));
        assertNull(Security.verifyPurchase(null, "sig"));
        assertNull(Security.verifyPurchase("not json", "sig"));
    }

    @Test
    public void serverItemListGivesTheConsumableItems() {
        SyronorInventory inventory = new SyronorInventory("a=100=10,b=300=0,c=100=-1,broken,=1=1");
        assertTrue(inventory.exists("a"));
        assertFalse(inventory.exists("broken"));
        assertFalse(inventory.isConsumable("b"));
        String[] consumable = inventory.getConsumableItems();
        Arrays.sort(consumable);
        assertArrayEquals(new String[] {"a", "c"}, consumable);
        assertTrue(new SyronorInventory("ERR").isEmpty());
        assertTrue(new SyronorInventory("").isEmpty());

        syronor.inappbillingvar3.pac.inapp.SyronorInventory other =
                new syronor.inappbillingvar3.pac.inapp.SyronorInventory("a=100=10,broken,b=300=0");
        assertTrue(other.exists("a") && !other.exists("broken") && !other.isConsumable("b"));
        assertArrayEquals(new String[] {"a"}, other.getConsumableItems());
    }
}
