package com.calroren.jpegoptimizer;

import android.app.Activity;

/**
 * The activity lifecycle hooks an ad manager receives, and the callback that hands control back to
 * the activity once an interstitial is done or can't be shown.
 */
public abstract class AdsManagerBase {

    public interface AfterInterstitial {
        void afterInterstitial(Activity activity);
    }

    abstract void onCreate(Activity activity);
    abstract void onStart(Activity activity);
    abstract void onResume(Activity activity);
    abstract void onPause(Activity activity);
    abstract void onDestroy(Activity activity);
    abstract void onStop(Activity activity);
    abstract void showInterstitial(Activity activity);
}
