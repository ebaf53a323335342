package free.syronor.wws.eofa;

import static free.syronor.wws.eofa.Device.launch;
import static free.syronor.wws.eofa.Device.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import publisher.Receipts;
import syronor.inappbillingvar3.pac.util.PlayStore;
import syronor.sample.pac.inapp.syronorBillingV3Act;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private Application app;
    private wwsStartA game;
    private Intent request;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        game = Robolectric.buildActivity(wwsStartA.class).setup().get();
        assertTrue(runUntil(() -> game.syronor_item_id[4] != null));
    }

    @After
    public void unpaid() {
        PlayStore.setPaid(false);
        Receipts.setVerified(false);
    }

    /** Starts buying item n and opens the purchase screen the game asks for. */
    private syronorBillingV3Act startBuying(int n) throws Exception {
        game.startSyronorMarketBilling(n);
        assertTrue(runUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null));
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        request = started.intent;
        assertEquals(n < 0 ? "" : game.syronor_item_id[n], request.getStringExtra("SYRONOR_ITEM_ID"));
        return launch(request);
    }

    /** Hands the purchase screen's result back to the game and waits for the game's billing state. */
    private String finish(Activity purchase) {
        assertTrue(runUntil(purchase::isFinishing));
        Intent result = shadowOf(purchase).getResultIntent();
        shadowOf(game).receiveResult(request, shadowOf(purchase).getResultCode(), result);
        assertTrue(runUntil(() -> game.syronor_billing_flag != 0));
        return result.getStringExtra("RESPONS");
    }

    @Test
    public void unpaidPurchaseEndsInABillingError() throws Exception {
        assertEquals("BILLINGERROR_USER_CANCELED", finish(startBuying(0)));
        assertEquals(-1, game.syronor_billing_flag);
        assertEquals("BILLINGERROR_USER_CANCELED", game.syronor_billing_pattern);
    }

    @Test
    public void paidPurchasesAreVerifiedRegisteredAndGiveThePointsAndItems() throws Exception {
        PlayStore.setPaid(true);
        Receipts.setVerified(true);
        assertEquals("RESULT", finish(startBuying(0)));
        assertEquals(1, game.syronor_billing_flag);
        assertEquals(100, game.syronor_billing_point);

        assertEquals("RESULT", finish(startBuying(3)));
        assertEquals(1, game.syronor_billing_flag);
        assertEquals(0, game.syronor_billing_point);
        assertEquals("DATAOK1,wws_unlock01", app.getSharedPreferences(app.getPackageName(), 0).getString("DLDATA", null));
    }

    @Test
    public void paidPurchaseWhoseReceiptIsRefusedIsNotGiven() throws Exception {
        PlayStore.setPaid(true);
        assertEquals("SYRONOR_SERVER_VERIFICATION_FAILED", finish(startBuying(1)));
        assertEquals(-1, game.syronor_billing_flag);
    }

    @Test
    public void checkingForUpdatesWithNothingBoughtTimesOutAsNotPaid() throws Exception {
        syronorBillingV3Act purchase = startBuying(-1);
        assertTrue(runUntil(() -> !app.getSharedPreferences(app.getPackageName(), 0).getString("SYRONOR_UUID", "").isEmpty()));
        Device.advance(Duration.ofSeconds(29));
        assertTrue(!purchase.isFinishing());
        Device.advance(Duration.ofSeconds(3));
        assertEquals("NOTPAY", finish(purchase));
        assertEquals(-1, game.syronor_billing_flag);
        assertEquals("NOTPAY", game.syronor_billing_pattern);
    }
}
