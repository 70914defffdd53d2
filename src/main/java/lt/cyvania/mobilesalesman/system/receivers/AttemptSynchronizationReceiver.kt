/*
 * Schedules a one-shot wall-clock alarm that fires this receiver, and each firing reschedules the
 * alarm and then starts a send-only sync. scheduleTask picks the delay from the manager's
 * weak-connection flag, cancels any pending alarm built from the same request code and intent, and
 * sets a new one. cancelTask rebuilds that same PendingIntent so the cancel matches it.
 * scheduleTask sets the weak-connection flag to true each time it runs, so the next scheduling
 * uses the longer delay while the flag stays true.
 */
package lt.cyvania.mobilesalesman.system.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.GregorianCalendar

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.SyncService

// in order to start (re)sync service later
class AttemptSynchronizationReceiver : BroadcastReceiver() {

    /**
     * The next attempt is queued before the sync is started, so the retry chain continues after
     * every firing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        scheduleTask(context)

        var from = AttemptSynchronizationReceiver::class.java.name

        SyncService.startSyncSendOnly(context, from, false)
    }

    companion object {

        /**
         * Shared by scheduleTask and cancelTask; a PendingIntent only matches an existing one when
         * both the request code and the intent are equal.
         */
        private var REQUEST_CODE_INITIAL = 1

        fun scheduleTask(context: Context) {
            val isWeakInternetConnection = Manager.getInstance()!!.isWeakInternetConnection

            val retryAttemptMinutesDefault = 1
            val retryAttemptMinutesForWeakInternetConnection = 10
            var minutes = retryAttemptMinutesDefault

            if (isWeakInternetConnection) {
                minutes = retryAttemptMinutesForWeakInternetConnection
            }

            cancelTask(context)

            // Example: a weak connection gives 10 * 60 * 1000 = 600000 ms past the current
            // wall-clock time, and the default gives 60000 ms.
            val timeInMillis = GregorianCalendar().timeInMillis + minutes * 60 * 1000.toLong()

            val intent = Intent(context, AttemptSynchronizationReceiver::class.java)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // An RTC alarm does not wake a sleeping device; it is delivered when the device is
            // next awake. FLAG_UPDATE_CURRENT reuses a matching PendingIntent.
            alarmManager.set(AlarmManager.RTC, timeInMillis, PendingIntent.getBroadcast(context, REQUEST_CODE_INITIAL, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            Manager.getInstance()!!.isWeakInternetConnection = true
        }

        fun cancelTask(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, AttemptSynchronizationReceiver::class.java)

            // Built with the same code, intent and flags as in scheduleTask so it refers to the
            // scheduled alarm. Cancelling both the PendingIntent and the alarm removes any queued
            // firing.
            val pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_INITIAL, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            if (pendingIntent != null) {
                pendingIntent.cancel()
                alarmManager.cancel(pendingIntent)
            }
        }
    }
}
