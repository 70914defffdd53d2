// Stand-in for com.crashlytics.android.Crashlytics (Fabric crash reporting), which no registry
// serves. It is a stand-in: nothing is sent to a crash service; reported exceptions and the user
// details go to the device log (logcat, tag "Crashlytics").
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userName;
    private static String userIdentifier;
    private static String userEmail;

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "user[" + userName + "] id[" + userIdentifier + "] email[" + userEmail + "]", throwable);
    }
}
