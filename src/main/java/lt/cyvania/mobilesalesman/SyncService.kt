/*
 * Runs a two-phase data synchronization with the server as a background service. onHandleIntent
 * turns an intent into a run by starting SyncTask, which calls syncStack(99). From there, each
 * upload step's callbacks call syncStack with the next step number, so local changes leave the
 * device one request at a time. When the upload chain is exhausted, getSyncData or getPartialData
 * asks for an archive URL, DownloadFileFromURL fetches and unpacks it, and processJsonStack walks
 * the download steps the same way until syncFinished broadcasts the result. Error counters, the
 * shared errors string and the flag list from the intent are read and written across the whole
 * chain.
 */
package lt.cyvania.mobilesalesman

import android.app.IntentService
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.PowerManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import javax.net.ssl.HttpsURLConnection

import lt.cyvania.mobilesalesman.activities.ShowDialog
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.asynctasks.UpdateSearchIndex
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMClassificators
import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMLocationLog
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.mobilesalesman.system.receivers.AttemptSynchronizationReceiver
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.mobilesalesman.webservices.models.GetActivitiesResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCompetitorsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerEquipmentResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerRelationsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerTurnoversByCategoryResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerTurnoversByProductResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomersResponse
import lt.cyvania.mobilesalesman.webservices.models.GetDiscountsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetDocumentsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetMerchandisingHistoryResponse
import lt.cyvania.mobilesalesman.webservices.models.GetOrdersResponse
import lt.cyvania.mobilesalesman.webservices.models.GetPricebooksResponse
import lt.cyvania.mobilesalesman.webservices.models.GetProductTagsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetProductsCategoriesResponse
import lt.cyvania.mobilesalesman.webservices.models.GetProductsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetQuestionnairesHistoryResponse
import lt.cyvania.mobilesalesman.webservices.models.GetQuestionnairesResponse
import lt.cyvania.mobilesalesman.webservices.models.GetWarehouseProductInfoResponse
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppFile
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An IntentService hands each intent to onHandleIntent on its worker thread, but the run itself
 * continues on an AsyncTask and then in request callbacks, so onHandleIntent returns without
 * waiting for it. The fields below carry the run's state between those callbacks.
 */
class SyncService : IntentService {
    /**
     * SyncTask sets this just before syncStack(99), and it is cleared when the upload chain
     * reaches its final branch or a send step throws. While it is true, a second SyncTask returns
     * at once without starting anything; onCreate also clears it.
     */
    private var isSyncing: Boolean = false
    /**
     * Guards onHandleIntent against starting a second SyncTask on this instance. It is set right
     * before SyncTask is launched and cleared only in syncFinished.
     */
    private var isSyncInProgress: Boolean = false

    /**
     * Inside the class, an unqualified TAG resolves to this instance property rather than to the
     * companion constant, so the service's own log lines carry this value.
     */
    protected var TAG = "SyncService.class"
    /**
     * Flags read from the "sync_order_list" extra and addressed by the *_PARAM_IDX constants,
     * where a value of 1 means the flag is on. Null means no flag list was sent, and every flag
     * reader then returns its off value.
     */
    private var mCustomSyncOrder: ArrayList<Int>? = null

    /**
     * Chosen per intent from the MODE_KEY extra, falling back to MODE_FULL_SYNC when absent. It is
     * read only in syncStack's final branch, to decide between downloading and finishing.
     */
    protected var ACTION_MODE: Int = 0
    /**
     * Incremented by failed upload requests and by finishAfterSendError. Together with
     * syncDownloadErrorCount it decides in syncFinished whether the local broadcast reports an
     * error.
     */
    protected var syncSendErrorCount: Int = 0
    /**
     * Incremented by failed download requests, including the requests for the full and the partial
     * archive URL.
     */
    protected var syncDownloadErrorCount: Int = 0
    /**
     * Collects the text of failed download requests. syncFinished only checks whether it contains
     * a CRLF pair and, if so, replaces errors with a fixed user message.
     */
    protected var syncError: String? = null

    /**
     * The platform creates the service through the no-argument constructor; the name passed to
     * IntentService names its worker thread.
     */
    constructor() : super("SyncService") {}

    constructor(name: String) : super(name) {}

    /**
     * Fetched from Api.getInstance on every access rather than stored, so each request goes
     * through whatever instance that call returns.
     */
    val api: Api
        get() {
            return Api.getInstance(this)
        }

    override fun onCreate() {
        super.onCreate()

        // A fresh service instance starts with no run marked active.
        isSyncing = false
    }

    /**
     * Reads the mode, the sender label and the flag list from the extras. It then either reports
     * completion at once when there is no connection, or starts SyncTask when no run is active on
     * this instance. A null intent fails at the first line through the non-null assertion.
     */
    override fun onHandleIntent(workIntent: Intent?) {
        AppLog.fd(TAG, "onHandleIntent+++")
        val extras = workIntent!!.extras

        if (extras != null && extras.containsKey(MODE_KEY)) {
            ACTION_MODE = extras.getInt(MODE_KEY)
        } else {
            ACTION_MODE = MODE_FULL_SYNC
        }

        val sender: String

        if (extras != null && extras.containsKey(SENDER_KEY)) {
            // The sender label is used only in the log line below and has no effect on the run.
            sender = "[ " + extras!!.getString(SENDER_KEY) + " ]"
        } else {
            sender = "[ intent sender is unknown ]"
        }

        AppLog.fd(TAG, "onHandleIntent>>sender: $sender")

        // Cleared before reading, so a flag list from an earlier intent does not carry over into
        // this run.
        mCustomSyncOrder = null

        if (extras != null && extras.containsKey("sync_order_list")) {
            mCustomSyncOrder = extras.getIntegerArrayList("sync_order_list")
        }

        val isWifi: Boolean
        val isMobileNetwork: Boolean

        isWifi = AppNetwork.isWifi(this.applicationContext)
        isMobileNetwork = AppNetwork.isMobileNetwork(this.applicationContext)

        // Treated as offline only when all three checks fail; any one of them reporting a
        // connection lets the run start.
        if (!AppNetwork.isNetworkAvailable(this.applicationContext) && !isWifi && !isMobileNetwork) {
            // Only the local completion broadcast is sent here. The global broadcast with the
            // HasError extra and the retry handling in syncFinished are skipped, and the
            // in-progress flag is not touched.
            LocalBroadcastManager.getInstance(this.baseContext).sendBroadcast(Intent(ACTION_SYNC_COMPLETED))
        } else {
            // Read and logged only; the run below proceeds the same way for a log-out and for any
            // other sender.
            val logoutOperation = workIntent.getBooleanExtra(LOGOUT_OPERATION, false)
            Log.v(TAG, "Logout operation: $logoutOperation")
            if (!isSyncInProgress) {
                // Resets the manager's weak-connection flag before the new attempt, so that
                // checkCanSend decides afresh whether the signal is strong enough.
                Manager.getInstance()!!.isWeakInternetConnection = false
                // Drops any retry scheduled by an earlier weak-signal refusal, since a run is
                // starting now.
                AttemptSynchronizationReceiver.cancelTask(this)
                isSyncInProgress = true
                // The run continues on the AsyncTask's thread and then in request callbacks; this
                // method does not wait for it to end.
                SyncTask().execute()
            }
        }
        AppLog.fd(TAG, "onHandleIntent---")
    }

    /**
     * Produces the force flag passed to getSyncData: "1" only when a flag list exists and its
     * element at FORCE_SYNC_PARAM_IDX (6) is 1, otherwise "0". For example, the list
     * [0,0,0,0,0,0,1,0,0] gives "1" and a missing list gives "0". A list with fewer than 7
     * elements throws IndexOutOfBoundsException.
     */
    private fun getForceSyncParamValue(): String {
        if (mCustomSyncOrder != null) {
            val valFromList = mCustomSyncOrder!![FORCE_SYNC_PARAM_IDX]

            if (valFromList == 1) {
                return "1"
            }
        }
        return "0"
    }

    /**
     * True only when a flag list exists and its element at ONLY_SEND_OUT_PARAM_IDX (7) equals 1.
     * In syncStack, it keeps the sync-table branch from replacing the uploads, and it ends a run
     * that is not MODE_FULL_SYNC once the uploads are done.
     */
    private val isOnlySendOutON: Boolean
        get() {
            var `val` = false
            if (mCustomSyncOrder != null) {
                val valFromList = mCustomSyncOrder!![ONLY_SEND_OUT_PARAM_IDX]
                `val` = valFromList == 1
            }
            return `val`
        }

    /**
     * True only when a flag list exists and its element at ONLY_DOWNLOAD_CHANGES_PARAM_IDX (8)
     * equals 1. When it is on, syncStack goes straight to getPartialData and processJsonStack
     * skips the activities download.
     */
    private val isOnlyDownloadChanges: Boolean
        get() {
            var `val` = false
            if (mCustomSyncOrder != null) {
                val valFromList = mCustomSyncOrder!![ONLY_DOWNLOAD_CHANGES_PARAM_IDX]
                `val` = valFromList == 1
            }
            return `val`
        }

    /**
     * Returns false only when the strength check is enabled in CRMConfig, Wi-Fi is not usable and
     * the mobile check produced a definite false. In that case it broadcasts
     * ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL and schedules a retry. In every other case, including
     * a disabled check, it returns true.
     */
    protected fun checkCanSend(): Boolean {
        // Despite its name, true here means the signal is too weak; the method returns its
        // negation.
        var signalOkToGo = false
        val isWifi = AppNetwork.isWifi(this.applicationContext)
        val isMobileNetwork = AppNetwork.isMobileNetwork(this.applicationContext)
        val ctx = this

        if (CRMConfig.getInstance(ctx).isNetworkStrengthCheckEnabled) {
            var signalOK_mobile: Boolean? = null
            val strengthWifi: Int
            var strengthMobile: Int? = null

            AppLog.fd(TAG,
                    "getNetworkStrengthBoundaryWifi=" + CRMConfig.getInstance(ctx).networkStrengthBoundaryWifi
                            + " getNetworkStrengthBoundaryMobile=" + CRMConfig.getInstance(ctx).networkStrengthBoundaryMobile)

            strengthWifi = AppNetwork.getWifiStrength(ctx)
            // Wi-Fi counts as usable only when it is connected and at or above the configured
            // boundary. A missing boundary makes the non-null assertion throw, and this line is
            // outside the try block.
            val signalOK_wifi = isWifi && strengthWifi >= CRMConfig.getInstance(ctx).networkStrengthBoundaryWifi!!

            try {
                strengthMobile = AppNetwork.getMobileNetworkStrength(this)
                // Stays null when the strength cannot be read, because both catch blocks below
                // keep the initial value.
                signalOK_mobile = isMobileNetwork && strengthMobile!! >= CRMConfig.getInstance(this).networkStrengthBoundaryMobile!!
            } catch (mnf: NoSuchMethodException) {
                AppLog.fd(TAG, "NetworkStrengthCheck is ON but device is not able to check mobile Network Strength")
            } catch (ex: Exception) {
                AppLog.fd(TAG, "Mobile network - not connected")
            }

            AppLog.fd(TAG, "NetworkStrengthCheckEnabled. isWifiConnected=$isWifi isMobileConnected=$isMobileNetwork")
            AppLog.fd(TAG, "strengthWifi=$strengthWifi strengthMobile=$strengthMobile")
            AppLog.fd(TAG, "Results: wifiOk=$signalOK_wifi mobileOk=$signalOK_mobile")
            // A null mobile result does not equal false, so an unreadable mobile strength never
            // blocks the run. Example: with Wi-Fi off and mobile connected at strength 1 against a
            // boundary of 2, wifiOk=false and mobileOk=false, so the run is refused; at strength 2
            // it goes ahead.
            if (!signalOK_wifi && signalOK_mobile == false) {
                signalOkToGo = true
                AppLog.fd(TAG, "NetworkStrength is too weak. Cant sync at the moment. Will try later.")
                // Sent both globally and through LocalBroadcastManager, so receivers registered
                // either way hear the refusal.
                sendBroadcast(Intent(ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL))
                LocalBroadcastManager.getInstance(this.baseContext).sendBroadcast(Intent(ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL))
                // The retry is left to AttemptSynchronizationReceiver; when this method returns
                // false, its caller does not go on to the uploads.
                AttemptSynchronizationReceiver.scheduleTask(ctx)
            }
        } else {
            AppLog.fd(TAG, "NetworkStrengthCheckDisabled")
        }
        return !signalOkToGo
    }

    /** A send step threw: the run counts as failed and is finished, so its listeners are not left waiting. */
    private fun finishAfterSendError() {
        syncSendErrorCount++
        isSyncing = false
        // Passing false means the ShowDialog screen never opens for a run that ended this way.
        syncFinished(false)
    }

    /**
     * Ends a run. It broadcasts ACTION_SYNC_COMPLETED globally with a HasError extra taken from
     * the shared errors string, then sends locally either ACTION_SYNC_ERROR_OCCURRED or
     * ACTION_SYNC_COMPLETED depending on the error counters. After that it cancels any scheduled
     * retry and clears isSyncInProgress. The two signals come from different sources and can
     * disagree: one failed activity upload raises syncSendErrorCount to 1 but leaves errors empty,
     * giving HasError=false globally and an error locally.
     */
    protected fun syncFinished(showTable: Boolean) {
        AppLog.fd(TAG, "syncFinished+++")
        val sync = Intent()
        sync.action = ACTION_SYNC_COMPLETED

        if (syncError != null) {
            // Only a CRLF pair in syncError triggers the fixed message; the collected error text
            // itself never goes into the broadcast.
            if (syncError!!.contains("\r\n")) {
                errors = "Sinchronizacijos metu duomenys buvo nepilnai užkrauti,\npabandykite dar kartą atlikti PRIVERSTINĘ sinchronizaciją."
            }
        }

        // HasError is true whenever anything was appended to errors during the run, such as a
        // failed order upload or a failed archive download.
        if (errors.isNotEmpty()) {
            sync.putExtra("HasError", true)
        } else {
            sync.putExtra("HasError", false)
        }

        sendBroadcast(sync)

        if (syncSendErrorCount > 0 || syncDownloadErrorCount > 0) {
            LocalBroadcastManager.getInstance(this.baseContext).sendBroadcast(Intent(ACTION_SYNC_ERROR_OCCURRED))
        } else {
            LocalBroadcastManager.getInstance(this.baseContext).sendBroadcast(Intent(ACTION_SYNC_COMPLETED))
        }

        AttemptSynchronizationReceiver.cancelTask(this)
        // Cleared last among the run flags, so the next intent delivered to this instance can
        // start a new run.
        isSyncInProgress = false

        // ShowDialog opens only when the sync-table option is off, document sync is on in Settings
        // and the caller passed true, which happens only at the end of the download chain.
        // FLAG_ACTIVITY_NEW_TASK is needed because a service is not an activity context.
        if (!CRMConfig.getInstance(this.applicationContext).getBoolean(CRMConfig.Params.ENABLE_SYNC_TABLE)) {
            if (Settings.getInstance(this.applicationContext).syncDocuments() && showTable) {
                val intent2 = Intent(this, ShowDialog::class.java)
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent2)
            }
        }
        AppLog.fd(TAG, "syncFinished---")
    }

    /**
     * Runs once after the last download step and before syncFinished. It recomputes category
     * counts from the freshly loaded data, then writes the activity row count to the log for
     * diagnosis.
     */
    protected fun syncFinishedDoDbSetup() {
        AppLog.fd(TAG, "syncFinishedDoDbSetup+++")
        // reinit product counts
        MSMProductCategory.reinitProductCategoryCounts(DataProvider.getDataBaseAccess(this.baseContext))

        val query = "SELECT count(*) as cnt FROM " + MSMActivity.TABLE_NAME
        val cursor = DataProvider.getDataBaseAccess(this.baseContext)
                .rawQuery(query, null)
        if (cursor.moveToFirst()) {
            val rec_cnt = AppCursor.getString(cursor, "cnt")
            AppLog.fd(TAG, "(before main cleanup) MSMActivity table rec count: $rec_cnt")
        }
        cursor.close()
        AppLog.fd(TAG, "syncFinishedDoDbSetup---")
    }

    /**
     * Dispatches the upload chain. Each step method calls this with the next number once its rows
     * are done or it has nothing to send. Step 99 syncs user details and then enters 0, which
     * leads through 1 to 10; any other number, in practice 11, ends the uploads and either starts
     * the download or finishes. The flag checks at the top run on every call, whatever the step.
     */
    protected fun syncStack(step: Int) {
        AppLog.fd(TAG, "syncStack+++ crr step[" + Integer.valueOf(step).toString() + "]")
        Log.e(TAG, "6x4 syncStack: " + Integer.valueOf(step).toString())

        // With the download-changes flag on, every call, including the first one with 99, skips
        // the uploads and user details and requests partial data instead.
        if (isOnlyDownloadChanges) {
            getPartialData()
        } else {
            // When a flag list is present, its first element is not 1, the send-only flag is off
            // and ENABLE_SYNC_TABLE is set, the uploads are skipped entirely and a full download
            // starts, whatever step was passed.
            if (mCustomSyncOrder != null) {
                val fromList = mCustomSyncOrder!![0]

                if (fromList == null || fromList != 1) {
                    if (!isOnlySendOutON) {
                        if (CRMConfig.getInstance(this.applicationContext).getBoolean(CRMConfig.Params.ENABLE_SYNC_TABLE)) {
                            // The cache and then the local database are cleared before the archive
                            // is requested, so the download starts from empty tables.
                            deleteCache(this.applicationContext)
                            refreshDB()
                            getSyncData()
                            AppLog.fd(TAG, "syncStack--- crr step[" + Integer.valueOf(step).toString() + "]")
                            return
                        }
                    }
                }
            }

            when (step) {
                0 -> {
                    AppLog.d("WS_DEBUG sync addActivities()")
                    addActivities()
                }
                1 -> {
                    AppLog.d("WS_DEBUG sync addMerchandisingReports()")
                    addMerchandisingReports()
                }
                2 -> {
                    AppLog.d("WS_DEBUG sync addQuestionnaireReports()")
                    addQuestionnaireReports()
                }
                3 -> {
                    AppLog.d("WS_DEBUG sync addDocuments()")
                    addDocuments()
                }
                4 -> {
                    AppLog.d("WS_DEBUG sync updateActivities()")
                    updateActivities()
                }
                5 -> {
                    AppLog.d("WS_DEBUG sync setReportsResend()")
                    setReportsResend()
                }
                6 -> {
                    AppLog.d("WS_DEBUG sync setOrders()")
                    setOrders()
                }
                7 -> {
                    AppLog.d("WS_DEBUG sync sendLocationLog()")
                    sendLocationLog()
                }
                // Steps 8 to 10 send the cash register, the cash register reset and the shelf
                // dates. sendShelfDates passes 11 back to this method, which falls to the else
                // branch.
                8 -> sendCashRegister()
                9 -> sendCashRegisterReset()
                10 -> sendShelfDates()
                // The entry point used by SyncTask, so user details are synced before any upload.
                99 -> {
                    AppLog.d("WS_DEBUG sync syncMainUserDetails()")
                    syncMainUserDetails()
                }
                else -> run {
                    // isSyncing is cleared as soon as the uploads are over, before the download
                    // below begins.
                    isSyncing = false

                    // MODE_FULL_SYNC always downloads. In any other mode, the run stops here when
                    // MODE_SEND_ONLY is set or the send-only flag is on, and downloads otherwise.
                    // Example: startSyncSendOnly sets mode 1, so the run finishes here with
                    // showTable false.
                    if (ACTION_MODE == MODE_FULL_SYNC) {
                        deleteCache(this.applicationContext)
                        refreshDB()
                        getSyncData()
                    } else if (ACTION_MODE == MODE_SEND_ONLY || this.isOnlySendOutON) {
                        syncFinished(false)
                    } else {
                        deleteCache(this.applicationContext)
                        refreshDB()
                        getSyncData()
                    }
                }
            }
        }

        AppLog.fd(TAG, "syncStack--- crr step[" + Integer.valueOf(step).toString() + "]")
    }

    /**
     * Starts the activity upload by selecting every activity with SYNC_REQUIRED = 1 and handing
     * the open cursor to addActivity, which then owns it and closes it after the last row. With no
     * rows, the cursor is closed here and the chain moves on to step 1. A thrown exception,
     * including the one from a null cursor, ends the whole run through finishAfterSendError
     * instead of moving on.
     */
    @Synchronized
    protected fun addActivities() {
        AppLog.fd(TAG, "addActivities+++")
        AppLog.d("SyncService: addActivities()")
        try {
            val cursor = this.contentResolver.query(
                    MSMActivity.CONTENT_URI,
                    arrayOf("*"),
                    DbModel.Columns.SYNC_REQUIRED + " = 1",
                    null,
                    null)
            if (cursor != null && cursor.moveToFirst()) {
                addActivity(cursor)
            } else {
                cursor!!.close()
                syncStack(1)
            }
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!
                    .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            finishAfterSendError()
        }

        AppLog.fd(TAG, "addActivities---")
    }

    @Synchronized
    protected fun addActivity(list: Cursor) {
        AppLog.fd(TAG, "addActivity+++")
        AppLog.d("SyncService: addActivity()")
        api.setActivity(MSMActivity.newInstance(list), object : Response.Listener<MSMActivity> {
            override fun onResponse(activity: MSMActivity) {
                // Writes the server's copy of the activity back to the local row matched by its
                // autoincrement id.
                ActivitiesView.updateActivityByAutoincrementId(baseContext, activity, false)

                if (list.moveToNext()) {
                    addActivity(list)
                } else {
                    list.close()
                    syncStack(1)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                if (list.moveToNext()) {
                    addActivity(list)
                } else {
                    list.close()
                    syncStack(1)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
                AppLog.fd(TAG, "addActivity---")
            }
        })
    }

    /**
     * Follows the addActivities pattern for merchandising reports with SYNC_REQUIRED = 1:
     * addMerchandisingReport owns and closes the cursor, an empty result moves on to step 2, and
     * an exception ends the run.
     */
    @Synchronized
    protected fun addMerchandisingReports() {
        AppLog.fd(TAG, "addMerchandisingReports+++")
        AppLog.d("SyncService: addMerchandisingReports()")
        try {
            val cursor = this.contentResolver.query(
                    MSMMerchandising.CONTENT_URI,
                    arrayOf("*"),
                    DbModel.Columns.SYNC_REQUIRED + "=1",
                    null,
                    null)

            if (cursor!!.moveToFirst()) {
                addMerchandisingReport(cursor)
            } else {
                cursor.close()
                syncStack(2)
            }
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!
                    .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            finishAfterSendError()
        }

        AppLog.fd(TAG, "addMerchandisingReports---")
    }

    /**
     * Builds the full report before sending it. Its products come from MSMMerchandisingProduct
     * rows whose MERCHANDISING_ID matches, and each product's answers come from
     * MSMMerchandisingAnswer rows matching that product's id, so one report costs one product
     * query plus one answer query per product. Both ids go into the selection as quoted literals.
     * The callbacks then advance the cursor as in addActivity and pass step 2 after the last row.
     */
    @Synchronized
    protected fun addMerchandisingReport(list: Cursor) {
        AppLog.fd(TAG, "addMerchandisingReport+++")
        AppLog.d("SyncService: addMerchandisingReport()")
        val merchandising = MSMMerchandising.newInstance(list)

        //inject additional data
        val productCursor = this.contentResolver.query(
                MSMMerchandisingProduct.CONTENT_URI,
                arrayOf("*"),
                MSMMerchandisingProduct.Columns.MERCHANDISING_ID + "='" + merchandising.merchandisingId + "'",
                null,
                null)

        // Both inner cursors are closed before the request is queued, so only the outer report
        // cursor stays open across callbacks.
        if (productCursor!!.moveToFirst()) {
            do {
                val product = MSMMerchandisingProduct.newInstance(productCursor)

                val questionCursor = this.contentResolver.query(
                        MSMMerchandisingAnswer.CONTENT_URI,
                        arrayOf("*"),
                        MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "='" + product.merchandisingProductId + "'",
                        null,
                        null)

                if (questionCursor!!.moveToFirst()) {
                    do {
                        product.answers.add(MSMMerchandisingAnswer.newInstance(questionCursor))
                    } while (questionCursor.moveToNext())
                }
                questionCursor.close()

                merchandising.products.add(product)
            } while (productCursor.moveToNext())
        }
        productCursor.close()

        //send
        api.setMerchandisingReport(merchandising, object : Response.Listener<MSMMerchandising> {
            // Success is only logged; no local row is updated here.
            override fun onResponse(merchandising: MSMMerchandising) {
                AppLog.fd(TAG, merchandising.toString())

                if (list.moveToNext()) {
                    addMerchandisingReport(list)
                } else {
                    list.close()
                    syncStack(2)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                if (list.moveToNext()) {
                    addMerchandisingReport(list)
                } else {
                    list.close()
                    syncStack(2)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
        AppLog.fd(TAG, "addMerchandisingReport---")
    }

    /**
     * Follows the same pattern for questionnaire reports with SYNC_REQUIRED = 1, moving on to step
     * 3 when there are no rows or none remain.
     */
    @Synchronized
    protected fun addQuestionnaireReports() {
        AppLog.fd(TAG, "addQuestionnaireReports+++")
        AppLog.d("SyncService: addQuestionnaireReports()")
        try {
            val cursor = this.contentResolver.query(
                    MSMQuestionnaireReport.CONTENT_URI,
                    arrayOf("*"),
                    DbModel.Columns.SYNC_REQUIRED + "=1",
                    null,
                    null)
            if (cursor!!.moveToFirst()) {
                addQuestionnaireReport(cursor)
            } else {
                cursor.close()
                syncStack(3)
            }
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!
                    .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            finishAfterSendError()
        }

        AppLog.fd(TAG, "addQuestionnaireReports---")
    }

    /**
     * Attaches every answer whose REPORT_ID equals the report's autoincrement id, compared as an
     * unquoted number, then sends the report and advances as in addActivity.
     */
    @Synchronized
    protected fun addQuestionnaireReport(list: Cursor) {
        AppLog.fd(TAG, "addQuestionnaireReport+++")
        AppLog.d("SyncService: addQuestionnaireReport()")
        val report = MSMQuestionnaireReport.newInstance(list)

        //inject additional data
        val cursor: Cursor? = getContentResolver().query(
                MSMQuestionnaireReportAnswer.CONTENT_URI,
                arrayOf("*"),
                MSMQuestionnaireReportAnswer.Columns.REPORT_ID + "=" + report.autoIncrementId,
                null,
                null)

        if (cursor!!.moveToFirst()) {
            do {
                val answer = MSMQuestionnaireReportAnswer.newInstance(cursor)
                report.answers.add(answer)
            } while (cursor.moveToNext())
        }
        cursor.close()

        //send
        api.setQuestionnaire(report, object : Response.Listener<MSMQuestionnaireReport> {
            override fun onResponse(report: MSMQuestionnaireReport) {
                AppLog.fd(TAG, report.toString())
                // Writes the server's version of the report back to the row with the same
                // autoincrement id.
                getContentResolver().update(
                        Uri.parse(MSMQuestionnaireReport.CONTENT_URI.toString() + "/" + report.autoIncrementId),
                        report.contentVals, null, null)

                //update crm_id
                val values = ContentValues()
                values.put(MSMDocument.Columns.RELATION_ID, report.reportID)
                values.put(MSMDocument.Columns.HAS_CRM_ID, 1)

                getContentResolver().update(
                        MSMDocument.CONTENT_URI,
                        values,
                        " " + MSMDocument.Columns.RELATION_ID + "='" + report.oldReportID + "'",
                        null)

                if (list.moveToNext()) {
                    addQuestionnaireReport(list)
                } else {
                    list.close()
                    syncStack(3)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                if (list.moveToNext()) {
                    addQuestionnaireReport(list)
                } else {
                    list.close()
                    syncStack(3)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
        AppLog.fd(TAG, "addQuestionnaireReport---")
    }

    /**
     * Sends only documents that need sync and already have HAS_CRM_ID = 1. A document whose report
     * has not yet received a server id stays local until a later run. When nothing qualifies, the
     * chain passes on to step 4.
     */
    @Synchronized
    protected fun addDocuments() {
        AppLog.fd(TAG, "addDocuments+++")
        try {
            val cursor = this.contentResolver.query(
                    MSMDocument.CONTENT_URI,
                    arrayOf("*"),
                    DbModel.Columns.SYNC_REQUIRED + "=1" +
                            " AND " + MSMDocument.Columns.HAS_CRM_ID + "=1",
                    null,
                    null)
            if (cursor!!.moveToFirst()) {
                addDocument(cursor)
            } else {
                cursor.close()
                syncStack(4)
            }
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!
                    .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            finishAfterSendError()
        }

        AppLog.fd(TAG, "addDocuments---")
    }

    /**
     * Sends one document and, on success, stores the returned values on the row with the same
     * autoincrement id. Both callbacks then advance the cursor and pass step 4 after the last row.
     */
    @Synchronized
    protected fun addDocument(list: Cursor) {
        AppLog.fd(TAG, "addDocument+++")
        api.setDocument(MSMDocument.newInstance(list), object : Response.Listener<MSMDocument> {
            override fun onResponse(document: MSMDocument) {
                getContentResolver().update(
                        Uri.parse(MSMDocument.CONTENT_URI.toString() + "/" + document.autoIncrementId),
                        document.contentValues,
                        null,
                        null)
                if (list.moveToNext()) {
                    addDocument(list)
                } else {
                    list.close()
                    syncStack(4)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                if (list.moveToNext()) {
                    addDocument(list)
                } else {
                    list.close()
                    syncStack(4)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
        AppLog.fd(TAG, "addDocument---")
    }

    /**
     * Selects by UPDATE_REQUIRED rather than SYNC_REQUIRED, so activities edited locally are sent
     * here as updates, after new activities went out in step 0. The chain then moves on to step 5.
     */
    @Synchronized
    protected fun updateActivities() {
        AppLog.fd(TAG, "updateActivities+++")
        AppLog.d("SyncService: updateActivities()")
        try {
            val cursor = this.contentResolver.query(
                    MSMActivity.CONTENT_URI,
                    arrayOf("*"),
                    DbModel.Columns.UPDATE_REQUIRED + " = 1",
                    null,
                    null)
            if (cursor!!.moveToFirst()) {
                updateActivity(cursor)
            } else {
                cursor.close()
                syncStack(5)
            }
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!
                    .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            finishAfterSendError()
        }

        AppLog.fd(TAG, "updateActivities---")
    }

    /**
     * Sends one activity update per row. Success stores nothing locally, and both callbacks
     * advance the cursor, reaching step 5 after the last row.
     */
    @Synchronized
    protected fun updateActivity(list: Cursor) {
        AppLog.fd(TAG, "updateActivity+++")
        AppLog.d("SyncService: updateActivity()")
        api.updateActivity(MSMActivity.newInstance(list), object : Response.Listener<MSMActivity> {
            override fun onResponse(activity: MSMActivity) {
                if (list.moveToNext()) {
                    updateActivity(list)
                } else {
                    list.close()
                    syncStack(5)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                if (list.moveToNext()) {
                    updateActivity(list)
                } else {
                    list.close()
                    syncStack(5)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
        AppLog.fd(TAG, "updateActivity---")
    }

    /**
     * Sends queued resend requests with SYNC_REQUIRED = 1 one at a time, moving on to step 6.
     */
    @Synchronized
    protected fun setReportsResend() {
        AppLog.fd(TAG, "setReportsResend+++")
        AppLog.d("SyncService: setReportsResend()")
        try {
            val cursor = this.contentResolver.query(
                    MSMReportResend.CONTENT_URI,
                    arrayOf("*"),
                    DbModel.Columns.SYNC_REQUIRED + "=1",
                    null,
                    null)

            if (cursor!!.moveToFirst()) {
                setReportResend(cursor)
            } else {
                cursor.close()
                syncStack(6)
            }
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!
                    .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            finishAfterSendError()
        }

        AppLog.fd(TAG, "setReportsResend---")
    }

    @Synchronized
    protected fun setReportResend(list: Cursor) {
        AppLog.fd(TAG, "setReportResend+++")
        AppLog.d("SyncService: setReportResend()")
        api.setReportResend(MSMReportResend.newInstance(list), object : Response.Listener<MSMReportResend> {
            override fun onResponse(resend: MSMReportResend) {
                // A resend row is deleted only after the server accepts it. A failed row stays in
                // the table and is picked up again by the next run.
                getContentResolver().delete(
                        MSMReportResend.CONTENT_URI,
                        MSMReportResend.Columns._ID + "=" + resend.autoIncrementId,
                        null)
                AppLog.fd(TAG, resend.toString())
                if (list.moveToNext()) {
                    setReportResend(list)
                } else {
                    list.close()
                    syncStack(6)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                if (list.moveToNext()) {
                    setReportResend(list)
                } else {
                    list.close()
                    syncStack(6)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
        AppLog.fd(TAG, "setReportResend---")
    }

    /**
     * Sends the shelf date of one merchandising answer per row and, like the other row senders,
     * advances the cursor in both callbacks. After the last row it passes 11, which ends the
     * upload chain in syncStack.
     */
    @Synchronized
    protected fun setShelfDates(list: Cursor) {
        AppLog.fd(TAG, "setShelfDates+++")
        AppLog.d("SyncService: setShelfDates()")
        api.setShelfDates(MSMMerchandisingAnswer.newInstance(list),
                object : Response.Listener<MSMMerchandisingAnswer> {
            override fun onResponse(response: MSMMerchandisingAnswer) {
                AppLog.fd(TAG, response.toString())
                if (list.moveToNext()) {
                    setShelfDates(list)
                } else {
                    list.close()
                    syncStack(11)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                if (list.moveToNext()) {
                    setShelfDates(list)
                } else {
                    list.close()
                    syncStack(11)
                }
            }
        })
        AppLog.fd(TAG, "setReportResend---")
    }

    /**
     * Follows the same pattern for orders with SYNC_REQUIRED = 1, moving on to step 7; an
     * exception ends the run.
     */
    @Synchronized
    protected fun setOrders() {
        AppLog.fd(TAG, "setOrders+++")
        AppLog.d("SyncService: setOrders()")
        try {
            val cursor = this.contentResolver.query(
                    MSMOrder.CONTENT_URI,
                    arrayOf("*"),
                    DbModel.Columns.SYNC_REQUIRED + "=1",
                    null,
                    null)

            if (cursor!!.moveToFirst()) {
                setOrder(cursor)
            } else {
                cursor.close()
                syncStack(7)
            }
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!
                    .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            finishAfterSendError()
        }

        AppLog.fd(TAG, "setOrders---")
    }

    /**
     * Loads the order's products into the order by ORDER_ID and sends it. The success callback
     * writes the order and each of its products back locally before moving to the next row; after
     * the last row it passes step 7.
     */
    @Synchronized
    protected fun setOrder(list: Cursor) {
        AppLog.fd(TAG, "setOrder+++")
        val order = MSMOrder.newInstance(list)

        //inject additional Data
        val order_product_cursor = this.contentResolver.query(
                MSMOrderProduct.CONTENT_URI,
                arrayOf("*"),
                MSMOrderProduct.Columns.ORDER_ID + "='" + order.orderId + "'",
                null, null)
        if (order_product_cursor!!.moveToFirst()) {
            do {
                order.orderProducts.add(MSMOrderProduct.newInstance(order_product_cursor))
            } while (order_product_cursor.moveToNext())
        }
        order_product_cursor.close()

        //send
        api.setOrder(order, object : Response.Listener<MSMOrder> {
            override fun onResponse(order: MSMOrder) {
                val builder = StringBuilder()
                builder.append(MSMOrder.CONTENT_URI.toString()).append("/")
                val OrderURI = Uri.parse(builder.append(order.autoIncrementId).toString())
                // An order that comes back with any status other than CONFIRMED, compared
                // case-insensitively, is stored as APPROVED unless it is a new order. Example: an
                // existing order returned as "confirmed" keeps that status, one returned with any
                // other status is saved as APPROVED, and a new order keeps the returned status.
                if (!order.orderStatus.equals(MSMOrder.Status.CONFIRMED, ignoreCase = true) && !order.isNewOrder()) {
                    order.orderStatus = MSMOrder.Status.APPROVED
                }
                getContentResolver().update(
                        OrderURI,
                        order.contentVals,
                        null,
                        null)

                try {
                    // thrown and caught at once; the order products are updated in the handler
                    throw NullPointerException("Acme Internetas (Uzsakymo siuntimas)")
                } catch (ignored: NullPointerException) {

                    // Writes each product back to the row with its own autoincrement id, using the
                    // values carried by the returned order.
                    for (product in order.orderProducts) {
                        val productURI = Uri.parse(MSMOrderProduct.CONTENT_URI.toString() + "/" + product.autoIncrementId)

                        getContentResolver().update(
                                productURI,
                                product.contentValues,
                                null,
                                null)
                    }
                    if (list.moveToNext()) {
                        setOrder(list)
                    } else {
                        list.close()
                        syncStack(7)
                    }
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                errors += getString(R.string.error_sending_orders)
                // The range 0..4 is inclusive, so the same long toast is queued five times.
                for (i in 0..4) {
                    Toast.makeText(applicationContext, getString(R.string.error_sending_orders_message), Toast.LENGTH_LONG).show()
                }

                if (list.moveToNext()) {
                    setOrder(list)
                } else {
                    list.close()
                    syncStack(7)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
        AppLog.fd(TAG, "setOrder---")
    }

    /**
     * Sends the location log in pages. It reads up to the configured page size of entries in
     * ENTRY_NUM order, sends them, deletes the entries the server returned, and calls itself for
     * the next page while something was deleted. Example: a page size of 100 with 250 stored
     * entries gives pages of 100, 100 and 50, after which the empty query passes on to step 8.
     * With location logging turned off in Settings, the step is skipped.
     */
    @Synchronized
    protected fun sendLocationLog() {
        AppLog.fd(TAG, "sendLocationLog+++")
        AppLog.d("SyncService: sendLocationLog()")
        if (!Settings.getInstance(this.baseContext).isLocationLoggingOn) {
            syncStack(8)
            return
        }

        // The LIMIT clause is appended to the sort-order argument, because this five-argument
        // query has no separate limit parameter.
        var cursor = this.contentResolver.query(
                MSMLocationLog.CONTENT_URI,
                arrayOf("*"),
                null,
                null,
                MSMLocationLog.Columns.ENTRY_NUM + " ASC" + " " +
                        "LIMIT " + CRMConfig.getInstance(this.baseContext)
                        .getInt(CRMConfig.Params.API_SEND_LOCATION_LOG_PAGE_SIZE))

        val array = ArrayList<MSMLocationLog>()

        if (cursor!!.moveToFirst()) {
            do {
                array.add(MSMLocationLog.newInstance(cursor))
            } while (cursor.moveToNext())
            cursor.close()
        } else {
            cursor.close()
            syncStack(8)
            return
        }

        //send
        api.sendLocationLog(array, object : Response.Listener<List<MSMLocationLog>> {
            override fun onResponse(response: List<MSMLocationLog>) {
                // The deletion selection is built from the ids in the server's response, not from
                // the sent array, so only entries the server returned are removed. Example:
                // returned ids 4, 7 and 9 give an IN (4,7,9) clause on the _ID column.
                var deletionString = ""
                var _firstRun = true
                for (L in response) {
                    if (_firstRun) {
                        deletionString += L.autoIncrementId
                    } else {
                        deletionString += "," + L.autoIncrementId
                    }
                    _firstRun = false
                }
                deletionString = MSMLocationLog.Columns._ID + " IN (" + deletionString + ")"

                //remove sent locations
                if (contentResolver.delete(MSMLocationLog.CONTENT_URI, deletionString, null) > 0) {
                    sendLocationLog()
                } else {
                    syncStack(8)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                val ae = ApiError(error)
                // A response of ERROR_RESPONSE_FALSE resends the same page, because nothing was
                // deleted; any other error moves on to step 8. Neither case changes the error
                // counters.
                if (ae.mCode == Api.ERROR_RESPONSE_FALSE) {
                    sendLocationLog()
                } else {
                    syncStack(8)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
        AppLog.fd(TAG, "sendLocationLog---")
    }

    /**
     * Sends every cash-collected record marked for submit as one JSON array in a single request;
     * rows whose conversion to JSON throws are logged and left out. The records are marked as
     * submitted only when result.result equals "OK", ignoring case. Any other answer, a parse
     * failure or a request error shows or logs a message and still passes on to step 9, with no
     * change to the error counters.
     */
    protected fun sendCashRegister() {
        AppLog.fd(TAG, "sendCashRegister+++")
        AppLog.d("SyncService: sendCashRegister()+++")
        var collectedCashCursor = MSMDebtItem.getMarkedForSubmitCashCollectedRecordsCursor()
        // With no marked rows, the request is skipped and the chain goes straight to step 9.
        if (collectedCashCursor!!.getCount() > 0) {
            var jsArr = JSONArray()
            collectedCashCursor.moveToFirst()
            while (!collectedCashCursor.isAfterLast) {
                try {
                    jsArr.put(MSMDebtItem.fromCursorToJson(collectedCashCursor))
                } catch (e: JSONException) {
                    AppLog.e(e)
                }

                collectedCashCursor.moveToNext()
            }

            api.setCashRegister(jsArr, object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject?) {
                    if (response != null) {
                        try {
                            if (response.getJSONObject("result").getString("result").equals("OK", true)) {
                                AppLog.e("sendCashRegister() OKOKOKOKOK")
                                MSMDebtItem.markSubmittedCollectedCashRecords()
                            } else {
                                Toast.makeText(baseContext, "Something went wrong with sendCashRegister()" + ", response: " + response, Toast.LENGTH_LONG).show()
                                AppLog.e("Something went wrong with sendCashRegister()" + ", response: " + response)
                                AppLog.fd(TAG, "Something went wrong with sendCashRegister()" + ", response: " + response)
                            }
                        } catch (e: JSONException) {
                            Toast.makeText(baseContext, "Something went wrong with sendCashRegister()" + ", error: " + e.toString(), Toast.LENGTH_LONG).show()
                            AppLog.e(e)
                            AppLog.fd(TAG, "Something went wrong with sendCashRegister()" + ", error: " + e.toString())
                        }

                    }
                    syncStack(9)
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    Manager.getInstance()!!.crmConfiguration!!
                            .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                    AppLog.e(error!!)
                    syncStack(9)
                }
            })
        } else {
            syncStack(9)
        }
        // The cursor can be closed here because the array was built before the request; neither
        // callback reads it.
        collectedCashCursor.close()
        AppLog.d("SyncService: sendCashRegister()---")
        AppLog.fd(TAG, "sendCashRegister---")
    }

    /**
     * Counts the records marked for return and closes the cursor before any request. Only when
     * there is at least one does it call the reset endpoint, which takes no payload. Any non-null
     * response updates those records locally, and both outcomes pass on to step 10.
     */
    protected fun sendCashRegisterReset() {
        AppLog.fd(TAG, "sendCashRegisterReset+++")
        val cr = MSMDebtItem.getCollectedAndSubmitedCashMarkedForReturnCursor()
        val count = cr!!.count
        cr.close()
        if (count > 0) {
            api.setCashRegisterReset(object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject?) {
                    if (response != null) {
                        MSMDebtItem.updateCashCollectedCashReturnedRecords()
                    }
                    syncStack(10)
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    Manager.getInstance()!!.crmConfiguration!!
                            .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                    AppLog.e(error!!)
                    syncStack(10)
                }
            })
        } else {
            syncStack(10)
        }
        AppLog.fd(TAG, "sendCashRegisterReset---")
    }

    /**
     * Selects merchandising answers that have a non-empty SHELF_DATE and still need sync, and
     * hands them to setShelfDates. Unlike the earlier upload steps, an exception here is only
     * logged and the chain continues to 11 instead of ending the run.
     */
    private fun sendShelfDates() {
        AppLog.fd(TAG, "sendShelfDates+++")
        AppLog.d("SyncService: sendShelfDates()")
        try {
            val cursor = this.contentResolver.query(
                    MSMMerchandisingAnswer.CONTENT_URI,
                    arrayOf("*"),
                    MSMMerchandisingAnswer.Columns.SHELF_DATE + "!= '' AND " + MSMMerchandisingAnswer.Columns.SYNC_REQUIRED + "=1",
                    null,
                    null)

            if (cursor!!.moveToFirst()) {
                setShelfDates(cursor)
            } else {
                cursor.close()
                syncStack(11)
            }
        } catch (e: Exception) {
            syncStack(11)
            AppLog.e(e)
        }

        AppLog.fd(TAG, "sendShelfDates---")
    }


    /**
     * Dispatches the download chain, where each getter's callbacks call this with the next number.
     * The order is customers, activities, product categories, products, merchandising history,
     * questionnaires, questionnaire history, documents, pricebooks, customer equipment, customer
     * relations, orders, discounts, turnovers by category and by product, warehouse info,
     * autocomplete data, competitors and product tags. Any number without a case, such as 20 from
     * the last getter or 99 from the failure paths, runs the database setup and ends the run with
     * showTable true.
     */
    protected fun processJsonStack(step: Int, isPartial: Boolean) {
        AppLog.fd(TAG, "processJsonStack+++ crr step[" + Integer.valueOf(step).toString() + "]")

        Log.e(TAG, "6x5 processJsonStack: " + Integer.valueOf(step).toString() + " isPartial: " + isPartial.toString())

        // A full download recreates the database before its first getter runs; a partial download
        // keeps the existing rows.
        if (step == 0 && !isPartial) {
            Log.e(TAG, "6x5 processJsonStack(recreateDatabase): " + Integer.valueOf(step).toString() + " isPartial: " + isPartial.toString())
            DataProvider.recreateDatabase(this.baseContext)
        }
        when (step) {
            0 -> getCustomersF(isPartial)
            // Step 1 also maps to getCustomersF, whose callbacks continue at 2.
            1 -> getCustomersF(isPartial)
            2 -> {
                // With the download-changes flag on, the activities download is skipped and the
                // chain goes directly to 3.
                if (isOnlyDownloadChanges) {
                    processJsonStack(3, isPartial)
                } else {
                    getActivitiesF(isPartial)
                }
            }
            3 -> {
                // The search index for a data type is rebuilt at the start of the step after that
                // data was downloaded: activities here, merchandising history in step 6,
                // questionnaire history in step 8 and orders in step 13.
                UpdateSearchIndex(baseContext).execute("ACTIVITY")
                getProductsCategoriesF(isPartial)
            }
            4 -> getProductsF(isPartial)
            5 -> getMerchandisingHistoryF(isPartial)
            6 -> {
                UpdateSearchIndex(baseContext).execute("MERCHANDISING")
                getQuestionnairesF(isPartial)
            }
            7 -> getQuestionnairesHistoryF(isPartial)
            8 -> {
                UpdateSearchIndex(baseContext).execute("QUESTIONNAIRE")
                getDocumentsF(isPartial)
            }
            9 -> getPricebooksF(isPartial)
            10 -> getCustomerEquipmentF(isPartial)
            11 -> getCustomerRelationsF(isPartial)
            12 -> getOrdersF(isPartial)
            13 -> {
                UpdateSearchIndex(baseContext).execute("ORDER")
                getDiscountsF(isPartial)
            }
            14 -> getCustomerTurnoversByCategoryF(isPartial)
            15 -> getCustomerTurnoversByProductF(isPartial)
            16 -> getWarehouseProductInfoF(isPartial)
            17 -> getAutoCompleteDataF(isPartial)
            18 -> getCompetitorsF(isPartial)
            19 -> getProductTagsF(isPartial)
            else -> {
                syncFinishedDoDbSetup()
                syncFinished(true)
            }
        }

        AppLog.fd(TAG, "processJsonStack--- crr step[" + Integer.valueOf(step).toString() + "]")
    }

    /**
     * Asks the server for the full-sync archive, passing the force flag. A response with a
     * non-empty result.url starts DownloadFileFromURL with isPartial false, and the chain
     * continues from there. A null response, a missing key (which throws a JSONException that is
     * caught below) or an empty url ends the run through processJsonStack(99). A request error
     * also counts a download error and appends its message to errors before ending the run.
     */
    @Synchronized
    protected fun getSyncData() {
        AppLog.fd(TAG, "getSyncData+++")
        val start = System.currentTimeMillis()
        api.getSyncData(
                getForceSyncParamValue(),
                // listener
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject?) {
                        WSStat.log("get_sync_data", "Total took (ms): " + (System.currentTimeMillis() - start))
                        try {
                            if (response != null) {
                                val resultObj = response.getJSONObject("result")
                                if (resultObj != null) {
                                    val fileToDownload = resultObj.getString("url")
                                    if (fileToDownload != null && fileToDownload != "") {
                                        // The archive task carries the chain on by itself, so the
                                        // method returns here without reaching the fallback below.
                                        DownloadFileFromURL(fileToDownload, false).execute()
                                        return
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            AppLog.fd(TAG, e.message ?: "")
                        }
                        // go another path
                        processJsonStack(99, false)
                    }
                },
                //error listener
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        syncDownloadErrorCount++
                        if (error != null) {
                            errors += "Sync data download failed. Error: " + error!!.message
                        }
                        processJsonStack(99, false)
                        AppLog.fd(TAG, if (error?.message == null) "value us null" else error!!.message!!)
                    }
                })
        AppLog.fd(TAG, "getSyncData---")
    }

    /**
     * Works like getSyncData but without the force flag, fetching the changes-only archive; its
     * download then runs the chain with isPartial true. Every failure path ends the run the same
     * way.
     */
    @Synchronized
    protected fun getPartialData() {
        AppLog.fd(TAG, "getPartialData+++")
        val start = System.currentTimeMillis()
        api.getPartialData(
                // listener
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject?) {
                        WSStat.log("get_partial_data", "Total took (ms): " + (System.currentTimeMillis() - start))
                        try {
                            if (response != null) {
                                val resultObj = response.getJSONObject("result")
                                if (resultObj != null) {
                                    val fileToDownload = resultObj.getString("url")
                                    if (fileToDownload != null && fileToDownload != "") {
                                        DownloadFileFromURL(fileToDownload, true).execute()
                                        return
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            AppLog.fd(TAG, e.message ?: "")
                        }
                        // go another path
                        processJsonStack(99, false)
                    }
                },
                //error listener
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        syncDownloadErrorCount++
                        if (error != null) {
                            errors += "Sync data download failed. Error: " + error.message
                        }
                        processJsonStack(99, false)
                        AppLog.fd(TAG, error!!.message ?: "")
                    }
                })
        AppLog.fd(TAG, "getPartialData---")
    }

    ///////////////////
    // individualy cmd
    ///////////////////
    @Synchronized
    protected fun syncMainUserDetails() {
        // The first step of every upload chain. Success and failure both go on to step 0, but only
        // when checkCanSend allows it. When the signal is too weak, the uploads never start, this
        // run sends no completion broadcast, and the retry is left to the scheduled task.
        AppLog.fd(TAG, "syncMainUserDetails+++")
        val start = System.currentTimeMillis()
        api.syncMainUserDetails(Auth.getInstance(this.baseContext), object : Response.Listener<Auth> {
            override fun onResponse(response: Auth) {
                WSStat.log("get_user_details2", "Total took (ms): " + (System.currentTimeMillis() - start))
                if (checkCanSend()) {
                    syncStack(0)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                syncSendErrorCount++
                if (checkCanSend()) {
                    syncStack(0)
                }
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
        AppLog.fd(TAG, "syncMainUserDetails---")
    }

    /**
     * Downloads customers. Like every getter below, it logs through WSStat the time from the call
     * to its success callback, and on failure appends the error to syncError and counts a download
     * error. Both callbacks move to the next step, so one failed download never stops the chain;
     * customers lead on to step 2.
     */
    @Synchronized
    protected fun getCustomersF(isPartial: Boolean) {
        AppLog.fd(TAG, "getCustomersF+++")
        val start = System.currentTimeMillis()

        api.getCustomersF(isPartial, object : Response.Listener<GetCustomersResponse> {
            override fun onResponse(customerlist: GetCustomersResponse?) {
                WSStat.log("get_customers2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(2, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(2, isPartial)
            }
        })
        AppLog.fd(TAG, "getCustomersF---")
    }

    /**
     * Downloads activities, then continues at step 3, which first rebuilds the activity search
     * index.
     */
    @Synchronized
    protected fun getActivitiesF(isPartial: Boolean) {
        AppLog.fd(TAG, "getActivitiesF+++")
        val start = System.currentTimeMillis()

        api.getActivitiesF(isPartial, object : Response.Listener<GetActivitiesResponse> {
            override fun onResponse(activity: GetActivitiesResponse?) {
                WSStat.log("get_user_activities2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(3, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(3, isPartial)
            }
        })
        AppLog.fd(TAG, "getActivitiesF---")
    }

    /**
     * Downloads product categories and continues at step 4 whether or not the request succeeded.
     */
    @Synchronized
    protected fun getProductsCategoriesF(isPartial: Boolean) {
        AppLog.fd(TAG, "getProductsCategoriesF+++")
        val start = System.currentTimeMillis()
        api.getProductsCategoriesF(isPartial, object : Response.Listener<GetProductsCategoriesResponse> {
            override fun onResponse(response: GetProductsCategoriesResponse?) {
                WSStat.log("get_products_categories2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(4, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(4, isPartial)
            }
        })
        AppLog.fd(TAG, "getProductsCategoriesF---")
    }

    /**
     * Downloads products and continues at step 5 in both callbacks.
     */
    @Synchronized
    protected fun getProductsF(isPartial: Boolean) {
        AppLog.fd(TAG, "getProductsF+++")
        val start = System.currentTimeMillis()
        api.getProductsF(isPartial, object : Response.Listener<GetProductsResponse> {
            override fun onResponse(response: GetProductsResponse?) {
                WSStat.log("get_products2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(5, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(5, isPartial)
            }
        })
        AppLog.fd(TAG, "getProductsF---")
    }

    /**
     * Downloads merchandising history and continues at step 6, which rebuilds the merchandising
     * search index.
     */
    @Synchronized
    protected fun getMerchandisingHistoryF(isPartial: Boolean) {
        AppLog.fd(TAG, "getMerchandisingHistoryF+++")
        val start = System.currentTimeMillis()
        api.getMerchandisingHistoryF(isPartial, object : Response.Listener<GetMerchandisingHistoryResponse> {
            override fun onResponse(response: GetMerchandisingHistoryResponse?) {
                WSStat.log("get_merchandising_history2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(6, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(6, isPartial)
            }
        })
        AppLog.fd(TAG, "getMerchandisingHistoryF---")
    }

    /**
     * Downloads questionnaires and continues at step 7 in both callbacks.
     */
    @Synchronized
    protected fun getQuestionnairesF(isPartial: Boolean) {
        AppLog.fd(TAG, "getQuestionnairesF+++")
        val start = System.currentTimeMillis()
        api.getQuestionnairesF(isPartial, object : Response.Listener<GetQuestionnairesResponse> {
            override fun onResponse(response: GetQuestionnairesResponse?) {
                WSStat.log("get_questionnaires2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(7, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(7, isPartial)
            }
        })
        AppLog.fd(TAG, "getQuestionnairesF---")
    }

    /**
     * Downloads questionnaire history and continues at step 8, which rebuilds the questionnaire
     * search index.
     */
    @Synchronized
    protected fun getQuestionnairesHistoryF(isPartial: Boolean) {
        AppLog.fd(TAG, "getQuestionnairesHistoryF+++")
        val start = System.currentTimeMillis()
        api.getQuestionnairesHistoryF(isPartial, object : Response.Listener<GetQuestionnairesHistoryResponse> {
            override fun onResponse(response: GetQuestionnairesHistoryResponse?) {
                WSStat.log("get_questionnaires_history2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(8, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(8, isPartial)
            }
        })
        AppLog.fd(TAG, "getQuestionnairesHistoryF---")
    }

    /**
     * Downloads documents and continues at step 9 in both callbacks.
     */
    @Synchronized
    protected fun getDocumentsF(isPartial: Boolean) {
        AppLog.fd(TAG, "getDocumentsF+++")
        val start = System.currentTimeMillis()
        api.getDocumentsF(isPartial, object : Response.Listener<GetDocumentsResponse> {
            override fun onResponse(response: GetDocumentsResponse?) {
                WSStat.log("get_documents2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(9, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(9, isPartial)
            }
        })
        AppLog.fd(TAG, "getDocumentsF---")
    }

    /**
     * Downloads pricebooks and continues at step 10 in both callbacks.
     */
    @Synchronized
    protected fun getPricebooksF(isPartial: Boolean) {
        AppLog.fd(TAG, "getPricebooksF+++")
        val start = System.currentTimeMillis()
        api.getPricebooksF(isPartial, object : Response.Listener<GetPricebooksResponse> {
            override fun onResponse(response: GetPricebooksResponse?) {
                WSStat.log("get_pricebooks2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(10, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(10, isPartial)
            }
        })
        AppLog.fd(TAG, "getPricebooksF---")
    }

    /**
     * Downloads customer equipment and continues at step 11 in both callbacks.
     */
    @Synchronized
    protected fun getCustomerEquipmentF(isPartial: Boolean) {
        AppLog.fd(TAG, "getCustomerEquipmentF+++")
        val start = System.currentTimeMillis()
        api.getCustomerEquipmentF(isPartial, object : Response.Listener<GetCustomerEquipmentResponse> {
            override fun onResponse(response: GetCustomerEquipmentResponse?) {
                WSStat.log("get_customer_equipment2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(11, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(11, isPartial)
            }
        })
        AppLog.fd(TAG, "getCustomerEquipmentF---")
    }

    /**
     * Downloads competitors, passing the current Auth, and continues at step 19. Unlike the
     * earlier getters, its error callback also logs the request error.
     */
    @Synchronized
    protected fun getCompetitorsF(isPartial: Boolean) {
        val start = System.currentTimeMillis()
        api.getCompetitorsF(isPartial, Auth.getInstance(this.baseContext),
                object : Response.Listener<GetCompetitorsResponse> {
                    override fun onResponse(response: GetCompetitorsResponse?) {
                        WSStat.log("get_competitors2", "Total took (ms): " + (System.currentTimeMillis() - start))
                        processJsonStack(19, isPartial)
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(19, isPartial)
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
    }

    /**
     * Downloads product tags, the last getter. It passes 20, which has no case in processJsonStack
     * and therefore ends the download chain.
     */
    @Synchronized
    protected fun getProductTagsF(isPartial: Boolean) {
        val start = System.currentTimeMillis()
        api.getProductTagsF(isPartial, Auth.getInstance(this.baseContext),
                object : Response.Listener<GetProductTagsResponse> {
                    override fun onResponse(response: GetProductTagsResponse?) {
                        WSStat.log("get_customer_tags3", "Total took (ms): " + (System.currentTimeMillis() - start))
                        processJsonStack(20, isPartial)
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(20, isPartial)
                Manager.getInstance()!!.crmConfiguration!!
                        .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
                AppLog.e(error!!)
            }
        })
    }

    /**
     * Downloads warehouse product info and continues at step 17 in both callbacks.
     */
    @Synchronized
    protected fun getWarehouseProductInfoF(isPartial: Boolean) {
        AppLog.fd(TAG, "getWarehouseProductInfoF+++")
        val start = System.currentTimeMillis()
        api.getWarehouseProductInfoF(isPartial, object : Response.Listener<GetWarehouseProductInfoResponse> {
            override fun onResponse(response: GetWarehouseProductInfoResponse?) {
                WSStat.log("get_customer_warehouse2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(17, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(17, isPartial)
            }
        })
        AppLog.fd(TAG, "getWarehouseProductInfoF---")
    }

    /**
     * Downloads the autocomplete and classifier lists and inserts them into the database directly,
     * bypassing the content resolver: emails become MSMAutoComplete rows of type EMAIL, and credit
     * reasons and inventory types become MSMClassificators rows. Either callback continues at 18.
     * The error callback counts a download error but adds nothing to syncError.
     */
    @Synchronized
    protected fun getAutoCompleteDataF(isPartial: Boolean) {
        AppLog.fd(TAG, "getAutoCompleteDataF+++")
        val start = System.currentTimeMillis()
        api.getAutoCompleteDataF(isPartial, this.applicationContext,
                // - success listener
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject?) {

                        WSStat.log("get_email_list2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))

                        try {
                            if (response != null) {
                                val resObj = response.getJSONObject("result")

                                if (resObj != null) {
                                    var i: Int

                                    // work with listener response
                                    val jArr_Emails = resObj.getJSONArray("email_list")
                                    i = 0
                                    while (i < jArr_Emails.length()) {
                                        val tmp_val_emails = ContentValues()
                                        tmp_val_emails.put(MSMAutoComplete.Columns.TYPE, MSMAutoComplete.Type.EMAIL)
                                        tmp_val_emails.put(MSMAutoComplete.Columns.VALUE, jArr_Emails.getJSONObject(i).getString("email"))
                                        DataProvider.getDataBaseAccess(baseContext).insert(MSMAutoComplete.TABLE_NAME, null, tmp_val_emails)
                                        i++
                                    }


                                    val jArr_credit_reasons = resObj.getJSONArray("credit_reasons")
                                    i = 0
                                    while (i < jArr_credit_reasons.length()) {
                                        val tmp_val = ContentValues()
                                        tmp_val.put(MSMClassificators.Columns.TYPE, MSMClassificators.Type.TYPE_CREDIT_REASONS)
                                        // The reason text serves as both key and value, and its
                                        // order comes from the server's "sort" field.
                                        tmp_val.put(MSMClassificators.Columns.KEY, jArr_credit_reasons.getJSONObject(i).getString("reason"))
                                        tmp_val.put(MSMClassificators.Columns.VALUE, jArr_credit_reasons.getJSONObject(i).getString("reason"))
                                        tmp_val.put(MSMClassificators.Columns.SORT, jArr_credit_reasons.getJSONObject(i).getString("sort"))
                                        DataProvider.getDataBaseAccess(baseContext).insert(MSMClassificators.TABLE_NAME, null, tmp_val)
                                        i++
                                    }

                                    // inventory_types
                                    val jarr_inventory_records = resObj.getJSONArray("inventory_types")
                                    i = 0
                                    while (i < jarr_inventory_records.length()) {
                                        val tmp_val = ContentValues()
                                        tmp_val.put(MSMClassificators.Columns.TYPE, MSMClassificators.Type.TYPE_INVENTORY_TYPES)
                                        tmp_val.put(MSMClassificators.Columns.KEY, jarr_inventory_records.getJSONObject(i).getString("type"))
                                        tmp_val.put(MSMClassificators.Columns.VALUE, jarr_inventory_records.getJSONObject(i).getString("type"))
                                        // Inventory types have no order from the server, so each
                                        // one's position in the array becomes its sort value: "0",
                                        // "1" and so on.
                                        tmp_val.put(MSMClassificators.Columns.SORT, i.toString())
                                        DataProvider.getDataBaseAccess(baseContext).insert(MSMClassificators.TABLE_NAME, null, tmp_val)
                                        i++
                                    }
                                }
                            }
                        } catch (jsonException: JSONException) {
                            // A JSONException stops the remaining inserts but keeps rows already
                            // inserted; for example, a missing "inventory_types" array leaves the
                            // emails and credit reasons in place.
                            AppLog.e(jsonException)
                        }

                        processJsonStack(18, isPartial)
                    }
                },
                // error listener
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        syncDownloadErrorCount++
                        processJsonStack(18, isPartial)
                    }
                }
        )
        AppLog.fd(TAG, "getAutoCompleteDataF---")
    }

    /**
     * Downloads customer relations and continues at step 12 in both callbacks.
     */
    @Synchronized
    protected fun getCustomerRelationsF(isPartial: Boolean) {
        AppLog.fd(TAG, "getCustomerRelationsF+++")
        val start = System.currentTimeMillis()
        api.getCustomerRelationsF(isPartial, object : Response.Listener<GetCustomerRelationsResponse> {
            override fun onResponse(response: GetCustomerRelationsResponse?) {
                WSStat.log("get_customer_relations2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(12, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(12, isPartial)
            }
        })
        AppLog.fd(TAG, "getCustomerRelationsF---")
    }

    /**
     * Downloads orders and continues at step 13, which rebuilds the order search index.
     */
    @Synchronized
    protected fun getOrdersF(isPartial: Boolean) {
        AppLog.fd(TAG, "getOrdersF+++")
        val start = System.currentTimeMillis()
        api.getOrdersF(isPartial, object : Response.Listener<GetOrdersResponse> {
            override fun onResponse(response: GetOrdersResponse?) {
                WSStat.log("get_customer_orders2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(13, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(13, isPartial)
            }
        })
        AppLog.fd(TAG, "getOrdersF---")
    }

    /**
     * Downloads discounts and continues at step 14 in both callbacks.
     */
    @Synchronized
    protected fun getDiscountsF(isPartial: Boolean) {
        AppLog.fd(TAG, "getDiscountsF+++")
        val start = System.currentTimeMillis()
        api.getDiscountsF(isPartial, object : Response.Listener<GetDiscountsResponse> {
            override fun onResponse(response: GetDiscountsResponse?) {
                WSStat.log("get_customer_discounts2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(14, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(14, isPartial)
            }
        })
        AppLog.fd(TAG, "getDiscountsF---")
    }

    /**
     * Downloads customer turnovers by category and continues at step 15 in both callbacks.
     */
    @Synchronized
    protected fun getCustomerTurnoversByCategoryF(isPartial: Boolean) {
        AppLog.fd(TAG, "getCustomerTurnoversByCategoryF+++")
        val start = System.currentTimeMillis()
        api.getCustomerTurnoversByCategoryF(isPartial, object : Response.Listener<GetCustomerTurnoversByCategoryResponse> {
            override fun onResponse(response: GetCustomerTurnoversByCategoryResponse?) {
                WSStat.log("get_customer_turnovers_by_category2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(15, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(15, isPartial)
            }
        })
        AppLog.fd(TAG, "getCustomerTurnoversByCategoryF---")
    }

    /**
     * Downloads customer turnovers by product and continues at step 16 in both callbacks.
     */
    @Synchronized
    protected fun getCustomerTurnoversByProductF(isPartial: Boolean) {
        AppLog.fd(TAG, "getCustomerTurnoversByProductF+++")
        val start = System.currentTimeMillis()
        api.getCustomerTurnoversByProductF(isPartial, object : Response.Listener<GetCustomerTurnoversByProductResponse> {
            override fun onResponse(response: GetCustomerTurnoversByProductResponse?) {
                WSStat.log("get_customer_turnovers_by_product2", "Process JSON total took (ms): " + (System.currentTimeMillis() - start))
                processJsonStack(16, isPartial)
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                if (error != null) {
                    syncError += error!!.toString()
                }
                syncDownloadErrorCount++
                processJsonStack(16, isPartial)
            }
        })
        AppLog.fd(TAG, "getCustomerTurnoversByProductF---")
    }

    /**
     * Drops the tables through dropDB2, then calls onCreate with null to rebuild the schema.
     * syncStack calls it before every full archive request.
     */
    fun refreshDB() {
        val db = DataProvider.DatabaseHelper(this.applicationContext)
        db.dropDB2()
        db.onCreate(null)
        AppLog.fd(TAG + "::CleanDataBase", "doInBackground---")
    }


    // :SyncTask /topmost/
    private inner class SyncTask : AsyncTask<Void, Void, Void>() {

        /**
         * Starts a run on the AsyncTask's thread. It clears the shared errors string, holds a
         * partial wake lock and rechecks connectivity; unless another run has already set
         * isSyncing, it marks the run and calls syncStack(99). The wake lock is released when this
         * method returns, while the rest of the run happens later in request callbacks.
         */
        override fun doInBackground(vararg arg0: Void): Void? {
            AppLog.fd(TAG + "::SyncTask", "doInBackground+++")

            // errors lives in the companion object and is shared by every instance, so it must be
            // emptied at the start of each run.
            errors = ""

            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag")
            wl.acquire()

            try {
                // thrown and caught at once; the sync starts in the handler
                throw NullPointerException("Acme Internetas (Sinchronizacijos pradzia)")
            } catch (ignored: NullPointerException) {

                if (!AppNetwork.isNetworkAvailable(this@SyncService.applicationContext)
                        && !AppNetwork.isWifi(this@SyncService.applicationContext)
                        && !AppNetwork.isMobileNetwork(this@SyncService.applicationContext)) {
                    AppLog.fd(TAG + "::SyncTask", "NETWORK CONNECTIVITY is not present! Abort sync.")
                    // Without any connection, the run ends at once through syncFinished, which
                    // also clears isSyncInProgress.
                    this@SyncService.syncFinished(false)
                } else {
                    // The lock is released on this early return too, so every path out of the
                    // method releases it once.
                    if (this@SyncService.isSyncing) {
                        wl.release()
                        return null
                    }
                    this@SyncService.isSyncing = true
                    this@SyncService.syncStack(99)
                }
                wl.release()
                AppLog.fd(TAG + "::SyncTask", "doInBackground---")
                return null
            }

        }
    }


    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    // :DownloadFileFromURL /asynctask/
    inner class DownloadFileFromURL(private val mFileToDownload: String, private val mIsPartialData: Boolean) :
            AsyncTask<Void, Void, String>() {
        /**
         * Set by doInBackground when anything fails, and read in onPostExecute to choose between
         * ending the run and starting the download chain.
         */
        private var mError: Boolean = false
        private var mErrorText: String? = null

        override fun onPreExecute() {
            super.onPreExecute()
            mError = false
            mErrorText = ""
            AppLog.fd(TAG + "::DownloadFileFromURL", "onPreExecute")
        }

        /**
         * Clears the sync data folder, downloads the archive into it as msa.zip and unpacks it
         * there. Any exception from the download or the unzip is recorded in mError and mErrorText
         * rather than thrown.
         */
        override fun doInBackground(vararg arg0: Void): String? {
            AppLog.fd(TAG + "::DownloadFileFromURL", "doInBackground+++")
            try {
                try {
                    // A failed delete is only logged; the download still goes ahead into whatever
                    // is left of the folder.
                    AppFile.deleteRecursive(Globals.SYNC_DATA_FILE_PATH)
                } catch (ex: Exception) {
                    AppLog.fd(TAG, ex.message ?: "")
                }

                val target = Globals.SYNC_DATA_FILE_PATH
                target.mkdirs()

                try {
                    val folderSubpaths = target.path + File.separator + "msa.zip"

                    val urlDest = URL(mFileToDownload)
                    // The cast succeeds only for an HTTPS URL; any other scheme throws here and is
                    // recorded as a download error.
                    val conn = urlDest.openConnection() as HttpsURLConnection
                    conn.connect()

                    // The bytes are read through a stream opened from the URL itself, while conn
                    // is connected before the copy and disconnected in the finally block.
                    try {
                        // download the file
                        BufferedInputStream(urlDest.openStream(), 8192).use { input ->
                            FileOutputStream(folderSubpaths).use { output ->
                                val data = ByteArray(1024)
                                // read returns -1 at the end of the stream, so the loop copies
                                // chunks of up to 1024 bytes until then.
                                var count = input.read(data)
                                while (count > -1) {
                                    output.write(data, 0, count)
                                    count = input.read(data)
                                }

                                output.flush()
                            }
                        }
                    } finally {
                        conn.disconnect()
                    }

                    val archiveFile = File(folderSubpaths)

                    // The archive is unpacked into the same folder that holds it.
                    unzip(archiveFile, target)
                } catch (ex: Exception) {
                    AppLog.fd(TAG, ex.message ?: "")

                    mError = true
                    mErrorText = ex.message
                }

            } catch (ex: Exception) {
                AppLog.fd(TAG, ex.message ?: "")
                mError = true
                mErrorText = ex.message
            }

            AppLog.fd(TAG + "::DownloadFileFromURL", "doInBackground---")
            return null
        }

        /**
         * On failure, the error text is appended to errors and the run ends through
         * processJsonStack(99). Otherwise, the download chain starts at step 0 with the partial
         * flag given to the constructor.
         */
        override fun onPostExecute(result: String?) {
            AppLog.fd(TAG + "::DownloadFileFromURL", "onPostExecute")
            if (mError) {
                errors += mErrorText
                processJsonStack(99, false)
            } else {
                processJsonStack(0, mIsPartialData)
            }
        }

        /**
         * Unzip a file to a given target directory.
         * @param zipFile A ZIP file.
         * @param targetDirectory The directory to extract the ZIP file to
         */
        @Throws(IOException::class)
        fun unzip(zipFile: File, targetDirectory: File) {
            // Extracts each entry in turn. It creates parent folders as needed, creates directory
            // entries and then skips them, and copies file entries in 8192-byte chunks. Any
            // problem is thrown to the caller as an IOException.
            val zis = ZipInputStream(
                    BufferedInputStream(FileInputStream(zipFile)))
            try {
                // The separator is appended so that a sibling folder whose name merely starts with
                // the target's name cannot pass the prefix test below. Example: with target
                // /data/sync, an entry named ../syncx/a resolves to /data/syncx/a, which does not
                // start with /data/sync/ and is rejected.
                val targetPath = targetDirectory.canonicalPath + File.separator
                var ze: ZipEntry? = zis.nextEntry
                val buffer = ByteArray(8192)
                while (ze != null) {
                    val file = File(targetDirectory, ze.name)
                    // entries must stay inside the target directory
                    if (!file.canonicalPath.startsWith(targetPath)) {
                        throw FileNotFoundException("Entry is outside of the target directory: " + ze.name)
                    }
                    val dir = if (ze.isDirectory) file else file.parentFile
                    // mkdirs is called only when the folder is missing, so an existing folder is
                    // not treated as an error.
                    if (!dir.isDirectory && !dir.mkdirs()) {
                        throw FileNotFoundException("Failed to ensure directory: " +
                                dir.absolutePath)
                    }
                    if (ze.isDirectory) {
                        ze = zis.nextEntry
                        continue
                    }
                    val fout = FileOutputStream(file)
                    try {
                        var count = zis.read(buffer)
                        while (count != -1) {
                            fout.write(buffer, 0, count)
                            count = zis.read(buffer)
                        }
                    } finally {
                        // Even when the copy throws, this finally block closes the output, closes
                        // the entry and fetches the next one; the outer finally block then closes
                        // the stream.
                        fout.close()
                        zis.closeEntry()
                        ze = zis.nextEntry
                    }
                }
            } finally {
                zis.closeEntry()
                zis.close()
            }
        }
    }

    /**
     * Holds the intent keys, action names, flag-list positions and shared errors string used by
     * the service and its callers, plus the helpers that start the service and clear the cache.
     */
    companion object {
        const val TAG = "SyncService"
        var SENDER_KEY = "lt.cyvania.mobilesalesman.SENDER"
            private set
        /**
         * Carries an Int mode, MODE_FULL_SYNC or MODE_SEND_ONLY, which onHandleIntent reads into
         * ACTION_MODE.
         */
        var MODE_KEY = "lt.cyvania.mobilesalesman.MODE_SEND_ONLY"
            private set
        /**
         * startSync adds this for a log-out send; onHandleIntent only logs it.
         */
        var LOGOUT_OPERATION = "lt.cyvania.mobilesalesman.LOGOUT_OPERATION"
            private set

        /**
         * The mode used when the intent has no MODE_KEY extra; in this mode syncStack always
         * downloads after the uploads.
         */
        val MODE_FULL_SYNC = 0
        var MODE_SEND_ONLY = 1
            private set

        var ACTION_SYNC_STARTED = "lt.cyvania.mobilesalesman.ACTION_SYNC_STARTED"
            private set
        /**
         * syncFinished sends this globally with the HasError extra, and locally after an
         * error-free run; onHandleIntent also sends it locally when offline.
         */
        var ACTION_SYNC_COMPLETED = "lt.cyvania.mobilesalesman.ACTION_SYNC_COMPLETED"
            private set
        /**
         * Sent locally instead of ACTION_SYNC_COMPLETED when either error counter is above zero.
         */
        var ACTION_SYNC_ERROR_OCCURRED = "lt.cyvania.mobilesalesman.ACTION_SYNC_ERROR_OCCURRED"
            private set
        /**
         * Sent both globally and locally when checkCanSend refuses the run.
         */
        var ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL = "lt.cyvania.mobilesalesman.ACTION_SYNC_NOT_ATTEMPTED_WEAK_INTERNET"
            private set

        // indexes of the flags in the "sync_order_list" extra
        var SYNC_EVERYTHING_PARAM_IDX = 0

        var DOWNLOAD_DOCUMENTS_PARAM_IDX = 5
        var FORCE_SYNC_PARAM_IDX = 6
        var ONLY_SEND_OUT_PARAM_IDX = 7
        var ONLY_DOWNLOAD_CHANGES_PARAM_IDX = 8
        /**
         * The flag readers index up to position 8, so a flag list shorter than this count makes
         * them throw.
         */
        var SYNC_PARAM_NUMBER = 9

        /**
         * Collects the user-facing error text for a run. SyncTask clears it; failed orders, failed
         * archive requests and failed archive downloads append to it; syncFinished may replace it
         * with a fixed message and tests it for the HasError extra. Because it sits in the
         * companion object, it is shared across instances.
         */
        var errors = ""

        /**
         * Starts Sync data service via intent
         * @param ctx
         * @param sndrNm
         * @param isSendOnly
         * @param onLogout
         */
        private fun startSync(ctx: Context, sndrNm: String, isSendOnly: Boolean, onLogout: Boolean) {
            // Starts the service unless auto sync is disabled and this is not a log-out. Missing
            // connectivity only shows a toast: the intent is still sent, and onHandleIntent then
            // reports completion without syncing.
            AppLog.fd("SyncService::startSync (3x3x3)", "initiator: " + sndrNm)
            // Nothing starts when auto sync is disabled in the config, except the send before a
            // log out, whose screen waits for the result.
            if (onLogout || CRMConfig.getInstance(ctx).canAutoSyncData()) {
                if (!AppNetwork.isNetworkAvailable(ctx)
                        && !AppNetwork.isWifi(ctx)
                        && !AppNetwork.isMobileNetwork(ctx)) {
                    Toast.makeText(ctx, ctx.resources.getString(R.string.ui_toast_sync_data_no_internet),
                            Toast.LENGTH_LONG).show()
                }
                val intent = Intent(ctx, SyncService::class.java)
                // Extras are added only for true flags, so an intent without MODE_KEY falls back
                // to MODE_FULL_SYNC in onHandleIntent.
                if (isSendOnly) run { intent.putExtra(MODE_KEY, MODE_SEND_ONLY) }
                if (onLogout) run { intent.putExtra(LOGOUT_OPERATION, true) }
                intent.putExtra(SENDER_KEY, sndrNm)

                ctx.startService(intent)
            }
        }

        /**
         * Always requests send-only mode with no flag list attached, so the run ends after the
         * uploads in syncStack's final branch.
         */
        fun startSyncSendOnly(ctx: Context, sndrNm: String, isLogout: Boolean) {
            SyncService.startSync(ctx, sndrNm, true, isLogout)
        }

        /**
         * Deletes the app cache folder, including the folder itself, and ignores any failure, so a
         * partly cleared cache never stops the run.
         */
        fun deleteCache(context: Context) {
            try {
                val dir = context.cacheDir
                deleteDir(dir)
            } catch (e: Exception) {
            }

        }

        /**
         * Deletes depth-first and stops at the first child that cannot be deleted, returning false
         * and leaving the remaining entries in place. A null or nonexistent path returns false. If
         * list() returns null, the resulting exception is absorbed by deleteCache.
         */
        fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
                return dir.delete()
            } else return if (dir != null && dir.isFile) {
                dir.delete()
            } else {
                false
            }
        }
    }
}
