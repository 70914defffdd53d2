/*
 * Supplies the rows of a navigation drawer list, drawing each entry either as a menu item with a
 * label, an icon and an optional badge, or as a section header that shows only a label. getView
 * picks the row kind from the entry's type. getViewTypeCount and getItemViewType let the list hand
 * back recycled rows of the same kind, with a matching holder in their tag. Lookups by id scan the
 * entries in order: the throwing variant raises NoSuchElementException when nothing matches, and
 * the OrNull variants log the failure and return null.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.items.NavMenuItem
import lt.cyvania.mobilesalesman.adapters.sections.NavMenuSection
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.utils.AppLog
import java.util.NoSuchElementException

class NavDrawerAdapter(context: Context, textViewResourceId: Int, objects: List<NavDrawerItemInterface>) : ArrayAdapter<NavDrawerItemInterface>(context, textViewResourceId, objects) {
    
    /**
     * Created once from the adapter's context and reused for every row that has to be inflated.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val navDrawerItem: NavDrawerItemInterface = this.getItem(position)!!

        // Any type other than NavMenuItem.ITEM_TYPE is drawn as a section, and the cast in each
        // helper fails if the entry is not of the matching class.
        return if (navDrawerItem.type == NavMenuItem.ITEM_TYPE) {
            this.getItemView(convertView, parent, navDrawerItem)
        } else {
            this.getSectionView(convertView, parent, navDrawerItem)
        }
    }

    private fun getItemView(convertView: View?, parentView: ViewGroup, navDrawerItem: NavDrawerItemInterface): View {
        val navDrawerMenuItem: NavMenuItem = navDrawerItem as NavMenuItem

        val resultView: View
        val holder: NavMenuItemHolder

        // A null convertView means there is no recycled row. Otherwise the row came from an entry
        // of the same view type, so its tag is expected to hold a NavMenuItemHolder.
        if (convertView == null) {
            resultView = this.inflater.inflate(R.layout.nav_drawer_item, parentView, false)

            holder = NavMenuItemHolder()

            holder.labelView = resultView.findViewById<TextView>(R.id.nav_menu_item_label) as TextView
            holder.iconView = resultView.findViewById<ImageView>(R.id.nav_menu_item_icon) as ImageView
            holder.badgeView = resultView.findViewById<TextView>(R.id.nav_menu_item_badge) as TextView

            // Keeping the holder in the tag lets later reuse skip the findViewById lookups.
            resultView.tag = holder
        } else {
            resultView = convertView
            holder = convertView.tag as NavMenuItemHolder
        }

        holder.labelView!!.text = (navDrawerMenuItem as NavMenuItem).label
        holder.iconView!!.setImageResource((navDrawerMenuItem as NavMenuItem).icon)

        // The badge must not be null. A blank or whitespace-only badge such as "  " hides the
        // badge view with GONE, so it takes up no space in the row.
        if (!(navDrawerMenuItem as NavMenuItem).badge!!.trim().isEmpty()) {
            holder.badgeView!!.text = (navDrawerMenuItem as NavMenuItem).badge
            holder.badgeView!!.visibility = View.VISIBLE
        } else {
            holder.badgeView!!.visibility = View.GONE
        }

        return resultView
    }

    private fun getSectionView(convertView: View?, parentView: ViewGroup, navDrawerSection: NavDrawerItemInterface): View {
        val navMenuSection: NavMenuSection = navDrawerSection as NavMenuSection

        val resultView: View
        val holder: NavMenuSectionItemHolder

        // Same recycle-or-inflate pattern as getItemView, but with the section layout and its
        // single label.
        if (convertView == null) {
            resultView = this.inflater.inflate(R.layout.nav_drawer_section, parentView, false)

            holder = NavMenuSectionItemHolder()

            holder.labelView = resultView.findViewById<TextView>(R.id.nav_menu_section_label) as TextView

            resultView.tag = holder
        } else {
            resultView = convertView
            holder = convertView.tag as NavMenuSectionItemHolder
        }

        holder.labelView!!.text = navMenuSection.label

        return resultView
    }

    /**
     * Widens the id to Long and delegates, so both overloads behave the same.
     */
    fun getItemByIdOrNull(id: Int): NavDrawerItemInterface? = getItemByIdOrNull(id.toLong())

    /**
     * Returns null when no entry matches. The id is logged for a missing match, and any other
     * exception is logged and also gives null.
     */
    fun getItemByIdOrNull(id: Long): NavDrawerItemInterface? {
        var menuItem: NavDrawerItemInterface? = null

        try {
            menuItem = this.getItemById(id)
        } catch (e: NoSuchElementException) {
            AppLog.e("The item with _ID: #" + id + " was not found in the adapter!")
            AppLog.e(e)
        } catch (e: Exception) {
            AppLog.e(e)
        }

        return menuItem
    }

    /**
     * Example: for entries with ids 5, 9, 9 and id 9, this returns 1, because the scan stops at
     * the first match. It returns null when nothing matches.
     */
    fun getItemPositionByIdOrNull(id: Long): Int? {
        var position: Int? = null

        try {
            position = this.getItemPositionById(id)
        } catch (e: NoSuchElementException) {
            AppLog.e("The item with _ID: #" + id + " was not found in the adapter!")
            AppLog.e(e)
        } catch (e: Exception) {
            AppLog.e(e)
        }

        return position
    }

    /**
     * Scans positions in order, comparing each entry's id widened to Long. The first match wins.
     * With no match, including an empty adapter, it throws instead of returning.
     */
    @Throws(NoSuchElementException::class)
    fun getItemById(id: Long): NavDrawerItemInterface? {
        val count: Int = this.count
        var navDrawerMenuItem: NavDrawerItemInterface? = null

        for (position: Int in 0 until count) {
            // Logs every entry visited at debug level, so long menus produce one log line per row
            // scanned.
            AppLog.d("DEBUG: this.getItem(" + position + ").getId() = " + this.getItem(position)!!.id + ", specified _ID = " + id)

            if (this.getItem(position)!!.id.toLong() == id) {
                AppLog.d("DEBUG: this.getItem(" + position + ").getId() = " + this.getItem(position)!!.id + ", specified _ID = " + id)

                navDrawerMenuItem = this.getItem(position)

                break
            }
        }

        if (null === navDrawerMenuItem) {
            throw NoSuchElementException()
        }

        return navDrawerMenuItem
    }

    @Throws(NoSuchElementException::class)
    private fun getItemPositionById(id: Long): Int {
        val count: Int = this.count
        var position: Int? = null

        for (index: Int in 0 until count) {
            AppLog.d("DEBUG: this.getItem(" + index + ").getId() = " + this.getItem(index)!!.id + ", specified _ID = " + id)

            if (this.getItem(index)!!.id.toLong() == id) {
                AppLog.d("DEBUG: this.getItem(" + index + ").getId() = " + this.getItem(index)!!.id + ", specified _ID = " + id)

                position = index

                break
            }
        }

        if (null === position) {
            throw NoSuchElementException()
        }

        return position
    }

    /**
     * There are two row layouts, item and section. The list expects every type returned by
     * getItemViewType to lie in 0 until 2.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        return this.getItem(position)!!.type
    }

    /**
     * The entry's own isEnabled flag decides whether the list treats the row as selectable.
     */
    override fun isEnabled(position: Int): Boolean {
        return this.getItem(position)!!.isEnabled
    }

    /**
     * Caches the child views of an item row so a recycled row can be refilled without looking them
     * up again.
     */
    private class NavMenuItemHolder {
        var labelView: TextView? = null
        var iconView: ImageView? = null
        var badgeView: TextView? = null
    }

    private inner class NavMenuSectionItemHolder {
        var labelView: TextView? = null
    }
}
