package lt.cyvania.mobilesalesman.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.commonsware.cwac.wakeful.WakefulIntentService

/**
 * Receives the periodic "sync" and "log" alarms set in MainActivity and hands the action on to
 * AppService, which does the work while holding a wake lock.
 */
class OnAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        WakefulIntentService.sendWakefulWork(context, Intent(intent.action, Uri.EMPTY, context, AppService::class.java))
    }
}
