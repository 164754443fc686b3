/*
 * Starts each CoroutineHelper task on a Dispatchers.Main scope and records every callback as a
 * string in events, so each test checks the full order of outcomes with one assertEquals. Tests
 * wait with AppStart's runUntil, which turns the main looper and sleeps for background work, or
 * with idleFor where exact milliseconds matter. Adding an ApiServer path to failing makes the task
 * that uses it fail.
 */
package com.ixvobex.canadavpn

import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Looper
import com.ixvobex.canadavpn.AppStart.Companion.runUntil
import hosts.ApiServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoroutineHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Callbacks dispatched here run on the main looper, so events changes only while the test
     * advances it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // VpnHistory is static, and the download test expects a ban only from its own first run.
        VpnHistory.clear()
        ApiServer.failing.clear()
        ApiServer.start()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun authTask_succeedsOnlyWhenATokenIsIssued() {
        val callback = object : CoroutineHelper.AuthCallback {
            override fun onSuccess() { events += "success" }
            override fun onFailure() { events += "failure" }
        }
        CoroutineHelper.executeAuthTask(scope, VpnConnection(app), callback)
        // Waiting here keeps the first request from meeting the failing token path added next.
        runUntil { events.size == 1 }
        ApiServer.failing += ApiServer.TOKEN_PATH
        CoroutineHelper.executeAuthTask(scope, VpnConnection(app), callback)
        runUntil { events.size == 2 }
        assertEquals(listOf("success", "failure"), events)
    }

    @Test
    fun downloadTask_endsInOneCallbackPerOutcome() {
        val callback = object : CoroutineHelper.DownloadCallback {
            override fun onSuccess(ip: String) { events += "success $ip" }
            override fun onFailed(errorMessage: String) { events += "failed $errorMessage" }
            override fun onHostNotResolveable() { events += "unresolvable" }
            override fun onBannedIp() { events += "banned" }
        }
        val res = app.resources
        // Wraps the app so one string resource reads as value and every other as before;
        // Context.getString goes through getResources, so the override is seen.
        fun setting(setting: Int, value: String) = object : ContextWrapper(app) {
            override fun getResources() = object : Resources(res.assets, res.displayMetrics, res.configuration) {
                override fun getString(id: Int) = if (id == setting) value else res.getString(id)
            }
        }
        val unresolvable = setting(R.string.app_default_server_hostname, "unresolvable.invalid")
        // The only server tagged gb is listed without its profile.
        val noProfile = setting(R.string.app_default_query_tag, "gb")
        // Taken once from the app, so every run passes the same list URL and only the context
        // differs.
        val url = VpnConnection(app).SERVER_API_LIST_URL
        // null stands for the app with both list paths failing; they stay failing for the
        // unresolvable run after it.
        for (context in listOf(app, app, noProfile, null, unresolvable)) {
            if (context == null) ApiServer.failing += listOf(ApiServer.LIST_PATH, ApiServer.MIRROR_PATH)
            CoroutineHelper.executeDownloadTask(scope, context ?: app, "", url, callback)
            // Read before the looper runs, so each run must add exactly one event before the next
            // starts.
            val count = events.size + 1
            runUntil { events.size == count }
        }
        // The second download gets the server the first one just tried.
        val failed = "failed " + app.getString(R.string.app_download_vpn_profile_fail)
        assertEquals(listOf("success 198.51.100.10", "banned", failed, failed, "unresolvable"), events)
    }

    @Test
    fun loadCurrentIp_firstNonEmptyIp_emptyWithoutCache_failsOnBadJson() {
        val callback = object : CoroutineHelper.IpLoadCallback {
            override fun onIpLoaded(ip: String) { events += "ip $ip" }
            override fun onLoadFailed(e: Exception) { events += "failed" }
        }
        val cache = File(app.externalCacheDir, app.getString(R.string.app_default_cache_json))
        // null writes no file, giving an empty IP. The second JSON skips the empty ip and takes
        // the first non-empty one, not the last. The third is cut short.
        for (json in listOf(null, """{"data":[{"ip":""},{"ip":"198.51.100.20"},{"ip":"198.51.100.10"}]}""", "{")) {
            json?.let { cache.writeText(it) }
            CoroutineHelper.loadCurrentIp(scope, app, cache.name, callback)
            val count = events.size + 1
            runUntil { events.size == count }
        }
        assertEquals(listOf("ip ", "ip 198.51.100.20", "failed"), events)
    }

    @Test
    fun delayedTasks_runAfterTheirDelays_oneAfterTheOther() {
        fun task(name: String) = object : CoroutineHelper.DelayedTaskCallback {
            override fun onExecute() { events += name }
        }
        // Trace: the lone task runs at 100 ms, first at 200 ms and second at 500 ms, since its 300
        // ms count from when first ran.
        CoroutineHelper.executeDelayed(scope, 100, task("delayed"))
        CoroutineHelper.executeSequentialDelayed(scope, 200, task("first"), 300, task("second"))
        idleFor(99)
        assertEquals(listOf<String>(), events)
        idleFor(1)
        assertEquals(listOf("delayed"), events)
        idleFor(100)
        assertEquals(listOf("delayed", "first"), events)
        idleFor(299)
        assertEquals(listOf("delayed", "first"), events)
        idleFor(1)
        assertEquals(listOf("delayed", "first", "second"), events)
    }
}
