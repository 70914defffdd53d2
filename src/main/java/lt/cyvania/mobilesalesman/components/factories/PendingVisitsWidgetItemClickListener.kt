/*
 * Turns a tap on a pending-visit row into navigation to that activity's details. The row's Cursor
 * yields its _ID, which is passed as a string argument to a new ActivityDetailsFragment, and the
 * host Context performs the switch.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.fragments.ActivityDetailsFragment
import lt.cyvania.mobilesalesman.system.configurations.Globals

/**
 * Item click handler for pending visit activities homescreen widget
 */
class PendingVisitsWidgetItemClickListener(private val context: Context) : LinearListView.OnItemClickListener {

    override fun onItemClick(parent: LinearListView, view: View, position: Int, id: Long) {
        val fragment = ActivityDetailsFragment()
        // Requires an attached adapter whose items are Cursors; otherwise !! or the cast throws.
        val cursor = parent.adapter!!.getItem(position) as Cursor
        cursor.getString(cursor.getColumnIndex(MSMActivity.Columns.ACTIVITY_ID))
        // The _ID column, read as a string, is what KEY_ACTIVITY_ID carries.
        val activityId = cursor.getString(cursor.getColumnIndex(MSMActivity.Columns._ID))
        var extras = Bundle()
        extras.putString(Globals.KEY_ACTIVITY_ID, activityId)
        fragment.arguments = extras
        if (context is FragmentManagerNavigationInterface) {
            context.switchContent(fragment)
        }
    }
}
