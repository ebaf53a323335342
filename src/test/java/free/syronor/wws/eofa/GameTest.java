package free.syronor.wws.eofa;

import static free.syronor.wws.eofa.Device.click;
import static free.syronor.wws.eofa.Device.latestDialog;
import static free.syronor.wws.eofa.Device.message;
import static free.syronor.wws.eofa.Device.runUntil;
import static free.syronor.wws.eofa.Device.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
    }

    private void noNetwork() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void gameScreenShowsTheItemListAndFollowsTheFocus() {
        ActivityController<wwsStartA> screen = Robolectric.buildActivity(wwsStartA.class).setup();
        wwsStartA game = screen.get();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        wwsMainA view = ReflectionHelpers.getField(game, "wwsmain");
        assertEquals(view, ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(runUntil(() -> game.syronor_item_id[4] != null));
        assertArrayEquals(new String[] {"wws_point100", "wws_point500", "wws_point1200", "wws_unlock01", "wws_ticket"}, game.syronor_item_id);
        assertArrayEquals(new int[] {120, 500, 1000, 300}, view.KAKIN_POINT_YEN);
        assertArrayEquals(new int[] {100, 500, 1200, 0}, view.KAKIN_POINT_BUY);
        assertEquals(1, view.KDDI);

        game.onWindowFocusChanged(true);
        assertTrue((Boolean) ReflectionHelpers.getField(view, "soundOn"));
        screen.pause();
        assertEquals(1, view.pause_flg);
        assertFalse((Boolean) ReflectionHelpers.getField(view, "soundOn"));
        screen.resume();
        game.onWindowFocusChanged(true);
        assertTrue((Boolean) ReflectionHelpers.getField(view, "soundOn"));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(syronor_notificationService.class.getName(), service.getComponent().getClassName());
    }

    /** The alarm the service set, checked against its rule: the next 10:00, 12:00 or 18:00, plus its group's minutes. */
    private void assertNextAlarm(syronor_notificationService service) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        int group = Math.abs(Device.IMEI.hashCode()) % 6;
        assertTrue(List.of(10, 12, 18).contains(at.get(Calendar.HOUR_OF_DAY)));
        assertEquals(1 + group * 10, at.get(Calendar.MINUTE));
        assertEquals(1, at.get(Calendar.SECOND));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L + 61 * 60 * 1000L);
        assertEquals(syronor_notificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationServicePostsTheServersMessageAndSetsTheNextAlarm() {
        syronor_notificationService service = Robolectric.buildService(syronor_notificationService.class).create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新しいイベントが始まりました", String.valueOf(n.tickerText));
        assertEquals("wwsからのお知らせ", String.valueOf(shadowOf(n).getContentTitle()));
        assertEquals("期間限定イベントを開催中です", String.valueOf(shadowOf(n).getContentText()));
        assertEquals(SyronorAuthActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNextAlarm(service);
    }

    @Test
    public void notificationServiceWithoutNetworkOnlySetsTheAlarm() {
        noNetwork();
        syronor_notificationService service = Robolectric.buildService(syronor_notificationService.class).create().startCommand(0, 1).get();
        assertNextAlarm(service);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void bannerShowsAtTheAskedPlaceAndIsClosedAndFreed() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        syronorAdvMob banner = new syronorAdvMob(game);
        banner.openAdMob(0);
        PopupWindow popup = ReflectionHelpers.getField(banner, "popView");
        assertTrue(popup.isShowing());
        AdView ad = (AdView) popup.getContentView();
        assertEquals("AD", ad.getText().toString());
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) ad.getRootView().getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, place.gravity);

        banner.closeAdMob();
        assertFalse(popup.isShowing());
        banner.openAdMob(1);
        banner.freeAdMob();
        assertFalse(popup.isShowing());
        assertNull(ReflectionHelpers.getField(banner, "popView"));
        assertEquals("", ad.getText().toString());
    }

    @Test
    public void interstitialIsShownOnceLoadedAndReloadsWhenRepeating() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> states = new ArrayList<Integer>();
        syronorInterstitialAd repeating = new syronorInterstitialAd(game, true) {
            @Override
            public void callBack(int state) {
                states.add(state);
            }
        };
        assertTrue(runUntil(() -> states.contains(1)));
        repeating.show();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.dismiss();
        assertTrue(runUntil(() -> states.equals(List.of(1, 0, 1))));

        List<Integer> once = new ArrayList<Integer>();
        syronorInterstitialAd single = new syronorInterstitialAd(game, false) {
            @Override
            public void callBack(int state) {
                once.add(state);
            }
        };
        assertTrue(runUntil(() -> once.contains(1)));
        single.show();
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(runUntil(() -> once.equals(List.of(1, 2))));
        int shownBefore = ShadowDialog.getShownDialogs().size();
        single.show();
        assertEquals(shownBefore, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void legalPageShowsInADialogOrOffersRetry() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SyronorASCT.show(game);
        assertTrue(runUntil(() -> latestDialog() != null && latestDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && "閉じる".contentEquals(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText())));
        WebView page = ReflectionHelpers.getField(ReflectionHelpers.getField(latestDialog(), "mAlert"), "mView");
        assertEquals("http://www.publisher.example/asct/asct.html", shadowOf(page).getLastLoadedUrl());

        String data = System.getProperty("publisher.data");
        System.setProperty("publisher.data", Files.createTempDirectory("nopage").toString());
        try {
            SyronorASCT.show(game);
            assertTrue(runUntil(() -> "接続エラー".equals(title(latestDialog()))));
            assertEquals("サイトに接続出来ませんでした", message(latestDialog()));
        } finally {
            System.setProperty("publisher.data", data);
        }
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(runUntil(() -> !"接続エラー".equals(title(latestDialog()))));

        noNetwork();
        SyronorASCT.show(game);
        runUntil(() -> true);
        assertEquals("ネットワークに接続できません\n端末の設定を確認して下さい", message(latestDialog()));
    }
}
