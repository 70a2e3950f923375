/*
 * Every PDF save and share entry point only shows a not-in-free dialog and produces no PDF. The
 * dialog depends on Customization.appMarketAddressPro. When it is empty, a message with a single
 * OK button is shown. Otherwise the user is asked whether to open that address with ACTION_VIEW.
 * Neither dialog can be cancelled with back or an outside tap, so one of its buttons must be
 * pressed.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class PDFUtils
{
    public static void saveEncrypted(final Activity activity)
    {
        notInFreeMessage(activity);
    }
    public static void save(Activity activity, String password)
    {
        notInFreeMessage(activity);
    }
    public static void shareEncrypted(final Activity activity)
    {
        notInFreeMessage(activity);
    }
    public static void share(Activity activity, String password)
    {
        notInFreeMessage(activity);
    }
    public static String loadPassword(Activity activity)
    {
        return "";
    }

    public static void notInFreeMessage(final Activity activity)
    {
        // An empty address selects the variant with no link.
        if(Customization.appMarketAddressPro.length() == 0) {AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.notinfree_ns)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }

            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final String msg = activity.getString(R.string.notinfree);
            final String yesstr = activity.getString(android.R.string.yes);
            final String nostr = activity.getString(android.R.string.no);
            builder.setMessage(msg).
                    setCancelable(false).setPositiveButton(yesstr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(Customization.appMarketAddressPro));
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                }

            }).setNegativeButton(nostr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }

            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
