package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callbacks of SelectUserDialog to the activity or target fragment that opened it.
 */
interface SelectUserListener {

    fun onSelectUserConfirm()

    fun onSelectUserCancel()
}
