package lt.cyvania.lib.paneslayout;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * An activity whose content is a {@link PanesLayout}: a menu pane first, then a stack of panes
 * that fragments launch one another into.
 */
public abstract class PanesActivity extends Activity implements FragmentLauncher {

  private PanesLayout panes;
  private PanesSizer.PaneSizer paneSizer;
  private Fragment menuFragment;

  /** The fragments in pane order, the menu fragment first when there is one. */
  private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

  /**
   * Returns the layout set as the content view. It must hold a {@link PanesLayout} with the id
   * panes.
   */
  protected abstract Integer getContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The subclasses build their panes anew in onCreate, so the fragments of an earlier instance
    // are not restored: their panes are gone.
    super.onCreate(null);
    setContentView(getContentView().intValue());
    panes = (PanesLayout) findViewById(R.id.panes);
  }

  public PanesSizer.PaneSizer getPaneSizer() {
    return paneSizer;
  }

  public void setPaneSizer(PanesSizer.PaneSizer paneSizer) {
    this.paneSizer = paneSizer;
    panes.setPaneSizer(paneSizer);
  }

  private void addPane(int position, Fragment fragment) {
    fragments.add(position, fragment);
    FrameLayout pane = panes.addPane(fragment, position);
    getFragmentManager().beginTransaction().add(pane.getId(), fragment).commit();
  }

  /**
   * Puts the fragment in the first pane, in place of an earlier menu fragment.
   */
  public void setMenuFragment(Fragment fragment) {
    if (menuFragment != null) {
      removeFragment(menuFragment);
    }
    menuFragment = fragment;
    addPane(0, fragment);
  }

  /**
   * Closes the panes after the parent's, adds the child in a new pane after it and brings that
   * pane into view. With a parent that has no pane, every pane is closed first.
   */
  @Override
  public void addFragment(Fragment parent, Fragment child) {
    int keep = fragments.indexOf(parent) + 1;
    while (fragments.size() > keep) {
      removeFragment(fragments.get(fragments.size() - 1));
    }
    addPane(fragments.size(), child);
    panes.setIndex(fragments.size() - 1);
  }

  /**
   * Closes the fragment's pane. A fragment that has no pane is left alone.
   */
  public void removeFragment(Fragment fragment) {
    int position = fragments.indexOf(fragment);
    if (position < 0) {
      return;
    }
    fragments.remove(position);
    if (fragment == menuFragment) {
      menuFragment = null;
    }
    getFragmentManager().beginTransaction().remove(fragment).commit();
    panes.removePane(position);
  }

  /** Closes every pane, the menu's too. */
  public void clearFragments() {
    while (!fragments.isEmpty()) {
      removeFragment(fragments.get(fragments.size() - 1));
    }
  }

  /** Returns the fragment in the last pane, or null when there is none. */
  public Fragment getTopFragment() {
    return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
  }
}
