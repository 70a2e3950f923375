/*
 * Stand-in for the Google consent SDK's consent form, which is not rebuilt here: instead of the
 * hosted web form, a plain dialog offers the options the builder asked for and reports the choice
 * through the listener.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;

public final class ConsentForm {
    private final Context mContext;
    private final ConsentFormListener mListener;
    private final ArrayList<String> mLabels = new ArrayList<>();
    private final ArrayList<ConsentStatus> mChoices = new ArrayList<>();

    private ConsentForm(Builder builder) {
        mContext = builder.context;
        mListener = builder.listener;
        if (builder.personalized)
            add("Personalized ads", ConsentStatus.PERSONALIZED);
        if (builder.nonPersonalized)
            add("Non-personalized ads", ConsentStatus.NON_PERSONALIZED);
        if (builder.adFree)
            add("Ad-free version", null);
    }

    private void add(String label, ConsentStatus status) {
        mLabels.add(label);
        mChoices.add(status);
    }

    /**
     * Reports loaded at once, on the caller's thread, while the consent SDK does so only after its
     * web form has loaded.
     */
    public void load() {
        mListener.onConsentFormLoaded();
    }

    public void show() {
        new AlertDialog.Builder(mContext)
                .setTitle("Ads and your data")
                .setCancelable(false)
                .setItems(mLabels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus status = mChoices.get(which);
                        mListener.onConsentFormClosed(status == null ? ConsentStatus.UNKNOWN : status, status == null);
                    }
                })
                .show();
        mListener.onConsentFormOpened();
    }

    public static final class Builder {
        final Context context;
        ConsentFormListener listener;
        boolean personalized, nonPersonalized, adFree;

        /**
         * The privacy policy URL is dropped, whereas the SDK's form links to it.
         */
        public Builder(Context context, URL privacyPolicy) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
