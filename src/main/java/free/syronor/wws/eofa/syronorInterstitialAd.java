/*
 * Loads an AdMob interstitial using the manifest's ADMOB_PUBLISHER_ID and tracks whether it is
 * ready in stateCode. The listener sets OK when an ad loads and ERR when loading fails. On close,
 * it reloads and returns to WAIT if repeat was requested, and otherwise ends in ERR. Each change
 * goes through stateCheck, which stores the state and calls callBack, an empty hook that
 * subclasses can override. show displays the ad only in the OK state.
 */
package free.syronor.wws.eofa;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class syronorInterstitialAd {
	private Activity _this;
	private InterstitialAd interstitial;
	private String p_id;
	final int STATE_WAIT = 0;
    final int STATE_OK = 1;
    final int STATE_ERR = 2;
    final int STATE_END = 3;
	private boolean type;
	int stateCode;
    /**
     * repeat decides whether closing an ad starts a new load, so that the same instance can be
     * shown more than once.
     */
    public syronorInterstitialAd(Activity activity,boolean repeat) {
    	init(activity,repeat);
    }
    
    private void init(Activity activity,boolean repeat) {
    	_this = activity;	
        p_id = "";
        type = repeat;
        stateCode = STATE_WAIT;
        PackageManager packageManager = _this.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
          applicationInfo = packageManager.getApplicationInfo(_this.getPackageName(), PackageManager.GET_META_DATA);
        	Bundle bundle = applicationInfo.metaData;
        	p_id = bundle.getString("ADMOB_PUBLISHER_ID");
        } catch (PackageManager.NameNotFoundException e) { 
          	// Only a failed package lookup sets ERR here; after a successful lookup the state
          	// stays WAIT until the listener reports.
          	stateCode = STATE_ERR;
        }
        if(!p_id.equals("")){
	        // インタースティシャルを作成します。
            interstitial = new InterstitialAd(_this);
            interstitial.setAdUnitId(p_id);
            // インタースティシャルにイベント用リスナーを設定します。
            interstitial.setAdListener(interstitialListener);
            // 広告のリクエストを行います。
            AdRequest adRequest = new AdRequest.Builder().build();
            // interstitialListener is a field initializer, so it already exists when init runs and
            // receives the events of this load.
            interstitial.loadAd(adRequest);
        }
    }
    
    // インタースティシャルのイベント用リスナー
    private AdListener interstitialListener = new AdListener() {
        public void onAdLoaded() {
            // インタースティシャルの準備が完了しました。
            stateCheck(STATE_OK);
        }
        public void onAdClosed() {
        	// 戻るか完了時に読み込み
            if(interstitial != null && type){
            	//広告を読み込みにいく
            	AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
                // The state returns to WAIT until onAdLoaded reports OK, so show does nothing
                // while the reload is pending.
                stateCode = STATE_WAIT;
            }else{
            	stateCode = STATE_ERR;
            }
        	stateCheck(stateCode);
        }
        public void onAdFailedToLoad(int errorCode) {
        	// インタースティシャルの読み込みが、エラーになりました。
        	stateCheck(STATE_ERR);
        }
    };
    
    private void stateCheck(int state)
    {
    	stateCode = state;
    	callBack(state);
    }
    
    /**
     * Does nothing here. A subclass can override it to react to each state passed to stateCheck,
     * for example by calling show on STATE_OK.
     */
    public void callBack(int state){
    	
    }
    
	/**
     * AdMobのインタースティシャル広告を表示します
     */
    public void show() {
    	if(interstitial != null && stateCode==STATE_OK){
    		if(interstitial.isLoaded()){
    			interstitial.show();
    		}
    	}
    }

    
    public void interstitialFree() {
    	if(interstitial != null){
    		// Once these references are dropped, later show calls do nothing.
    		interstitial = null;
    	}
    	if(interstitialListener != null){
    		interstitialListener = null;
        }
    	
    }
    
	/**
	 * Returns null if the package lookup fails or the id is empty. The returned ad has no listener
	 * attached, so the caller must check isLoaded itself before showing it.
	 */
	public static InterstitialAd AddAdMobInterstitial(Activity act){
		String p_id = "";
        PackageManager packageManager = act.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
          applicationInfo = packageManager.getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) { 
        	return null;
        }
        Bundle bundle = applicationInfo.metaData;
        p_id = bundle.getString("ADMOB_PUBLISHER_ID");
        InterstitialAd interstitial=null;
        if(!p_id.equals("")){
        	interstitial = new InterstitialAd(act);
        	interstitial.setAdUnitId(p_id);
	        // 広告のリクエストを行います。
	        AdRequest adRequest = new AdRequest.Builder().build();
	        interstitial.loadAd(adRequest);
        }
        return interstitial;
	}
}
