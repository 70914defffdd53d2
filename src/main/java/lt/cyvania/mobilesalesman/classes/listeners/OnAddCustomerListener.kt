package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callbacks of AddCustomerDialog to the activity or target fragment that opened it.
 */
interface OnAddCustomerListener {

    fun onAddCustomerSaveSendSubmitted(email: String, comment: String)

    fun onAddCustomerCancelSubmitted()
}
