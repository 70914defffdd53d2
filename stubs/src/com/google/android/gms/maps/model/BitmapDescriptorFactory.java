// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services
// maps). It is a stand-in: only the factory method the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
