// Stand-in for OpenVPN for Android (package de.blinkt.openvpn), the app that this one binds to and drives:
// its API service keeps the profiles it is given and reports the tunnel's states to the registered callback.
// It opens no tunnel: a started profile is reported CONNECTED at once.
package hosts

import android.content.Intent
import de.blinkt.openvpn.api.APIVpnProfile
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import java.util.UUID

class OpenVpnApp : IOpenVPNAPIService.Stub() {
    class Profile(val uuid: String, val name: String, val config: String)

    val added = mutableListOf<Profile>()
    var state = "NOPROCESS"
        private set
    /** The UUID of the started profile, "" where a raw config was started. */
    var runningUuid = ""
        private set
    private var callback: IOpenVPNStatusCallback? = null

    override fun getProfiles(): List<APIVpnProfile> = added.map { APIVpnProfile(it.uuid, it.name) }

    override fun startProfile(profileUUID: String) {
        runningUuid = profileUUID
        report("CONNECTED")
    }

    override fun startVPN(inlineConfig: String) {
        runningUuid = ""
        report("CONNECTED")
    }

    // The calling app may control OpenVPN, and VPN permission is granted.
    override fun prepare(packageName: String): Intent? = null

    override fun prepareVPNService(): Intent? = null

    override fun addNewVPNProfile(name: String, userEditable: Boolean, config: String) {
        added.add(Profile(UUID.randomUUID().toString(), name, config))
    }

    override fun removeProfile(profileUUID: String) {
        added.removeAll { it.uuid == profileUUID }
    }

    override fun disconnect() = report("NOPROCESS")

    override fun registerStatusCallback(cb: IOpenVPNStatusCallback) {
        callback = cb
        report(state)
    }

    override fun unregisterStatusCallback(cb: IOpenVPNStatusCallback) {
        if (callback?.asBinder() == cb.asBinder()) callback = null
    }

    /** Sets the tunnel's state and reports it to the registered callback. */
    fun report(newState: String) {
        state = newState
        callback?.newStatus(runningUuid, newState, "", "")
    }
}
