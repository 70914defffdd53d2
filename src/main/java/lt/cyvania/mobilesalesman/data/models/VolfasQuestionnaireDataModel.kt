/*
 * Groups a questionnaire's category, competitor and type with its list of question items.
 */
package lt.cyvania.mobilesalesman.data.models

import lt.cyvania.mobilesalesman.adapters.items.VolfasQuestionnaireItem

class VolfasQuestionnaireDataModel {
    var category: String? = null
    var competitor: String? = null
    var type: String? = null

    private var _questionArray = ArrayList<VolfasQuestionnaireItem>()
    // Setting appends the given items to the existing list
    var questionArray: ArrayList<VolfasQuestionnaireItem>
        get() = _questionArray
        set(value) {
            // The getter returns the backing list itself, so callers can also change it directly.
            _questionArray.addAll(value)
        }
}
