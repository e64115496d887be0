/*
 * Holds shared strings: the ad SDK application ID and the package name.
 */
package com.taldavio.internetspeedtest;

public class StringStaticResource {

    //Start App Splash
    public static String saAppID = "YOUR_STARTAPP_APP_ID";

    public static String packageName = "com.taldavio.internetspeedtest";
}
