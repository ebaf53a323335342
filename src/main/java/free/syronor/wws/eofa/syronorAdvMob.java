/*
 * Wraps an AdMob banner whose unit id is read from the ADMOB_PUBLISHER_ID entry in the
 * application's manifest meta-data. The constructor builds the AdView and a wrap-content
 * PopupWindow that holds it. openAdMob requests a fresh ad and shows the popup anchored to the
 * activity's decor view. closeAdMob dismisses the popup, and freeAdMob drops it and destroys the
 * view. AddAdMob is a standalone variant that returns a loading banner for the caller to place.
 */
package free.syronor.wws.eofa;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class syronorAdvMob {
	private Activity _this;
	private AdView adView;
	private String p_id;
	private PopupWindow popView;
	private final int WC = LayoutParams.WRAP_CONTENT;
    public syronorAdvMob(Activity activity) {
    	_this = activity;	
        p_id = "";
        PackageManager packageManager = _this.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
          applicationInfo = packageManager.getApplicationInfo(_this.getPackageName(), PackageManager.GET_META_DATA);
          Bundle bundle = applicationInfo.metaData;
          p_id = bundle.getString("ADMOB_PUBLISHER_ID");
        } catch (PackageManager.NameNotFoundException e) { 
        }
        Log.d("test", p_id);
        // An empty id skips all setup, leaving adView and popView null; the null checks in the
        // other methods then make them do nothing.
        if(!p_id.equals("")){
	        adView = new AdView(_this);
	        adView.setAdUnitId(p_id);
	        adView.setAdSize(AdSize.BANNER);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
	        
	        if (popView == null) {
	            // 広告用PopupWindowを生成
	            popView = new PopupWindow(_this);
	            popView.setBackgroundDrawable(null);
	            // レイアウトのサイズを設定
	            popView.setWidth(LayoutParams.WRAP_CONTENT);
	            popView.setHeight(LayoutParams.WRAP_CONTENT);
	            popView.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            // PopupWindowに表示するレイアウトを設定
	            if(popView != null)
	            {
	            	popView.setContentView(adView);
	            }
	            Log.d("adView_size", "size="+popView.getWidth());
        	}
        }
    }
	/**
     * AdMobのバナー広告を表示します
     */
    public void openAdMob(int pos) {
    	
    	// Only 0 (bottom centre) and 1 (top right) are handled, and any other value shows nothing.
    	// Adding the Gravity flags works like OR because they use separate bits.
    	if(pos==0)
    	openAdMob(0, 0,Gravity.BOTTOM+Gravity.CENTER_HORIZONTAL);
    	if(pos==1)
    	openAdMob(0, 0,Gravity.TOP+Gravity.RIGHT);
    }
    /**
     * AdMobのバナー広告を表示します
     */
    public void openAdMob() {
    	openAdMob(0, 0,Gravity.BOTTOM+Gravity.LEFT);
    }
    /**
     * AdMobのバナー広告を表示します
     */
    public void openAdMob(int x,int y,int grvity) {
    	// A new ad request is sent on every call, even when the popup is already visible; the
    	// popup is shown only if it is hidden.
    	if(popView != null && adView !=null){
        	AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
    		if (!popView.isShowing()) {
	            // 表示する場所Activityを設定
	            // 表示する場所を設定
	            popView.showAtLocation(_this.getWindow().getDecorView(),grvity, x, y);
    		}
        }
    }
    
    
    public void closeAdMob() {
    	if(popView != null && adView !=null){
    		if (popView.isShowing()) {
    			popView.dismiss();
    		}
        }
    }
    
    public void freeAdMob() {
    	if(popView != null){
    		if (popView.isShowing()) {
    			popView.setBackgroundDrawable(null);
    			popView.dismiss();
    		}
    		// After this, popView is null, so later open and close calls are ignored. adView is
    		// destroyed, but the field keeps its reference.
    		popView = null;
        }
    	if(adView != null){
    		adView.destroy();
        }
    	
    }
	
	public static AdView AddAdMob(Activity act){
		String p_id = "";
        PackageManager packageManager = act.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
          applicationInfo = packageManager.getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
          Bundle bundle = applicationInfo.metaData;
          p_id = bundle.getString("ADMOB_PUBLISHER_ID");
        } catch (PackageManager.NameNotFoundException e) { 
        }
        AdView adView=null;
        // Returns null when the id is empty. Otherwise the banner is already requesting an ad and
        // the caller must add it to a layout.
        if(!p_id.equals("")){
	        adView = new AdView(act);
	        adView.setAdUnitId(p_id);
	        adView.setAdSize(AdSize.BANNER);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
        }
        return adView;
	}
}
