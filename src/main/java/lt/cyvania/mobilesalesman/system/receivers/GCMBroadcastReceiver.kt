/*
 * Handles push broadcasts that carry an "action" extra, and starts a message fetch through Api
 * only for sync_messages, compared case-insensitively. On a successful fetch the manager's message
 * timestamp is updated. If the local database then holds unread messages, a notification is shown
 * and a local broadcast with the message intent filter is sent to in-app listeners. The context
 * received in onReceive is kept in a field so the asynchronous callback can use it.
 */
package lt.cyvania.mobilesalesman.system.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.android.volley.Response

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.AppNotification
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.models.GetMessagesResponse
import lt.cyvania.utils.AppLog

class GCMBroadcastReceiver : BroadcastReceiver() {

    /**
     * Set in onReceive before syncMessages is called. syncMessages and its callback read it with
     * !!, so they must only run after onReceive.
     */
    private var mContext: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        mContext = context

        try {
            val action = intent.getStringExtra(ACTION_KEY)

            // Intents without the action extra end here without logging.
            if (action == null) {
                return
            } else {
                AppLog.d("GCMReceiver: Push Action: " + action)
            }

            if (ACTION_SYNC_MESSAGES.equals(action, ignoreCase = true)) {
                AppLog.d("GCMReceiver: " + ACTION_SYNC_MESSAGES + " request received")

                syncMessages()
            }
        } catch (e: Exception) {
            // Any exception from reading the extra or starting the request is logged rather than
            // rethrown. Failures reported later by the request go to the error listener instead.
            AppLog.e(e)
        }

    }

    private fun syncMessages() {
        Api.getInstance(mContext!!).getMessages(
                Response.Listener<GetMessagesResponse> { response ->
                    Manager.getInstance()!!.messagesTimestamp = response.timestamp

                    // The unread count is read from the local database when the response arrives.
                    // The notification and broadcast fire only when it is above zero.
                    if (AppDB.getUnreadMessagesCount(mContext!!) > 0) {
                        AppNotification.getInstance(mContext!!).newMessage()

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(Intent(MSMMessage.INTENT_FILTER))
                    }
                },
                Response.ErrorListener { error -> AppLog.e(error) }
        )
    }

    companion object {

        private var ACTION_SYNC_MESSAGES = "sync_messages"

        private var ACTION_KEY = "action"
    }
}
