// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK), which no registry serves: the base type of
// the kits handed to Fabric.with. It is a stand-in, not the library.
package io.fabric.sdk.android;

public abstract class Kit {
}
