package jp.syronor.activation;

import static free.syronor.wws.eofa.Device.click;
import static free.syronor.wws.eofa.Device.latestDialog;
import static free.syronor.wws.eofa.Device.launch;
import static free.syronor.wws.eofa.Device.message;
import static free.syronor.wws.eofa.Device.nextStarted;
import static free.syronor.wws.eofa.Device.runUntil;
import static free.syronor.wws.eofa.Device.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import free.syronor.wws.eofa.Device;
import free.syronor.wws.eofa.R;
import free.syronor.wws.eofa.SyronorAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        SyronorContainer.clearError();
    }

    @Test
    public void launcherGoesThroughVendorActivationAndTheServerRefuses() throws Exception {
        SyronorAuthActivity launcher = Robolectric.buildActivity(SyronorAuthActivity.class).setup().get();
        Intent toActivation = nextStarted(launcher);
        assertEquals(CActivation.class.getName(), toActivation.getComponent().getClassName());

        CActivation activation = launch(toActivation);
        AlertDialog thanks = latestDialog();
        assertEquals(app.getString(R.string.ka_thanks_title), title(thanks));
        click(thanks, AlertDialog.BUTTON_POSITIVE);
        Intent browser = nextStarted(activation);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://android.vendor.example/link/cookieget.php?app_code=wws&stime="));

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("wws://activation?id=COOKIE1&device=Pixel&version=15&type=docomo"))
                .setClass(app, CActivation.class);
        launch(back);
        assertTrue(runUntil(() -> app.getString(R.string.ka_failed).equals(title(latestDialog()))));
        assertTrue(message(latestDialog()).contains(app.getString(R.string.ka_not_purchased)));
    }
}
