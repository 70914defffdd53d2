/*
 * Holds the title and delta text for one widget statistic and is built only through create.
 */
package lt.cyvania.mobilesalesman.adapters.items

import lt.cyvania.utils.AppString

class WidgetStatItem private constructor() {

    var statTitle: String? = null
    var statDelta: String? = null

    companion object {
        fun create(statTitle: String, statDelta: String): WidgetStatItem {
            val model = WidgetStatItem()

            // A title that AppString.isEmpty rejects becomes "undefined", and such a delta becomes
            // "0", so both fields are non-null after create.
            if (!AppString.isEmpty(statTitle)) {
                model.statTitle = statTitle
            } else {
                model.statTitle = "undefined"
            }

            if (!AppString.isEmpty(statDelta)) {
                model.statDelta = statDelta
            } else {
                model.statDelta = "0"
            }

            return model
        }
    }
}
