/*
 * Represents a header in the navigation drawer, built through create with a label. Its type is
 * SECTION_TYPE, 0, against 1 for NavMenuItem.
 */
package lt.cyvania.mobilesalesman.adapters.sections

import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface

class NavMenuSection private constructor() : NavDrawerItemInterface {

    companion object {
        //Navigation menu section type
        val SECTION_TYPE = 0

        fun create(label: String) : NavMenuSection {
            val section = NavMenuSection()

            section.label = label

            return section
        }
    }

    override val type: Int
        get() {
            return NavMenuSection.SECTION_TYPE
        }

    override var id: Int = 0
    override var label: String = ""
    /**
     * Headers always answer false for selectable, enabled and updating the action bar title, while
     * NavMenuItem takes its selectable and title flags from create.
     */
    override val isSelectable: Boolean
        get() = false

    override fun updateActionBarTitle(): Boolean {
        return false
    }

    override val isEnabled: Boolean
        get() = false
}
