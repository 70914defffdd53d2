package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callbacks of OrderConfirmDialog to the activity or target fragment that opened it.
 */
interface OnSaveCancelListener {

    fun onSaveSubmitted(id: String)

    fun onCancelSubmitted()
}
