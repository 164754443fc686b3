// Stand-in for the Google consent SDK (not rebuilt): the user's location is unknown, so consent is asked for;
// the consent status is kept in SharedPreferences, and the ad providers are a fixed list.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** Reports the stored status to the listener later on the main thread, as an answer from the network would. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }

    public List<AdProvider> getAdProviders() {
        return Arrays.asList(
                new AdProvider("Google", "https://policies.google.com/technologies/partner-sites"),
                new AdProvider("AdMob", "https://policies.google.com/privacy"));
    }
}
