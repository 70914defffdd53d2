package lt.cyvania.mobilesalesman.classes.interfaces

/**
 * One entry of the navigation drawer: a menu item or a section header.
 */
interface NavDrawerItemInterface {

    val id: Int

    val type: Int

    val label: String

    val isSelectable: Boolean

    val isEnabled: Boolean

    fun updateActionBarTitle(): Boolean
}
