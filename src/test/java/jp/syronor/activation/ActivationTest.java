package jp.syronor.activation;

import static free.syronor.wws.eofa.Device.click;
import static free.syronor.wws.eofa.Device.latestDialog;
import static free.syronor.wws.eofa.Device.launch;
import static free.syronor.wws.eofa.Device.message;
import static free.syronor.wws.eofa.Device.nextStarted;
import static free.syronor.wws.eofa.Device.runUntil;
import static free.syronor.wws.eofa.Device.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import free.syronor.wws.eofa.Device;
import free.syronor.wws.eofa.R;
import free.syronor.wws.eofa.SyronorAuthActivity;
import free.syronor.wws.eofa.wwsStartA;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.syronor.sendmail.SendMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        SyronorContainer.clearError();
    }

    private <T extends Activity> T started(Activity from, Class<T> expected) throws Exception {
        Intent intent = nextStarted(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    /** The vendor's screen as the launcher opens it. */
    private CActivation vendorScreen() throws Exception {
        return started(Robolectric.buildActivity(SyronorAuthActivity.class).setup().get(), CActivation.class);
    }

    private SyronorStartActivity metaDataStart(String authCode) {
        Device.setMetaData("authCode", authCode);
        return Robolectric.buildActivity(SyronorStartActivity.class).setup().get();
    }

    @Test
    public void launcherGoesThroughVendorActivationAndTheServerRefuses() throws Exception {
        CActivation activation = vendorScreen();
        AlertDialog thanks = latestDialog();
        assertEquals(app.getString(R.string.ka_thanks_title), title(thanks));
        click(thanks, AlertDialog.BUTTON_POSITIVE);
        Intent browser = nextStarted(activation);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://android.vendor.example/link/cookieget.php?app_code=wws&stime="));

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("wws://activation?id=COOKIE1&device=Pixel&version=15&type=docomo"))
                .setClass(app, CActivation.class);
        CActivation returned = launch(back);
        assertTrue(runUntil(() -> app.getString(R.string.ka_failed).equals(title(latestDialog()))));
        AlertDialog failure = latestDialog();
        assertTrue(message(failure).contains(app.getString(R.string.ka_not_purchased)));

        click(failure, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("http://android.vendor.example/link/site.php?toi=1&app=wws", nextStarted(returned).getDataString());
        click(failure, AlertDialog.BUTTON_POSITIVE);
        assertTrue(returned.isFinishing());
    }

    @Test
    public void delayedLauncherStartsTheSameCheckAfterASecond() throws Exception {
        Activity launcher = Robolectric.buildActivity(syronor.sample.pac.teikoku.SyronorAuthActivity.class).setup().get();
        assertNull(nextStarted(launcher));
        assertTrue(runUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null));
        assertEquals(CActivation.class.getName(), nextStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void startScreensHandACrashOnToTheSystemsHandler() {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
        try {
            Robolectric.buildActivity(SyronorAuthActivity.class).setup();
            Robolectric.buildActivity(syronor.sample.pac.teikoku.SyronorAuthActivity.class).setup();
            metaDataStart("Syronor");
            RuntimeException crash = new RuntimeException();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handed);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void certifiedActivationReturnsToTheMetaDataStartWhichChecksTheVersion() throws Exception {
        CActivation activation = started(metaDataStart("Syronor"), CActivation.class);
        activation.serverResponce("1");
        AlertDialog success = latestDialog();
        assertEquals(app.getString(R.string.ka_success), title(success));
        assertTrue(CActivation.checkPreference(app));
        click(success, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activation.isFinishing());

        SyronorStartActivity again = started(activation, SyronorStartActivity.class);
        assertTrue(runUntil(() -> shadowOf(again).peekNextStartedActivity() != null));
        assertEquals(wwsStartA.class.getName(), nextStarted(again).getComponent().getClassName());

        // an older version than the server's latest is offered the update
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        SyronorStartActivity old = Robolectric.buildActivity(SyronorStartActivity.class).setup().get();
        assertTrue(runUntil(() -> latestDialog() != null && "アプリ更新".equals(title(latestDialog()))));
        AlertDialog update = latestDialog();
        assertTrue(message(update).contains("最新版をダウンロードしますか"));
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://www.app-publisher.example/download/wws", nextStarted(old).getDataString());
        click(update, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(wwsStartA.class.getName(), nextStarted(old).getComponent().getClassName());
    }

    @Test
    public void alreadyActivatedDeviceNeedsNoBrowser() throws Exception {
        CActivation first = vendorScreen();
        CActivation second = vendorScreen();
        AlertDialog thanks = latestDialog();
        first.serverResponce("1");
        click(thanks, AlertDialog.BUTTON_POSITIVE);
        assertEquals("認証済みです", title(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SyronorAuthActivity.class.getName(), nextStarted(second).getComponent().getClassName());
    }

    @Test
    public void serverAnswersOtherThanSuccessEndInTheFailureDialog() throws Exception {
        String[][] cases = {
            {"2", "(2)"}, {"3", "(3)"}, {"999", "(999)"}, {"7", "(7)(303)"}, {"x1", "(303)(-1)(303)"},
        };
        for (String[] c : cases) {
            SyronorContainer.clearError();
            vendorScreen().serverResponce(c[0]);
            AlertDialog failure = latestDialog();
            assertEquals(c[0], app.getString(R.string.ka_failed), title(failure));
            assertEquals(c[0], app.getString(R.string.ka_failed_message3) + c[1], message(failure));
        }
        SyronorContainer.clearError();
        vendorScreen().serverResponce(null);
        assertTrue(message(latestDialog()).contains(app.getString(R.string.ka_server_failure)));

        // 500 removes the activation from the device
        CActivation debugScreen = vendorScreen();
        vendorScreen().serverResponce("1");
        assertTrue(CActivation.checkPreference(app));
        SyronorContainer.clearError();
        debugScreen.serverResponce("500");
        assertFalse(CActivation.checkPreference(app));
        assertEquals(app.getString(R.string.ka_empty_error), message(latestDialog()));
    }

    @Test
    public void activationOverWifiAsksForTheMobileNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CActivation activation = vendorScreen();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.ka_access_3g), message(latestDialog()));
        assertNull(nextStarted(activation));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(message(latestDialog()).contains(app.getString(R.string.ka_access_3g)));
    }

    @Test
    public void googleRefusesAndOffersTheInquiryMail() throws Exception {
        GActivation google = started(metaDataStart("Android"), GActivation.class);
        assertTrue(runUntil(() -> app.getString(R.string.ka_failed).equals(title(latestDialog()))));
        assertEquals(app.getString(R.string.ka_unlicensed_dialog_body), message(latestDialog()));
        assertFalse(GActivation.checkPreference(app));

        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(jp.syronor.sendmail.R.string.sm_dialog_body), message(latestDialog()));
        assertTrue(google.isFinishing());
    }

    @Test
    public void bothMarketsFallBackToTheVendorWhenGoogleRefuses() throws Exception {
        SyronorStartActivity start = metaDataStart("Both");
        launch(nextStarted(start));
        assertTrue(runUntil(() -> shadowOf(start).peekNextStartedActivity() != null));
        Intent vendor = nextStarted(start);
        assertEquals(CActivation.class.getName(), vendor.getComponent().getClassName());
        assertNotNull(vendor.getStringExtra("ACTIVATION"));
    }

    @Test
    public void yahooRefusesActivationWithItsErrorAndHelpLink() throws Exception {
        YActivation first = started(metaDataStart("Yahoo"), YActivation.class);
        YActivation returned = started(first, YActivation.class);
        AlertDialog error = latestDialog();
        assertEquals("認証エラー", title(error));
        TextView text = (TextView) shadowOf(error).getView();
        Spanned spanned = (Spanned) text.getText();
        assertTrue(spanned.toString().contains("(エラーコード101)"));
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals("http://srd.yahoo.jp/ymk/android/help/top", nextStarted(returned).getDataString());
        click(error, AlertDialog.BUTTON_POSITIVE);
        assertTrue(returned.isFinishing());
    }

    @Test
    public void tStoreIsMissingAndTheStartEnds() throws Exception {
        TstoreActivation tstore = started(metaDataStart("Tstore"), TstoreActivation.class);
        assertTrue(runUntil(() -> app.getString(R.string.ka_tstore_no_tstore_error).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(tstore.isFinishing());
        Device.advance(Duration.ofSeconds(2));
        assertTrue(tstore.isFinishing());
    }

    @Test
    public void inquiryDialogSendsTheMailOrOpensTheFaq() throws Exception {
        app.getSharedPreferences("syronorPref", 0).edit().putString("SYRONOR_ID", "COOKIE9").commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SendMail.otoiawase(null, screen, "wws", "");
        AlertDialog inquiry = latestDialog();
        assertEquals(app.getString(jp.syronor.sendmail.R.string.sm_dialog_body), message(inquiry));

        click(inquiry, AlertDialog.BUTTON_POSITIVE);
        Intent mail = nextStarted(screen);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(app.getString(jp.syronor.sendmail.R.string.sm_mail_body)));
        assertTrue(body.contains("AppID:wws\n"));
        assertTrue(body.contains("PurchaseID:COOKIE9\n"));

        click(inquiry, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(jp.syronor.sendmail.R.string.sm_faq_url), nextStarted(screen).getDataString());
        click(inquiry, AlertDialog.BUTTON_NEGATIVE);
        assertNull(nextStarted(screen));
    }
}
