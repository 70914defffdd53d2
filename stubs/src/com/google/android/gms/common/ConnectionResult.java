// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), which needs
// the Play services app, a host that isn't here. It is a stand-in: only the code the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
