package lt.cyvania.mobilesalesman.classes.interfaces

/**
 * A fragment shown as a pane; type is one of the PaneSizerConfig *_PANE_TYPE widths.
 */
interface PaneFragmentInterface {

    var type: Int
}
