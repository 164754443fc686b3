// Stand-in for the Google consent SDK's consent status (not rebuilt).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
