/*
 * Parses a documents reply into MSMDocument objects and saves them through the content resolver.
 * newInstance runs first: it reads "base_url" and builds each entry of the "documents" array with
 * that base URL. applyBatch then saves the result. Unless the reply is partial, it first deletes
 * local documents whose SYNC_REQUIRED column is '0'. It then inserts all valid parsed documents in
 * one batch. Both steps log their duration to WSStat, and after a save a CheckLocalFilesTask is
 * started.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import lt.cyvania.mobilesalesman.classes.asynctasks.CheckLocalFilesTask
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONObject

class GetDocumentsResponse {
    var documents: ArrayList<MSMDocument> = ArrayList()
    var baseUrl: String = ""
    /**
     * Decides in applyBatch whether stored documents are cleared before saving; a partial reply
     * only adds to them.
     */
    var isPartial = false

    companion object {
        fun newInstance(json: JSONObject, isPartial: Boolean): GetDocumentsResponse {
            val response = GetDocumentsResponse()
            response.isPartial = isPartial

            val timeStart = System.currentTimeMillis()

            response.baseUrl = AppJson.getString(json, "base_url")
            val array = AppJson.getJsonArray(json, "documents")
            for (index in 0 until array.length())
                response.documents.add(MSMDocument.newInstance(response.baseUrl, array.getJSONObject(index)))

            WSStat.log("get_documents2", "Data parse took (ms): ${System.currentTimeMillis() - timeStart}")
            return response
        }
    }

    fun applyBatch(context: Context): Int {
        val timeStart = System.currentTimeMillis()

        // Only rows with SYNC_REQUIRED '0' are removed, so documents still waiting to be sent
        // survive a full reload.
        if (!isPartial)
            context.contentResolver.delete(MSMDocument.CONTENT_URI, "${MSMDocument.Columns.SYNC_REQUIRED}='0'", null)

        val batch = ArrayList<ContentProviderOperation>()
        try {
            val documents = ArrayList<MSMDocument>()
            // Every document is validated before any operation is built, so an invalid document is
            // left out instead of reaching the batch.
            for (document in this.documents) {
                if (document.validate(context))
                    documents.add(document)
            }
            for (document in documents)
                batch += document.getBatch(context)!!
            context.contentResolver.applyBatch(DbModel.AUTHORITY, batch)
            context.contentResolver.notifyChange(MSMDocument.CONTENT_URI, null)
        } catch (e: RemoteException) {
            AppLog.e(e)
            // Both batch failures are logged and rethrown as unchecked exceptions, so the timing
            // log and the file check below do not run after a failed save.
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        WSStat.log("get_documents2", "Data save took (ms): ${System.currentTimeMillis() - timeStart}")
        CheckLocalFilesTask(context).execute()
        return DbModel.DATA_SAVED
    }
}
