/*
 * Stand-in for the AdinCube SDK's banner: a plain 320x50 dp grey placeholder where the ad would be.
 */
package com.adincube.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class BannerView extends View {
    public BannerView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (320 * density), (int) (50 * density)));
        setBackgroundColor(0xFF9E9E9E);
    }
}
