/*
 * Represents a header row of a details list, built through create with a label. Its type is
 * SECTION_TYPE, 0, against 1 for DetailsItem, and isEnabled returns false where DetailsItem
 * returns true.
 */
package lt.cyvania.mobilesalesman.adapters.sections

import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface

class DetailsSection private constructor() : DetailsItemInterface {

    companion object {
        //Details list section type
        val SECTION_TYPE = 0

        fun create(label: String) : DetailsSection {
            val section = DetailsSection()

            section.label = label

            return section
        }
    }

    override val type: Int
        get() {
            return DetailsSection.SECTION_TYPE
        }

    override var id: Int = 0
    var label: String? = null

    override fun isEnabled(): Boolean {
        return false
    }
}
