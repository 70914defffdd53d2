// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps), which
// needs the Play services app, a host that isn't here. It is a stand-in: there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
