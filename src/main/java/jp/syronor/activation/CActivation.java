/*
 * Drives a license activation screen that either finds a stored activation, sends the user to a
 * browser page, or reports device and cookie data to a server and acts on its reply when the
 * browser returns through a VIEW intent. onResume picks the entry path and licensing reads
 * manifest meta-data and chooses the branch. getData runs the HTTP request off the UI thread, and
 * serverResponce turns the reply into a saved activation or into queued errors. Results reach the
 * host through SyronorContainer: its error list feeds the failure dialog, its opened flag is
 * updated, and its syronorCallback receives success or failure. Activation state lives in the
 * private "syronorPref" preferences and in the static serverCRC, which several static methods read
 * and overwrite.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each showDialog id maps to one branch of onCreateDialog, and the listeners there call back into
 * licensing, returnTo and returnFalse.
 */
public final class CActivation extends Activity {

    private static final String TAG = "Vendor Activation Container";

    // "debug" meta-data value that means no debug override is set
    private final int debugErrorNumber = -1320923751;

    /**
     * Raw "debug" meta-data string. licensing parses it as an int, and any parsable value other
     * than the sentinel sends control to the server-request branch even without a VIEW intent.
     */
    private String debug;

    /**
     * Base of the server query. The appID, cookie and device fields are appended straight after
     * it, so it must end ready to take the app code.
     */
    private String accessURL = "";

    /**
     * Static, so the value read from meta-data persists across instances; launchBrowser appends
     * appKey and a timestamp to it.
     */
    static String browserURL = "";

    /**
     * Fallbacks for the access and browser URLs, applied in licensing's finally block when the
     * matching meta-data entry is missing or empty.
     */
    private static final String defaultAccessURL = "http://android.vendor.example/link/certify.php?app_code=";

    private static final String defaultBrowserURL = "http://android.vendor.example/link/cookieget.php?app_code=";

    /**
     * Used only by the failure dialog's web button when no contactURL meta-data is present.
     */
    private static final String defalutContactURL = "http://android.vendor.example/link/site.php?toi=1&app=";

    private String appKey;

    /**
     * Taken from the first query field of the callback URI, with "NO DATA" normalized to "NODATA".
     * savePreferences stores whatever value it holds as SYRONOR_ID.
     */
    private String cookieID = "";

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_FAILURE = 0;

    private static final int DIALOG_THANKS = 1;

    private static final int DIALOG_SUCCESS = 2;

    private static final int DIALOG_3G = 3;

    private static final int DIALOG_MAIL = 4;

    /**
     * Set in onResume so the anonymous dialog listeners can hand this activity to the container
     * callbacks.
     */
    private CActivation myInstance;

    /**
     * Shared by every instance and set from debugCRC meta-data, from the server reply, or from
     * stored preferences in checkPreference. A positive value is what checkPreference requires
     * before it trusts the stored flag.
     */
    private static long serverCRC = 0;

    @Override
    public void onResume() {
        super.onResume();

        myInstance = this;
        Intent it = getIntent();

        // A VIEW intent means the browser returned with activation data, so licensing runs at
        // once. Any other action first goes through the thanks dialog, whose proceed button calls
        // licensing.
        if (!Intent.ACTION_VIEW.equals(it.getAction())) {
            showDialog(DIALOG_THANKS);
            SyronorContainer.opened = true;
        } else {
            SyronorContainer.opened = false;
            licensing();
        }

        if (SyronorContainer.getMarketType() != SyronorContainer.Market.Both) {
            Toast.makeText(this, "起動しています・・・", Toast.LENGTH_SHORT).show();
        }

        // The signature check runs after either path above and is skipped in debug builds. On
        // failure, code 111 is queued and returnFalse shows the failure dialog.
        if (Utility.checkSignature(this) == false && !Utility.isDebug(getApplicationContext())) {
            Log.w(TAG, "署名が間違っています！！！！");
            SyronorContainer.addError(new ActivationError().Builder().setCode(111).setInfo("署名エラー"));
            returnFalse();
        } else {
            String debug = "";
            if (Utility.isDebug(getApplicationContext())) {
                debug = "デバッグモードで起動中。";
            }
            Log.v(TAG, "署名は問題ないです。" + debug);
        }

    }

    /**
     * Reads meta-data, then chooses between rejection, an already-activated notice, opening the
     * browser, or querying the server with data parsed from the intent URI.
     */
    private final void licensing() {

        try {
            // When the 3G check fails, code 305 is queued and the method stops. The 3G dialog then
            // ends the flow through returnFalse when it is dismissed.
            if (!Utility.check3G(getApplicationContext())) {

                SyronorContainer.addError(new ActivationError().setCode(305).setName("3Gアクセス")
                        .setInfo(getString(R.string.ka_access_3g)).setVisible(true));
                showDialog(DIALOG_3G);

                return;
            }

            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appKey = app.metaData.getString("appID");
            accessURL = app.metaData.getString("accessURL");
            browserURL = app.metaData.getString("browserURL");
            debug = app.metaData.getString("debug");

            // Long.decode accepts decimal, 0x-prefixed hex or leading-zero octal. An unparsable
            // value is swallowed by the NumberFormatException handler below and leaves serverCRC
            // unchanged.
            if (app.metaData.getString("debugCRC") != null) {
                serverCRC = Long.decode(app.metaData.getString("debugCRC"));
            }

        } catch (NumberFormatException e) {

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This block runs even after an exception, so both URLs always end up non-empty: null
            // or "" becomes the matching default.
            if (browserURL == null) {
                browserURL = defaultBrowserURL;
            } else {
                if (browserURL.equals("")) {
                    browserURL = defaultBrowserURL;
                }
            }

            if (accessURL == null) {
                accessURL = defaultAccessURL;
            } else {
                if (accessURL.equals("")) {
                    accessURL = defaultAccessURL;
                }
            }

        }

        Intent it = getIntent();
        String d = it.getAction();
        String activation = it.getStringExtra("ACTIVATION");

        // Starts at the sentinel, so a missing or non-numeric debug value counts as no override.
        int debugError = debugErrorNumber;

        try {
            debugError = Integer.parseInt(this.debug);
        } catch (NumberFormatException e) {

        }

        // The request branch is taken for a VIEW intent or when a numeric debug override is set.
        // Otherwise the intent must carry an ACTIVATION extra.
        if ((!Intent.ACTION_VIEW.equals(d)) && (debugError == debugErrorNumber)) {

            // A direct launch through MAIN is rejected with a dialog and the failure path.
            if ((Intent.ACTION_MAIN.equals(d))) {
                AlertDialog ad = new AlertDialog.Builder(this).setTitle("起動方法が正しくありません").setMessage("エラーコード：なし").create();
                ad.show();
                returnFalse();
            }

            else if (activation != null) {

                // If either device identifier is missing, the method returns with no dialog and no
                // error entry.
                if (Utility.getIMSI(this) == null || Utility.getIMEI(this) == null) {
                    return;
                }

                else if (checkPreference(this)) {
                    // checkPreference compares the stored encoded identifiers and CRC. A match
                    // means no browser round trip is needed, and OK hands over through returnTo.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("認証済みです")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface arg0, final int arg1) {
                                    returnTo();

                                }
                            }).setMessage("認証の必要はありません").create();
                    alertDialog.show();

                    return;
                }

                else {
                    launchBrowser();
                }
            }

            else {
                // A non-VIEW, non-MAIN intent without an ACTIVATION extra is treated as a failure.
                Log.e(TAG, "認証で不明なエラーで落ちました。");
                returnFalse();
            }

        }

        else {

            try {
                Uri uri = it.getData();
                String hoge = "";
                String version = "";
                String type = "";
                String[] spl;
                spl = uri.toString().split("&");

                try {
                    cookieID = spl[0].split("=")[1];
                    hoge = spl[1].split("=")[1];
                    version = spl[2].split("=")[1];
                    type = spl[3].split("=")[1];

                    if (cookieID.equals("NO DATA")) {
                        cookieID = "NODATA";
                        if (SyronorContainer.isInitialized()) {
                            SyronorContainer.addError(new ActivationError().setCode(301).setName("クッキーがありません")
                                    .setInfo(getString(R.string.ka_invalid_cookie)).setVisible(true));
                        }
                    }

                } catch (Exception e) {

                    // Fewer than four fields, or a field without =, lands here with code 302.
                    // Fields parsed before the failure keep their values, and the request is still
                    // sent.
                    if (SyronorContainer.isInitialized()) {
                        SyronorContainer.addError(new ActivationError().setCode(302).setName("フォーマットエラー")
                                .setVisible(false));
                    }
                }

                // The query carries appKey, then u_id, si, ei, device_name, os_version and carrier
                // in that order, each value appended as it is.
                String send = accessURL + appKey + "&u_id=" + cookieID + "&si=" + Utility.getIMSI(this) + "&ei="
                        + Utility.getIMEI(this) + "&device_name=" + hoge + "&os_version="
                        + version + "&carrier=" + type;

                (new AsyncTask<Integer, Integer, String>() {

                    // getData blocks on the network, so it runs on the AsyncTask worker;
                    // onPostExecute brings the reply back to the UI thread for serverResponce.
                    @Override
                    protected String doInBackground(final Integer... args) {
                        return CActivation.getData(send);
                    }

                    @Override
                    protected void onPostExecute(final String ht) {
                        serverResponce(ht);
                    }
                }).execute();
            } catch (Exception e) {
                // Exceptions here, such as an intent with no data URI, are only logged and no
                // dialog is shown.
                Log.e("デバッグ実行、もしくは致命的なエラー", e.toString());
            }
        }
    }

    /**
     * Maps the server reply to an outcome. Every result except code 1 with an initialized
     * container ends in returnFalse, including 500 after its notice.
     */
    void serverResponce(final String ht) {
        boolean success = false;
        int htNum = 0;
        // A null reply comes from an exception in getData. It queues 304 and leaves htNum at 0, so
        // the case 0 entry is queued as well.
        if (ht == null) {
            if (SyronorContainer.isInitialized()) {
                SyronorContainer.addError(new ActivationError().setCode(304).setName("サーバー応答しない")
                        .setInfo(getString(R.string.ka_server_failure)).setVisible(true));
            }
        } else {
            // response is "<result code>[:<hex CRC>]"
            String[] htc = ht.split(":");
            String htBool = htc[0];
            String htCRC = "0";
            if (htc.length > 1) {
                htCRC = htc[1];
            }
            // Example: "1:1A2B" yields htNum 1 and serverCRC 0x1A2B = 6699. "1" alone decodes
            // "0x0" to 0. An empty body from an HTTP error status fails parseInt and becomes -1.
            try {
                htNum = Integer.parseInt(htBool);
                serverCRC = Long.decode("0x" + htCRC);

            } catch (NumberFormatException e) {
                // A bad code and a bad CRC both land here, even after htNum was already parsed, so
                // the default case then runs.
                htNum = -1;
                if (SyronorContainer.isInitialized()) {
                    SyronorContainer.addError(new ActivationError().setCode(303).setName("不正な返り値")
                            .setVisible(false));
                }
            }
        }

        switch (htNum) {
        case 0:
            if (SyronorContainer.isInitialized()) {
                SyronorContainer.addError(new ActivationError().setCode(0).setName("未購入")
                        .setInfo(getString(R.string.ka_not_purchased)).setVisible(true));
            }
            break;

        // Clears every stored preference and shows a notice. success stays false, so the failure
        // dialog follows.
        case 500:
            removePreference(this);

            AlertDialog ad = new AlertDialog.Builder(this).setTitle("消去")
                    .setMessage("認証情報を端末から消去(デバッグ用)").create();
            ad.show();
            break;

        case 1:
            // The activation is saved and success shown only with an initialized container.
            // Otherwise the method returns without any dialog or callback.
            if (SyronorContainer.isInitialized()) {
                savePreferences(this);
                success = true;
                SyronorContainer.opened = false;
                showDialog(DIALOG_SUCCESS);
            } else {
                return;
            }
            break;

        case 2:

            if (SyronorContainer.isInitialized()) {
                SyronorContainer.addError(new ActivationError().setCode(2).setName("違う端末")
                        .setInfo(getString(R.string.ka_different_device)).setVisible(false));
            }
            break;

        case 3:

            if (SyronorContainer.isInitialized()) {
                SyronorContainer.addError(new ActivationError().setCode(3).setName("非対応")
                        .setInfo(getString(R.string.ka_invalid_device)).setVisible(false));
            }
            break;

        case 999:
            if (SyronorContainer.isInitialized()) {
                SyronorContainer.addError(new ActivationError().setCode(999).setName("不明なエラー")
                        .setInfo("サーバーが不明なエラーと返してきました").setVisible(false));
            }
            break;

        default:
            // Unknown codes queue two entries: the raw code and 303.
            if (SyronorContainer.isInitialized()) {
                SyronorContainer.addError(new ActivationError().setCode(htNum).setName("不明なエラー").setInfo("不正な入力").setVisible(false));
                SyronorContainer.addError(new ActivationError().setCode(303).setName("不明なエラー")
                        .setInfo("不正な入力").setVisible(false));
            }
            break;

        }

        if (success == false) {
            returnFalse();
        }
    }

    /**
     * Marks the flow closed and passes this activity to the host's success callback.
     */
    private void returnTo() {
        SyronorContainer.opened = false;
        SyronorContainer.syronorCallback.onSuccessDialog(this);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        try {
            if (id == DIALOG_FAILURE) {

                // Visible errors contribute their info text. The codes of all errors are then
                // listed after message2, or after message3 when none is visible. An empty list
                // replaces everything with ka_empty_error.
                String message = getString(R.string.ka_failed_message);
                boolean flag = false;
                for (ActivationError e : SyronorContainer.getError()) {
                    if (e.visible) {
                        message += "\n" + getString(R.string.ka_bracket_d) + e.info + getString(R.string.ka_bracket_c);
                        flag = true;
                    }
                }

                if (!flag) {
                    message = getString(R.string.ka_failed_message3);
                    for (ActivationError e : SyronorContainer.getError()) {
                        message += getString(R.string.ka_bracket_o) + e.code + getString(R.string.ka_bracket_c);
                    }
                }

                if (flag) {
                    message += getString(R.string.ka_failed_message2);
                    for (ActivationError e : SyronorContainer.getError()) {
                        message += getString(R.string.ka_bracket_o) + e.code + getString(R.string.ka_bracket_c);
                    }
                }

                if (SyronorContainer.getError().isEmpty()) {
                    message = getString(R.string.ka_empty_error);
                }

                return new AlertDialog.Builder(this).setTitle(getString(R.string.ka_failed)).setCancelable(false).setMessage(message)
                        .setPositiveButton(getString(R.string.ka_quit_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                                // Errors are cleared before control goes back to the host. Without
                                // an initialized container the activity just finishes.
                                SyronorContainer.clearError();

                                if (SyronorContainer.isInitialized()) {
                                    SyronorContainer.syronorCallback.onFailedDialog(myInstance);
                                } else {
                                    finish();
                                }
                            }
                        }).setNegativeButton(getString(R.string.ka_syronor_web), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                ApplicationInfo app = null;
                                try {
                                    app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                                } catch (PackageManager.NameNotFoundException e1) {
                                    e1.printStackTrace();
                                }
                                String appKey = app.metaData.getString("appID");
                                String contact = null;
                                try {
                                    contact = app.metaData.getString("contactURL");
                                } catch (Exception e) {

                                }
                                if (contact == null) {
                                    contact = defalutContactURL;
                                }
                                // The contact page is the contactURL meta-data, or the default,
                                // followed by appID.
                                String accessQuery = contact + appKey;
                                Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(accessQuery));
                                // NO_HISTORY keeps the opened browser activity out of the back
                                // stack once the user leaves it.
                                bi.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(bi);

                                SyronorContainer.clearError();

                            }

                        }).create();

            } else if (id == DIALOG_MAIL) {
                return new AlertDialog.Builder(this).setMessage(R.string.ka_mailconfirm).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                SyronorContainer.sendMail();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                SyronorContainer.syronorCallback.onFailedDialog(myInstance);
                            }
                        }).create();
            } else if (id == DIALOG_THANKS) {
                return new AlertDialog.Builder(this).setTitle(getString(R.string.ka_thanks_title)).setCancelable(false)
                        .setMessage(getString(R.string.ka_thanks_purchase))
                        .setPositiveButton(getString(R.string.ka_proceed), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Proceed starts the same licensing path a VIEW intent takes
                                // directly. With a non-VIEW action it leads to the ACTIVATION
                                // extra checks.
                                licensing();

                            }
                        }).setNegativeButton(R.string.ka_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (SyronorContainer.syronorCallback != null) {
                                    SyronorContainer.syronorCallback.onFailedDialog(myInstance);
                                }
                                SyronorContainer.opened = false;
                            }

                        }).create();
            } else if (id == DIALOG_SUCCESS) {
                return new AlertDialog.Builder(this).setTitle(getString(R.string.ka_success)).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                returnTo();

                            }
                        }).setMessage(getString(R.string.ka_success_dialog)).create();
            } else if (id == DIALOG_3G) {
                return new AlertDialog.Builder(this).setMessage(R.string.ka_access_3g).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Dismissing the 3G notice goes through returnFalse, so the
                                // failure dialog follows and lists code 305.
                                returnFalse();
                            }
                        }).create();
            }
            return super.onCreateDialog(id);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building a dialog yields an empty dialog in place of the
            // requested one.
            return new AlertDialog.Builder(myInstance).create();
        }
    }

    /**
     * Notifies the host if a callback is registered, then shows the failure dialog built from the
     * queued errors.
     */
    private void returnFalse() {
        if (SyronorContainer.syronorCallback != null) {
            SyronorContainer.syronorCallback.onFailed(myInstance);
        }
        SyronorContainer.opened = false;
        showDialog(DIALOG_FAILURE);

    }

    /**
     * Static and synchronized on the class. Removes every key in the syronorPref file and commits,
     * or does nothing when the file is already empty.
     */
    public synchronized static void removePreference(final Context savedata) {
        SharedPreferences settings = savedata.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Map<String, ?> preferences = settings.getAll();

        if (preferences.size() > 0) {
            Iterator<String> it = preferences.keySet().iterator();

            while (it.hasNext()) {
                String obj = it.next();
                editor.remove(obj);
            }

            editor.commit();
        } else {
            return;
        }

    }

    private void savePreferences(final Context savedata) {

        SharedPreferences pref = getSharedPreferences("syronorPref", Context.MODE_PRIVATE);

        // A zero CRC is replaced by Long.MAX_VALUE because checkPreference only accepts a stored
        // CRC greater than 0.
        if (serverCRC == 0) {
            serverCRC = Long.MAX_VALUE;
        }
        SharedPreferences.Editor editor = pref.edit();

        String imei = Utility.getIMEI(savedata);
        String imsi = Utility.getIMSI(savedata);

        String encImei = Utility.encode(imei);
        String encImsi = Utility.encode(imsi);

        // Without an IMEI, the activation flag, identifiers and CRC are not written, so
        // checkPreference will not report activation. The cookie ID is stored either way.
        if (imei != null) {
            editor.putBoolean("SYRONOR_ACTIVATION_IS_OK", true);
            editor.putString("SYRONOR_IMEI", encImei);
            editor.putString("SYRONOR_IMSI", encImsi);
            editor.putLong("SYRONOR_CRC", serverCRC);
        }

        editor.putString("SYRONOR_ID", cookieID);
        editor.commit();

    }

    /**
     * Returns the cookie ID saved by savePreferences, or "" if none was stored.
     */
    public static String getSyronorID(final Context savedata) {
        SharedPreferences pref = savedata.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
        return pref.getString("SYRONOR_ID", "");
    }

    /**
     * Reports activation when the stored encoded identifiers match this device and the stored CRC
     * is positive. With 3G available, both IMEI and IMSI must match; otherwise only IMEI. As a
     * side effect, it copies the stored CRC into the static serverCRC.
     */
    public static boolean checkPreference(final Context savedata) {

        boolean activated = false;

        try {

            SharedPreferences pref = savedata.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
            if (Utility.check3G(savedata)) {
                if (Utility.encode(Utility.getIMEI(savedata)).equals(pref.getString("SYRONOR_IMEI", ""))
                        && Utility.encode(Utility.getIMSI(savedata)).equals(pref.getString("SYRONOR_IMSI", ""))) {

                    // Example: a stored CRC of 0, or none at all, leaves activated false even if
                    // SYRONOR_ACTIVATION_IS_OK is true.
                    serverCRC = pref.getLong("SYRONOR_CRC", 0);
                    if (serverCRC > 0) {
                        activated = pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false);
                    }

                } else {
                    activated = false;
                }
            } else {
                if (Utility.encode(Utility.getIMEI(savedata)).equals(pref.getString("SYRONOR_IMEI", ""))) {

                    serverCRC = pref.getLong("SYRONOR_CRC", 0);
                    if (serverCRC > 0) {
                        activated = pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false);
                    }

                } else {
                    activated = false;
                }
            }

        } catch (Exception e) {
            // Any exception, such as a failing identifier lookup, results in false.
            Log.e(TAG, "check preference" + e.toString());
        }

        return activated;

    }

    /**
     * The stime value changes on every call. For example, appKey "A1" at 1000 ms gives browserURL
     * + "A1&stime=1000".
     */
    private final void launchBrowser() {
        String accessQuery = browserURL + appKey + "&stime=" + System.currentTimeMillis();
        Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(accessQuery));
        bi.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(bi);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent e) {
        boolean ret = true;
        int keyCode = e.getKeyCode();
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                moveTaskToBack(true);
                ret = false;
            }
        } else {
            ret = super.dispatchKeyEvent(e);
        }

        return ret;
    }


    /**
     * Returns whichever of meta-data, server reply or checkPreference set the value last, or 0
     * before any of them has.
     */
    public static long getServerCRC() {
        return serverCRC;
    }


    /**
     * Performs a blocking GET and returns the body. A status of 400 or more returns "", and any
     * exception returns null, which serverResponce treats as no reply.
     */
    private static final String getData(final String sUrl) {

        HttpClient objHttp = new DefaultHttpClient();
        HttpParams objParams = objHttp.getParams();

        // Connection and read timeouts of 10 seconds each bound how long the worker thread can
        // wait.
        HttpConnectionParams.setConnectionTimeout(objParams, 10000);
        HttpConnectionParams.setSoTimeout(objParams, 10000);

        String pHost = null;
        int pPort = -1;

        // The system default proxy is applied when one is configured; otherwise the request
        // connects directly.
        pHost = Proxy.getDefaultHost();
        pPort = Proxy.getDefaultPort();

        if (pHost != null) {
            HttpHost proxy = new HttpHost(pHost, pPort);
            objHttp.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        String sReturn = "";

        try {
            HttpGet objGet = new HttpGet(sUrl);
            HttpResponse objResponse = objHttp.execute(objGet);
            if (objResponse.getStatusLine().getStatusCode() < 400) {
                InputStream objStream = objResponse.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder sBuilder = new StringBuilder();
                String sLine = "";
                // readLine drops the line terminators, so a multi-line body is joined into one
                // string.
                while ((sLine = objBuf.readLine()) != null) {
                    sBuilder.append(sLine);
                }
                sReturn = sBuilder.toString();
                objStream.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException occured in getData.");
            sReturn = null;
        } catch (Exception e) {
            Log.d(TAG, "FatalException occured in getData.");
            sReturn = null;
        }

        return sReturn;
    }

    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }

}
