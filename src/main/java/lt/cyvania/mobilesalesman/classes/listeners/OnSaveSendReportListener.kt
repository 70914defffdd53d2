package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callbacks of SaveSendReportDialog to the activity or target fragment that opened it. send is 0
 * for save only and 1 for save and send.
 */
interface OnSaveSendReportListener {

    fun onPositiveSaveSendReportSubmitted(send: Int, comment: String, fillPlace: Int, emailForward: String, activityId: String)

    fun onNegativeSaveSendReportSubmitted()
}
