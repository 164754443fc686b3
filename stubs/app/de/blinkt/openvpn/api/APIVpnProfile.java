// Stand-in for the profile parcelable of the OpenVPN for Android API: the UUID and name MainActivityKt reads.
package de.blinkt.openvpn.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a VPN profile's UUID and name, written to a Parcel and read back in that order.
 */
public class APIVpnProfile implements Parcelable {
    public final String mUUID;
    public final String mName;

    public APIVpnProfile(String uuid, String name) {
        mUUID = uuid;
        mName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUUID);
        dest.writeString(mName);
    }

    public static final Creator<APIVpnProfile> CREATOR = new Creator<APIVpnProfile>() {
        @Override
        public APIVpnProfile createFromParcel(Parcel in) {
            return new APIVpnProfile(in.readString(), in.readString());
        }

        @Override
        public APIVpnProfile[] newArray(int size) {
            return new APIVpnProfile[size];
        }
    };
}
