// Stand-in for Google Mobile Ads' AdError (see MobileAds.java).
package com.google.android.gms.ads;

public class AdError {}
