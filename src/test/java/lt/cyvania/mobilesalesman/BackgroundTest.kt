/*
 * Exercises work the app does without the user: sync retries on a weak signal, the periodic sync
 * and log alarms, push registration and push-triggered message fetches, and the location log. Each
 * test logs in, sets server-side options through CRMConfig before MainActivity is built, then
 * drives Android the way the system would. It fires scheduled alarms, hands broadcasts to the
 * receiver the manifest names, runs the started IntentServices, or feeds fixes to the shadow
 * LocationManager. Results are checked in what the fake server stored (server.stored), in the
 * local database, and in the shadow alarm and notification managers. The helpers stay in step with
 * the app through state they share with it: the database reached by DataProvider, the CRMConfig
 * values, and the queue of started services.
 */
package lt.cyvania.mobilesalesman

import android.app.AlarmManager
import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.zip.ZipInputStream
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.components.factories.GcmBuilder
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMLocationLog
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.fragments.MessageListFragment
import lt.cyvania.mobilesalesman.system.AppService
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.receivers.AttemptSynchronizationReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowSystemClock

/** What runs without the user: sync retries and alarms, push messages, the location log. */
class BackgroundTest : AppTest() {
    /**
     * Closes the cursor through use and returns the first column of each row as strings, in the
     * order the query gives.
     */
    private fun query(sql: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** Options as the company's server sets them for the app. */
    private fun company(vararg options: Pair<String, String>) = options.forEach { CRMConfig.getInstance(context).updateValue(it.first, it.second) }

    /**
     * Stores a planned call for customer 1002 and flags it as needing sync, so the next sync has
     * exactly this activity to send; the subject is what sent() later looks for.
     */
    private fun pending(main: MainActivity, subject: String) = ActivitiesView.insertNewActivity(main, MSMActivity().apply {
        setSyncRequired(true)
        activityCustomerId = "1002"
        activityType = MSMActivity.Types.CALL
        setPlannedStatus()
        activityStartDate = "2030-01-02 10:00:00"
        activitySubject = subject
    }, true)

    /**
     * True when any activity the fake server has stored carries this subject; it scans the whole
     * stored array each time it is called.
     */
    private fun sent(subject: String) = server.stored("activities").let { a -> (0 until a.length()).any { a.getJSONObject(it).optString("activity_subject") == subject } }

    /** The device's mobile cell, at this strength. */
    private fun cell(dbm: Int) = shadowOf(context.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder()
        .setRegistered(true).setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build()).build()))

    /**
     * The alarms currently held by the shadow AlarmManager; tests call single() on it, so exactly
     * one alarm must match at that point.
     */
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Android hands the intent to the receiver that the manifest registers for it. */
    private fun deliver(intent: Intent) {
        // single() fails the test when no receiver or more than one receiver is registered for the
        // intent; the receiver class is then built by reflection, so it needs a no-argument
        // constructor.
        val receiver = context.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
        (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, intent)
    }

    /**
     * Delivers an alarm's broadcast as the system would when it goes off, after checking how its
     * PendingIntent was built.
     */
    private fun fire(alarm: ScheduledAlarm) {
        // Checked before delivery, so a mutable PendingIntent fails the test even if the broadcast
        // itself would work.
        assertTrue("Android 12 and later refuse a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE", shadowOf(alarm.operation).isImmutable)
        deliver(shadowOf(alarm.operation).savedIntent)
    }

    /** Runs the next started service of this type, as Android would. */
    private inline fun <reified T : IntentService> runService() {
        // Started services queue up in the shadow application in start order; nextStartedService
        // removes one on each call and returns null once the queue is empty.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drops queued intents for other services until one names T; if none does, the sequence
        // ends and first() throws, failing the test.
        val intent = generateSequence { app.nextStartedService }.first { it.component?.className == T::class.java.name }
        // Runs onHandleIntent synchronously on the test thread, so its effects are visible as soon
        // as this returns.
        Robolectric.buildIntentService(T::class.java, intent).create().handleIntent()
    }

    @Test
    fun weakSignalSchedulesARetryWhoseAlarmSendsWhatIsPending() {
        // login() supplies the intent that opens MainActivity as the signed-in user.
        val intent = login()
        // Turns on both automatic sync and the signal-strength check; the retry path under test
        // needs the two together.
        company("DataSyncAuto" to "1", "EnableNetworkStrengthCheck" to "1")
        // An LTE cell registered at -120 dBm RSRP, weak enough that the sync does not start.
        cell(-120)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        pending(main, "Call after the tunnel")
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)
        // The sync label reads "not attempted" rather than a time, and the activity is still
        // unsent.
        assertEquals(main.getString(R.string.sync_not_attempted), main.findViewById<TextView>(R.id.sync_time).text)
        assertFalse(sent("Call after the tunnel"))

        // The refused sync leaves exactly one alarm behind, and its broadcast targets
        // AttemptSynchronizationReceiver.
        val retry = alarms().single()
        assertEquals(AttemptSynchronizationReceiver::class.java.name, shadowOf(retry.operation).savedIntent.component?.className)
        // The signal is raised to -80 dBm before the alarm fires, so the retried attempt passes
        // the strength check.
        cell(-80)
        fire(retry)
        // The receiver only starts SyncService; the send happens once that service runs here.
        runService<SyncService>()
        // The retry alarm is also gone once the send succeeds, so no further retry stays
        // scheduled.
        waitFor("the retried send") { sent("Call after the tunnel") && alarms().isEmpty() }
    }

    @Test
    fun hourlyAlarmSyncsThroughAppServiceAndTheLogAlarmSendsTheLog() {
        File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs() // a device has it
        val intent = login()
        // Enables the periodic sync and the application log upload; each adds a repeating alarm,
        // told apart by its intent action.
        company("DataSyncAuto" to "1", "ForcePeriodicSyncData" to "1", "MSALoggingApplication" to "1")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        pending(main, "Hourly call")
        // Picks the alarm whose intent action is "sync" and the one whose action is "log";
        // single() fails if either is missing or scheduled twice.
        val (sync, log) = listOf("sync", "log").map { action -> alarms().single { shadowOf(it.operation).savedIntent.action == action } }
        // The sync repeats every 3,600,000 ms (1 hour) and the log every 4 × 3,600,000 =
        // 14,400,000 ms (4 hours).
        assertEquals(listOf(3_600_000L, 4 * 3_600_000L), listOf(sync.intervalMs, log.intervalMs))

        // The sync alarm is handled by AppService, which in turn starts SyncService, so the two
        // services run in that order.
        fire(sync)
        runService<AppService>()
        runService<SyncService>()
        waitFor("the hourly send") { sent("Hourly call") }

        fire(log)
        runService<AppService>()
        // The log upload stores exactly one msa_logs record on the fake server, whose "file" field
        // names the uploaded archive.
        waitFor("the log") { server.stored("msa_logs").length() == 1 }
        val file = server.stored("msa_logs").getJSONObject(0).getString("file")
        // Downloads the archive from the fake server's HTTPS port and maps each zip entry's name
        // to its text; readBytes reads only the current entry.
        val zip = ZipInputStream(URL("https://127.0.0.1:${server.httpsPort()}/files/$file").openStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to String(zip.readBytes()) }
        }
        // The archive holds exactly the database copy and the text log, nothing more.
        assertEquals(setOf("msa.db", "log.txt"), zip.keys)
        // The text log names AppService as what started the upload.
        assertTrue(zip.getValue("log.txt").contains("initiator: ${AppService::class.java.name}"))
    }

    @Test
    fun pushTokenIsRegisteredAndAPushBringsTheMessagesWithANotificationThatOpensThem() {
        val intent = login()
        // Enables push messaging, so MainActivity registers a push token on start.
        company("General_ReceiveGCM" to "1")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // A lambda, so each call rereads the token that GcmBuilder saved in its own preferences
        // file.
        val token = { context.getSharedPreferences(GcmBuilder::class.java.simpleName, Context.MODE_PRIVATE).getString(GcmBuilder.PROPERTY_REG_ID, null) }
        // Waits for both sides: the server has the token and the device has saved it.
        waitFor("the push token") { server.stored("push_tokens").length() == 1 && token() != null }
        assertEquals(token(), server.stored("push_tokens").getJSONObject(0).getString("push_token"))
        // with the time the cached token stays good: days ahead, not the moment it was saved
        assertTrue(server.stored("push_tokens").getJSONObject(0).getLong("token_expiration_timestamp") > System.currentTimeMillis() + 24 * 3600 * 1000L)

        // Simulates an incoming push: the receive action, the app's package as category and
        // target, and an "action" extra asking for a message sync.
        deliver(Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.packageName).setPackage(context.packageName)
            .putExtra("action", "sync_messages"))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitFor("the notification") { notifications.allNotifications.isNotEmpty() }
        // The push made the app fetch messages 601 and 602 into its message table; ORDER BY 1
        // sorts on the id column.
        assertEquals(listOf("601", "602"), query("SELECT ${MSMMessage.Columns.ID} FROM ${MSMMessage.TABLE_NAME} ORDER BY 1"))
        val notification = notifications.allNotifications.single()
        // Exactly one notification channel exists, and it is the channel the notification was
        // posted on.
        assertEquals(listOf(notification.channelId), notifications.notificationChannels.map { (it as NotificationChannel).id })

        // The notification's tap intent must be immutable, and launching it opens MainActivity on
        // the message list.
        val open = shadowOf(notification.contentIntent)
        assertTrue(open.isImmutable)
        val messages = Robolectric.buildActivity(MainActivity::class.java, open.savedIntent).setup().get()
        assertTrue(messages.fragmentManager.findFragmentById(R.id.content_frame) is MessageListFragment)
    }

    @Test
    fun fixesWithinTheAccuracyLimitAreLoggedAndTheSyncSendsThem() {
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        // Builds a GPS fix at the given latitude and accuracy, stamped with the current
        // elapsed-realtime clock.
        val fix = { lat: Double, accuracy: Float -> Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = 25.28; it.accuracy = accuracy; it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        } }
        // A fix with 400 m accuracy, then an hour later one with 20 m accuracy; only the second
        // should enter the log.
        locations.simulateLocation(fix(54.90, 400f))
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        locations.simulateLocation(fix(54.68, 20f))
        idle()
        // Rows with latitude 0 exist and are left out here; among the rest only the 20 m fix's
        // latitude appears.
        assertEquals(listOf("54.68"), query("SELECT DISTINCT ${MSMLocationLog.Columns.LATITUDE} FROM ${MSMLocationLog.TABLE_NAME} " +
            "WHERE ${MSMLocationLog.Columns.LATITUDE} != 0"))

        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)
        val log = server.stored("location_log")
        // Both sides go through toFloat, so the sent 54.68 compares equal despite double rounding;
        // the zero-latitude rows are sent as well.
        assertEquals(setOf(0f, 54.68f), (0 until log.length()).map { log.getJSONObject(it).getDouble("latitude").toFloat() }.toSet())
    }
}
