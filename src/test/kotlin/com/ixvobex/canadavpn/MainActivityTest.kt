/*
 * Launches MainActivityKt under Robolectric and checks views, the cached JSON and .ovpn files,
 * toasts, started intents, the OpenVpnApp host's profiles and state, ApiServer request counts, and
 * the consent dialog and banner. Each test first installs both hosts with AppStart.installHosts or
 * makes the OpenVPN API unbindable. Since downloads and connections finish in the background,
 * tests wait with runUntil on a status or label text before asserting.
 */
package com.ixvobex.canadavpn

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.ixvobex.canadavpn.AppStart.Companion.OPENVPN
import com.ixvobex.canadavpn.AppStart.Companion.installHosts
import com.ixvobex.canadavpn.AppStart.Companion.runUntil
import com.ixvobex.canadavpn.AppStart.Companion.text
import de.blinkt.openvpn.api.IOpenVPNAPIService
import hosts.ApiServer
import hosts.OpenVpnApp
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        VpnHistory.clear()
        ApiServer.failing.clear()
        // Tests assert exact request counts per path, such as three list tries and one mirror try,
        // so the counters must start empty.
        ApiServer.hits.clear()
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, then
     * returns without waiting for background work.
     */
    private fun launch() = Robolectric.buildActivity(MainActivityKt::class.java).setup().get()

    /** Launches the app against both hosts and waits until it is connected. */
    private fun launchConnected(): Pair<OpenVpnApp, MainActivityKt> {
        val openVpn = installHosts()
        val activity = launch()
        runUntil { activity.connected() }
        return openVpn to activity
    }

    /**
     * Binding to an intent whose action is the OpenVPN API interface's name then fails, so the app
     * has no OpenVPN service to reach.
     */
    private fun withoutOpenVpn() = shadowOf(app).declareActionUnbindable(IOpenVPNAPIService::class.java.name)

    private fun hits(path: String) = ApiServer.hits[path]?.get() ?: 0

    private fun MainActivityKt.view(id: Int) = findViewById<View>(id)

    private fun MainActivityKt.connected() = text(R.id.status) == "CONNECTED"

    /**
     * Throws if the container is empty or its first child is not an AdView; the consent test
     * compares these instances to see the banner replaced.
     */
    private fun MainActivityKt.banner() = findViewById<FrameLayout>(R.id.ad_view_container).getChildAt(0) as AdView

    /**
     * Throws when there is no request or no AdMobAdapter bundle, so a null result means the bundle
     * exists without the npa key.
     */
    private fun AdView.npa() = lastRequest.getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa")

    @Test
    fun withoutOpenVpn_installViewOpensTheStore_untilItIsInstalled() {
        withoutOpenVpn()
        val controller = Robolectric.buildActivity(MainActivityKt::class.java).setup()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.view(R.id.goto_install_openvpn).visibility)
        assertEquals(View.GONE, activity.view(R.id.list_container).visibility)
        // nextStartedActivity removes each intent as it is read, so every round sees only the
        // intent its own click started.
        for (id in listOf(R.id.install_openvpn_icon, R.id.install_openvpn_text, R.id.btn_install)) {
            activity.view(id).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("market://details?id=$OPENVPN", intent.dataString)
        }

        installHosts()
        // Installing the package and pausing then resuming is enough for the app to swap the
        // install view for the server list.
        controller.pause().resume()
        assertEquals(View.VISIBLE, activity.view(R.id.list_container).visibility)
        assertEquals(View.GONE, activity.view(R.id.goto_install_openvpn).visibility)
    }

    @Test
    fun opens_downloadsTheFirstServer_andConnects() {
        val (openVpn, activity) = launchConnected()
        assertEquals(activity.getString(R.string.banner_ad_unit_id), activity.banner().adUnitId)

        assertEquals("198.51.100.10", activity.text(R.id.lbl_vpn_server))
        val cacheDir = activity.externalCacheDir
        assertTrue(File(cacheDir, activity.getString(R.string.app_default_cache_json)).readText().contains("198.51.100.10"))
        val ovpn = File(cacheDir, activity.getString(R.string.app_default_ovpn_filename)).readText()
        assertTrue(ovpn.contains("remote 198.51.100.10 1194"))
        assertEquals(View.INVISIBLE, activity.view(R.id.btn_connect).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.btn_disconnect).visibility)
        val profile = openVpn.added.single()
        assertEquals(activity.getString(R.string.app_name), profile.name)
        assertEquals(profile.uuid, openVpn.runningUuid)
        // The profile sent is the cached .ovpn text with a data-ciphers line for the same cipher
        // put just before its cipher line.
        assertEquals(ovpn.replace("cipher AES-256-CBC\n", "data-ciphers AES-256-CBC\ncipher AES-256-CBC\n"), profile.config)
    }

    @Test
    fun disconnect_staysOffOnReturn_thenConnectReplacesTheAppsProfile() {
        val openVpn = installHosts()
        val controller = Robolectric.buildActivity(MainActivityKt::class.java).setup()
        val activity = controller.get()
        runUntil { activity.connected() }
        val first = openVpn.added.single().uuid

        activity.view(R.id.btn_disconnect).performClick()
        runUntil { activity.text(R.id.status) == "NOPROCESS" }
        assertEquals(View.VISIBLE, activity.view(R.id.btn_connect).visibility)
        assertEquals(View.INVISIBLE, activity.view(R.id.btn_disconnect).visibility)

        // Stopped, the app hears no states; back, it downloads a new server but does not connect.
        controller.pause().stop()
        // Reported while the activity is stopped, WAIT never reaches the status, even after the
        // looper runs.
        openVpn.report("WAIT")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("NOPROCESS", activity.text(R.id.status))
        openVpn.disconnect()
        controller.restart().resume()
        runUntil { activity.text(R.id.lbl_vpn_server) == "198.51.100.20" }
        // Two more seconds of looper time with the host still at NOPROCESS show that coming back
        // does not start a connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("NOPROCESS", openVpn.state)

        activity.view(R.id.btn_connect).performClick()
        // Checked before the looper runs, so disabling Connect and showing the progress happen
        // within the click itself.
        assertFalse(activity.view(R.id.btn_connect).isEnabled)
        assertEquals(View.VISIBLE, activity.view(R.id.vpn_action_progress).visibility)
        runUntil { activity.connected() }
        // single() with a new uuid means the app's earlier profile was replaced rather than joined
        // by a second one.
        assertNotEquals(first, openVpn.added.single().uuid)
        assertEquals(View.GONE, activity.view(R.id.vpn_action_progress).visibility)
    }

    @Test
    fun connect_sendsTheRawConfig_whenNoProfileOfTheAppIsListed() {
        val (openVpn, activity) = launchConnected()
        openVpn.disconnect()
        runUntil { activity.text(R.id.status) == "NOPROCESS" }

        val first = openVpn.added.single().uuid
        activity.view(R.id.btn_connect).performClick()
        runUntil { openVpn.added.single().uuid != first }
        // Once the new profile is in, emptying the host's list leaves the app no profile of its
        // own, and the test expects a connection with no running uuid.
        openVpn.added.clear()
        runUntil { activity.connected() }
        assertEquals("", openVpn.runningUuid)

        // Without the cached profile nothing is sent, and Connect comes back.
        openVpn.disconnect()
        runUntil { activity.text(R.id.status) == "NOPROCESS" }
        // With the cached .ovpn deleted, the click is expected to send nothing and, within two
        // seconds, to re-enable Connect and hide the progress.
        File(activity.externalCacheDir, activity.getString(R.string.app_default_ovpn_filename)).delete()
        activity.view(R.id.btn_connect).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.view(R.id.btn_connect).isEnabled)
        assertEquals(View.GONE, activity.view(R.id.vpn_action_progress).visibility)
    }

    @Test
    fun download_triesThreeTimesThenTheMirror_andFailsWhenBothAreDown() {
        ApiServer.failing += listOf(ApiServer.LIST_PATH, ApiServer.MIRROR_PATH)
        installHosts()
        val activity = launch()
        runUntil { activity.text(R.id.status) == "Download Failed" }
        // Three list tries, then one mirror try, before the download is given up.
        assertEquals(3, hits(ApiServer.LIST_PATH))
        assertEquals(1, hits(ApiServer.MIRROR_PATH))
        assertEquals("", activity.text(R.id.lbl_vpn_server))
        assertEquals(activity.getString(R.string.app_download_vpn_profile_fail), ShadowToast.getTextOfLatestToast())

        ApiServer.failing -= ApiServer.MIRROR_PATH
        activity.view(R.id.btn_reload).performClick()
        runUntil { activity.connected() }
        // The reload runs a second round with the mirror now answering, and the counters are not
        // reset, so 3 + 3 = 6 list hits and 1 + 1 = 2 mirror hits.
        assertEquals(6, hits(ApiServer.LIST_PATH))
        assertEquals(2, hits(ApiServer.MIRROR_PATH))
        assertEquals("198.51.100.10", activity.text(R.id.lbl_vpn_server))
    }

    @Test
    fun download_skipsAnIpTriedUnderAMinuteAgo() {
        // Recorded before launch, the first listed IP counts as tried under a minute ago, so the
        // app skips it, shows the skip in the status and adds no profile.
        VpnHistory.addIp("198.51.100.10")
        val openVpn = installHosts()
        val activity = launch()
        runUntil { activity.text(R.id.status) == "Skipped IP 198.51.100.10" }
        assertEquals("Skipped unstable IP", ShadowToast.getTextOfLatestToast())
        assertTrue(openVpn.added.isEmpty())
    }

    @Test
    fun withoutNetwork_noDownload_butTheTokenIsFetched() {
        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        installHosts()
        val activity = launch()
        // The token is still fetched in the background.
        runUntil { ShadowToast.getTextOfLatestToast() != null && hits(ApiServer.TOKEN_PATH) == 1 }
        assertEquals(activity.getString(R.string.network_down), ShadowToast.getTextOfLatestToast())
        assertEquals(0, hits(ApiServer.LIST_PATH))
    }

    @Test
    fun statusPairs_downloadANewServer_andConnectedClearsTheHistory() {
        val (openVpn, activity) = launchConnected()
        // Counts the download done at launch; each state pair must cause exactly one more list
        // request, so after the four pairs the count is 5.
        var downloads = 1
        for (pair in listOf("AUTH_FAILED" to "EXITING", "AUTH_FAILED" to "NOPROCESS",
                "RECONNECTING" to "CONNECTRETRY", "CONNECTRETRY" to "RECONNECTING")) {
            val before = activity.text(R.id.lbl_vpn_server)
            openVpn.report(pair.first)
            openVpn.report(pair.second)
            downloads++
            runUntil { hits(ApiServer.LIST_PATH) == downloads && activity.connected() }
            // The server the app was on is left out of the list it gets.
            assertNotEquals(pair.toString(), before, activity.text(R.id.lbl_vpn_server))
        }

        VpnHistory.addIp("198.51.100.20")
        // A CONNECTED state is expected to clear VpnHistory, so the IP added just before stops
        // being abandoned.
        openVpn.report("CONNECTED")
        runUntil { !VpnHistory.shouldAbandon("198.51.100.20") }
    }

    @Test
    fun noNetworkLabel_addsTheProfileAndOpensOpenVpn_orSaysItIsRequired() {
        val (openVpn, activity) = launchConnected()
        val first = openVpn.added.single().uuid

        activity.view(R.id.status_no_network_more).performClick()
        // Clicking the second label adds a fresh profile, replacing the first, and starts an
        // activity of the OpenVPN package.
        assertNotEquals(first, openVpn.added.single().uuid)
        assertEquals(OPENVPN, shadowOf(activity).nextStartedActivity.component?.packageName)

        shadowOf(app.packageManager).deletePackage(OPENVPN)
        // With the package deleted, the first label only toasts that OpenVPN is required.
        activity.view(R.id.status_no_network).performClick()
        assertEquals(activity.getString(R.string.app_openvpn_connect_required), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun consentYesAndNo_storeTheChoice_andReplaceTheBanner() {
        withoutOpenVpn()
        for ((button, status, npa) in listOf(
                Triple(R.id.btn_eu_consent_yes, ConsentStatus.PERSONALIZED, null),
                Triple(R.id.btn_eu_consent_no, ConsentStatus.NON_PERSONALIZED, "1"))) {
            // ConsentInformation keeps the status in SharedPreferences across launches, so each
            // round starts from UNKNOWN rather than the previous round's choice.
            ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN)
            val activity = launch()
            val first = activity.banner()
            assertEquals(null, first.npa())
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)

            dialog.findViewById<View>(button).performClick()
            assertFalse(dialog.isShowing)
            assertEquals(status, ConsentInformation.getInstance(app).consentStatus)
            // The choice replaces the banner with a new AdView; No sets npa to 1 and Yes leaves it
            // unset.
            assertNotSame(first, activity.banner())
            assertEquals(npa, activity.banner().npa())
        }
    }

    @Test
    fun consentLearnMore_listsEachAdProvider_andRemoveAdsCloses() {
        withoutOpenVpn()
        launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.tv_eu_learn_more).performClick()

        val info: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // The learn-more dialog's view is a ScrollView around a LinearLayout; only its TextViews
        // with Spanned text count as links, and single() requires exactly one URLSpan in each.
        val list = (shadowOf(info).view as ScrollView).getChildAt(0) as LinearLayout
        val links = (0 until list.childCount).map { list.getChildAt(it) as TextView }
            .filter { it.text is Spanned }
            .map { it.text.toString() to (it.text as Spanned).getSpans(0, it.text.length, URLSpan::class.java).single().url }
        val providers = ConsentInformation.getInstance(app).adProviders
        // Expected in order: the app's own name and privacy URL, then each ad provider's name and
        // policy URL.
        assertEquals(listOf(app.getString(R.string.app_name) to app.getString(R.string.privacyurl)) +
            providers.map { it.name to it.privacyPolicyUrlString }, links)

        // Remove ads closes the consent dialog and leaves the status UNKNOWN.
        dialog.findViewById<View>(R.id.btn_eu_consent_remove_ads).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).consentStatus)
    }
}
