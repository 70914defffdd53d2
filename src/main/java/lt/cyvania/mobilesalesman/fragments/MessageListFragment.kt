/*
 * Shows stored messages in a list that a cursor loader fills, filtered by a search query and by
 * two header spinners for date and status. Resume, a local broadcast, a new query text or a new
 * spinner choice restarts the loader. Its result replaces the adapter's contents while a loading
 * view is shown. The refresh menu item fetches messages from the web service and spins an action
 * view until the response or error arrives. It then reloads the list and rebuilds the fragment by
 * detaching and attaching it. Mark all as read updates each row through the content resolver and
 * then does the same reload.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.LoaderManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner

import com.android.volley.Response

import java.util.ArrayList

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.MessagesAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.loaders.MessagesCursorLoader
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.models.GetMessagesResponse
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork

/**
 * Fragment for [MSMMessage]s list
 */
class MessageListFragment : BaseFragment(), FragmentNavigationInterface, SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {
    /**
     * Stops a second refresh from starting: startAnimation sets it and stopAnimation clears it.
     */
    protected var isRefreshInProgress = false
    private var messageList: ListView? = null
    private var mLoadingView: View? = null
    private var vNoData: View? = null
    private var mAdapter: MessagesAdapter? = null
    /**
     * Filters handed to MessagesCursorLoader when it is created; for the spinners, null means the
     * first entry (position 0) is chosen.
     */
    private var searchQuery: String? = null
    private var dateSelected: String? = null
    private var statusSelected: String? = null


    /**
     * Registered only between onResume and onPause, so a broadcast that arrives while the screen
     * is paused does not reload the list.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateListView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_message_list, container, false)

        mLoadingView = view.findViewById(R.id.empty)
        vNoData = view.findViewById(R.id.no_data)

        messageList = view.findViewById(R.id.list_messages) as ListView
        // Needs parent to be set before the view is created; a null parent throws here.
        mAdapter = MessagesAdapter(parent!!.activity, R.layout.list_item_messages, ArrayList())
        messageList!!.adapter = mAdapter

        // Clicking a row only logs; it opens nothing.
        messageList!!.setOnItemClickListener { _, _, _, _ -> AppLog.d("A message has been clicked!") }

        setSpinners(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so changes made while the screen was away show up.
        updateListView()

        if (parent != null && actionBar != null) {
            parent!!.setAbTitleRes(R.string.ab_fragment_title_messages, 0)
        }

        LocalBroadcastManager.getInstance(activity.baseContext).registerReceiver(mMessageReceiver,
                IntentFilter(MSMMessage.INTENT_FILTER))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity.baseContext).unregisterReceiver(mMessageReceiver)
    }

    override fun onDetach() {
        super.onDetach()
        handler = null
    }

    override fun goBack() {
        navigationInterface!!.toPreviousFragment()
    }

    override fun goForward() {
        navigationInterface!!.toNextFragment()
    }

    override fun moveUp() {
        navigationInterface!!.toTopFragment()
    }

    private fun updateListView() {
        // onCreateLoader reads the current filters only when a loader is built, so an existing
        // loader is restarted rather than reused. For example, after the date spinner changes,
        // initLoader would hand back the old result.
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_MESSAGES) != null) {
            loaderManager.restartLoader(CURSOR_LOADER_MESSAGES, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_MESSAGES, null, this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        createSearchView(menu, inflater, this)

        inflater.inflate(R.menu.message_list_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        Log.e(TAG, "onPrepareOptionsMenu in messageListFragment was called")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
            }
            // Refreshes only when a network is available and no refresh is already running;
            // without a network, an alert is shown instead.
            R.id.menu_refresh_messages ->
                if (AppNetwork.isNetworkAvailable(activity)) {
                    if (!isRefreshInProgress) {
                        refreshData(item)
                    }
                } else {
                    DialogFactory.getSimpleAlert(activity, getString(R.string.ui_alert_no_internet_title),
                            getString(R.string.ui_alert_no_internet_message)).show()
                }
            R.id.menu_mark_all_as_read ->
                markAllAsRead()

        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    fun startAnimation(refreshItem: MenuItem) {
        isRefreshInProgress = true

        val mInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val imageView = mInflater.inflate(R.layout.action_refresh, null) as ImageView
        val rotation = AnimationUtils.loadAnimation(activity, R.anim.center_rotation)
        // Spins until stopAnimation clears the animation and removes the action view.
        rotation.repeatCount = Animation.INFINITE
        imageView.startAnimation(rotation)

        refreshItem.actionView = imageView
    }

    fun stopAnimation(refreshItem: MenuItem) {
        isRefreshInProgress = false

        // Expects startAnimation to have set an action view on this same item first.
        refreshItem.actionView.clearAnimation()
        refreshItem.actionView = null

        reloadFragment()
    }

    protected fun refreshData(item: MenuItem) {
        startAnimation(item)

        // The messages stored before the request are removed only when it succeeds, after the
        // received ones are saved, so a failed request leaves the list as it was.
        val lastStoredId = DatabaseUtils.longForQuery(DataProvider.getDataBaseAccess(activity),
                "SELECT IFNULL(MAX(${MSMMessage.Columns._ID}), 0) FROM ${MSMMessage.TABLE_NAME}", null)

        // On success, only rows whose id is at most lastStoredId are deleted. With stored ids 1 to
        // 5, lastStoredId is 5, and rows with higher ids remain. On an empty table the query
        // yields 0.
        Api.getInstance(mContext!!).getMessages(Response.Listener<GetMessagesResponse> {
            response ->
            DataProvider.getDataBaseAccess(mContext!!).delete(MSMMessage.TABLE_NAME, "${MSMMessage.Columns._ID} <= ?", arrayOf(lastStoredId.toString()))
            // The timestamp is saved before the isAdded check, so it is kept even if the screen
            // has gone.
            Manager.getInstance()!!.messagesTimestamp = response.timestamp
            // The user may have left this screen while the request was in flight.
            if (!isAdded) return@Listener
            updateListView()
            //stopping animation when all callback data is returned
            stopAnimation(item)
        }, Response.ErrorListener {
            // A failed request deletes nothing; it only reloads the list and stops the spinner.
            if (!isAdded) return@ErrorListener
            updateListView()
            stopAnimation(item)
        })
    }

    fun deleteAll() {
        val dataBase = DataProvider.getDataBaseAccess(activity)
        MSMMessage.getDeleteAllScript(dataBase)
    }

    protected fun markAllAsRead() {
        // Queries every column of every message; the cursor is assumed non-null.
        val cursor = activity.contentResolver.query(MSMMessage.CONTENT_URI, arrayOf("*"), null, null, null)

        if (cursor!!.moveToFirst()) {
            do {
                val message = MSMMessage.newInstance(cursor)
                message.isMessageRead = true

                // Each row is addressed by its own URI, built by appending autoIncrementId to
                // CONTENT_URI, for example ".../7" for id 7.
                val uri = Uri.parse(MSMMessage.CONTENT_URI.toString() + "/"
                        + message.autoIncrementId)
                mContext!!.contentResolver.update(uri, message.contentValues, null, null)

            } while (cursor.moveToNext())
        }

        cursor.close()
        updateListView()
        reloadFragment()
    }

    fun reloadFragment() {
        // Detaching and attaching destroys and recreates the view, so onCreateView runs again with
        // a fresh adapter and spinners.
        val ft = fragmentManager.beginTransaction()
        ft.apply {
            detach(this@MessageListFragment)
            attach(this@MessageListFragment)
            // The screen may be stopped when a refresh ends; the rebuilt view is not part of its
            // saved state.
            commitAllowingStateLoss()
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the text changes.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Identical text is skipped so the loader is not restarted for a query that has not
        // changed.
        if (newText != searchQuery) {
            searchQuery = newText
            updateListView()
        }

        return true
    }

    protected fun setSpinners(view: View) {
        val dateSpinner = view.findViewById(R.id.text_header_message_date) as Spinner
        // Both spinners share this listener; onItemSelected tells them apart by view id.
        dateSpinner.onItemSelectedListener = this

        val statusSpinner = view.findViewById(R.id.text_header_message_status) as Spinner
        statusSpinner.onItemSelectedListener = this
    }

    override fun onItemSelected(parentView: AdapterView<*>, view: View?, pos: Int, id: Long) {
        when (parentView.id) {
            R.id.text_header_message_date -> {
                // The label is compared with the stored value, but position 0 is stored as null.
                // So picking position 0 while dateSelected is null still counts as a change and
                // reloads.
                if (parentView.getItemAtPosition(pos).toString() != dateSelected) {
                    dateSelected = if (pos != 0) parentView.getItemAtPosition(pos).toString() else null
                    updateListView()
                }
            }
            R.id.text_header_message_status ->

                if (parentView.getItemAtPosition(pos).toString() != statusSelected) {
                    statusSelected = if (pos != 0) parentView.getItemAtPosition(pos).toString() else null
                    updateListView()
                }
        }
    }

    override fun onNothingSelected(parentView: AdapterView<*>) {
        updateListView()
    }

    /**
     * The loading view is shown before the loader exists; any id other than CURSOR_LOADER_MESSAGES
     * gets null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        showProgress(true)

        if (id == CURSOR_LOADER_MESSAGES) {
            // The filters are read at this moment, which is why updateListView restarts the loader
            // after each change.
            return MessagesCursorLoader(parent!!.activity, searchQuery, dateSelected, statusSelected)
        }

        return null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (loader.id == CURSOR_LOADER_MESSAGES) {
            if (mAdapter != null && data != null) {
                mAdapter!!.clear()

                // On an empty cursor, isAfterLast is already true, so the loop adds nothing and
                // the adapter stays empty.
                data.moveToFirst()
                while (!data.isAfterLast) {
                    mAdapter!!.add(MSMMessage.newInstance(data))
                    data.moveToNext()
                }
            } else {
                AppLog.e("OnLoadFinished: adapter or cursor is null")
            }
        }

        // Progress is hidden even when the cursor or adapter was null, so the list becomes visible
        // again.
        showProgress(false)
    }

    /**
     * Empties the list when the loader is reset, so no rows from the old result remain.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER_MESSAGES) {
            if (mAdapter != null) {
                mAdapter!!.clear()
            } else {
                AppLog.e("OnLoadFinished: adapter is null")
            }
        }
    }

    /**
     * The views are null until onCreateView runs, so both branches check them first. Any exception
     * here is logged instead of thrown.
     */
    private fun showProgress(showProgress: Boolean) {
        try {
            if (showProgress && messageList != null && mLoadingView != null) {
                messageList!!.visibility = View.GONE
                mLoadingView!!.visibility = View.VISIBLE
                vNoData!!.visibility = View.GONE
            }
            if (!showProgress && messageList != null && mLoadingView != null) {
                messageList!!.visibility = View.VISIBLE
                mLoadingView!!.visibility = View.GONE
                // Shown only for an empty result; the loading branch hid it when the load started.
                if (mAdapter!!.count < 1) vNoData!!.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    companion object {
        private val TAG = MessageListFragment::class.java.simpleName

        /**
         * The one loader id, keying the message loader in the LoaderManager.
         */
        private var CURSOR_LOADER_MESSAGES = 1
    }
}
