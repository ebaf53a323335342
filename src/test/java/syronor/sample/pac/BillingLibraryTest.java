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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import free.syronor.wws.eofa.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import syronor.sample.pac.inapp.syronorBillingAct;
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
