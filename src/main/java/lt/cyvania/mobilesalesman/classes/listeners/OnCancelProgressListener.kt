package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callback of CancelProgressDialog to the activity or target fragment that opened it.
 */
interface OnCancelProgressListener {

    fun onCancelProgressSubmitted()
}
