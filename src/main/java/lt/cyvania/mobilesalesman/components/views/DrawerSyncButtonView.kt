/*
 * Shows a drawer button that starts a sync through SyncService and shows its progress and result.
 * Tapping the container either starts a fixed sync at once or opens a checkbox dialog, depending
 * on a CRMConfig flag. Each choice becomes a list of 0/1 flags, one per SyncService parameter
 * index, which goes through updateGcmAndSync into startSync. startSync shows a progress dialog,
 * spins the icon, registers mSyncReceiver and starts the service. The receiver ends the sync
 * through stopSync, which calls releaseSync to undo that dialog, receiver and animation;
 * onDetachedFromWindow does the same when a sync is still running.
 */
package lt.cyvania.mobilesalesman.components.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.components.dialogs.DownloadFilesDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.components.factories.GcmBuilder
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork

class DrawerSyncButtonView : LinearLayout {
    var container: RelativeLayout? = null
    /**
     * Needed only by startDownloadDocuments, so setActivity must be called before a sync that only
     * downloads documents, or the !! there throws.
     */
    private var mActivity: Activity? = null
    private var time: TextView? = null
    private var icon: ImageView? = null
    private var lastSyncTimestamp: Long = 0
    /**
     * Set to true in startSync and back to false in releaseSync; while it is true, startSync does
     * nothing, so a second tap cannot start an overlapping sync.
     */
    private var isSyncInProgress = false
    private var mContext: Context? = null
    private var wrapper: LinearLayout? = null
    /**
     * The checkbox dialog built by initDialog; enableStartSyncAction and enableSyncOption
     * dereference it, so they work only after initDialog has run.
     */
    private var mDialog: Dialog? = null
    /**
     * Holds SyncService.SYNC_PARAM_NUMBER checkboxes, where array index idx is the view with id
     * "sync_item_checkbox<idx>", so an index here equals a SyncService parameter index.
     */
    private var mCheckBoxArray: Array<CheckBox?>? = null
    private var mOnClickListener: View.OnClickListener? = null
    private var downloadDocuments = false
    /**
     * The progress dialog from startSync; releaseSync dismisses it with !!, so it must be created
     * before any path can reach releaseSync.
     */
    private var alertDialog: AlertDialog? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Synchronized on this view instance; it needs mContext, so it works only after init has
     * stored the context.
     */
    @Synchronized
    internal fun getSettings(): Settings {
        return Settings.getInstance(mContext!!)
    }

    /**
     * Every constructor calls this, so each inflation path wires the click handler and the time
     * label in the same way.
     */
    private fun init(context: Context) {
        mContext = context
        wrapper = View.inflate(mContext, R.layout.nav_drawer_sync, this) as LinearLayout
        container = wrapper!!.findViewById(R.id.sync_container)
        time = container!!.findViewById(R.id.sync_time)
        icon = container!!.findViewById(R.id.sync_icon)
        container!!.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                // With the sync table disabled, the list is SYNC_PARAM_NUMBER zeros with a 1 at
                // index 6, which needs SYNC_PARAM_NUMBER above 6. Index 6 is not below 5, not 5
                // and not 7, so startSync runs a sync in MODE_FULL_SYNC with this list.
                if (!CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.ENABLE_SYNC_TABLE)) {
                    val syncItemList = ArrayList<Int>()
                    for (idx in 0 until SyncService.SYNC_PARAM_NUMBER) {
                        syncItemList.add(0)
                    }
                    syncItemList[6] = 1
                    updateGcmAndSync(syncItemList)
                } else {
                    initDialog()
                }
            }
        })
        // Property initializers run before the constructor body, so lastSyncTimestamp is still 0
        // here and the label shows the never-synced text until stopSync writes a time.
        if (lastSyncTimestamp > 0) {
            time!!.text = ""
        } else {
            time!!.setText(R.string.sync_time_never)
        }
    }

    /**
     * Checks for a network before anything else. Without one it shows an alert and never reaches
     * startSync. A GCM setup failure is only logged, so the sync still starts.
     */
    internal fun updateGcmAndSync(syncItemList: ArrayList<Int>?) {
        AppLog.fd(TAG, "updateGcmAndSync+++")
        if (AppNetwork.isNetworkAvailable(mContext!!)) {
            if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.GENERAL_RECEIVE_GCM)) {
                try {
                    GcmBuilder(mContext!!).init(mContext!!)
                } catch (e: Exception) {
                    AppLog.e("GCM services are disabled or not supported!")
                }
            }

            if (syncItemList != null) {
                startSync(syncItemList)
            } else {
                startSync(null)
            }
        } else {
            DialogFactory.getSimpleAlert(
                getContext(),
                resources.getString(R.string.ui_alert_no_internet_title),
                resources.getString(R.string.ui_alert_no_internet_message)
            ).show()
        }
        AppLog.fd(TAG, "updateGcmAndSync---")
    }

    /**
     * Sets the mode from the flag list. Any 1 below index 5 makes onlyDownload true, and a 1 at
     * index 7 picks MODE_SEND_ONLY. For example, 1 at index 5 only goes to startDownloadDocuments
     * with no progress dialog or receiver, while 1 at indexes 2 and 5 runs a full sync. A null
     * list, as sent by the retry button, runs a full sync without the "sync_order_list" extra.
     */
    fun startSync(syncItemList: ArrayList<Int>?) {
        AppLog.fd(TAG, "startSync+++")
        if (!isSyncInProgress) {
            var onlyDownload = false
            var onlySendItems = false
            if (syncItemList != null) {
                val len = syncItemList.size
                for (i in 0 until len) {
                    if (syncItemList[i] > 0) {
                        if (i < 5) {
                            onlyDownload = true
                        }
                        if (i == 7) {
                            onlySendItems = true
                        }
                    }
                }
                // Only the document download option (index 5) was chosen
                if (!onlyDownload && syncItemList[5] > 0) {
                    startDownloadDocuments()
                    return
                }
            }
            alertDialog = DialogFactory.getProgressBarDialog(
                mContext!!,
                R.string.sync_progress_title,
                R.string.sync_progress_comment
            )
            alertDialog!!.show()
            lastSyncTimestamp = TimeHelper.nowTime - 1200
            time!!.setText(R.string.sync_time_in_progress)
            val rotation = AnimationUtils.loadAnimation(mContext, R.anim.center_rotation)
            icon!!.startAnimation(rotation)
            isSyncInProgress = true
            val i = IntentFilter()
            i.addAction(SyncService.ACTION_SYNC_COMPLETED)
            i.addAction(SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL)
            // This registration is undone by releaseSync; without it the receiver would stay
            // registered on mContext after the sync ends.
            mContext!!.registerReceiver(mSyncReceiver, i)
            val si = Intent(mContext, SyncService::class.java)
            if (onlySendItems) {
                si.putExtra(SyncService.MODE_KEY, SyncService.MODE_SEND_ONLY)
            } else {
                si.putExtra(SyncService.MODE_KEY, SyncService.MODE_FULL_SYNC)
            }
            if (syncItemList != null) {
                // The list goes to the service unchanged, so its positions must keep matching
                // SyncService's parameter indexes.
                si.putIntegerArrayListExtra("sync_order_list", syncItemList)
            }
            si.putExtra(SyncService.SENDER_KEY, "DrawerSyncButton")
            mContext!!.startService(si)
        }
        AppLog.fd(TAG, "startSync---")
    }

    /**
     * Handles the two actions registered in startSync. A partial wake lock is held while the
     * broadcast is handled and released at the end.
     */
    private val mSyncReceiver = object : BroadcastReceiver() {
        @SuppressLint("WakelockTimeout")
        override fun onReceive(context: Context, intent: Intent) {
            val intentAction = intent.action
            val errorMessages = SyncService.errors
            val hasError = intent.getBooleanExtra("HasError", false)
            AppLog.d("95x hasError -> $hasError")
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MSAWakelockTag")
            wakeLock.acquire()
            // On error it shows a dialog whose repeat button calls startSync(null), which is a
            // full sync. It then calls stopSync(true) right away, so the dialog shows after the
            // progress UI is gone.
            if (hasError) {
                AlertDialog.Builder(getContext())
                    .apply {
                        setTitle("Klaida atnaujinant duomenis!")
                        setMessage("Klaidos:\n$errorMessages")
                        setPositiveButton(R.string.sync_repeat, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                startSync(null)
                            }
                        })
                        setNegativeButton(R.string.sync_error_dismiss, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, i: Int) {
                                dialog.dismiss()
                            }
                        })
                    }
                    .create()
                    .show()
                stopSync(true)
            }
            // A completed broadcast that carries an error does not reach stopSync a second time. A
            // weak-signal broadcast does, so an error with that action runs releaseSync twice.
            if (intentAction == SyncService.ACTION_SYNC_COMPLETED && !hasError) {
                stopSync(false)
                if (getSettings().updateApkWifiOnly() && AppNetwork.isWifi(getContext())) {
                    getSettings().updateApkWifiOnly()
                }
            } else if (intentAction == SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL) {
                stopSync(true)
            }
            wakeLock.release()
        }
    }

    /**
     * Both outcomes go through releaseSync first. Only a success updates lastSyncTimestamp and
     * writes the finish time into the label.
     */
    fun stopSync(errorOccured: Boolean) {
        AppLog.fd(TAG, "stopSync+++")
        // stopSync is only reached through the receiver that startSync registers.
        releaseSync()

        if (errorOccured) {
            Toast.makeText(getContext(), R.string.sync_not_attempted, Toast.LENGTH_LONG).show()
            time!!.setText(R.string.sync_not_attempted)
        } else {
            Toast.makeText(getContext(), R.string.sync_completed, Toast.LENGTH_LONG).show()
            lastSyncTimestamp = TimeHelper.nowTime
            // SimpleDateFormat uses the device's default locale and time zone, so the label shows
            // local time, such as 2000-01-31 14:05:09.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val dateString = formatter.format(Date())
            time!!.text = dateString
        }
        AppLog.fd(TAG, "stopSync---")
    }

    /**
     * Ends the shown progress of a sync: the dialog, the receiver and the icon's animation. The
     * progress dialog is created in startSync before the receiver is registered, so it exists
     * whenever a sync is in progress.
     */
    private fun releaseSync() {
        isSyncInProgress = false
        alertDialog!!.dismiss()

        // This can run after the receiver has already been unregistered, for example when an
        // error broadcast also carries the weak-signal action. The failing unregister is only
        // logged.
        try {
            mContext!!.unregisterReceiver(mSyncReceiver)
        } catch (e: Exception) {
            AppLog.e(e)
        }
        icon!!.clearAnimation()
    }

    /**
     * Releases the sync so the receiver and the progress dialog do not outlive the view. It calls
     * releaseSync rather than stopSync, so no toast is shown and the label is left as it is.
     */
    override fun onDetachedFromWindow() {
        if (isSyncInProgress) {
            releaseSync()
        }
        super.onDetachedFromWindow()
    }

    fun setActivity(activity: Activity) {
        mActivity = activity
    }

    /**
     * Opens DownloadFilesDialog through mActivity's fragment manager only when AppDB reports
     * documents for this user; otherwise it shows a warning toast.
     */
    fun startDownloadDocuments() {
        if (AppDB.userHasDocumentsToDownload(getContext())) {
            DownloadFilesDialog.showDialog(mActivity!!.fragmentManager)
        } else {
            Toast.makeText(getContext(), R.string.warning_no_user_documents, Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Disabling sets the positive button to GONE, so it takes up no space in the dialog until it
     * is enabled again.
     */
    private fun enableStartSyncAction(enbl: Boolean) {
        if (enbl) {
            mDialog!!.findViewById<View>(R.id.button_positive).isClickable = true
            mDialog!!.findViewById<View>(R.id.button_positive).isEnabled = true
            mDialog!!.findViewById<View>(R.id.button_positive).visibility = View.VISIBLE
        } else {
            mDialog!!.findViewById<View>(R.id.button_positive).isClickable = false
            mDialog!!.findViewById<View>(R.id.button_positive).isEnabled = false
            mDialog!!.findViewById<View>(R.id.button_positive).visibility = View.GONE
        }
    }

    /**
     * When enabling, noChng true keeps the box's checked state and false clears it; disabling
     * always clears it. Either way the box ends up with mOnClickListener attached again.
     */
    private fun enableSyncOption(idx: Int, enbl: Boolean, noChng: Boolean) {
        if (enbl) {
            mCheckBoxArray!![idx]!!.setOnClickListener(null)
            if (!noChng) mCheckBoxArray!![idx]!!.isChecked = false
            mCheckBoxArray!![idx]!!.isEnabled = true
            mCheckBoxArray!![idx]!!.setOnClickListener(mOnClickListener)
        } else {
            mCheckBoxArray!![idx]!!.setOnClickListener(null)
            mCheckBoxArray!![idx]!!.isChecked = false
            mCheckBoxArray!![idx]!!.isEnabled = false
            mCheckBoxArray!![idx]!!.setOnClickListener(mOnClickListener)
        }
    }

    /**
     * Casts mContext to Activity, so the dialog can be opened only when this view was created with
     * an Activity context.
     */
    private fun initDialog() {
        AppLog.fd(TAG, "initDialog+++")
        mDialog =
                Dialog(mContext as Activity, R.style.Dialog_Theme_MobileSalesman)
        mDialog!!.setContentView(R.layout.dialog_sync_items)

        // The start button stays hidden until a checkbox is checked, which mOnClickListener
        // handles.
        mDialog!!.findViewById<View>(R.id.button_positive).isClickable = false
        mDialog!!.findViewById<View>(R.id.button_positive).isEnabled = false
        mDialog!!.findViewById<View>(R.id.button_positive).visibility = View.GONE

        mCheckBoxArray = arrayOfNulls(SyncService.SYNC_PARAM_NUMBER)

        // A config value of "0" hides checkbox8 or checkbox5. They stay in mCheckBoxArray and are
        // still read by the positive button, but in the unchecked state they keep by being hidden.
        if (CRMConfig.getInstance(mContext!!).getString(CRMConfig.Params.DATA_SYNC_PARTIAL_ENABLE) == "0") {
            mDialog!!.findViewById<View>(
                resources.getIdentifier(
                    "sync_item_checkbox8",
                    "id", mContext!!.packageName
                )
            ).visibility = View.GONE
        }
        if (CRMConfig.getInstance(mContext!!).getString(CRMConfig.Params.DATA_SYNC_DOC_DNLD_ENABLE) == "0") {
            mDialog!!.findViewById<View>(
                resources.getIdentifier(
                    "sync_item_checkbox5",
                    "id", mContext!!.packageName
                )
            ).visibility = View.GONE
        }

        // Runs after each checkbox click. The start button is shown when any box is checked.
        // Send-only, force sync and download-changes each exclude the other four options, checked
        // in that order of priority. Sync-everything and download-documents may be combined. With
        // none checked, all five are enabled and cleared.
        mOnClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                // Stops at the first checked box; if none is found, the last pass leaves the
                // button disabled.
                for (idx in 0 until SyncService.SYNC_PARAM_NUMBER) {
                    if ((mDialog!!.findViewById<View>(
                            resources.getIdentifier(
                                "sync_item_checkbox" + idx,
                                "id", mContext!!.packageName
                            )
                        ) as CheckBox).isChecked
                    ) {
                        enableStartSyncAction(true)
                        break
                    } else {
                        enableStartSyncAction(false)
                    }
                }

                if (mCheckBoxArray!![SyncService.ONLY_SEND_OUT_PARAM_IDX]!!.isChecked) {
                    enableSyncOption(SyncService.SYNC_EVERYTHING_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.DOWNLOAD_DOCUMENTS_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.FORCE_SYNC_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.ONLY_DOWNLOAD_CHANGES_PARAM_IDX, false, false)
                } else if (mCheckBoxArray!![SyncService.FORCE_SYNC_PARAM_IDX]!!.isChecked) {
                    enableSyncOption(SyncService.SYNC_EVERYTHING_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.DOWNLOAD_DOCUMENTS_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.ONLY_SEND_OUT_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.ONLY_DOWNLOAD_CHANGES_PARAM_IDX, false, false)
                } else if (mCheckBoxArray!![SyncService.ONLY_DOWNLOAD_CHANGES_PARAM_IDX]!!.isChecked) {
                    enableSyncOption(SyncService.SYNC_EVERYTHING_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.DOWNLOAD_DOCUMENTS_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.ONLY_SEND_OUT_PARAM_IDX, false, false)
                    enableSyncOption(SyncService.FORCE_SYNC_PARAM_IDX, false, false)
                } else {
                    if (mCheckBoxArray!![SyncService.SYNC_EVERYTHING_PARAM_IDX]!!.isChecked) {
                        enableSyncOption(SyncService.ONLY_DOWNLOAD_CHANGES_PARAM_IDX, false, false)
                        enableSyncOption(SyncService.DOWNLOAD_DOCUMENTS_PARAM_IDX, true, true)
                        enableSyncOption(SyncService.ONLY_SEND_OUT_PARAM_IDX, false, false)
                        enableSyncOption(SyncService.FORCE_SYNC_PARAM_IDX, false, false)
                    } else if (mCheckBoxArray!![SyncService.DOWNLOAD_DOCUMENTS_PARAM_IDX]!!.isChecked) {
                        enableSyncOption(SyncService.ONLY_DOWNLOAD_CHANGES_PARAM_IDX, false, false)
                        enableSyncOption(SyncService.SYNC_EVERYTHING_PARAM_IDX, true, true)
                        enableSyncOption(SyncService.ONLY_SEND_OUT_PARAM_IDX, false, false)
                        enableSyncOption(SyncService.FORCE_SYNC_PARAM_IDX, false, false)
                    } else {
                        enableSyncOption(SyncService.ONLY_SEND_OUT_PARAM_IDX, true, false)
                        enableSyncOption(SyncService.SYNC_EVERYTHING_PARAM_IDX, true, false)
                        enableSyncOption(SyncService.DOWNLOAD_DOCUMENTS_PARAM_IDX, true, false)
                        enableSyncOption(SyncService.FORCE_SYNC_PARAM_IDX, true, false)
                        enableSyncOption(SyncService.ONLY_DOWNLOAD_CHANGES_PARAM_IDX, true, false)
                    }
                }
            }
        }

        // Fills the array and attaches the listener, which was created above, so every box shares
        // the same rules.
        for (idx in 0 until SyncService.SYNC_PARAM_NUMBER) {
            mCheckBoxArray!![idx] = mDialog!!.findViewById<View>(
                resources.getIdentifier(
                    "sync_item_checkbox" + idx, "id",
                    mContext!!.packageName
                )
            ) as CheckBox
            mCheckBoxArray!![idx]!!.setOnClickListener(mOnClickListener)
        }

        // Builds one 0/1 entry per index in index order, so list position equals parameter index.
        // For example, checkbox0 and checkbox5 checked give 1 at 0 and 5, so startSync sees
        // onlyDownload and runs a full sync. The dialog is dismissed after the sync is requested.
        mDialog!!.findViewById<View>(R.id.button_positive)
            .setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    downloadDocuments = false
                    val syncItemList = ArrayList<Int>()
                    for (idx in 0 until SyncService.SYNC_PARAM_NUMBER) {
                        if ((mDialog!!.findViewById<View>(
                                resources.getIdentifier(
                                    "sync_item_checkbox" + idx,
                                    "id", mContext!!.packageName
                                )
                            ) as CheckBox).isChecked
                        ) {
                            syncItemList.add(1)
                            if (idx == SyncService.DOWNLOAD_DOCUMENTS_PARAM_IDX) {
                                downloadDocuments = true
                            }
                        } else {
                            syncItemList.add(0)
                        }
                        AppLog.d("DIALOG_DEBUG syncItemList[$idx]: ${syncItemList[idx]}")
                    }
                    updateGcmAndSync(syncItemList)
                    mDialog!!.dismiss()
                }
            })

        // Closes the dialog without building a list or starting a sync.
        mDialog!!.findViewById<View>(R.id.button_negative)
            .setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    mDialog!!.dismiss()
                }
            })

        mDialog!!.show()
        AppLog.fd(TAG, "initDialog---")
    }

    companion object {
        /**
         * Tag for the AppLog.fd entry and exit lines that mark each public step.
         */
        private val TAG = DrawerSyncButtonView::class.java.simpleName
    }
}
