/*
 * Inflates activity_main with no parent and looks up each child view once, at construction,
 * keeping them as typed properties. A root that is not a LinearLayout makes inflate's cast throw
 * ClassCastException. An id missing from the layout makes the constructor throw, since
 * findViewById's null reaches a non-null Kotlin property.
 */
package com.ixvobex.canadavpn.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ixvobex.canadavpn.R

/**
 * View binding of activity_main, as Android's ViewBinding generates it.
 */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val adViewContainer: FrameLayout = root.findViewById(R.id.ad_view_container)
    val gotoInstallOpenvpn: LinearLayout = root.findViewById(R.id.goto_install_openvpn)
    val listContainer: LinearLayout = root.findViewById(R.id.list_container)
    val lblVpnServer: TextView = root.findViewById(R.id.lbl_vpn_server)
    val status: TextView = root.findViewById(R.id.status)
    val btnConnect: Button = root.findViewById(R.id.btn_connect)
    val btnDisconnect: Button = root.findViewById(R.id.btn_disconnect)
    val vpnActionProgress: ProgressBar = root.findViewById(R.id.vpn_action_progress)
    val btnReload: Button = root.findViewById(R.id.btn_reload)
    val statusNoNetwork: TextView = root.findViewById(R.id.status_no_network)
    val statusNoNetworkMore: TextView = root.findViewById(R.id.status_no_network_more)
    val progressContainer: LinearLayout = root.findViewById(R.id.progress_container)

    companion object {
        // With a null parent and attachToRoot false, inflate returns the layout's root unattached,
        // so the caller must add root to a window or parent itself.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
