/*
 * Gate that initialises the activation container on every start, then either begins authorization
 * or opens wwsStartA if already authorized. It also logs uncaught exceptions before passing them
 * on. It finishes itself on pause or on Back, so it closes once the user leaves it.
 */
package free.syronor.wws.eofa;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import jp.syronor.activation.SyronorContainer;

public class SyronorAuthActivity extends Activity {
    private SyronorContainer kContainer;
    /**
     * Captured once when the activity is constructed, before onStart installs its own handler, so
     * repeated onStart calls pass to the original handler rather than to each other.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    
	public void onStart() {
		super.onStart();
    	
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e("Uncaught Exception", ex.getMessage(), ex);
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
			}
		});
		
        kContainer = SyronorContainer.getInstance();
        kContainer.init(this, SyronorContainer.Market.Syronor);

		if (!kContainer.isAuthorized()) {
			Log.d("SyronorAuthActivity", "認証開始します");
			kContainer.authorize();
		}
		else {
			Intent intent = new Intent(this,wwsStartA.class);
			startActivity(intent);
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean handled = false;
	
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
	    {
	        //Backキーはこちらで制御するので、Activityへは伝えない
	        if (event.getAction() == KeyEvent.ACTION_DOWN){
	        	finish();
	        	handled = false;
	        }
	        else
	        {
	        	handled = true;
	        }
	    }
	    else
	    {
	        handled = super.dispatchKeyEvent(event);
	    }
	
	    return handled;
	}
	@Override
	protected void onPause() {
		finish();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
}
