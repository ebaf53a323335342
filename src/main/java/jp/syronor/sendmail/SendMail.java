/*
 * Shows a support dialog whose inquiry button opens an email draft, whose FAQ button opens a web
 * page, and whose cancel button only closes it. otoiawase is the entry point: it fills in a
 * missing purchase ID from saved preferences and then calls dialog. The button listeners capture
 * the context and both IDs, so send and launchBrowser run only when the user taps. The email body
 * lists the package name, app ID, version name, device model, OS release and purchase ID, so
 * support can identify the install.
 */
package jp.syronor.sendmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

public class SendMail {

	public static void otoiawase(Handler handler, Context context, String appId, String purchaseId) {

		// A null or empty ID is rebuilt from three preference files, and the rebuilt ID can still
		// be empty when none of them holds a value.
		if(purchaseId == null || purchaseId.length() == 0 ) {
			purchaseId = getPurchaseID(context);
		}

		dialog(context, appId, purchaseId);

	}

	
	
	/**
	 * Builds the body in a fixed order: the resource text, then one "Key:value" line per field,
	 * then a blank line.
	 */
	private final static void send(Context context, String appID, String purchaseID) {

		StringBuffer body = new StringBuffer();
		
		try
		{
			body.append(context.getString(R.string.sm_mail_body));

			body.append("Package:" + context.getPackageName() + "\n");
			body.append("AppID:" + appID + "\n");

			String ver = "";

			PackageManager packageManager = context.getPackageManager();  
			PackageInfo packageInfo;
			// If the package is not found, the version stays an empty string and the email is
			// still built.
			try {
				packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
				ver = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}  

			body.append("Version:" + ver + "\n");
			body.append("Device:" + Build.MODEL + "\n");
			body.append("OS:" + Build.VERSION.RELEASE + "\n");

			body.append("PurchaseID:" + purchaseID + "\n");
			body.append("\n");	

		}
		catch(Exception e)
		{
			// Any failure while the body is being built is written into the body itself, and the
			// email is still sent with what was gathered up to that point.
			body.append(e.toString());
		}

		Intent it = new Intent();
		it.setAction(Intent.ACTION_SENDTO);
		it.setData(Uri.parse("mailto:support@mail.example"));
		// For example, model "Pixel 7" and label "MyApp" give the subject "(Pixel 7)MyApp".
		it.putExtra(Intent.EXTRA_SUBJECT, "(" + Build.MODEL + ")" + getApplicationName(context));
		it.putExtra(Intent.EXTRA_TEXT, body.toString());
		// The context need not be an Activity, and starting an activity from a non-Activity
		// context requires NEW_TASK.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}	

	public static void dialog(final Context context, final String appId, final String purchaseId) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setMessage(context.getString(R.string.sm_dialog_body));

		alertDialogBuilder.setPositiveButton(context.getString(R.string.sm_button_inquiry),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						send(context, appId, purchaseId);
					}
		});


		alertDialogBuilder.setNeutralButton(context.getString(R.string.sm_button_faq),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchBrowser(context);
					}
					
				});

		alertDialogBuilder.setNegativeButton(context.getString(R.string.sm_button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		final AlertDialog dialog = alertDialogBuilder.create();

		// With an Activity, showing is posted to its UI thread so callers on other threads can use
		// this; any other context shows the dialog on the calling thread.
		if (context instanceof Activity) {
			((Activity)context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.show();
				}
			});			
		}
		else {
			dialog.show();
		}

	}

	private final static void launchBrowser(Context context) {
		Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.sm_faq_url)));
		// NO_HISTORY keeps the browser page out of the back stack once the user leaves it.
		bi.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(bi);
	}

	/**
	 * Returns the app's label, or an empty string when the package lookup fails.
	 */
	public final static String getApplicationName(Context ct) {

		final PackageManager pm = ct.getPackageManager();
		String ret = "";

		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( ct.getPackageName(), 0);
			ret = pm.getApplicationLabel(ai).toString();
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return ret;
	}

	private static String getPurchaseID(Context context) {

		SharedPreferences pref1 = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		SharedPreferences pref2 = context.getSharedPreferences("PAYLIB_KEY", Context.MODE_PRIVATE);
		SharedPreferences pref3 = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		// Keys that are missing add empty strings, so stored values "A1", none and "X9" give
		// "A1X9".
		String uid = pref1.getString("SYRONOR_ID","")
				+ pref2.getString("UUID_KEY","")
				+ pref3.getString("UID","");

		return uid;
	}

}
