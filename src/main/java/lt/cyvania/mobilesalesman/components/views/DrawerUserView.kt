/*
 * A LinearLayout that inflates the drawer user layout into itself, keeps references to its child
 * views and shows a user's name, company, position and avatar in them. Each constructor runs init,
 * which looks up the views and sets the section label, so setData and setUserAvatar can rely on
 * those references.
 */
package lt.cyvania.mobilesalesman.components.views

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import lt.cyvania.mobilesalesman.R

/**
 * View to be used in navigation drawer
 */
class DrawerUserView : LinearLayout {

    private lateinit var mContext: Context
    private lateinit var wrapper: LinearLayout
    private var section: View? = null
    private lateinit var container: RelativeLayout
    private lateinit var sectionLabel: TextView
    private var nameView: TextView? = null
    private lateinit var employeePositionView: TextView
    private lateinit var companyView: TextView
    var avatarView: ImageView? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        // With this view as the root, the layout is attached here and the returned view is this
        // same LinearLayout, so the cast holds.
        wrapper = View.inflate(context, R.layout.nav_drawer_user, this) as LinearLayout
        container = wrapper.findViewById(R.id.user_container) as RelativeLayout
        section = wrapper.findViewById(R.id.drawer_user_title)
        sectionLabel = section!!.findViewById(R.id.nav_menu_section_label) as TextView
        nameView = wrapper.findViewById(R.id.user_name) as TextView
        employeePositionView = wrapper.findViewById(R.id.user_employee_position) as TextView
        // Company and avatar are searched only under user_container, so they must sit inside it in
        // the layout or the cast fails.
        companyView = container.findViewById(R.id.user_company) as TextView
        avatarView = container.findViewById(R.id.user_avatar) as ImageView

        sectionLabel.setText(R.string.drawer_user_label)
    }

    // set data to present for the user
    fun setData(name: String?, company: String?, employeePosition: String?, avatar: Bitmap?) {
        // A null name or company keeps the text already shown, so callers can update only some
        // fields.
        if (name != null) {
            nameView!!.text = name
        }
        if (company != null) {
            companyView.text = company
        }
        // Unlike the other fields, a null position hides its view instead of keeping old text.
        if (employeePosition != null) {
            employeePositionView.visibility = View.VISIBLE
            employeePositionView.text = employeePosition
        } else {
            employeePositionView.visibility = View.GONE
        }
        // A null avatar keeps the current image, and this path never changes the avatar's
        // visibility.
        if (avatar != null) {
            avatarView!!.setImageBitmap(avatar)
        }
    }

    // set user's avatar picture
    fun setUserAvatar(avatar: Bitmap) {
        avatarView!!.setImageBitmap(avatar)
        // Forces the avatar visible, so it shows even if it was hidden before.
        avatarView!!.visibility = View.VISIBLE
    }
}
