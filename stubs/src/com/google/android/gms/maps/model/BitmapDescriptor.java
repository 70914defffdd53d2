// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps). It
// is a stand-in: it names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
