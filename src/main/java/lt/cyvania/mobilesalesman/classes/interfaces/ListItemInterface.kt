package lt.cyvania.mobilesalesman.classes.interfaces

/**
 * Lets a list adapter ask its host to refresh after a row changed.
 */
interface ListItemInterface {

    fun updateUI()
}
