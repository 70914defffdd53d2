/*
 * Shows one user per row, with a status icon that marks the user picked in the list and the
 * currently active user. setSelectedUser stores both ids, and bindView compares each row's userId
 * against them whenever that row is bound.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMUser

/**
 * Active user selection list adapter.
 */
class SelectUserAdapter(context: Context, viewResourceId: Int, cursor: Cursor?) :
        CursorAdapter(context, cursor, viewResourceId) {

    private val inflater: LayoutInflater
    /**
     * Either id may be null, in which case no row matches it.
     */
    private var selectedUser: Long? = null
    private var activeUser: Long? = null

    private class ItemHolder {

        internal var vUserName: TextView? = null
        internal var vStatus: ImageView? = null
    }

    init {
        this.inflater = LayoutInflater.from(context)
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view = inflater.inflate(
                R.layout.list_item_select_user, parent, false)
        return view
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val user = MSMUser.newInstance(cursor)
        val holder = ItemHolder()

        holder.vStatus = view.findViewById<View>(R.id.image_status) as ImageView
        holder.vUserName = view.findViewById<View>(R.id.text_user_name) as TextView

        // The selected check runs first, so a user who is both selected and active shows the
        // radio-on icon, not the accept icon. userId must be non-null whenever a non-null id is
        // compared against it.
        if (selectedUser != null && user.userId!! == selectedUser) {
            holder.vStatus!!.setImageResource(R.drawable.btn_radio_on_holo_light)
        } else if (activeUser != null && user.userId!! == activeUser) {
            holder.vStatus!!.setImageResource(R.drawable.ic_navigation_accept_light)
        } else {
            holder.vStatus!!.setImageResource(R.drawable.btn_radio_off_holo_light)
        }

        holder.vUserName!!.text = user.displayName
    }

    /**
     * Only stores the ids. Rows already on screen keep their old icons until the adapter rebinds
     * them, for example after notifyDataSetChanged.
     */
    fun setSelectedUser(selectedUser: Long?, activeUser: Long?) {
        this.selectedUser = selectedUser
        this.activeUser = activeUser
    }
}
