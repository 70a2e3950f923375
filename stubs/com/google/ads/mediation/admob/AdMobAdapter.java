/* Stand-in for the Google Mobile Ads SDK's AdMob adapter class, which only names whose extras an ad request carries. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
