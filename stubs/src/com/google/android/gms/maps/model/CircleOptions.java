// Stand-in for com.google.android.gms.maps.model.CircleOptions (Google Play services maps). It is
// a stand-in: it keeps the centre and radius; colours and stroke width are taken but not kept,
// since the stand-in map draws nothing.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
