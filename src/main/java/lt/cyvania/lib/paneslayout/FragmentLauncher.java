package lt.cyvania.lib.paneslayout;

import android.app.Fragment;

/**
 * Allows fragments launch themselves in any {@link PanesLayout}.
 */
public interface FragmentLauncher {
  /**
   * Called by the parent fragment to launch child in the layout.
   */
  void addFragment(Fragment parent, Fragment child);
}
