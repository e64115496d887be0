/*
 * Stand-in for the StartApp ad SDK, an ad service that is not rebuilt here.
 * It holds only the members that MainActivity calls and shows no ads.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
