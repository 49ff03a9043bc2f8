// Stand-in for the Google Mobile Ads SDK (not served by the registry): no ad ever loads.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
