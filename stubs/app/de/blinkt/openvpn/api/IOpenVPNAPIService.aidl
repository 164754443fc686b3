// Stand-in for the bound-service API of OpenVPN for Android (package de.blinkt.openvpn):
// just the calls that MainActivityKt makes.
package de.blinkt.openvpn.api;

import android.content.Intent;
import de.blinkt.openvpn.api.APIVpnProfile;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    List<APIVpnProfile> getProfiles();

    void startProfile(String profileUUID);

    void startVPN(String inlineConfig);

    // null when the calling app may already control OpenVPN, else the intent that asks the user.
    Intent prepare(String packageName);

    // null when VPN permission is already granted, else the intent that asks the user.
    Intent prepareVPNService();

    void addNewVPNProfile(String name, boolean userEditable, String config);

    void removeProfile(String profileUUID);

    void disconnect();

    void registerStatusCallback(IOpenVPNStatusCallback cb);

    void unregisterStatusCallback(IOpenVPNStatusCallback cb);
}
