/*
 * Reports whether the active network exists and is connected, through the deprecated NetworkInfo
 * API; no active network yields false.
 */
package com.ixvobex.canadavpn

import android.content.Context
import android.net.ConnectivityManager

class CheckInternetConnection {
    /**
     * Whether the device has a connected network.
     */
    fun netCheck(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
