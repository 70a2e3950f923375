/*
 * Checks the prompts around the main screen and the ad networks, driven by counters and flags in
 * the "moresoft" and "apprater" SharedPreferences and by the stored GDPR consent. Tests seed those
 * preferences, start MainActivity, press back or just start it, and answer the latest AlertDialog
 * through the base helpers. They then read the preferences back and check the market intent that
 * was started. Consent 1 and 0 pick the two ad networks and -1 brings the consent dialog.
 */
package com.calroren.jpegoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PromptsTest extends AppTest {
    static final long DAY = 24 * 60 * 60 * 1000L;

    SharedPreferences moreSoft() {
        return app.getSharedPreferences("moresoft", 0);
    }

    static CharSequence message() {
        return shadowOf((AlertDialog) dialog()).getMessage();
    }

    MainActivity backAfterThreeCallsAndADay() {
        // A count of 2 plus this back press makes three calls, and two days have passed, so the
        // question shows instead of the activity leaving.
        moreSoft().edit().putLong("ms_launch_count", 2).putLong("ms_date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        MainActivity main = start();
        main.onBackPressed();
        assertEquals(main.getString(R.string.askmoresoft), message());
        assertFalse(main.isFinishing());
        return main;
    }

    @Test
    public void backAsksAboutOtherAppsAfterThreeCallsAndADayAndLaterLeaves() {
        MainActivity main = backAfterThreeCallsAndADay();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
        // Neutral leaves without setting the flag, so the question can come back later.
        assertFalse(moreSoft().contains("ms_dontshowagain"));
    }

    @Test
    public void backOnAFreshInstallLeavesAtOnceAndCountsTheCall() {
        MainActivity main = start();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(dialog());
        assertEquals(1, moreSoft().getLong("ms_launch_count", 0));
        assertTrue(moreSoft().getLong("ms_date_firstlaunch", 0) > 0);
    }

    @Test
    public void noStopsTheOtherAppsQuestionAndYesOpensThePublishersApps() {
        MainActivity main = backAfterThreeCallsAndADay();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        MainActivity next = start();
        // After No, a back press on a later start leaves at once, even though the count and the
        // days still qualify.
        next.onBackPressed();
        assertTrue(next.isFinishing());

        // Clearing the counters lets the helper bring the question up again.
        moreSoft().edit().clear().commit();
        main = backAfterThreeCallsAndADay();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://search?q=pub:Example Publisher"), shadowOf(main).getNextStartedActivity().getData());
        // Yes opens the store search and stays on the screen, setting the flag that stops the
        // question.
        assertFalse(main.isFinishing());
        assertTrue(moreSoft().getBoolean("ms_dontshowagain", false));
    }

    @Test
    public void ratingPromptComesAfterSevenLaunchesAndThreeDays() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        start();
        assertNull(dialog());
        // This start raises the count from 6 to 7, but two days fall short of three, so no dialog
        // shows.
        assertEquals(7, rater.getLong("launch_count", 0));

        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        // With the first launch four days back, this start qualifies and shows the rating dialog.
        MainActivity main = start();
        assertEquals(main.getString(R.string.ratemsg), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.calroren.jpegoptimizer"), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void firstStartAsksForConsentAndNonPersonalizedBringsTheAdMobBanner() {
        Prefs.setGDPRConsent(app, -1);
        start();
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        idle();
        // Item 1 stores consent 0, the non-personalized choice.
        assertEquals(0, Prefs.getGDPRConsent(app));

        MainActivity next = start();
        // With consent 0, the banner comes from AdMob.
        assertTrue(((ViewGroup) next.findViewById(R.id.adsplace)).getChildAt(0) instanceof AdView);
        next.onActivityResult(ImageFileUtils.FILEACTIVITY_CODE, Activity.RESULT_OK, new Intent());
        idle();
        // A result under FILEACTIVITY_CODE with this network in place must leave the activity
        // open.
        assertFalse(next.isFinishing());
    }

    /** An activity that waits for interstitials and counts how often it is let go. */
    public static class Waiting extends Activity implements AdsManagerBase.AfterInterstitial {
        /**
         * How many times the ad manager has handed control back.
         */
        int released;

        @Override
        public void afterInterstitial(Activity activity) {
            released++;
        }
    }

    @Test
    public void anInterstitialLetsTheWaitingActivityGoOnceWithEitherNetwork() {
        // Consent 1 and consent 0 run the same checks against each network.
        for (int consent : new int[]{1, 0}) {
            Prefs.setGDPRConsent(app, consent);
            Waiting waiting = Robolectric.buildActivity(Waiting.class).setup().get();
            AdsManager ads = new AdsManager();
            ads.onCreate(waiting);
            // AdMob's preload finds no ad; nothing waits for it.
            idle();
            // Loading alone must not release the waiting activity.
            assertEquals(0, waiting.released);
            ads.showInterstitial(waiting);
            idle();
            // Showing must release it exactly once, even when no ad was loaded.
            assertEquals(1, waiting.released);
        }
    }

    @Test
    public void theAdFreeChoiceOpensTheProAndStoresNoConsent() {
        Prefs.setGDPRConsent(app, -1);
        MainActivity main = start();
        shadowOf((AlertDialog) dialog()).clickOnItem(2);
        idle();
        assertEquals(Uri.parse("market://details?id=com.calroren.jpegoptimizerpro"), shadowOf(main).getNextStartedActivity().getData());
        // Choosing the ad-free option stores nothing, so the consent stays -1 and the question
        // comes back next time.
        assertEquals(-1, Prefs.getGDPRConsent(app));
    }
}
