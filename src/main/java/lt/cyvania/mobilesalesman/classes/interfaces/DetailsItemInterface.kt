package lt.cyvania.mobilesalesman.classes.interfaces

/**
 * One row of a details list: an item or a section header.
 */
interface DetailsItemInterface {

    val id: Int

    val type: Int

    fun isEnabled(): Boolean
}
