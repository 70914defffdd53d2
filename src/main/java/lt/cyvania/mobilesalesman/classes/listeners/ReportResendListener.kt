package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callbacks of ReportResendDialogFragment to the activity or target fragment that opened it.
 */
interface ReportResendListener {

    fun onReportResendSaveSubmitted()

    fun onReportResendCancelSubmitted()
}
