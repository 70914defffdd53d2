/*
 * Shows a title-less dialog that lists users from a cursor loader and lets the person make one of
 * them the active user, or clear the current active user. Tapping a row only records a pending
 * user id. Confirm saves it through UserDB, and cancel deactivates the active user; both then tell
 * the listener. upadeteUI ties these together: it passes the pending and active ids to the
 * adapter, reloads the list and sets which buttons are visible. onCreate resolves the listener, so
 * the dialog must be shown from an implementing activity or with an implementing target fragment.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.app.LoaderManager
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.SelectUserAdapter
import lt.cyvania.mobilesalesman.classes.listeners.SelectUserListener
import lt.cyvania.mobilesalesman.data.models.MSMUser
import lt.cyvania.mobilesalesman.data.providers.UserDB
import lt.cyvania.mobilesalesman.loaders.SelectUserCursorLoader
import lt.cyvania.utils.AppLog

class SelectUserDialog : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private var callback: SelectUserListener? = null
    /**
     * Pending choice that is not yet saved; null means there is nothing to confirm, which hides
     * the confirm button, its divider and the alert text.
     */
    private var mUserToConfirm: Long? = null
    private var mAdapter: SelectUserAdapter? = null
    private var vConfirmDivider: View? = null
    private var vConfirmButton: Button? = null
    private var vCancelDivider: View? = null
    private var vCancelButton: Button? = null
    private var vCloseButton: Button? = null
    private var vAlertText: TextView? = null
    private var vList: ListView? = null

    companion object {
        /**
         * The same tag is used when showing the dialog and by dismissDialog to find it again.
         */
        protected var dialogTag = "select_user_dialog"
        // Id of the loader that supplies the user list
        private var CURSOR_LOADER = 76556

        /**
         * The target fragment is set so that onCreate can use it as the listener when the activity
         * does not implement SelectUserListener.
         */
        fun showDialog(fragment: Fragment, fm: FragmentManager) {
            val dialog = newInstance()
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        fun showDialog(fm: FragmentManager) {
            newInstance().show(fm, dialogTag)
        }

        private fun newInstance(): SelectUserDialog {
            val selectUserDialog = SelectUserDialog()
            selectUserDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            return selectUserDialog
        }
    }

    /**
     * Finds the dialog by tag rather than dismissing this instance; if no fragment has that tag,
     * nothing happens.
     */
    private fun dismissDialog(fm: FragmentManager) {
        val dialogFragment = fm.findFragmentByTag(dialogTag)
        (dialogFragment as SelectUserDialog?)?.dismiss()
    }

    /**
     * The activity is checked first, so if both the activity and the target fragment implement the
     * listener, the activity receives the callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity is SelectUserListener) {
            callback = activity as SelectUserListener
        } else if (targetFragment is SelectUserListener) {
            callback = targetFragment as SelectUserListener
        } else {
            AppLog.e("Calling fragment or activity must implement SelectUserListener interface.")
            throw ClassCastException("Calling fragment or activity must implement SelectUserListener interface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_select_user, container, false)
        findViews(v)

        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = SelectUserAdapter(activity.baseContext, R.layout.list_item_select_user, null)
        vList!!.adapter = mAdapter
        vList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The list item is the cursor moved to the tapped row, and MSMUser reads the user
                // from it.
                val cursor = parent!!.getItemAtPosition(position) as Cursor
                mUserToConfirm = MSMUser.newInstance(cursor).userId
                upadeteUI()
            }
        }

        vCloseButton!!.setOnClickListener {
            dismissDialog(fragmentManager)
        }

        // The pending id is cleared before the refresh, so the confirm controls hide again after
        // saving.
        vConfirmButton!!.setOnClickListener {
            UserDB.setActiveUser(activity.baseContext, mUserToConfirm)

            mUserToConfirm = null

            upadeteUI()

            callback!!.onSelectUserConfirm()
        }

        // Cancel also drops any pending choice, not only the active user.
        vCancelButton!!.setOnClickListener {
            UserDB.deactivateCurrentActiveUser(activity.baseContext)

            mUserToConfirm = null

            upadeteUI()
            callback!!.onSelectUserCancel()
        }

        return v
    }

    /**
     * Refreshes on every resume, and the first refresh also starts the loader.
     */
    override fun onResume() {
        super.onResume()
        upadeteUI()
    }

    private fun findViews(v: View) {
        vConfirmDivider = v.findViewById(R.id.divider_confirm)
        vConfirmButton = v.findViewById(R.id.button_confirm) as Button
        vCancelDivider = v.findViewById(R.id.divider_cancel)
        vCancelButton = v.findViewById(R.id.button_cancel) as Button
        vCloseButton = v.findViewById(R.id.button_close) as Button
        vAlertText = v.findViewById(R.id.text_alert) as TextView
        vList = v.findViewById(R.id.list_users) as ListView
    }

    /**
     * Reads the active id from UserDB twice, once for the adapter's highlighting and once for the
     * cancel controls. It also reloads the list, so each selection or confirm re-queries the
     * users.
     */
    fun upadeteUI() {
        mAdapter!!.setSelectedUser(mUserToConfirm, UserDB.getActiveUserId(activity.baseContext))

        updateListView()

        if (mUserToConfirm != null) {
            vConfirmDivider!!.visibility = View.VISIBLE
            vConfirmButton!!.visibility = View.VISIBLE
            vAlertText!!.visibility = View.VISIBLE
        } else {
            vConfirmDivider!!.visibility = View.GONE
            vConfirmButton!!.visibility = View.GONE
            vAlertText!!.visibility = View.GONE
        }

        if (UserDB.getActiveUserId(activity.baseContext) != null) {
            vCancelDivider!!.visibility = View.VISIBLE
            vCancelButton!!.visibility = View.VISIBLE
        } else {
            vCancelDivider!!.visibility = View.GONE
            vCancelButton!!.visibility = View.GONE
        }
    }

    /**
     * The first call uses initLoader and later calls use restartLoader, so the list is queried
     * again after the active user changes.
     */
    private fun updateListView() {
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER) != null) {
            loaderManager.restartLoader(CURSOR_LOADER, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER, null, this)
        }
    }

    /**
     * A loader is built only for CURSOR_LOADER; any other id gets null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        if (id == CURSOR_LOADER) {
            return SelectUserCursorLoader(activity.baseContext)
        }
        return null
    }

    /**
     * A null cursor is logged, and the adapter keeps whatever cursor it already had.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (loader.id == CURSOR_LOADER) {
            if (mAdapter != null && cursor != null) {
                mAdapter!!.swapCursor(cursor)
            } else {
                AppLog.e("OnLoadFinished: adapter or cursor is null")
            }
        }
    }

    /**
     * Swaps in null so the adapter stops using the cursor that is being reset.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER) {
            if (mAdapter != null) {
                mAdapter!!.swapCursor(null)
            } else {
                AppLog.e("OnLoadFinished: adapter is null")
            }
        }
    }
}
