/*
 * Decides, each time the user leaves via back or exit, whether to show a dialog that opens
 * Customization.moreSoftMarketAddress. It keeps state in the "moresoft" preferences: a call
 * counter, the time of the first call and a don't-show flag. When no dialog is shown, the exit or
 * back action runs at once. When the dialog is shown, its buttons decide what happens next.
 */
package com.calroren.jpegoptimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class MoreSoft
{
	/**
	 * The dialog needs at least one day since the first recorded call and at least three calls in
	 * total.
	 */
	private static final int DAYS_UNTIL_PROMPT = 1;
	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static void app_stoped(final MainActivity context, final boolean onExit)
	{
		// With no address set, the method leaves immediately without touching preferences.
		if(Customization.moreSoftMarketAddress == null)
		{
			if(onExit)
				context.processExit();
			else
				context.processBackButton();
			return;
		}
		final SharedPreferences prefs = context.getSharedPreferences("moresoft", Context.MODE_PRIVATE);
		if(prefs.getBoolean("ms_dontshowagain", false))
		{
			if(onExit)
				context.processExit();
			else
				context.processBackButton();
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		// The counter is increased and stored on every call that gets this far, including calls
		// where the dialog is then shown.
		long launch_count = prefs.getLong("ms_launch_count", 0) + 1;
		editor.putLong("ms_launch_count", launch_count);
		long date_firstLaunch = prefs.getLong("ms_date_firstlaunch", 0);
		boolean dialogShown = false;
		// Wait for enough launches and at least n days before prompting
		if(launch_count >= LAUNCHES_UNTIL_PROMPT)
		{
			// One day is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms. On the first call the count is
			// 1, so the dialog is not shown and the current time is stored. The third call, a day
			// or more later, shows the dialog.
			if(System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)))
			{
				showMoreSoftDialog(context, editor, onExit);
				dialogShown = true;
			}
		}
		if(date_firstLaunch == 0)
		{
			editor.putLong("ms_date_firstlaunch", System.currentTimeMillis());
		}
		// The count and first-call time are committed here. The same editor is passed to the
		// dialog so its buttons can later add the don't-show flag.
		editor.commit();
		// When the dialog is up, leaving is deferred to its buttons.
		if(!dialogShown)
		{
			if(onExit)
				context.processExit();
			else
				context.processBackButton();
		}
	}

	public static void showMoreSoftDialog(final MainActivity context, final SharedPreferences.Editor editor, final boolean onExit)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.askmoresoft));
		builder.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// If the address opens, the flag is set and the activity stays open. Only an
					// exception from parsing or starting the activity falls back to the exit or
					// back path.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Customization.moreSoftMarketAddress));
					context.startActivity(intent);
					if(editor != null)
					{
						editor.putBoolean("ms_dontshowagain", true);
						editor.commit();
					}
				} catch(Exception ex)
				{
					if(onExit)
						context.processExit();
					else
						context.processBackButton();
				}
			}
		});
		// "Later" leaves without setting the flag, so the dialog can show again on a later call.
		builder.setNeutralButton(context.getString(R.string.later), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(onExit)
					context.processExit();
				else
					context.processBackButton();
			}
		});
		builder.setNegativeButton(context.getString(R.string.norate), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Declining sets the flag permanently, and later calls then leave immediately.
					if(editor != null)
					{
						editor.putBoolean("ms_dontshowagain", true);
						editor.commit();
					}
					dialog.dismiss();
					if(onExit)
						context.processExit();
					else
						context.processBackButton();
				} catch (Exception e)
				{
				}
			}
		});
		builder.show();

	}

}
