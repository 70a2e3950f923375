/*
 * Stand-in for the Google Mobile Ads banner, which is not rebuilt here: a plain blue-grey
 * placeholder of the requested ad size; no ad is loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFF607D8B);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }

    public void loadAd(AdRequest request) {
    }
}
