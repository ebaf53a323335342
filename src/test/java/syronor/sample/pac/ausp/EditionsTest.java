package syronor.sample.pac.ausp;

import static free.syronor.wws.eofa.Device.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import free.syronor.wws.eofa.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syronor.inappbillingvar3.pac.http.HttpUtil;

@RunWith(RobolectricTestRunner.class)
public class EditionsTest {

    /** The au edition's activity: its package name holds ".ausp". */
    public static class AuEditionActivity extends Activity {
        @Override
        public String getPackageName() {
            return "free.syronor.wws.ausp";
        }
    }

    /** What the billing reported, as an edition's activity overrides the callbacks. */
    private final List<String> events = new ArrayList<String>();

    private Activity screen;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String newId() {
        return HttpUtil.query("GET", "http://android.vendor.example/app/item/getuuid.php", null, params("pname", "free.syronor.wws.eofa"), null).body;
    }

    private static HashMap<String, String> params(String... kv) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    private static void register(String id, String items) {
        HttpUtil.HttpResult reg = HttpUtil.query("POST", "http://android.vendor.example/app/item/paymentreg.php", null,
                params("u_id", id, "item_code", items, "time", "2026-12-18 10:00:00", "pname", "free.syronor.wws.eofa"), null);
        assertEquals("OK", reg.body);
    }

    private BillingMain_syronor au(Activity act, String dl, String id) {
        return new BillingMain_syronor(act, dl, id) {
            @Override
            public void item_Get(int point, String[] dlitem, String dlrespons, String[] flagitem) {
                events.add("item " + point + " " + dlrespons + " " + String.join(",", flagitem));
            }

            @Override
            public void notBilling() {
                events.add("none");
            }

            @Override
            public void biillingError(String err_code) {
                events.add("error " + err_code);
            }
        };
    }

    private syronor.sample.pac.teikoku.BillingMain_syronor store(String dl, String id) {
        return new syronor.sample.pac.teikoku.BillingMain_syronor(screen, dl, id) {
            @Override
            public void item_Get(int point, String[] dlitem, String dlrespons, String[] flagitem) {
                events.add("item " + point + " " + dlrespons + " " + String.join(",", flagitem));
            }

            @Override
            public void notBilling() {
                events.add("none");
            }

            @Override
            public void biillingError(String err_code) {
                events.add("error " + err_code);
            }
        };
    }

    private String next(int count) {
        assertTrue(runUntil(() -> events.size() >= count));
        return events.get(count - 1);
    }

    @Test
    public void auEditionGetsAnIdThenOpensTheStoreOrReportsNothingNew() throws Exception {
        Activity au = Robolectric.buildActivity(AuEditionActivity.class).setup().get();
        BillingMain_syronor billing = au(au, "", "");
        billing.start_Billing("wws_point100");
        assertTrue(runUntil(() -> shadowOf(au).peekNextStartedActivity() != null));
        String id = au.getSharedPreferences("PAYLIB_KEY", 0).getString("UUID_KEY", "");
        assertEquals(32, id.length());
        assertEquals("http://android.vendor.example/app/item/store.php?item_code=wws_point100&pname=free.syronor.wws.ausp&u_id=" + id,
                shadowOf(au).getNextStartedActivity().getDataString());

        au(au, "", "").start_Billing("");
        assertEquals("none", next(1));

        register(id, "wws_point500,wws_ticket");
        au(au, "", "").start_Billing("");
        assertEquals("item 500  DATAOK2,wws_ticket", next(2));
    }

    @Test
    public void otherPackagesUseTheIdHandedInAndReportServerErrors() {
        au(screen, "", "").start_Billing("wws_point100");
        assertEquals("error ERR_UID", next(1));
        assertEquals("", screen.getSharedPreferences("PAYLIB_KEY", 0).getString("UUID_KEY", ""));

        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        au(screen, "", "").start_Billing("wws_point100");
        assertEquals("error NOTACCESS", next(2));
    }

    @Test
    public void auItemListGivesAllItemsAndThePointItems() {
        List<String> lists = new ArrayList<String>();
        new syronor.sample.pac.ausp.http.itemcodeGet(screen) {
            @Override
            public void itemList(int itemCnt, String[] codelist, int[] pay, int[] point) {
                lists.add(itemCnt + " " + String.join(",", codelist) + " " + pay[4] + " " + point[3]);
            }

            @Override
            public void itemPointList(int itemCnt, String[] codelist, int[] pay, int[] point) {
                lists.add(itemCnt + " " + codelist[0] + "," + codelist[1] + "," + codelist[2] + " " + point[2]);
            }
        }.listGet_start();
        assertTrue(runUntil(() -> lists.size() == 2));
        assertEquals("5 wws_point100,wws_point500,wws_point1200,wws_unlock01,wws_ticket 100 0", lists.get(0));
        assertEquals("3 wws_point100,wws_point500,wws_point1200 1200", lists.get(1));
    }

    @Test
    public void storeEditionReadsThePaymentCheck() {
        String id = newId();
        store("", id).start_Billing("wws_unlock01");
        assertTrue(runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals("http://store.example/app/item/store.php?item_code=wws_unlock01&pname=free.syronor.wws.eofa&u_id=" + id,
                shadowOf(screen).getNextStartedActivity().getDataString());

        register(id, "wws_point100,wws_unlock01,wws_ticket");
        store("", id).start_Billing("");
        assertEquals("item 100 DATAOK1,wws_unlock01 DATAOK2,wws_ticket", next(1));
        // the unlock item stays owned; nothing else is new
        store("DATAOK1,wws_unlock01", id).start_Billing("");
        assertEquals("none", next(2));
        store("", "").start_Billing("");
        assertEquals("error ERR_UID", next(3));
    }

    @Test
    public void httpUtilQueriesTheServer() throws Exception {
        HttpUtil.HttpResult list = HttpUtil.query("GET", "https://api.example/app/item/getitemlist.php", null, params("pname", "x"),
                null);
        assertTrue(list.result);
        assertEquals(200, list.statusCode);
        assertTrue(list.body.startsWith("wws_point100=120=100,"));
        assertEquals("text/plain; charset=UTF-8", list.header.get("Content-type"));

        String id = newId();
        HttpUtil.HttpResult post = HttpUtil.query("POST", "http://billing.example/app/item/paymentreg.php", params("X-Test", "1"), null,
                "u_id=" + id + "&item_code=wws_point500");
        assertEquals("OK", post.body);

        HttpUtil.HttpResult missing = HttpUtil.query("GET", "http://billing.example/app/item/none.php", null, null, null);
        assertFalse(missing.result);
        assertEquals(404, missing.statusCode);

        List<HttpUtil.HttpResult> delivered = new ArrayList<HttpUtil.HttpResult>();
        List<Boolean> onMain = new ArrayList<Boolean>();
        HttpUtil.HttpCallback callback = new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
                delivered.add(result);
            }
        };
        HttpUtil.getAsync(screen, callback, "http://billing.example/app/item/paymentcheck.php", null, params("u_id", id));
        HttpUtil.postAsync(screen, callback, "http://billing.example/app/item/paymentcheck.php", null, params("u_id", "nobody"));
        assertTrue(runUntil(() -> delivered.size() == 2));
        assertEquals(List.of(true, true), onMain);
        assertTrue(delivered.stream().anyMatch(r -> "500".equals(r.body)));
        assertTrue(delivered.stream().anyMatch(r -> "ERR_UID".equals(r.body)));

        HttpUtil.HttpResult stream = HttpUtil.queryStream("http://billing.example/app/item/getuuid.php", "pname=x".getBytes());
        assertEquals(32, stream.byteArrayBody.length);
        assertFalse(HttpUtil.queryStream("http://billing.example/app/item/none.php", null).result);
        assertNull(HttpUtil.query("GET", "http://billing.example/app/item/none.php", null, null, null).body);
    }
}
