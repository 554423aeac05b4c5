/*
 * Stand-in for AdMob's MobileAds (AdMob is not served here): it initialises nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.d("Ads", "stand-in ads for " + applicationCode);
    }
}
