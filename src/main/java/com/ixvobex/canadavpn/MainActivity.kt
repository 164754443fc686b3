/*
 * Runs the app's main screen, which drives the separately installed OpenVPN for Android app
 * through its AIDL API and shows a banner ad that respects the user's consent choice. onStart
 * binds the OpenVPN service. Once it connects, the activity asks for API permission, and the
 * permission result registers a status callback whose states reach handleVpnStatusUpdate on the
 * main thread through a Handler. startDownload fetches a server and may chain into startEmbedded,
 * which sends two prepare requests; their results, routed through onActivityResult, replace the
 * app's named profile and then start it. The flags isAutoConnect, vpnStart and isDownloadRunning,
 * together with the status label's text, form the shared state that decides when downloads and
 * connections are repeated.
 */
package com.ixvobex.canadavpn

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ixvobex.canadavpn.databinding.ActivityMainBinding
import com.ixvobex.canadavpn.databinding.EuConsentBinding
import com.seafile.seadroid2.util.Utils
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The OpenVPN binding follows the visible lifecycle: it is bound in onStart and unbound in onStop.
 * mService is therefore non-null only between onServiceConnected and the next onStop or service
 * disconnect.
 */
class MainActivityKt : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * Keeps the most recent consent dialog so that onDestroy can cancel it if it is still on
     * screen.
     */
    private var euDialog: AlertDialog? = null
    /**
     * Set by the consent dialog's buttons. When true, showGoogleAdView adds the non-personalized
     * extra to the next ad request.
     */
    private var showNonPersonalizedAdRequests = false

    /**
     * Assigned in onServiceConnected and cleared on disconnect and on unbind. Every method that
     * calls into it first checks it for null, or uses a safe call.
     */
    private var mService: IOpenVPNAPIService? = null
    /**
     * Refreshed from getAddedOpenVPNUUID right before each remove or start, so a stale value is
     * never used for either call.
     */
    private var mAddedOpenVPNUUID: String? = null
    /**
     * True only while the last reported state was CONNECTED. showHideButtons reads it to decide
     * which of the two buttons to show.
     */
    private var vpnStart: Boolean = false
    private lateinit var connection: CheckInternetConnection
    /**
     * Keeps two downloads from running at once. startDownload sets it, and showLoading(false) and
     * onStart clear it.
     */
    private var isDownloadRunning = false
    /**
     * Stays empty until a download succeeds or an IP is skipped. It is passed to each new download
     * manager, and an empty value makes checkAndDownloadProfile fetch a profile.
     */
    private var currentIp = ""
    /**
     * Cleared by the disconnect button and by every failed download outcome. It is set again by
     * the reload button and by the status transitions handled in handleVpnStatusUpdate.
     */
    private var isAutoConnect = true // global flag

    /**
     * Created in onCreate. It supplies the auth token call and the server list URL used by
     * startDownload.
     */
    lateinit var serverApi: VpnConnection

    @SuppressLint("SourceLockedOrientation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize ViewBinding
        binding = ActivityMainBinding.inflate(layoutInflater)

        // Pass the binding root view to setContentView
        setContentView(binding.root)

        // Must run after setContentView because it reads views from binding. The consent update
        // that follows is asynchronous and may show its dialog only later.
        initializeAll()
        updateConsent()
        // The first banner is requested before any consent answer, with
        // showNonPersonalizedAdRequests still false. Choosing in the consent dialog reloads the
        // banner.
        showGoogleAdView()

        // Check OpenVPN Installed
        checkOpenvpnInstalled()

        // Init server api
        serverApi = VpnConnection(applicationContext)

        // Init and get server auth token
        getServerToken()
    }

    // ------------------------------------------------------------
    // Activity lifecycle
    // ------------------------------------------------------------

    override fun onStart() {
        super.onStart()

        // A new Handler on the main looper is created on every start. mCallback posts OpenVPN
        // states to it from a binder thread, so the status handling and its view updates run on
        // the UI thread.
        @Suppress("DEPRECATION")
        mHandler = @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == MSG_UPDATE_STATE) {
                    // A message without an object is treated as an empty status.
                    handleVpnStatusUpdate(msg.obj?.toString() ?: "")
                }
            }
        }

        // Binding is asynchronous, so mService stays null here and is set later in
        // onServiceConnected.
        bindOpenVpnService()

        // Check if profile exists on start
        lifecycleScope.launch {
            // The profile check runs 200 ms later on the main thread, after onStart has returned.
            delay(200)
            checkAndDownloadProfile()
        }
        // This runs before the coroutine body, because launch only schedules it. A download left
        // flagged from an earlier session therefore cannot block the delayed check.
        isDownloadRunning = false
    }

    override fun onResume() {
        super.onResume()
        // Repeated on every resume so the screen reflects an install or uninstall of OpenVPN made
        // while this activity was in the background.
        checkOpenvpnInstalled()
    }

    override fun onStop() {
        // Unbinds before the superclass stops. Status callbacks then stop arriving until the next
        // onStart binds again.
        unbindOpenVpnService()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels a consent dialog that is still showing, so its window does not outlive the
        // activity.
        if (euDialog?.isShowing == true) {
            euDialog?.cancel()
        }
        super.onDestroy()
    }

    /**
     * Creates the network checker and wires every click handler. Later code relies on the
     * connection field being set here.
     */
    private fun initializeAll() {
        // Class
        connection = CheckInternetConnection()

        // Add click events
        // OpenVPN: open the store page to install it
        binding.gotoInstallOpenvpn.run {
            findViewById<View>(R.id.install_openvpn_icon).setOnClickListener {
                Utils.gotoPlayStoreInstallApp(this@MainActivityKt, OPENVPN_APP_ID)
            }
            findViewById<View>(R.id.install_openvpn_text).setOnClickListener {
                Utils.gotoPlayStoreInstallApp(this@MainActivityKt, OPENVPN_APP_ID)
            }
            // Extra buttons
            findViewById<View>(R.id.btn_install).setOnClickListener {
                Utils.gotoPlayStoreInstallApp(this@MainActivityKt, OPENVPN_APP_ID)
            }
        }

        // No network error page click event
        binding.statusNoNetwork.run {
            // The format inserts the app name into the no-network message.
            text = String.format(
                resources.getString(R.string.openvpn_no_network), resources.getString(R.string.app_name)
            )
            setOnClickListener {
                launchOpenvpn()
            }
        }
        binding.statusNoNetworkMore.setOnClickListener {
            launchOpenvpn()
        }

        // VPN Buttons
        binding.btnConnect.setOnClickListener {
            // Both buttons stay disabled with the spinner shown until a status update, or a start
            // request that could not be sent, reaches showHideButtons, which re-enables them.
            binding.btnConnect.isEnabled = false
            binding.vpnActionProgress.visibility = View.VISIBLE
            startEmbedded()
        }

        binding.btnDisconnect.setOnClickListener {
            binding.btnDisconnect.isEnabled = false
            binding.vpnActionProgress.visibility = View.VISIBLE
            isAutoConnect = false // Mark explicit disconnect
            // Only sends the request. The buttons come back through the next status update, which
            // calls showHideButtons.
            disconnectVpn()
        }

        binding.btnReload.setOnClickListener {
            // Reload turns auto-connect back on, so a successful fetch goes straight into
            // connecting.
            isAutoConnect = true
            downloadOvpnProfile()
        }
    }

    /**
     * Runs serverApi.getServerToken on the IO dispatcher; the result is not used here. Any
     * exception is only logged, and the activity continues without it.
     */
    private fun getServerToken() {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    serverApi.getServerToken()
                }
                Log.d(DEBUG_TAG, "auth success.")
            } catch (e: Exception) {
                Log.d(DEBUG_TAG, "auth fail")
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the server list when OpenVPN is installed, or the install prompt when it is not.
     * Exactly one of the two is visible after each call.
     */
    private fun checkOpenvpnInstalled() {
        val isOpenVPNInstalled = appInstalledOrNot(OPENVPN_APP_ID)
        if (isOpenVPNInstalled) {
            binding.listContainer.visibility = View.VISIBLE
            binding.gotoInstallOpenvpn.visibility = View.GONE
        } else {
            binding.listContainer.visibility = View.GONE
            binding.gotoInstallOpenvpn.visibility = View.VISIBLE
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception maps to false. Any other exception propagates to the caller.
     */
    private fun appInstalledOrNot(appId: String): Boolean {
        return try {
            packageManager.getPackageInfo(appId, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Without network it only shows a toast. No flags change, and no loading state is shown.
     */
    private fun downloadOvpnProfile() {
        if (getInternetStatus()) {
            showLoading(true)
            startDownload()
        } else {
            showToast(getString(R.string.network_down))
        }
    }

    /**
     * The guard drops a second request while one is running; the flag is cleared again only
     * through showLoading(false).
     */
    private fun startDownload() {
        if (isDownloadRunning) {
            Log.d(DEBUG_TAG, "Another Timer started!")
            return
        }
        isDownloadRunning = true
        lifecycleScope.launch {
            // The manager receives the last known server IP, which is empty on the first run.
            val manager = CoroutineDownloadManager(applicationContext, currentIp)
            val url = serverApi.SERVER_API_LIST_URL

            // download suspends the coroutine, and the when below resumes on the main thread of
            // lifecycleScope, so it can touch views directly.
            val result = manager.download(url)

            when (result) {
                is CoroutineDownloadManager.DownloadResult.Success -> {
                    Log.d(DEBUG_TAG, "onTaskSuccess! IP: ${result.ip}")
                    // showLoading(false) also clears isDownloadRunning, so a new download can
                    // start right after this one.
                    showLoading(false)

                    binding.lblVpnServer.text = result.ip
                    currentIp = result.ip

                    // A successful download goes straight into connecting to the new server, unless the
                    // user disconnected or a download failed since auto-connect was last asked for.
                    if (isAutoConnect) startEmbedded()
                }

                is CoroutineDownloadManager.DownloadResult.Failed -> {
                    // Mark auto-connect as disabled since download failed
                    isAutoConnect = false

                    if (binding.lblVpnServer.text == "123.123.123.123") {
                        binding.lblVpnServer.text = ""
                    }
                    binding.status.text = "Download Failed"
                    Log.d(DEBUG_TAG, "onTaskFailed!")
                    showLoading(false)
                    // Shows the manager's own error text for longer than the usual short toasts.
                    Toast.makeText(applicationContext, result.errorMessage, Toast.LENGTH_LONG).show()
                }
                is CoroutineDownloadManager.DownloadResult.HostNotResolveable -> {
                    // Mark auto-connect as disabled since the host could not be resolved
                    isAutoConnect = false
                    // An unresolvable host tears down any running tunnel and shows no message to
                    // the user.
                    disconnectVpn()

                    showLoading(false)
                }
                is CoroutineDownloadManager.DownloadResult.BannedIp -> {
                    Log.d(DEBUG_TAG, "IP banned by history check: ${result.ip}")
                    // currentIp still takes the skipped address, so the next download manager
                    // receives it.
                    currentIp = result.ip
                    // Disable auto-connect for the skipped IP
                    isAutoConnect = false
                    showLoading(false)
                    binding.status.text = "Skipped IP ${result.ip}"
                    showToast("Skipped unstable IP")
                }

            }
        }
    }

    /**
     * Fetches a profile when none has been fetched yet, or when the label shows a state outside
     * the ready list. For example, currentIp "" gives a download; "RECONNECTING" with a known IP
     * also gives a download; "CONNECTED" with a known IP gives nothing. Nothing happens when
     * OpenVPN is not installed.
     */
    private fun checkAndDownloadProfile() {
        if (binding.status.text != null && appInstalledOrNot(OPENVPN_APP_ID)) {
            val text = binding.status.text.toString()
            val vpnReadyStatus = listOf(
                "GET_CONFIG", "TCP_CONNECT", "WAIT", "AUTH",
                "AUTH_FAILED", "ASSIGN_IP",
                "CONNECTED"
            )
            // Check for first run and running status
            if (currentIp.isEmpty() || !vpnReadyStatus.contains(text)) {
                downloadOvpnProfile()
            }
        }
    }

    /**
     * Swaps the progress container and the server list with fade animations. The hide path also
     * clears isDownloadRunning, and each of the four download outcomes calls it, which is what
     * re-opens startDownload.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            binding.progressContainer.startAnimation(
                AnimationUtils.loadAnimation(
                    applicationContext, android.R.anim.fade_in
                )
            )
            binding.listContainer.startAnimation(
                AnimationUtils.loadAnimation(
                    applicationContext, android.R.anim.fade_out
                )
            )
            binding.progressContainer.visibility = View.VISIBLE
            // INVISIBLE keeps the list's space in the layout, so nothing shifts while loading.
            binding.listContainer.visibility = View.INVISIBLE
        } else {
            binding.progressContainer.startAnimation(
                AnimationUtils.loadAnimation(
                    applicationContext, android.R.anim.fade_out
                )
            )
            binding.listContainer.startAnimation(
                AnimationUtils.loadAnimation(
                    applicationContext, android.R.anim.fade_in
                )
            )
            binding.progressContainer.visibility = View.GONE
            binding.listContainer.visibility = View.VISIBLE
            isDownloadRunning = false
        }
    }

    /**
     * Hides the action spinner and leaves exactly one of the two buttons visible and enabled,
     * chosen by vpnStart.
     */
    private fun showHideButtons() {
        binding.vpnActionProgress.visibility = View.GONE
        if (!vpnStart) {
            // show connect only
            binding.btnConnect.visibility = View.VISIBLE
            binding.btnConnect.isEnabled = true
            binding.btnDisconnect.visibility = View.INVISIBLE
        } else {
            // hide connect only
            binding.btnConnect.visibility = View.INVISIBLE
            binding.btnDisconnect.visibility = View.VISIBLE
            binding.btnDisconnect.isEnabled = true
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Delegates to CheckInternetConnection with the application context.
     */
    private fun getInternetStatus(): Boolean {
        return connection.netCheck(applicationContext)
    }

    /**
     * The add-profile request is sent before the OpenVPN app is brought to the front. If the
     * package has no launch intent, nothing happens at all.
     */
    private fun launchOpenvpn() {
        val isOpenVPNInstalled = appInstalledOrNot(OPENVPN_APP_ID)
        if (isOpenVPNInstalled) {
            val intent = packageManager.getLaunchIntentForPackage(OPENVPN_APP_ID)
            if (intent != null) {
                try {
                    // Add VPN Profile to open vpn app
                    prepareStartProfile(PROFILE_ADD_NEW)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                startActivity(intent)
            }
        } else {
            Toast.makeText(
                applicationContext, getString(R.string.app_openvpn_connect_required), Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The steps are paced by fixed delays, not by completion signals. With the label at "WAIT" the
     * order is: disconnect, 500 ms, 50 ms, add the profile, 950 ms, start it, about 1.5 s in all.
     * With "CONNECTED" the disconnect and its 500 ms are skipped.
     */
    private fun startEmbedded() {
        // Disconnect if connected or status not matched
        lifecycleScope.launch {
            try {
                val text = binding.status.text?.toString() ?: ""
                val vpnInitStatus = listOf("NOPROCESS", "DISCONNECTED", "CONNECTED")
                // An empty label, as on first launch, skips the disconnect step.
                if (text.isNotEmpty() && !vpnInitStatus.contains(text)) {
                    disconnectVpn()
                    delay(500)
                }
                delay(50)

                // Add Profile
                prepareStartProfile(PROFILE_ADD_NEW)
                delay(950)
                // Its result is handled by the START_PROFILE_BYUUID branch of onActivityResult.
                prepareStartProfile(START_PROFILE_BYUUID)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the profile file from the app's external cache directory. With isNew it replaces the
     * app's named profile in OpenVPN; otherwise it starts the config inline. A missing file or any
     * failure only restores the buttons.
     */
    private fun startEmbeddedProfile(isNew: Boolean) {
        val ovpnFile = File(
            applicationContext.externalCacheDir, getString(R.string.app_default_ovpn_filename)
        )
        if (ovpnFile.exists()) {
            try {
                val br = BufferedReader(FileReader(ovpnFile))
                val sb = StringBuilder()
                var line: String?
                while ((br.readLine().also { line = it }) != null) {
                    // Only a line longer than seven characters can hold "cipher " plus a name. For
                    // example, "cipher AES-256-CBC" first adds "data-ciphers AES-256-CBC" and then
                    // the original line.
                    if ((line?.length ?: 0) > 7) {
                        val prefix = line!!.substring(0, 7)
                        if (prefix.equals("cipher ", ignoreCase = true)) {
                            // Repeat the cipher as a data-ciphers line
                            val cipher = line!!.substring(7)
                            sb.append("data-ciphers $cipher\n")
                        }
                    }
                    // Every line, including a rewritten cipher line, is kept in its original
                    // position.
                    sb.append(line).append("\n")
                }
                br.close()
                val config = sb.toString()
                // Nothing is sent to OpenVPN when the file is empty or the service is not bound.
                if (config.isNotEmpty() && mService != null) {
                    if (isNew) {
                        Log.d(DEBUG_TAG, "addNewVPNProfile")
                        // Any earlier profile with this app's name is removed first, so the add
                        // replaces it instead of adding another copy next to it.
                        mAddedOpenVPNUUID = getAddedOpenVPNUUID()

                        // Remove existing profile
                        if (mAddedOpenVPNUUID != null) {
                            Log.d(DEBUG_TAG, "RemoveOpenVPNProfile")
                            mService!!.removeProfile(mAddedOpenVPNUUID)
                        }
                        mService!!.addNewVPNProfile(
                            getString(R.string.app_name), true, config
                        )
                    } else {
                        Log.d(DEBUG_TAG, "startVPN")
                        // Starts a connection from the config text itself, without a stored
                        // profile.
                        mService!!.startVPN(config)
                    }
                }
            } catch (e: Exception) {
                Log.d(DEBUG_TAG, e.toString())
                e.printStackTrace()
                // Reading or API failure re-enables the buttons that the connect click disabled.
                showHideButtons()
            }
        } else {
            // A missing profile file also re-enables the buttons.
            showHideButtons()
        }
    }

    /**
     * Runs on the main thread through mHandler. It compares the label's previous text with the new
     * state. For example, AUTH_FAILED then EXITING triggers a new download, and RECONNECTING then
     * CONNECTRETRY first disconnects and then downloads.
     */
    private fun handleVpnStatusUpdate(nextStatus: String) {
        try {
            if (nextStatus.equals("CONNECTED", ignoreCase = true)) {
                // A CONNECTED state resets VpnHistory before anything else runs, even if a later
                // step throws.
                VpnHistory.clear()
            }

            val currentStatus = binding.status.text.toString()
            // The old text must be read before this assignment, because the transition checks
            // below compare against it.
            binding.status.text = nextStatus

            // OpenVPN Status
            if (currentStatus.equals("AUTH_FAILED", ignoreCase = true) && nextStatus.equals(
                    "EXITING", ignoreCase = true
                )
            ) {
                // AUTH_FAILED and EXITING
                isAutoConnect = true
                downloadOvpnProfile()
            } else if (currentStatus.equals("AUTH_FAILED", ignoreCase = true) && nextStatus.equals(
                    "NOPROCESS", ignoreCase = true
                )
            ) {
                // AUTH_FAILED and NOPROCESS
                isAutoConnect = true
                downloadOvpnProfile()
            } else if (currentStatus.equals("RECONNECTING", ignoreCase = true) && nextStatus.equals(
                    "CONNECTRETRY", ignoreCase = true
                )
            ) {
                // RECONNECTING and CONNECTRETRY
                isAutoConnect = true
                disconnectVpn()
                downloadOvpnProfile()
            } else if (currentStatus.equals("CONNECTRETRY", ignoreCase = true) && nextStatus.equals(
                    "RECONNECTING", ignoreCase = true
                )
            ) {
                // CONNECTRETRY and RECONNECTING
                isAutoConnect = true
                disconnectVpn()
                downloadOvpnProfile()
            }

            // Check openvpn connected
            vpnStart = nextStatus.equals("CONNECTED", ignoreCase = true)
            showHideButtons()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when unbound. Errors from the remote call are only logged.
     */
    private fun disconnectVpn() {
        try {
            mService?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the UUID of the first profile whose name equals the app name, ignoring case. It
     * returns null when no profile matches, the service is unbound, or the call fails.
     */
    private fun getAddedOpenVPNUUID(): String? {
        if (mService != null) {
            try {
                for (profile in mService!!.getProfiles()) {
                    if (profile.mName.equals(getString(R.string.app_name), ignoreCase = true)) {
                        return profile.mUUID
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * The code treats a null intent from prepareVPNService as permission already granted and calls
     * onActivityResult directly with RESULT_OK. Otherwise the system dialog's result arrives later
     * with the same requestCode. Without a service, or on failure, it only restores the buttons.
     */
    @Throws(RemoteException::class)
    private fun prepareStartProfile(requestCode: Int) {
        if (mService != null) {
            try {
                val intentPrepare = mService!!.prepareVPNService()
                if (intentPrepare == null) {
                    onActivityResult(requestCode, RESULT_OK, null)
                } else {
                    startActivityForResult(intentPrepare, requestCode)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showHideButtons()
            }
        } else {
            showHideButtons()
        }
    }

    /**
     * Receives the OpenVPN service binder when the bind from onStart completes, and drops it again
     * when the connection is lost.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = IOpenVPNAPIService.Stub.asInterface(service)
            try {
                // Either path ends in the ICS_OPENVPN_PERMISSION branch, which registers the
                // status callback. A null intent is taken as permission already given.
                val intentPrepare = mService?.prepare(applicationContext.packageName)
                if (intentPrepare != null) {
                    startActivityForResult(intentPrepare, ICS_OPENVPN_PERMISSION)
                } else {
                    onActivityResult(ICS_OPENVPN_PERMISSION, RESULT_OK, null)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Android calls this when the service connection is lost unexpectedly, not on a normal
            // unbind. After it, every mService use becomes a no-op until the next bind.
            mService = null
        }
    }

    /**
     * Called on a binder thread. It only forwards the state string to the main-thread handler;
     * uuid, message and level are not used.
     */
    private val mCallback: IOpenVPNStatusCallback.Stub = object : IOpenVPNStatusCallback.Stub() {
        @Throws(RemoteException::class)
        override fun newStatus(uuid: String, state: String, message: String, level: String) {
            Message.obtain(mHandler, MSG_UPDATE_STATE, state).sendToTarget()
        }
    }

    /**
     * An explicit intent, using the interface name as its action and the OpenVPN package, is
     * required because Android rejects implicit service binds. BIND_AUTO_CREATE starts the service
     * if it is not running.
     */
    private fun bindOpenVpnService() {
        try {
            val intent = Intent(IOpenVPNAPIService::class.java.getName())
            intent.setPackage(OPENVPN_APP_ID)
            bindService(intent, mConnection, BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun unbindOpenVpnService() {
        try {
            unbindService(mConnection)
            // unbindService throws IllegalArgumentException if the bind never succeeded. The catch
            // keeps onStop going, and mService is cleared in every case.
            mService?.unregisterStatusCallback(mCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mService = null
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                ICS_OPENVPN_PERMISSION -> {
                    if (mService != null) {
                        try {
                            mService!!.registerStatusCallback(mCallback)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                PROFILE_ADD_NEW -> {
                    startEmbeddedProfile(true)
                }

                START_PROFILE_EMBEDDED -> {
                    startEmbeddedProfile(false)
                }

                START_PROFILE_BYUUID -> {
                    if (mService != null) {
                        try {
                            mAddedOpenVPNUUID = getAddedOpenVPNUUID()
                            if (mAddedOpenVPNUUID != null) {
                                // Starts the stored profile when one with the app's name exists.
                                // Otherwise it falls back to starting the config inline.
                                mService!!.startProfile(mAddedOpenVPNUUID)
                            } else {
                                startEmbeddedProfile(false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showHideButtons()
                        }
                    }
                }

            }
        }
    }

    /**
     * Asks the consent library for an updated status, given the publisher id from resources. Only
     * a successful update leads on to checkConsentForAds; a failure is only logged.
     */
    private fun updateConsent() {
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf(getString(R.string.publisherIds))
        consentInformation.requestConsentInfoUpdate(
            publisherIds, object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // User's consent status successfully updated.
                    Log.i(TAG, "updated consent status: $consentStatus")
                    checkConsentForAds()
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    Log.e(TAG, "failed to update consent info: $errorDescription")
                }
            })
    }

    /**
     * Returns true when no dialog is needed, either outside the EEA or with a known status. It
     * returns false after showing the dialog for an UNKNOWN status.
     */
    private fun checkConsentForAds(): Boolean {
        if (!ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown) {
            Log.d(TAG, "User is outside EEA")
            // don't need to ask for consent if outside the EEA
            return true
        }

        val status = ConsentInformation.getInstance(this).consentStatus
        if (status == ConsentStatus.UNKNOWN) {
            Log.d(TAG, "Need to ask for consent")
            // consent status is unknown, ask for it
            showMyConsentDialog(false)
            return false
        }

        // ConsentStatus is NON_PERSONALIZED or PERSONALIZED
        return true
    }

    @SuppressLint("MissingInflatedId")
    private fun showMyConsentDialog(canRemoveAds: Boolean) {
        // =======================================================
        // EU consent dialog
        val consentBinding = EuConsentBinding.inflate(layoutInflater)
        // The dialog cannot be dismissed by back or an outside tap. With canRemoveAds false there
        // is no close button, so one of the dialog's buttons must close it.
        val gdprBuilder = AlertDialog.Builder(this).setView(consentBinding.root).setCancelable(false)
        if (canRemoveAds) {
            gdprBuilder.setPositiveButton(R.string.dialog_close, null)
        }
        val euConsentDialog = gdprBuilder.create()
        // Kept so that onDestroy can cancel the dialog if the activity ends while it is still
        // open.
        euDialog = euConsentDialog
        try {
            // show can fail, for example when the activity is already finishing. The buttons below
            // are still wired, but on a dialog that is not visible.
            euConsentDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        consentBinding.btnEuConsentYes.setOnClickListener {
            euConsentDialog.cancel()
            showToast(getString(R.string.thank_you))
            // Stores the personalized choice in the consent library and reloads the banner without
            // the non-personalized extra.
            ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED)
            showNonPersonalizedAdRequests = false
            showGoogleAdView()
        }

        consentBinding.btnEuConsentNo.setOnClickListener {
            euConsentDialog.cancel()
            showToast(getString(R.string.thank_you))
            ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED)
            // Stores the non-personalized choice and reloads the banner with the non-personalized
            // extra.
            showNonPersonalizedAdRequests = true
            showGoogleAdView()
        }

        consentBinding.btnEuConsentRemoveAds.setOnClickListener {
            // Only closes the dialog. The consent status stays UNKNOWN, so the next successful
            // consent update shows the dialog again.
            euConsentDialog.cancel()
        }

        // Add info / privacy
        consentBinding.tvEuLearnMore.setOnClickListener {
            euMoreInfoDialog()
        }
    }

    /**
     * Builds the privacy dialog in code: a link to the app's privacy page, a heading, and one link
     * for each ad provider known to the consent library, all inside a scroll view.
     */
    private fun euMoreInfoDialog() {
        // Set up shorter info
        val builder = AlertDialog.Builder(this@MainActivityKt)
        val scrollView = ScrollView(this@MainActivityKt)
        val layout: LinearLayout = LinearLayout(this@MainActivityKt)
        layout.setOrientation(LinearLayout.VERTICAL)
        val lparams: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        // Margins and paddings here are raw pixels, not dp, so their size on screen varies with
        // density.
        lparams.setMargins(40, 20, 40, 20)
        val privacyLink: TextView = TextView(this@MainActivityKt)
        // The anchor's href is the privacy URL from resources; LinkMovementMethod below makes it
        // tappable.
        privacyLink.setText(
            Html.fromHtml(
                "<a href=" + getString(R.string.privacyurl) + ">" + getString(R.string.app_name) + "</a>",
                Html.FROM_HTML_MODE_LEGACY
            )
        )
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance())
        layout.addView(privacyLink, lparams)
        val partnersTitle: TextView = TextView(this@MainActivityKt)
        partnersTitle.setText(R.string.google_partners)
        partnersTitle.setPadding(40, 40, 40, 20)
        layout.addView(partnersTitle)
        val providers =
            ConsentInformation.getInstance(this@MainActivityKt).getAdProviders()
        // Each provider gets its own linked line, built from its name and privacy policy URL.
        for (provider in providers) {
            val providerLink: String =
                "<a href=" + provider.getPrivacyPolicyUrlString() + ">" + provider.getName() + "</a>"
            val tv: TextView = TextView(this@MainActivityKt)
            tv.setText(
                Html.fromHtml(
                    providerLink,
                    Html.FROM_HTML_MODE_LEGACY
                )
            )
            tv.setMovementMethod(LinkMovementMethod.getInstance())
            layout.addView(tv, lparams)
        }

        // show it
        scrollView.addView(layout)
        builder.setTitle(R.string.privacy_policy).setView(scrollView)
            .setPositiveButton(R.string.dialog_close, null).create()
            .show()
    }

    /**
     * Removes any earlier banner before adding a new one, so each consent choice leaves a single
     * AdView in the container.
     */
    private fun showGoogleAdView() {
        binding.adViewContainer.removeAllViews()
        val adView = AdView(this)
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        adView.adSize = getAdSize()
        binding.adViewContainer.addView(adView)
        val extras = Bundle()
        if (showNonPersonalizedAdRequests) {
            // The AdMob adapter reads "npa" set to "1" as a request for non-personalized ads.
            extras.putString("npa", "1")
        }
        val adRequest =
            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        adView.loadAd(adRequest)
    }

    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        // Converts pixels to dp for the adaptive size. For example, 1080 px at density 2.75 gives
        // 392 dp. AdSize.BANNER is used if no adaptive size is returned.
        val adWidth = (widthPixels / density).toInt()
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
            adWidth) ?: AdSize.BANNER
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The branch for the storage permission result changes no state, whether permission was
        // granted or denied.
        if (requestCode == REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission denied
            }
        }
    }

    /**
     * The request codes 7, 2, 3 and 8 are distinct, which lets onActivityResult tell the
     * permission, inline start, start by UUID and add-profile results apart.
     */
    companion object {
        private const val TAG = "VpnMainAct"

        private const val OPENVPN_APP_ID = "de.blinkt.openvpn"

        private const val MSG_UPDATE_STATE = 0
        private const val ICS_OPENVPN_PERMISSION = 7
        private const val START_PROFILE_EMBEDDED = 2
        private const val START_PROFILE_BYUUID = 3
        private const val PROFILE_ADD_NEW = 8
        private const val DEBUG_TAG = "LwfdVPN-Main"

        const val REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1
    }

    /**
     * Replaced on each onStart and read by mCallback when it posts states to the main thread.
     */
    private var mHandler: Handler? = null
}
