/*
 * Start screen that lets the user through to wwsStartA only after SyronorContainer authorization.
 * Each onStart installs a default uncaught-exception handler that logs and then hands off to the
 * earlier one, and initialises the container. After a one-second Timer delay it either starts
 * authorization or opens wwsStartA. Back press, pause and destroy each cancel the timer, and back
 * press and pause also finish the activity, so leaving early stops the delayed step.
 */
package syronor.sample.pac.teikoku;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import free.syronor.wws.eofa.wwsStartA;

import java.util.Timer;
import java.util.TimerTask;

import jp.syronor.activation.SyronorContainer;

//--------------------------------------------------------
// KEMCO認証アクティビティクラス
//--------------------------------------------------------
public class SyronorAuthActivity extends Activity{
	
	//*************************************************************************
	// 変数宣言
	//*************************************************************************
	private final SyronorAuthActivity myInstance = this;
	private Timer mTimer;
	private SyronorContainer mContainer;
	/**
	 * Captured when the instance is built, before onStart replaces the handler, so the new handler
	 * passes on to the earlier one and not to itself, even when onStart runs again.
	 */
	private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

	//--------------------------------------------------------
	// アクティビティーが起動した時に呼ばれまする
	//--------------------------------------------------------
    @Override
    public void onStart(){
    	super.onStart();

    	//キャッチされない例外をログ出力する
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread th, Throwable ex) {
				Log.e("Uncaught Exception", ex.getMessage(), ex);
				if (mPreviousHandler != null) {
					mPreviousHandler.uncaughtException(th, ex);
				}
			}
		});

    	//KEMCO認証システム：認証コンテナ初期化
		mContainer = SyronorContainer.getInstance();
		mContainer.init(myInstance, SyronorContainer.Market.Syronor);

		//認証とメイン画面へのアクセスを遅延処理する為のタイマー処理
		mTimer = new Timer();
		// The task runs on the Timer's own thread, so authorize and startActivity are called off
		// the UI thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				//KEMCO認証システム：認証済みかチェック
				if (mContainer.isAuthorized() == false) {
					//KEMCOダイアログ表示＆認証開始
                    Log.d("SyronorAuthActivity", "認証を開始します");
					mContainer.authorize();
				} else {
					//メイン画面にアクセス
					Intent it = new Intent(myInstance, wwsStartA.class);
					startActivity(it);
				}
			}
		}, 1000);
    }

	//------------------------------------------------------------------
	// バックキーが押された時のコールバック関数
	//------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		// Back key down cancels the timer, finishes and returns false; back key up is consumed
		// with true. Other keys take the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mTimer != null) {
					mTimer.cancel();
				}
				finish();
				ret = false;
			} else {
				ret = true;
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	//--------------------------------------------------------
	// ポーズ時はタイマーを止めて終了する
	//--------------------------------------------------------
    @Override
    protected void onPause() {
    	if (mTimer != null) {
    		mTimer.cancel();
    	}
    	// Finishing here ends this screen whenever it leaves the foreground, including when it
    	// starts wwsStartA itself.
    	finish();
        super.onPause();
    }
    
	//--------------------------------------------------------
	// アプリが消されたときに呼ばれる
	//--------------------------------------------------------
    @Override
    protected void onDestroy() {
    	if (mTimer != null) {
    		mTimer.cancel();
    	}
        super.onDestroy();
    }
}
