/*
 * Sets up a navigation drawer for activities that extend this class, with a header, a list, badge
 * counts and the action bar toggle. onCreate reads the subclass's NavDrawerActivityConfig into
 * navConf, which nearly every later method uses through non-null assertions, and wires its views,
 * adapter and toggle. Drawer open and close events swap the action bar title and call
 * invalidateOptionsMenu, which leads to onPrepareOptionsMenu hiding configured actions while the
 * drawer is open. List clicks and id lookups both go through selectItem, which tells the subclass
 * via onNavItemSelected, keeps the checked row and closes the drawer.
 */
package lt.cyvania.mobilesalesman.classes.abstracts

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.ActionBarDrawerToggle
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.NavDrawerAdapter
import lt.cyvania.mobilesalesman.adapters.items.NavMenuItem
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerActivityConfig
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerMenuItemConfig
import lt.cyvania.utils.AppLog

abstract class NavDrawerActivity : BaseActivity() {

    /**
     * Title shown while the drawer is closed; saved when it opens and restored when it closes, and
     * also set by setTitle.
     */
    private var mTitle: CharSequence? = null
    protected var mDrawerToggle: ActionBarDrawerToggle? = null
    protected var mDrawerList: ListView? = null
    private var navConf: NavDrawerActivityConfig? = null
    var drawerLayout: DrawerLayout? = null
    var mDrawerView: View? = null

    /**
     * List position of the last selectable item that was checked; -1 means no item has been
     * selected yet.
     */
    private var mLastSelectedItemPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated before the findViewById calls below, or they find no views.
        setContentView(getCompanyContentView()!!)

        navConf = navDrawerConfiguration

        // Starts from the activity's own title so that closing the drawer before any selection
        // still has a title to restore.
        mTitle = title

        drawerLayout = findViewById(navConf!!.drawerLayoutId) as DrawerLayout

        mDrawerView = findViewById(navConf!!.leftDrawerId)
        mDrawerList = findViewById(navConf!!.leftDrawerMenuId) as ListView

        if (navConf!!.drawerListHeader != null) {
            AppLog.d("Received the header and added it")
            // Added before the adapter is set, as ListView requires; passing false makes the
            // header row unselectable, but it still shifts every list position by one.
            mDrawerList!!.addHeaderView(navConf!!.drawerListHeader, null, false)
        } else {
            AppLog.d("Did not receive the header")
        }

        mDrawerList!!.adapter = navConf!!.baseAdapter
        mDrawerList!!.onItemClickListener = DrawerItemClickListener()

        initDrawerShadow()

        // Shows the drawer indicator on the home button so that taps on it reach
        // onOptionsItemSelected and the toggle.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeButtonEnabled(true)

        mDrawerToggle = object : ActionBarDrawerToggle(this, this.drawerLayout,
                drawerIcon, navConf!!.drawerOpenDesc, navConf!!.drawerCloseDesc) {

            override fun onDrawerClosed(view: View?) {
                actionBar!!.title = mTitle
                invalidateOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View?) {
                // Remembers the current title before replacing it with the app name, so
                // onDrawerClosed can put it back.
                mTitle = actionBar!!.title
                actionBar!!.setTitle(R.string.app_name)
                // Counts are re-read from the database each time the drawer opens, so the badges
                // are current when they are seen.
                updateDrawerBadges()
                invalidateOptionsMenu()
            }

            override fun onDrawerSlide(drawerView: View?, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                // Bringing the drawer child to the front while it slides keeps it drawn above the
                // content; requestLayout applies the new order.
                drawerLayout!!.bringChildToFront(drawerView)
                drawerLayout!!.requestLayout()
            }
        }
        this.drawerLayout!!.setDrawerListener(mDrawerToggle)

    }

    override fun onResume() {
        super.onResume()

        if (navConf == null) {
            navConf = navDrawerConfiguration
        }
    }

    @SuppressLint("StringFormatMatches")
    protected fun updateDrawerBadges() {

        // Badges are only computed when the CRM config allows database counts; otherwise the items
        // keep whatever badge they had.
        if (CRMConfig.getInstance(mContext!!).canMenuShowDbCounts()) {

            if (navConf!!.baseAdapter is NavDrawerAdapter) {

                val drawerAdapter = navConf!!.baseAdapter as NavDrawerAdapter
                var navMenuItem = drawerAdapter.getItemByIdOrNull(NavDrawerMenuItemConfig.NavDrawerMenuItemIDs.NAV_ITEM_MESSAGES) as NavMenuItem?

                if (navMenuItem != null) {
                    val unreadMessagesCount = AppDB.getUnreadMessagesCount(mContext!!)
                    var unreadMessagesString = ""
                    // A count of zero gives an empty badge string, which replaces a stale badge
                    // from an earlier count.
                    if (unreadMessagesCount > 0) {
                        unreadMessagesString = this.getString(R.string.ui_nav_badge_unread, unreadMessagesCount)
                    }

                    navMenuItem.setBadge(unreadMessagesString)
                }

                navMenuItem = drawerAdapter.getItemByIdOrNull(NavDrawerMenuItemConfig.NavDrawerMenuItemIDs.NAV_ITEM_ACTIVITIES) as NavMenuItem?

                if (navMenuItem != null) {
                    val todayActivityCount = AppDB.getTodayActivityCount(mContext!!)
                    var todayActivityString = ""
                    if (todayActivityCount > 0) {
                        todayActivityString = this.getString(R.string.ui_nav_badge_today, todayActivityCount)
                    }

                    navMenuItem.setBadge(todayActivityString)
                }

                navMenuItem = drawerAdapter.getItemByIdOrNull(NavDrawerMenuItemConfig.NavDrawerMenuItemIDs.NAV_ITEM_ORDERS) as NavMenuItem?

                if (navMenuItem != null) {
                    val newOrderCount = AppDB.getNewOrderCount(mContext!!)
                    var newOrderString = ""
                    if (newOrderCount > 0) {
                        newOrderString = this.getString(R.string.ui_nav_badge_new, newOrderCount)
                    }

                    navMenuItem.setBadge(newOrderString)
                }

                // Tells the list to redraw so the badge text set on the items appears.
                navConf!!.baseAdapter!!.notifyDataSetChanged()
            } else {
                AppLog.e("Failure: the BaseAdapter is not an instance of 'NavDrawerAdapter'")
            }
        }
    }

    protected abstract override fun getCompanyContentView(): Int?

    protected abstract val navDrawerConfiguration: NavDrawerActivityConfig

    /**
     * Icon resource handed to the ActionBarDrawerToggle in onCreate.
     */
    protected val drawerIcon: Int
        get() = R.drawable.ic_navigation_drawer

    private fun initDrawerShadow() {
        drawerLayout!!.setDrawerShadow(navConf!!.drawerShadow, Gravity.START)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Called after state restore so the toggle indicator matches whether the drawer is open.
        mDrawerToggle!!.syncState()
        AppLog.d("onPostCreate()")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the toggle refresh its indicator after a rotation or other configuration change.
        mDrawerToggle!!.onConfigurationChanged(newConfig)
        AppLog.d("onConfigurationChanged()")
    }

    private inner class DrawerItemClickListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            selectItemByListPosition(position)
        }
    }

    /**
     * Finds an item by its id and selects it; the adapter position excludes headers, so the header
     * count is added to get the list position, e.g. adapter position 2 with one header becomes
     * list position 3.
     */
    fun selectItemById(id: Long) {

        if (navConf!!.baseAdapter is NavDrawerAdapter) {
            val drawerAdapter = navConf!!.baseAdapter as NavDrawerAdapter
            val itemPosition = drawerAdapter.getItemPositionByIdOrNull(id)

            if (itemPosition != null ) {
                val navItem = drawerAdapter.getItem(itemPosition)
                selectItem(navItem, itemPosition + this.mDrawerList!!.headerViewsCount)
            } else {
                AppLog.e("Failure: the position of an item with the specified _ID (#$id) was not found. (The item does not exsist.)")
            }
        } else {
            AppLog.e("Failure: the BaseAdapter is not an instance of 'NavDrawerAdapter'")
        }
    }

    /**
     * Converts a list position to an index into navItems by subtracting the header count, e.g.
     * with one header, position 3 picks navItems[2]; a position inside the header would give a
     * negative index.
     */
    fun selectItemByListPosition(position: Int) {

        val selectedItem = navConf!!.navItems!![position - mDrawerList!!.headerViewsCount]
        selectItem(selectedItem, position)
    }

    /**
     * The subclass is told about the item first, then the list check state, title and drawer are
     * updated.
     */
    private fun selectItem(selectedItem: NavDrawerItemInterface?, position:Int) {

        onNavItemSelected(selectedItem!!.id)

        // Non-selectable items are not left checked.
        mDrawerList!!.setItemChecked(position, selectedItem.isSelectable)

        // If a non-selectable item was tapped after some earlier selection, the earlier row is
        // checked again and remembered unchanged; otherwise this position becomes the new
        // remembered one.
        if (mLastSelectedItemPosition > -1 && !selectedItem.isSelectable) {
            mDrawerList!!.setItemChecked(mLastSelectedItemPosition, true)
        } else {
            mLastSelectedItemPosition = position
        }

        if (selectedItem.updateActionBarTitle()) {
            // Goes through the overridden setTitle, so mTitle is updated as well.
            title = selectedItem.label
        }

        if (drawerLayout!!.isDrawerOpen(mDrawerView)) {
            drawerLayout!!.closeDrawer(mDrawerView)
        }
    }

    protected abstract fun onNavItemSelected(id: Int)

    /**
     * Same header offset as selectItemByListPosition, but only updates the check state, without
     * calling onNavItemSelected or closing the drawer.
     */
    fun setItemChecked(position: Int) {

        val selectedItem = navConf!!.navItems!![position - mDrawerList!!.headerViewsCount]

        mDrawerList!!.setItemChecked(position, selectedItem.isSelectable)
    }

    override fun setTitle(title: CharSequence) {
        // Stored in mTitle so the drawer toggle restores this title rather than the app name when
        // the drawer closes.
        mTitle = title
        actionBar!!.title = mTitle
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        AppLog.d("onPrepareOptionsMenu()")

        if (navConf == null) {
            navConf = navDrawerConfiguration
        }

        if (navConf!!.actionMenuItemsToHideWhenDrawerOpen != null) {

            AppLog.d("navConf.getActionMenuItemsToHideWhenDrawerOpen()")

            // Each configured menu id is hidden while the drawer is open and shown while it is
            // closed; findItem is expected to find every id listed in the config.
            val drawerOpen = drawerLayout!!.isDrawerOpen(mDrawerView)

            for (iItem in navConf!!.actionMenuItemsToHideWhenDrawerOpen!!) {
                AppLog.d("findItem(iItem):" + menu.findItem(iItem).itemId)
                menu.findItem(iItem).isVisible = !drawerOpen
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the toggle's answer is returned; it is true when the home button opened or closed
        // the drawer.
        return mDrawerToggle!!.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        AppLog.d("onKeyDown key: $keyCode expecting: ${KeyEvent.KEYCODE_MENU}")

        // The hardware menu key toggles the navigation drawer
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (drawerLayout!!.isDrawerOpen(mDrawerView)) {
                drawerLayout!!.closeDrawer(mDrawerView)
            } else {
                drawerLayout!!.openDrawer(mDrawerView)
            }

            // Returning true consumes the menu key so no options menu is opened for it.
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

}
