/*
 * Posts the new-message notification through one shared instance. newMessage is the only public
 * entry. It resets the builder state held in fields through initNotification, then sets text, then
 * sound or vibration by ringer mode, then a tap intent that opens MainActivity with the
 * show-messages extra, and finally posts. Every helper dereferences the builder and manager with
 * !!, so initNotification must run before any of them.
 */
package lt.cyvania.mobilesalesman.system

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.Globals

/**
 * The constructor is private; instances come only from getInstance.
 */
class AppNotification private constructor(context: Context) {

    /**
     * This ID is the same on every call, so a new message replaces the notification already shown
     * instead of adding a second one.
     */
    private val newMessageNotificationID = DataProvider.messageTable
    protected var context: Context
    private var notificationManager: NotificationManager? = null
    private var notification: NotificationCompat.Builder? = null
    private var notification_id: Int = 0

    init {
        this.context = context
    }

    /**
     * Runs at the start of each notification. A fresh builder means no text, sound or vibration
     * carries over from the previous one. Creating a channel whose ID already exists does not
     * duplicate it.
     */
    private fun initNotification(id: Int) {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= 26) notificationManager!!.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_new_message_title), NotificationManager.IMPORTANCE_DEFAULT))
        notification = NotificationCompat.Builder(context, CHANNEL_ID)
        notification_id = id
    }

    private fun showNotification() {
        // The small icon is set just before build, because Android does not show a notification
        // without one.
        notification!!.setSmallIcon(R.drawable.ic_launcher)
        notificationManager!!.notify(notification_id, notification!!.build())
    }

    protected fun setText(title: String, message: String) {
        notification!!.setContentTitle(title)
        notification!!.setContentText(message)
    }

    private fun setShortAlarm() {
        val defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        notification!!.setSound(defaultRingtoneUri)
    }

    private fun setVibrate() {
        // In Android's pattern the first value is the delay before vibrating, and values then
        // alternate off and on. These ten values give five one-second pauses and five one-second
        // buzzes.
        val mVibratePattern = longArrayOf(1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)
        notification!!.setVibrate(mVibratePattern)
    }

    fun newMessage() {
        val message_title = context.resources.getString(R.string.notification_new_message_title)
        val message_message = context.resources.getString(R.string.notification_new_message_message)

        initNotification(newMessageNotificationID)

        setText(message_title, message_message)

        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only vibrate mode gets vibration. Every other ringer mode gets the default notification
        // sound.
        when {
            am.ringerMode == AudioManager.RINGER_MODE_VIBRATE -> setVibrate()
            else -> setShortAlarm()
        }

        val showMessageActivityIntent = Intent(context, MainActivity::class.java)
        showMessageActivityIntent.putExtra(Globals.KEY_SHOW_MESSAGES, true)
        showMessageActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // With request code 0 and no update flag, an existing matching PendingIntent is reused rather
        // than replaced.
        val pIntent = PendingIntent.getActivity(context, 0, showMessageActivityIntent, PendingIntent.FLAG_IMMUTABLE)
        notification!!.setContentIntent(pIntent)
        // Tapping the notification opens the intent and also dismisses the notification.
        notification!!.setAutoCancel(true)

        showNotification()
    }

    companion object {
        private const val CHANNEL_ID = "messages"

        @SuppressLint("StaticFieldLeak")
        private var mInstance: AppNotification? = null

        /**
         * The first context passed is kept for the lifetime of the process. Contexts passed in
         * later calls are ignored.
         */
        fun getInstance(context: Context): AppNotification {
            if (mInstance == null) {
                mInstance = AppNotification(context)
            }
            return mInstance!!
        }
    }
}
