// Stand-in for the profile parcelable of the OpenVPN for Android API (see APIVpnProfile.java).
package de.blinkt.openvpn.api;

parcelable APIVpnProfile;
