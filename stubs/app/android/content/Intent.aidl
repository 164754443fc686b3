// Declares Android's own parcelable Intent for the OpenVPN for Android API stand-in:
// Debian's aidl ships no framework .aidl files.
package android.content;

parcelable Intent;
