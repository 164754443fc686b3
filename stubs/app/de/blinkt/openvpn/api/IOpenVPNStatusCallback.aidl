// Stand-in for the status callback of the OpenVPN for Android API, as MainActivityKt implements it.
package de.blinkt.openvpn.api;

interface IOpenVPNStatusCallback {
    // Reports a new state of the tunnel of the profile uuid.
    oneway void newStatus(String uuid, String state, String message, String level);
}
