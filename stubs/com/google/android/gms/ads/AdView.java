/*
 * Stand-in for Google Mobile Ads: there is no ad network here. A loaded banner shows a plain
 * placeholder with the word AD at the banner's size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setAdUnitId(String adUnitId) {
        setContentDescription(adUnitId);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setWidth((int) (mAdSize.width * density));
        setHeight((int) (mAdSize.height * density));
        setBackgroundColor(Color.rgb(200, 120, 0));
        setText("AD");
    }

    public void destroy() {
        setText("");
        setBackgroundColor(Color.TRANSPARENT);
    }
}
