// Stand-in for the Seafile Android client's Utils: just the store-page call MainActivityKt makes.
package com.seafile.seadroid2.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Utils {
    /** Opens the app store's page of the package appId. */
    public static void gotoPlayStoreInstallApp(Activity activity, String appId) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
    }
}
