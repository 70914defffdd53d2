package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callbacks of ActivityDialogFragment to the activity or target fragment that opened it.
 */
interface ActivityAddEditListener {

    fun onActivitySaveSubmitted()

    fun onActivitySaveFinishSubmitted()

    fun onActivityCancelSubmitted()
}
