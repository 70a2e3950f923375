/*
 * Counts app launches in the private preferences file "apprater" and offers a rating dialog once
 * enough launches and days have passed, until the user rates or declines. app_launched is meant to
 * run once per launch. It stages the updated counters in an editor, may open showRateDialog with
 * that same editor, then commits.
 */
package com.calroren.jpegoptimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * A null appMarketAddress, as left by the NO_MARKET setup in Customization, turns the feature
     * off entirely, and the counters are not updated either.
     */
    public static void app_launched(Context mContext) {
        if (Customization.appMarketAddress == null)
            return;
        SharedPreferences prefs = mContext.getSharedPreferences("apprater",
                Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet, so the current time is saved as
        // the first launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // Commits right after the dialog is shown, because show does not block. The buttons commit
        // the same editor again later.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext,final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.ratedlgtitle));
        builder.setMessage(mContext.getString(R.string.ratemsg));
        // Rating opens the market page and sets dontshowagain only if starting the activity did
        // not throw. If it throws, the prompt stays active.
        builder.setPositiveButton(mContext.getString(R.string.ratedlgtitle), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(Customization.appMarketAddress)));
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                } catch (Exception e) {

                }
            }
        });
        // Later stores nothing, so the dialog appears again on the next launch.
        builder.setNeutralButton(mContext.getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }
        );
        builder.setNegativeButton(mContext.getString(R.string.norate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                } catch (Exception e) {

                }
            }
        }
        );
        builder.show();
    }
}
