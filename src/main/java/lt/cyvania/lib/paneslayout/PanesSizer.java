package lt.cyvania.lib.paneslayout;

/**
 * Computes the width of panes in {@link PanesLayout}.
 */
public interface PanesSizer {

  /**
   * Supplies information about a single pane.
   */
  public interface PaneSizer {

    /**
     * Returns a width of a pane. This method should return only default widths or MATCH_PARENT, not exact values.
     *
     * @param paneIndex      Index of this pane in a {@link lt.cyvania.lib.paneslayout.PanesLayout}.
     * @param paneCount      Total count of panes managed by {@link lt.cyvania.lib.paneslayout.PanesLayout}.
     * @return width of arranged pane.
     */
    public int getWidth(int maxWidth, int paneIndex, int paneCount, int representation);

    /**
     * Returns a type of pane.
     *
     * @return type of pane.
     */
    public int getType(Object representation);

    /**
     * Returns a focus status of this pane.
     *
     * @return true if pane represented by this sizer should be focused.
     */
    public boolean getFocused(Object representation);
  }
}
