package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Callbacks of DeleteRecordDialog to the activity or target fragment that opened it.
 */
interface DeleteRecordListener {

    fun onDeleteRecordComfirm()

    fun onDeleteRecordCancel()
}
