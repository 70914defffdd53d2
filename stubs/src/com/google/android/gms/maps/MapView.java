// Stand-in for com.google.android.gms.maps.MapView (Google Play services maps, in the version that
// still had getMap()), which needs the Play services app, a host that isn't here. It is a
// stand-in: a plain View that draws no tiles and holds one GoogleMap stand-in.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The lifecycle calls have nothing to load or free: the map holds only what is put on it. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public GoogleMap getMap() {
        return map;
    }
}
