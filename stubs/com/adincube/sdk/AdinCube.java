/*
 * Stand-in for the AdinCube ad SDK, which is not rebuilt here: with no ad server behind it, the
 * interstitial never shows and the banner is a plain placeholder view. Only the members that
 * AdsManager calls.
 */
package com.adincube.sdk;

import android.app.Activity;
import android.content.Context;

public final class AdinCube {

    public static void setAppKey(String appKey) {
    }

    public static final class Interstitial {
        public static void init(Activity activity) {
        }

        public static void show(Activity activity) {
        }
    }

    public static final class Banner {
        public enum Size { BANNER_320x50 }

        public static BannerView createView(Context context, Size size) {
            return new BannerView(context);
        }

        public static void load(BannerView banner) {
        }
    }
}
