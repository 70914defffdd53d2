// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), which
// needs the Play services app, a host that isn't here. It is a stand-in: it answers that the
// services are there, since the stand-in maps and messaging classes in stubs/ do their work.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No status but SUCCESS is ever given here, so there is nothing for the user to resolve. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
