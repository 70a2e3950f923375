/*
 * Shows banner and interstitial ads in an activity and gathers GDPR consent, picking the ad
 * network from the stored consent value. The host's lifecycle calls drive it. onCreate first runs
 * the static start-up, which may ask for consent. It then places an AdMob banner and interstitial
 * when the stored consent is 0, or an AdinCube banner otherwise. showInterstitial later hands
 * control back through the activity's AfterInterstitial callback, either at once or, for a shown
 * AdMob interstitial, when it closes or fails to load. The consent form writes 1 or 0 through
 * Prefs, and onCreate and showInterstitial read that value each time they run.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.net.MalformedURLException;
import java.net.URL;

public class AdsManager extends AdsManagerBase {

    static final int ADINCUBE_ID = 2;
    static final int ADMOB_ID = 1;

    /**
     * Selects which SDK initOnStart sets up: ADMOB_ID calls MobileAds.initialize, and ADINCUBE_ID
     * sets the AdinCube key and prepares its interstitial. Any other value sets up neither.
     */
    static int useAds =  ADINCUBE_ID; //2 -AdinCube only, 1 -Admob only

    static String adMobID = "YOUR_ADMOB_APP_ID";
    static String adMobPublisherID = "YOUR_ADMOB_PUBLISHER_ID";

    /**
     * Activity to notify once an interstitial is done. It stays null when the activity passed to
     * onCreate does not implement AfterInterstitial, and then no callback is ever made.
     */
    AdsManagerBase.AfterInterstitial mAfterInterstitial = null;
    // Set while a shown AdMob interstitial holds the activity back, until it is closed.
    private boolean mWaitingForInterstitial = false;

    String adMobBannerID = "YOUR_ADMOB_BANNER_ID";
    String adMobInterstitialID = "YOUR_ADMOB_INTERSTITIAL_ID";

    static final String adinCubeID = "YOUR_ADINCUBE_APP_KEY";

    //ADMOB
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd = null;

    /**
     * Asks the consent SDK for the user's status under adMobPublisherID. The answer arrives later,
     * on the listener below.
     */
    public static void checkGDPRDataUsage(final Activity activity, final View view){
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {adMobPublisherID};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                boolean isEEA = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
                // Records whether the request location is in the EEA or unknown, and shows the
                // consent form only in that case.
                Prefs.setGDPRValid(activity,isEEA);
                if (isEEA){
                    showConsent(activity, view);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * Static start-up run from onCreate. A stored consent of -1 starts the asynchronous consent
     * check, then the SDK chosen by useAds is initialised. Any Throwable is swallowed, so ad setup
     * cannot stop the activity from starting.
     */
    public static void initOnStart(Activity activity){
        try {
            if (Prefs.getGDPRConsent(activity) == -1)
                checkGDPRDataUsage(activity, null);

            if (useAds == ADMOB_ID)
                MobileAds.initialize(activity, adMobID);
            if (useAds==ADINCUBE_ID)
            {
                AdinCube.setAppKey(adinCubeID);
                AdinCube.Interstitial.init(activity);
            }
        }catch (Throwable th){}

    }

    /**
     * Held statically so the listener can show the form once it has loaded. Each call to
     * showConsent replaces it.
     */
    static ConsentForm mForm;
    /**
     * Builds a consent form offering personalised, non-personalised and ad-free choices and starts
     * loading it. The form is shown only when onConsentFormLoaded fires.
     */
    private static void showConsent(final Activity activity, final View view){
        URL privacyUrl = null;
        try {

            privacyUrl = new URL("http://www.publisher.example/privacypolicy_mdscan_lite.html");

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        if (mForm != null && !activity.isFinishing())
                            mForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad free opens the market page at appMarketAddressPro and leaves
                        // the stored consent unchanged.
                        if (userPrefersAdFree) {
                            // Buy or Download ad free
                            Intent marketIntent = new Intent(
                                    Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse(Customization.appMarketAddressPro));
                            activity.startActivity(marketIntent);

                        } else {
                            // PERSONALIZED stores 1 and NON_PERSONALIZED stores 0. Any other
                            // status stores nothing, so the value read by onCreate keeps its old
                            // content.
                            switch (consentStatus){
                                case PERSONALIZED:{
                                    Prefs.setGDPRConsent(activity,1);
                                }break;
                                case NON_PERSONALIZED:{
                                    Prefs.setGDPRConsent(activity,0);
                                }break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        mForm.load();
    }



    @Override
    void onCreate(final Activity activity) {
        initOnStart(activity);

        // Both networks hand control back to the activity after an interstitial.
        if (activity instanceof AdsManagerBase.AfterInterstitial)
            mAfterInterstitial = (AdsManagerBase.AfterInterstitial)activity;

        // Consent 0 selects AdMob. Every other value, including 1 and the unanswered -1, falls to
        // the AdinCube branch.
        if (Prefs.getGDPRConsent(activity)==0) {
             //ADMOB
            AdView mAdView = new AdView(activity);
            mAdView.setAdUnitId(adMobBannerID);
            mAdView.setAdSize(AdSize.BANNER);
            LinearLayout layout = activity.findViewById(R.id.adsplace);
           // Without an adsplace layout the banner is still created and loaded, but it is not
           // attached to any view.
           if (layout != null)
            layout.addView(mAdView);

            // Request for Ads, marked non-personalized as the user chose
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The same request, marked non-personalized, serves the banner, the first interstitial
            // load and each reload after a close.
            final AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            // Load ads into Banner Ads
            mAdView.loadAd(adRequest);

            // initializing the Google mobile ad interstitialID object
            mInterstitialAd = new InterstitialAd(activity);
            mInterstitialAd.setAdUnitId(adMobInterstitialID);
            // Preloads an interstitial so showInterstitial can show it at once when isLoaded is
            // true.
            mInterstitialAd.loadAd(adRequest);

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                // A failed load releases the activity only if it waits for an interstitial; the
                // preload and the reload after a close hold nothing back.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    if (mWaitingForInterstitial && mAfterInterstitial != null)
                        mAfterInterstitial.afterInterstitial(activity);
                    mWaitingForInterstitial = false;
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when the ad is displayed.
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when when the interstitial ad is closed.
                    mWaitingForInterstitial = false;
                    if (mAfterInterstitial != null)
                        mAfterInterstitial.afterInterstitial(activity);
                    // Loads the next interstitial after the callback, so a later showInterstitial
                    // finds one ready.
                    mInterstitialAd.loadAd(adRequest);

                }
            });


        }else {
             // AdinCube branch with a fixed 320x50 banner. Its interstitial was prepared in
             // initOnStart only when useAds is ADINCUBE_ID.
             BannerView banner = AdinCube.Banner.createView(activity, AdinCube.Banner.Size.BANNER_320x50);
            LinearLayout layout = activity.findViewById(R.id.adsplace);
            if (layout != null)
                layout.addView(banner);
            AdinCube.Banner.load(banner);

        }
    }

    @Override
    void onStart(Activity activity) {
    }

    @Override
    void onResume(Activity activity) {
        if (mRewardedVideoAd != null)
        mRewardedVideoAd.resume(activity);
    }

    @Override
    void onPause(Activity activity) {
        if (mRewardedVideoAd != null)
        mRewardedVideoAd.pause(activity);
    }

    @Override
    void onDestroy(Activity activity) {
        if (mRewardedVideoAd != null)
        mRewardedVideoAd.destroy(activity);
    }

    @Override
    void onStop(final Activity activity) {
    }

    @Override
    void showInterstitial(final Activity activity){
        // Uses the same consent test as onCreate, so this branch runs exactly when onCreate took
        // the AdMob path.
        if (Prefs.getGDPRConsent(activity)== 0) {
            // With a loaded ad, the callback waits for onAdClosed or onAdFailedToLoad. With no ad
            // yet, for example before the first load completes, control returns at once through
            // the else branch.
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mWaitingForInterstitial = true;
                mInterstitialAd.show();
            } else {
                if (mAfterInterstitial != null)
                    mAfterInterstitial.afterInterstitial(activity);

            }
        }else {
            // For AdinCube the callback runs before the interstitial is shown, so the activity
            // moves on without waiting for the ad.
            if (mAfterInterstitial != null)
                mAfterInterstitial.afterInterstitial(activity);
            AdinCube.Interstitial.show(activity);
        }
    }
}
