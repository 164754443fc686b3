package com.ixvobex.canadavpn

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import hosts.ApiServer
import hosts.OpenVpnApp
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (mvn -B test -Dtest=AppStart): Robolectric hosts MainActivityKt against the
 * stand-ins of the API server and of OpenVPN for Android, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val openVpn = installHosts()
        val activity = Robolectric.buildActivity(MainActivityKt::class.java).setup().get()
        runUntil { openVpn.state == "CONNECTED" && activity.text(R.id.status) == "CONNECTED" }
        println("status:     " + activity.text(R.id.status))
        println("server:     " + activity.text(R.id.lbl_vpn_server))
        for (id in listOf(R.id.btn_connect, R.id.btn_disconnect)) {
            val button = activity.findViewById<TextView>(id)
            println("${button.text}: " + if (button.visibility == View.VISIBLE) "visible" else "hidden")
        }
        for (profile in openVpn.added) {
            println("OpenVPN profile ${profile.name} (${profile.uuid}):\n${profile.config}")
        }
    }

    companion object {
        const val OPENVPN = "de.blinkt.openvpn"

        /** Starts the API server and installs OpenVPN for Android with its API service bindable. */
        fun installHosts(): OpenVpnApp {
            ApiServer.start()
            val app: Application = RuntimeEnvironment.getApplication()
            val packages = shadowOf(app.packageManager)
            packages.installPackage(PackageInfo().apply { packageName = OPENVPN })
            val launcher = ComponentName(OPENVPN, "$OPENVPN.MainActivity")
            packages.addActivityIfNotPresent(launcher)
            packages.addIntentFilterForActivity(launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            val openVpn = OpenVpnApp()
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(OPENVPN, "$OPENVPN.ApiService"), openVpn)
            return openVpn
        }

        /**
         * Runs the main looper, giving real time to the IO work, until done holds (at most 400
         * rounds; Robolectric fakes the system clock, so they are counted).
         */
        fun runUntil(done: () -> Boolean) {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (done()) return
                Thread.sleep(25)
            }
            throw AssertionError("timed out")
        }

        fun MainActivityKt.text(id: Int) = findViewById<TextView>(id).text.toString()
    }
}
