/*
 * Stores app state in one private SharedPreferences file named by the caller: a uid string, a
 * boolean flag, three parallel comma-separated backup lists, and a rolling list of notify codes.
 * All save methods write through the single editor made in the constructor and commit at once.
 * savBackup adds one entry to each backup list and also pushes a non-null notify value into the
 * rolling list through savNotify. NotifyChack then tests a code against that rolling list.
 */
package syronor.sample.pac.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class savePreData {

	private static final String UID = "SYRONOR_UUID";
	private static final String FLAG = "SYRONOR_FALG";
	private static final String BACKUP = "SYRONOR_BACKUP";
	private static final String DATA = "SYRONOR_DAY";
	private static final String NOTIFY = "SYRONOR_NOTIFY";
	private static final String OLD_NOTIFY = "SYRONOR_OLDNOTIFY";

	private static final String UNLOCKED_ITEMS = "DLDATA";

	SharedPreferences pref;
	/**
	 * One editor is shared by every save method, so puts from one method are committed together
	 * with any puts another method left pending.
	 */
	SharedPreferences.Editor e;

	/**
	 * pac_name picks the preferences file, so two instances with the same name read and write the
	 * same values.
	 */
	public savePreData(Context cont,String pac_name){
		pref = cont.getSharedPreferences(pac_name,Context.MODE_PRIVATE);
		e = pref.edit();
	}


	public String resUuid(){
		return pref.getString(UID,"");
	}

	public boolean resChackFlag() {
		return pref.getBoolean(FLAG,false);
	}

	public String resBackup(){
		return pref.getString(BACKUP,"");
	}

	public String resData(){
		return pref.getString(DATA,"");
	}

	public String resNotify(){
		return pref.getString(NOTIFY, "");
	}

	public String resOldnotify(){
		return pref.getString(OLD_NOTIFY, "");
	}

	public void savUuid(String uid) {
		e.putString(UID,uid);
		e.commit();
	}

	public void savChackFlag(boolean flag) {
		e.putBoolean(FLAG,flag);
		e.commit();
	}

	// Appends the values to the comma-separated backup lists
	public void savBackup(String dat,String day,String notify){
		String saveDat = resBackup();
		// An empty stored list takes the new value with no leading comma; otherwise it is joined
		// with a comma, so "a" then "b" gives "a,b".
		if(saveDat.equals("") || saveDat == null){
			saveDat = saveDat + dat;
		}else{
			saveDat = saveDat + "," + dat;
		}

		Log.i("saveDat","saveDat="+saveDat);


		String saveDay = resData();
		if (saveDay.equals("") || saveDay == null) {
			saveDay = day;
		}else{
			saveDay = saveDay + "," + day;
		}

		Log.i("saveDay","saveDay="+saveDay);


		String saveNotify = resNotify();
		if (saveNotify.equals("") || saveNotify == null) {
			saveNotify = notify;
		} else {
			saveNotify = saveNotify + "," + notify;
		}

		Log.i("saveNotify", "saveNotify=" + saveNotify);

 		// savNotify commits on its own, before the three backup lists below are put and committed.
 		if(notify != null){
			savNotify(notify);
		}

		e.putString(BACKUP, saveDat);
		e.putString(DATA,saveDay);
		e.putString(NOTIFY, saveNotify);

		e.commit();
	}

	public void savBackClear(){
		e.putString(BACKUP,"");
		e.putString(DATA,"");
		e.putString(NOTIFY, "");

		e.commit();
	}

	// Keeps only the latest 20 notify codes
	public void savNotify(String code){
		int delcnt = 0;
		int p;
		String nextCode;
		String strNotify = resOldnotify();
		if (strNotify.equals("") || strNotify == null) {
			strNotify = code;
		} else {
			strNotify = strNotify + "," + code;
		}

		 // nextCode starts as the whole joined list and is trimmed from the front.
		 nextCode = strNotify;

		String[] codeList = strNotify.split(",");
		int cnt = codeList.length;
		// With 22 codes, delcnt is 2: each pass cuts through the next comma, so the two oldest
		// codes go and the last 20 stay.
		if (cnt > 20) {
			delcnt = cnt - 20;
			for (int n=0; n < delcnt; n++) {
				p = nextCode.indexOf(",");
				nextCode = nextCode.substring(p+1);
			}
			Log.i("OLD_NOTIFY","delcnt="+delcnt);
		}

		Log.i("OLD_NOTIFY","strNotify="+strNotify);
		Log.i("OLD_NOTIFY","cnt="+cnt);
		Log.i("OLD_NOTIFY", "OLD_NOTIFY=" + nextCode);

		e.putString(OLD_NOTIFY, nextCode);
		e.commit();
	}


	public boolean NotifyChack(String code){
		String strNotify = resOldnotify();
		// This is a substring test on the joined string, so code "12" counts as present when "123"
		// is stored; true means not found.
		return strNotify.indexOf(code) == -1;
	}

	public String getUnlockedItems(){
		return pref.getString(UNLOCKED_ITEMS, "");
	}
}
