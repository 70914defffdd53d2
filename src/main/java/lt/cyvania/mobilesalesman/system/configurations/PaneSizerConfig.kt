/*
 * Supplies the panes layout library with pane widths given as fractions of the parent width.
 * getType maps a pane object to a type code. getWidth turns a type code plus the pane's index into
 * pixels, using one fraction table for landscape and another for portrait. getFocused reports no
 * pane as focused.
 */
package lt.cyvania.mobilesalesman.system.configurations

import lt.cyvania.lib.paneslayout.PanesSizer
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface

class PaneSizerConfig : PanesSizer.PaneSizer {

    override fun getWidth(index: Int, type: Int, parentWidth: Int, parentHeight: Int): Int {
        // Only a strictly wider parent counts as landscape, so a square parent uses the portrait
        // fractions. Example: for HALF, 1000x600 gives 400, while 600x1000 gives 300.
        val orientationLandscape = parentWidth > parentHeight
        return if (orientationLandscape) {
          // Only the default pane at index 0 gets 0.4; later default panes get 0.75. Results
          // truncate toward zero, e.g. 1001 * 0.4 = 400.4 becomes 400.
          if (type == DEFAULT_PANE_TYPE && index == 0) {
                (parentWidth * 0.4).toInt()
            } else if (type == DEFAULT_PANE_TYPE) {
                (parentWidth * 0.75).toInt()
            } else if (type == HALF_PANE_TYPE) {
                (parentWidth * 0.4).toInt()
            } else if (type == FULL_PANE_TYPE) {
                parentWidth
            } else if (type == LARGE_PANE_TYPE) {
                (parentWidth * 0.65).toInt()
            } else if (type == MENU_PANE_TYPE) {
                (parentWidth * 0.25).toInt()
            } else if (type == ONE_THIRD_PANE_TYPE) {
                (parentWidth * 0.35).toInt()
            } else if (type == THREE_QUARTERS_PANE_TYPE) {
                (parentWidth * 0.6).toInt()
            } else {
                // Any code not listed ends here and throws, including the -1 that getType returns
                // for objects that are not PaneFragmentInterface.
                throw IllegalStateException("Pane has unknown type")
            }
        } else {
            if (type == DEFAULT_PANE_TYPE && index == 0) {
                (parentWidth * 0.4).toInt()
            } else if (type == DEFAULT_PANE_TYPE) {
                (parentWidth * 0.75).toInt()
            } else if (type == HALF_PANE_TYPE) {
                (parentWidth * 0.5).toInt()
            } else if (type == FULL_PANE_TYPE) {
                parentWidth
            } else if (type == LARGE_PANE_TYPE) {
                (parentWidth * 0.65).toInt()
            } else if (type == MENU_PANE_TYPE) {
                (parentWidth * 0.4).toInt()
            } else if (type == ONE_THIRD_PANE_TYPE) {
                (parentWidth * 0.35).toInt()
            } else if (type == THREE_QUARTERS_PANE_TYPE) {
                (parentWidth * 0.6).toInt()
            } else {
                throw IllegalStateException("Pane has unknown type")
            }
        }
    }

    override fun getFocused(o: Any): Boolean {
        return false
    }

    override fun getType(o : Any): Int {
        // Objects that do not implement PaneFragmentInterface get UNKNOWN_PANE_TYPE (-1).
        return if (o is PaneFragmentInterface) o.type else UNKNOWN_PANE_TYPE
    }

    companion object {

        private val UNKNOWN_PANE_TYPE = -1
        val DEFAULT_PANE_TYPE = 0
        val FULL_PANE_TYPE = 1
        val HALF_PANE_TYPE = 2
        val LARGE_PANE_TYPE = 3
        val MENU_PANE_TYPE = 4
        val ONE_THIRD_PANE_TYPE = 5
        val THREE_QUARTERS_PANE_TYPE = 7
    }

}
