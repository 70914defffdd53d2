/*
 * Turns a messages JSON reply into MSMMessage models and a timestamp, then writes the valid
 * messages to the content provider in one batch. newInstance fills messages and timestamp.
 * applyBatch filters the messages by validate, collects each message's provider operations,
 * applies them under DbModel.AUTHORITY and notifies MSMMessage observers. Provider failures are
 * rethrown as RuntimeException, and a message that yields no operations raises
 * NullPointerException.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetMessagesResponse {
    /*** Array of messages  */
    var messages = ArrayList<MSMMessage>()

    /*** Messages timestamp  */
    var timestamp = ""

    var isPartial = false

    @Throws(NullPointerException::class)
    fun applyBatch(context: Context): Int {

        val start = System.currentTimeMillis()

        val operationList = ArrayList<ContentProviderOperation>()
        // Only RemoteException and OperationApplicationException are caught here, so the
        // NullPointerException from a null batch goes straight to the caller.
        try {
            // Keep only messages that pass validation
            val messages = ArrayList<MSMMessage>()
            for (message in this.messages) {
                if (message.validate(context)) {
                    messages.add(message)
                }
            }

            // Insert sync batches
            for (message in messages) {
                val operations = message.getBatch(context)
                        ?: throw NullPointerException()
                operationList.addAll(operations)
            }

            // Apply batch operation
            context.contentResolver.applyBatch(DbModel.AUTHORITY, operationList)
            // Observers are notified even when every message failed validation and an empty batch
            // was applied.
            context.contentResolver.notifyChange(MSMMessage.CONTENT_URI, null)
        } catch (re: RemoteException) {
            AppLog.e(re)
            throw RuntimeException("Problem applying batch operation", re)
        } catch (oae: OperationApplicationException) {
            AppLog.e(oae)
            throw RuntimeException("Problem applying batch operation", oae)
        }

        val end = System.currentTimeMillis()
        AppLog.d(Api.LOG_TAG + "Duration: "
                + this::class.java.simpleName + " Insert Batch ["
                + operationList.size + "] took:" + (end - start) + " ms")
        // The same constant is returned whatever number of messages was saved, including zero.
        return DbModel.DATA_SAVED
    }

    companion object {

        @Throws(JSONException::class)
        fun newInstance(jResponse: JSONObject, isPartial:Boolean): GetMessagesResponse {
            val response = GetMessagesResponse()
            response.isPartial = isPartial

            val start = System.currentTimeMillis()

            // Parse messages array
            val jMessages = AppJson.getJsonArray(
                    jResponse, MSMMessage.jArray)
            val jMessagesCount = jMessages.length()
            for (i in 0 until jMessagesCount) {
                // getJSONObject throws JSONException for an element that is not an object, which
                // ends the whole parse with no partial result.
                response.messages.add(
                        MSMMessage.newInstance(jMessages.getJSONObject(i)))
            }

            // Get timestamp
            response.timestamp = AppJson.getString(
                    jResponse, MSMMessage.jTimeStamp)

            val end = System.currentTimeMillis()
            AppLog.d(Api.LOG_TAG + "Duration: "
                    + response::class.java.simpleName
                    + ".messages [" + response.messages.size
                    + "], took: " + (end - start) + " ms")

            return response
        }
    }
}
