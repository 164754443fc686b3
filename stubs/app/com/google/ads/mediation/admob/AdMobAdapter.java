// Stand-in for the AdMob mediation adapter (not rebuilt): its class names the network of an ad request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
