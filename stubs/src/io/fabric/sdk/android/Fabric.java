// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK), which no registry serves. It is a
// stand-in: it contacts no service, it only keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(kits);
        return singleton;
    }
}
