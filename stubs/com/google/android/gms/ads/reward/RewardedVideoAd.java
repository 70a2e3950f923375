/* Stand-in for the Google Mobile Ads SDK's rewarded video: the lifecycle members AdsManager calls. */
package com.google.android.gms.ads.reward;

import android.content.Context;

public interface RewardedVideoAd {
    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);
}
