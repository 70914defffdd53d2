package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callbacks of QuestionnaireNotSavedDialog to the activity or target fragment that opened it.
 */
interface QuestionnaireNotSavedListener {

    fun onQuestionnaireNotSavedClose()

    fun onQuestionnaireNotSavedContinue()
}
