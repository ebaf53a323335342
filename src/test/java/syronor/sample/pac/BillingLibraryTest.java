package syronor.sample.pac;

import static free.syronor.wws.eofa.Device.click;
import static free.syronor.wws.eofa.Device.latestDialog;
import static free.syronor.wws.eofa.Device.launch;
import static free.syronor.wws.eofa.Device.message;
import static free.syronor.wws.eofa.Device.runUntil;
import static free.syronor.wws.eofa.Device.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.UnpaidMarketBillingService;

import free.syronor.wws.eofa.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import syronor.sample.pac.inapp.syronorBillingAct;
import syronor.sample.pac.inapp.syronorBillingService;
import syronor.sample.pac.inapp.syronorBillingV3Act;

@RunWith(RobolectricTestRunner.class)
public class BillingLibraryTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @Test
    public void oldMarketBillingEndsCancelledOnAMarketWithNoPayment() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new BillingMain(game, "").start_Billing("wws_point100");
        IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(syronorBillingAct.class.getName(), request.intent.getComponent().getClassName());
        syronorBillingAct purchase = launch(request.intent);
        assertTrue(runUntil(purchase::isFinishing));
        assertEquals("BILLINGERROR_USER_CANCELED", shadowOf(purchase).getResultIntent().getStringExtra("RESPONS"));
    }

    /** A market that takes payment: it opens its checkout for a purchase and keeps what the app asks of it. */
    private static class PayingMarket extends IMarketBillingService.Stub {
        final List<Bundle> requests = new ArrayList<>();

        public Bundle sendBillingRequest(Bundle request) {
            requests.add(request);
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putLong("REQUEST_ID", requests.size());
            if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
                response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent("com.android.vending.billing.CHECKOUT"), PendingIntent.FLAG_IMMUTABLE));
            }
            return response;
        }

        Bundle last(String type) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (type.equals(requests.get(i).getString("BILLING_REQUEST"))) {
                    return requests.get(i);
                }
            }
            return null;
        }
    }

    /** The market broadcasts; the system hands them to the app's receivers and runs the service they start. */
    private static void marketSends(Application app, Intent broadcast) {
        shadowOf(app).clearStartedServices(); // binds are kept there too
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(syronorBillingService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(syronorBillingService.class, start).create().startCommand(0, 1);
    }

    /** The next activity started for a result, once the app has started one. */
    private static Intent nextForResult(Activity activity) {
        IntentForResult[] next = {null};
        assertTrue(runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null));
        return next[0].intent;
    }

    @Test
    public void oldMarketBillingSavesAndRegistersAPurchaseFromAPayingMarket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PayingMarket market = new PayingMarket();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(UnpaidMarketBillingService.BIND_ACTION),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        int[] points = {-1};
        BillingMain billing = new BillingMain(game, "") {
            @Override
            public void item_Get(int point, String[] dlitem, String dlrespons, String[] flagitem) {
                points[0] = point;
            }
        };
        billing.start_Billing("wws_point100");
        ActivityController<syronorBillingAct> screen = Robolectric.buildActivity(syronorBillingAct.class, nextForResult(game)).setup();
        assertEquals("com.android.vending.billing.CHECKOUT", nextForResult(screen.get()).getAction());
        assertEquals("wws_point100", market.last("REQUEST_PURCHASE").getString("ITEM_ID"));
        screen.pause(); // the market's checkout is in front

        marketSends(app, new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "N1"));
        Bundle info = market.last("GET_PURCHASE_INFORMATION");
        assertEquals(Arrays.asList("N1"), Arrays.asList(info.getStringArray("NOTIFY_IDS")));
        String order = "{\"nonce\":" + info.getLong("NONCE") + ",\"orders\":[{\"notificationId\":\"N1\","
                + "\"productId\":\"wws_point100\",\"purchaseTime\":1766000000000,\"purchaseState\":0}]}";
        marketSends(app, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", order).putExtra("inapp_signature", "signed"));
        assertEquals(Arrays.asList("N1"), Arrays.asList(market.last("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS")));

        screen.resume();
        assertTrue(runUntil(screen.get()::isFinishing));
        assertEquals("RESULT", shadowOf(screen.get()).getResultIntent().getStringExtra("RESPONS"));
        screen.pause().stop().destroy();
        billing.payInfo();
        assertTrue(runUntil(() -> points[0] == 100));

        billing.start_Billing("wws_point100");
        ActivityController<syronorBillingAct> again = Robolectric.buildActivity(syronorBillingAct.class, nextForResult(game)).setup();
        assertEquals("com.android.vending.billing.CHECKOUT", nextForResult(again.get()).getAction());
        again.pause();
        marketSends(app, new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", (long) market.requests.size()).putExtra("response_code", 1));
        assertTrue(again.get().isFinishing());
        assertEquals("BILLINGERROR_USER_CANCELED", shadowOf(again.get()).getResultIntent().getStringExtra("RESPONS"));
        again.stop().destroy();
    }

    private static Button button(ViewGroup layout, String text) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void billingTestScreenButtons() throws Exception {
        BillingTestActivity screen = Robolectric.buildActivity(BillingTestActivity.class).setup().get();
        button(screen.start_layout_view, "次の画面へ").performClick();
        assertEquals(screen.layout_view, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));

        button(screen.layout_view, "アイテムコード取得").performClick();
        assertTrue(runUntil(() -> latestDialog() != null && "成功".equals(title(latestDialog()))));
        String list = message(latestDialog());
        assertTrue(list, list.startsWith("アイテム数は5 wws_point100は120円の100ポイントだよ。"));
        assertTrue(list, list.contains("wws_unlock01は300円のアンロックアイテムだよ。"));
        assertTrue(list, list.contains("wws_ticketは100円の複数回購入可能アイテムだす。"));

        button(screen.layout_view, "test00point01").performClick();
        Intent buy = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(syronorBillingV3Act.class.getName(), buy.getComponent().getClassName());
        assertEquals("test00point01", buy.getStringExtra("SYRONOR_ITEM_ID"));
        button(screen.layout_view, "更新開始").performClick();
        assertEquals("", shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("SYRONOR_ITEM_ID"));

        shadowOf(screen).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("RESPONS", "BILLINGERROR_USER_CANCELED"));
        assertEquals("エラー", title(latestDialog()));
        assertEquals("エラーコード=BILLINGERROR_USER_CANCELED", message(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
    }
}
