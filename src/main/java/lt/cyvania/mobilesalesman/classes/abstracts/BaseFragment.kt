/*
 * Gives fragments a common base that, when attached, checks that the host implements
 * CommonActivityInterface. It then caches contexts, the Manager, the host's action bar and a
 * Handler. When the host also implements FragmentManagerNavigationInterface, it exposes that host
 * through navigationInterface and sets isNavigable. With the options menu enabled,
 * onPrepareOptionsMenu hides every item while the drawer of a NavDrawerActivity host is open, and
 * it resets any search item to collapsed. createSearchView inflates that search item and attaches
 * its listener later through the handler. Configuration changes apply the Settings language again
 * through BaseActivity.resetLanguage.
 */
package lt.cyvania.mobilesalesman.classes.abstracts

import android.app.ActionBar
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.SearchView
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.interfaces.CommonActivityInterface
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppLog

abstract class BaseFragment : Fragment() {

    // Context instances
    protected var mContext: Context? = null
    /**
     * Here aContext is the host activity itself, not the application context as in BaseActivity;
     * mContext is the activity's base context.
     */
    protected var aContext: Context? = null
    protected var mApp: Manager? = null

    // Collab instances
    protected var parent: CommonActivityInterface? = null
    /**
     * Null unless the host implements FragmentManagerNavigationInterface; isNavigable tells which
     * case holds.
     */
    var navigationInterface: FragmentManagerNavigationInterface? = null
        protected set
    protected var actionBar: ActionBar? = null

    // API instances
    protected var api: Api? = null

    // Handler instances
    protected var handler: Handler? = null

    // Variable helpers
    protected var isNavigable: Boolean = false

    /**
     * Does nothing for a null menu or for an id that findItem cannot find.
     */
    fun showMenuItem(menu: Menu?, menuItemId: Int, show: Boolean) {
        if (menu == null)
            return

        val item = menu.findItem(menuItemId)
        item?.isVisible = show
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Any host without CommonActivityInterface fails here before any field is set.
        if (activity !is CommonActivityInterface) {
            throw IllegalStateException("Activity must extend BaseActivity.")
        }

        mContext = activity.baseContext
        aContext = activity

        parent = activity

        if (parent is FragmentManagerNavigationInterface) {
            navigationInterface = parent as FragmentManagerNavigationInterface?
            isNavigable = true
        } else {
            isNavigable = false
        }

        mApp = Manager.getInstance()
        actionBar = parent!!.requestActionBar()

        // Created during attach on the calling thread; createSearchView posts through it, so it
        // must run after onAttach.
        handler = Handler()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Without this flag the options-menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            val activity = activity

            // Drawer checks sit in a try block, so a failure is logged and menu preparation still
            // goes on.
            if (activity != null && activity is NavDrawerActivity) {
                val drawerActivity = activity as NavDrawerActivity?

                if (drawerActivity!!.drawerLayout != null && drawerActivity.mDrawerView != null) {
                    if (drawerActivity.drawerLayout!!.isDrawerOpen(drawerActivity.mDrawerView))
                        // While the drawer is open every item is hidden; nothing here shows them
                        // again when it closes.
                        hideMenuItems(menu, false)
                }
            }
        } catch (ex: Exception) {
            AppLog.e(ex)
        }


        val searchView = menu.findItem(R.id.menu_search)

        if (searchView != null) {
            AppLog.d("The search action view object exsits and is being collapsed!")
            // Expanding and then collapsing leaves the search view closed each time the menu is
            // prepared.
            searchView.expandActionView()
            searchView.collapseActionView()
        }

        super.onPrepareOptionsMenu(menu)
    }

    private fun hideMenuItems(menu: Menu, visible: Boolean) {
        val size = menu.size()
        // With an empty menu the range is empty and the loop does nothing.
        for (i in 0..size - 1) {
            val item = menu.getItem(i)
            item.isVisible = visible
        }
    }

    fun createSearchView(menu: Menu, inflater: MenuInflater,
                         listener: SearchView.OnQueryTextListener): SearchView {
        AppLog.d("DEBUG: creating the search view. Operation in progress...")
        inflater.inflate(R.menu.search_item, menu)
        val item = menu.findItem(R.id.menu_search)
        // The cast needs the search_item menu to declare a SearchView action view.
        val sv = item.actionView as SearchView
        sv.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT

        // The listener is attached on a later pass of the handler's loop, after this method has
        // returned.
        handler!!.post { sv.setOnQueryTextListener(listener) }

        return sv
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Puts the Settings language back into the resources, which a configuration change may
        // otherwise reset.
        BaseActivity.resetLanguage(activity)
    }
}
