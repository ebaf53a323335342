/*
 * Runs a background cycle that asks a server for a message, posts a notification when one comes
 * back, and then sets an alarm that restarts this service at the next time slot. onStart derives a
 * group number from the device ID and calls next. If the network is up, next fetches the reply on
 * a worker thread through the inner AsyncTask. A reply, whether empty or not, and a missing
 * network all lead to sleepTimer. sleepTimer picks the next of 10:00, 12:00 or 18:00, adds a delay
 * for the group, schedules the restart and stops the service.
 */
package free.syronor.wws.eofa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class syronor_notificationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so it returns no binder.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("syronor_notificationService","onStart");
		//　To get Device ID
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// The device ID may be null; the hash below handles that case.
    	String deviceId = telephonyManager.getDeviceId();
    	Log.i("deviceId=", String.valueOf(deviceId));

    	// IMEIのハッシュからKEMCO_IMEI_GOLUP_MAX分割のグループ番号を算出
    	int hash = deviceId != null ? deviceId.hashCode() : 0;

    	// Spreads devices over groups 0 to 5, and sleepTimer delays each group ten minutes more
    	// than the one before; a null device ID lands in group 0.
    	golupNo = Math.abs(hash) % SYRONOR_IMEI_GOLUP_MAX;
    	
		next();
	}

	@Override
	public void onDestroy() {
		Log.i("syronor_notificationService","onDestroy");
	}
	public long sleep_time;
	private void sleepTimer(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		long millTime	=calendar.getTimeInMillis();
		int time_hour=0;
		int hour24	=calendar.get(Calendar.HOUR_OF_DAY);
		int minute	=calendar.get(Calendar.MINUTE);
		int second	=calendar.get(Calendar.SECOND);
		int millsec	=calendar.get(Calendar.MILLISECOND);
		
		Log.i("get_time","get_time = "+ hour24+":"+minute+":"+second+":"+millsec);
		
		// Chooses the next target hour: 12 before noon, 18 in the afternoon, and 10 the next
		// morning from 18:00 on.
		if(hour24>=18){	//	10:00
			time_hour=10;
		}else
		if(hour24>=12){	//	18:00
			time_hour=18;
		}else{	//	12:00
			time_hour=12;
		}
		int _hour=0;
		// Only the evening case has hour24 above the target, so the count wraps past midnight; at
		// 20:00:00.000 in group 0 this gives 13 h plus 60 min, 60 s and 1000 ms, so the alarm
		// fires at 10:01:01.
		if(hour24>time_hour){
			_hour=(time_hour-1)+(24-hour24);
		}else{
			_hour=(time_hour-1)-hour24;
		}
		// _hour counts to one hour before the target and these terms add the rest; at 13:20:30.500
		// in group 2 the values are 4 h, 60 min, 30 s and 500 ms, so the alarm fires at 18:21:01.
		int _minute=60-minute+(golupNo * 10);
		int _second=60-second;
		int _millsec=1000-millsec;
		
		Log.i("limmit_time","limmit_time = "+ _hour + ":"+ _minute +":"+_second+":"+ _millsec);
		
		sleep_time = (_hour*60*60*1000)+(_minute*60*1000)+(_second*1000)+_millsec;	//　スリープ時間設定
		
		Log.i("sleep_time","sleep_time = "+ sleep_time);

		// The offsets were measured from millTime, so the alarm time is millTime plus sleep_time.
		alam_Service(millTime,sleep_time);
		
		// The service ends here, and the alarm starts it again later, which runs onStart once
		// more.
		stopSelf();
	}


	int golupNo = 0;                 //	通知グループ選択
	/**
	 * golupNo stays below this, so group delays range from 0 to 50 minutes.
	 */
	private static final int SYRONOR_IMEI_GOLUP_MAX = 6;
	private syronor_updata updat;
	public void next(){
		Log.i("syronor_notificationService","next");
		// An AsyncTask can execute only once, so any earlier task has its client shut down and is
		// cancelled before a new task replaces it.
		if(updat!=null){
			updat.httpClient_stop();
			updat=null;
		}
		updat=new syronor_updata(){
			@Override
			public void updataOK(String returnStr) {
				Log.i("syronor_notificationService","updataOK");
				// A null reply (an I/O failure) or an empty reply (HTTP status 400 or above) skips
				// the notification.
				if(returnStr!=null&&!returnStr.equals("")){
					// The reply is split on '/' into ticker, title and message; missing fields
					// stay empty and extra fields are ignored, so "Hi/News" gives a blank message.
					String[] respons=returnStr.split("/");
					String mes="";
					String notifi_title="";
					String notifi_mes="";
					
					int len=respons.length;
					if(len>0) mes=respons[0];
					if(len>1) notifi_title=respons[1];
					if(len>2) notifi_mes=respons[2];
					notification_set(mes,notifi_title,notifi_mes);
				}else{
					sleepTimer();
				}
			}
		};
		//　通信
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();

        if (nInfo != null && nInfo.isConnected()){
        	Log.i("syronor_notificationService","next1");
        	if(updat!=null){
        		Log.i("syronor_notificationService","execute");
        		updat.execute("start");
        	}
        }else{
        	// ネット接続されていない
        	sleepTimer();
        }
	}
	public void notification_set(String tickerMes,String title,String message){
		Intent intent = new Intent();
		String pacname = getPackageName();
		// The tap target is SyronorAuthActivity in this app's own package.
		intent.setClassName( pacname, pacname + ".SyronorAuthActivity");	//アクティビティ起動先
		PendingIntent pendingintent =
			PendingIntent.getActivity(this,0, intent,0);
		
		
		NotificationManager nManger = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		Notification notification = new Notification();
		notification.flags    = Notification.FLAG_AUTO_CANCEL;	//　タップされたら通知を消す
		notification.icon 			= R.drawable.icon;
		notification.tickerText 	= tickerMes;

		notification.setLatestEventInfo(getApplicationContext(),
								title,
								message,
								pendingintent);
		// The fixed ID 1 makes each new notice replace the previous one.
		nManger.notify(1,notification);

		sleepTimer();
	}


    public void alam_Service(long nowtime,long data){
    	
    	
        Intent  a_intent =new Intent(getApplicationContext(),syronor_notificationService.class);
        // FLAG_ONE_SHOT lets this PendingIntent fire once; RTC_WAKEUP wakes the device at
        // wall-clock time nowtime+data.
        PendingIntent senderAlanm = PendingIntent.getService(this, 0, a_intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP,nowtime+data, senderAlanm);
    }
	
	/**
	 * Fetches the reply off the UI thread; onPostExecute then calls updataOK on the UI thread with
	 * returnStr, and next overrides updataOK.
	 */
	public class syronor_updata extends AsyncTask<String, Integer, Long>{
		HttpClient httpclient;
		public String returnStr="";
		public void updataOK(String returnStr){}
		
		public syronor_updata(){
			// The package name is read at construction and sent as the pname query value.
			pacName=getPackageName();
			Log.i("pacName","pacName = "+ pacName);
			
		}
		private String pacName="";
		
        private static final String CHACK_URL  = "http://android.example/link/notify/get.php?";

		@Override
		protected Long doInBackground(String... params) {
			Log.i("syronor_notificationService","doInBackground");
			httpClient_set();

			String url 		= 	CHACK_URL+
								"pname=" + pacName;
			
			//　通信関連 ここから
			// Get data
			returnStr		= getData(url);
			 Log.i("returnStr = ", String.valueOf(returnStr));
			
			// The result travels in returnStr, not in the Long return value.
			return null;
		}

		
		@Override
		protected void onPostExecute(Long result) {
			Log.i("syronor_notificationService","onPostExecute");
			httpClient_stop();
			updataOK(returnStr);
		}
		
		public void httpClient_set(){
			httpClient_stop();
			// HTTP Client Make
			httpclient	= new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			// Connect and read each time out after 30 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

		}
		
		public void httpClient_stop(){
			// The null check makes repeat calls do nothing; a first call shuts down the
			// connections and also cancels this task.
			if(httpclient!=null){
				httpclient.getConnectionManager().shutdown();
				httpclient =null;
				this.cancel(true);
			}
		}
		public String getData(String url) {
	    	try {
	    		String sReturn = "";
	    		Log.i("getData","try");
	    		//Connectionオブジェクトの生成
		    	HttpGet objGet = new HttpGet(url);
		        HttpResponse objResponse = httpclient.execute(objGet);
		        // Only a status below 400 has its body read; any other status returns the empty
		        // string.
		        if (objResponse.getStatusLine().getStatusCode() < 400){
		        	Log.i("getData","access"+objResponse.getStatusLine().getStatusCode());
		        	
		        	InputStream objStream = objResponse.getEntity().getContent();
		           	InputStreamReader objReader = new InputStreamReader(objStream);
		           	BufferedReader objBuf = new BufferedReader(objReader);
		            StringBuilder objJson = new StringBuilder();
		            String sLine = "";
		            while((sLine = objBuf.readLine()) != null){
		            	// readLine strips line breaks, so the lines are joined with no separators.
		            	objJson.append(sLine);
		            }
		            sReturn = objJson.toString();
		            objStream.close();
		        }
		        return sReturn;
	    	} catch (IOException e) {
				Log.d("error",""+e);
				// Returning null tells updataOK that the request failed, which is different from
				// an empty body.
				return null;
			}
	    }
	}

}
