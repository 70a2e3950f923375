/*
 * Stores the app's settings in the default SharedPreferences of the given Context, with a static
 * getter for each setting and a setter for most of them. Each getter supplies its own default when
 * the key is absent, so callers never see an unset value. Each setter writes through commit(),
 * which persists synchronously before returning. The output size is kept only as an index into the
 * sizes string array, and the width and height getters turn that index into pixel numbers on every
 * call.
 */
package com.calroren.jpegoptimizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    /**
     * Index 0 is returned when nothing has been stored, and the width and height getters treat it
     * as having no fixed size.
     */
    public static int getOutputSizeIndex(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("outputsize", 0);
    }

    public static void setOutputSizeIndex(Context context, int outputsize) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putInt("outputsize", outputsize);
        prefEditor.commit();
    }

    /**
     * Returns -1 for index 0 without reading the array. Otherwise the entry is split at 'x' and
     * the part before it is parsed, so an entry such as "1024x768" yields 1024. A non-numeric part
     * makes parseInt throw NumberFormatException.
     */
    public static int getOutputWidth(Context context) {
        int index = getOutputSizeIndex(context);
        if (index == 0)
            return -1;
        else
            return Integer.parseInt(context.getResources().getStringArray(R.array.sizes)[index].split("x")[0]);
    }

    /**
     * Uses the same lookup as getOutputWidth but parses the part after 'x', so "1024x768" yields
     * 768. Index 0 again gives -1.
     */
    public static int getOutputHeight(Context context) {
        int index = getOutputSizeIndex(context);
        if (index == 0)
            return -1;
        else
            return Integer.parseInt(context.getResources().getStringArray(R.array.sizes)[index].split("x")[1]);
    }

    /**
     * Noise reduction counts as on unless false has been stored.
     */
    public static boolean getNoiseReduction(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("noisereduction", true);
    }

    public static void setNoiseReduction(Context context, boolean noisereduction) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putBoolean("noisereduction", noisereduction);
        prefEditor.commit();
    }

    /**
     * Defaults to 95 when nothing has been stored.
     */
    public static int getQuality(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("quality", 95);
    }

    public static void setQuality(Context context, int quality) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putInt("quality", quality);
        prefEditor.commit();
    }

    /**
     * Both PDF password flags default to true when unset.
     */
    public static boolean getViewPdfPassword(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("viewpdfpassword", true);
    }

    public static void setViewPdfPassword(Context context, boolean pdfpassword) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putBoolean("viewpdfpassword", pdfpassword);
        prefEditor.commit();
    }

    public static boolean getSavePdfPassword(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("savepdfpassword", true);
    }

    public static void setSavePdfPassword(Context context, boolean pdfpassword) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putBoolean("savepdfpassword", pdfpassword);
        prefEditor.commit();
    }

    /**
     * Reads the "pdfencryption" flag, which is false when absent and is kept under a different key
     * from the two password flags.
     */
    public static boolean getEncryptPdf(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pdfencryption", false);
    }

    public static void setPreserveExif(Context context, boolean preserveExif) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putBoolean("preserveexif", preserveExif);
        prefEditor.commit();
    }

    /**
     * Reads the same "preserveexif" key that setPreserveExif writes, defaulting to false.
     */
    public static boolean preserveExif(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("preserveexif", false);
    }

    /**
     * Stays false until true has been committed through setGDPRValid.
     */
    public static boolean getGDPRValid(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("gdpr", false);
    }

    public static void setGDPRValid(Context context, boolean gdpr) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putBoolean("gdpr", gdpr);
        prefEditor.commit();
    }

    /**
     * Returns -1 when no consent has been stored, which lets callers tell an unset consent from
     * any other value stored through setGDPRConsent.
     */
    public static int getGDPRConsent(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("gdprconsent", -1);
    }

    public static void setGDPRConsent(Context context, int consent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putInt("gdprconsent", consent);
        prefEditor.commit();
    }
}
