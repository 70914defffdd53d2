/*
 * Runs MainActivity end to end under Robolectric: the navigation drawer and its config-driven
 * items, dashboard widgets filled from seeded data, the worker picker in the drawer header, the
 * messages list, the database mail-out, the GPS dialog and the clear-data prompt. Private
 * extension helpers read the screen the way a user sees it. shown() flushes pending fragment
 * transactions and returns what fills the content frame, tapDrawer() clicks drawer rows by label,
 * and texts() flattens a view tree into its visible strings. Tests that need dashboard figures
 * start from mainWithDashboardData(). Asynchronous loads are awaited with waitFor.
 */
package lt.cyvania.mobilesalesman

import android.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import java.math.BigDecimal
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.activities.SettingsActivity
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.mobilesalesman.components.dialogs.SelectUserDialog
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.components.views.DrawerUserView
import lt.cyvania.mobilesalesman.components.views.ListWidgetView
import lt.cyvania.mobilesalesman.components.widgets.abstracts.BaseWidget
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.data.providers.UserDB
import lt.cyvania.mobilesalesman.fragments.ActivityListFragment
import lt.cyvania.mobilesalesman.fragments.CalendarFragment
import lt.cyvania.mobilesalesman.fragments.CustomerDetailsFragment
import lt.cyvania.mobilesalesman.fragments.CustomerListFragment
import lt.cyvania.mobilesalesman.fragments.DashboardFragment
import lt.cyvania.mobilesalesman.fragments.MessageListFragment
import lt.cyvania.mobilesalesman.fragments.OrderListFragment
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    /**
     * Id of the order that mainWithDashboardData saves, kept so the saved-orders row test can
     * check that the order screen opens that exact order.
     */
    private var savedOrder: String? = null

    private fun MainActivity.shown(): Fragment? {
        // Fragment commits run later on the main thread; executing pending ones first lets the
        // lookup see the fragment that a tap or back press just requested.
        fragmentManager.executePendingTransactions()
        return fragmentManager.findFragmentById(R.id.content_frame)
    }

    /**
     * Rows before headerViewsCount are header views, not menu items, so only the positions after
     * them are read and cast to NavDrawerItemInterface for their labels.
     */
    private fun MainActivity.drawerLabels() = findViewById<ListView>(R.id.drawer_menu).let { list ->
        (list.headerViewsCount until list.count).map { (list.getItemAtPosition(it) as NavDrawerItemInterface).label }
    }

    /**
     * Walks up from the user-name text view through its parents to the enclosing DrawerUserView;
     * first() throws if no ancestor is one.
     */
    private fun MainActivity.header() = generateSequence(findViewById<View>(R.id.user_name)) { it.parent as? View }.first { it is DrawerUserView }

    /** Taps the drawer row with this label, as the user does. */
    private fun MainActivity.tapDrawer(label: String) {
        val list = findViewById<ListView>(R.id.drawer_menu)
        // drawerLabels() skips the header rows, so their count is added back to get the adapter
        // position. For example, with one header view, "Dashboard" (label index 1) is clicked at
        // position 2.
        val position = list.headerViewsCount + drawerLabels().indexOf(label)
        // performItemClick needs a row view, so one is built from the adapter; this fires the
        // list's item-click listener the same way a real tap does.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.getItemIdAtPosition(position))
        // Flushes the transaction the tap started, so the caller's next check sees the new
        // fragment.
        shown()
    }

    @Test
    fun drawerRowsOpenTheirScreensAndBackFromAListGoesToTheDashboard() {
        // The intent returned by login() is used to build MainActivity, as if it had been reached
        // from the login screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        assertEquals("Jonas Petraitis", main.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals(listOf("Messages", "Dashboard", "Activities", "Customers", "Orders", "Products", "Settings"), main.drawerLabels())
        assertTrue(main.shown() is DashboardFragment)
        // without workers the header opens nothing
        main.header().performClick()
        // The worker dialog would be added under this tag, the same one the worker test below
        // finds it by.
        assertNull(main.fragmentManager.findFragmentByTag("select_user_dialog"))

        // Each list screen is opened over the dashboard, so a back press must return to the
        // dashboard rather than leave the activity.
        for ((label, type) in listOf("Messages" to MessageListFragment::class.java, "Activities" to ActivityListFragment::class.java,
                "Customers" to CustomerListFragment::class.java, "Orders" to OrderListFragment::class.java)) {
            main.tapDrawer(label)
            assertEquals(type, main.shown()!!.javaClass)
            main.onBackPressed()
            assertEquals(DashboardFragment::class.java, main.shown()!!.javaClass)
        }
        main.tapDrawer("Activities")
        // Opening Activities from the drawer puts the today date filter into the fragment's
        // arguments.
        assertEquals(ActivityListFragment.FilterOptions.FILTER_DATE_TODAY, main.shown()!!.arguments.getInt(ActivityListFragment.FilterTypes.KEY_DATE_FILTER))

        main.tapDrawer("Products")
        // Products is not a fragment: it starts ProductsActivity in VIEW mode. The -1 default
        // makes a missing extra fail the check.
        shadowOf(main).nextStartedActivity.let {
            assertEquals(ProductsActivity::class.java.name, it.component!!.className)
            assertEquals(ProductsActivity.ProductsMode.VIEW, it.getIntExtra(Globals.KEY_PRODUCT_MODE, -1))
        }
        main.tapDrawer("Settings")
        // Settings also starts its own activity instead of swapping the content frame.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Tapping the sync area starts SyncService; Robolectric records started services on the
        // application's shadow.
        main.findViewById<View>(R.id.sync_container).performClick()
        assertEquals(SyncService::class.java.name, shadowOf(main.application).nextStartedService.component!!.className)
    }

    @Test
    fun startItemAndShownItemsFollowTheConfigAndANewIntentOpensItsFragment() {
        val intent = login()
        // Config values are written before the activity is built, so its setup reads the startup
        // fragment id and the two menu flags set here.
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.NAVIGATION_STARTUP_FRAGMENT_ID.key, "104")
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.MENU_SHOW_MESSAGES_ITEM.key, "0")
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.MENU_SHOW_PRODUCTS_ITEM.key, "0")
        // The controller is kept, not only the activity, so the lifecycle can be driven again
        // after setup.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val main = controller.get()
        assertEquals(listOf("Dashboard", "Activities", "Customers", "Orders", "Settings"), main.drawerLabels())
        assertEquals(CustomerListFragment::class.java, main.shown()!!.javaClass)

        // Filter arguments sent through the intent must arrive unchanged in the opened fragment's
        // arguments.
        val args = android.os.Bundle().apply { putInt(OrderListFragment.FilterTypes.KEY_STATUS_FILTER, OrderListFragment.FilterOptions.FILTER_STATUS_IN_PROGRESS) }
        // Android pauses the screen, hands it the intent and resumes it
        controller.pause().newIntent(IntentFactory.openActivityWithSpecificFragment(main, MainActivity::class.java, OrderListFragment::class.java.name, null, args)).resume()
        assertEquals(OrderListFragment::class.java, main.shown()!!.javaClass)
        assertEquals(OrderListFragment.FilterOptions.FILTER_STATUS_IN_PROGRESS, main.shown()!!.arguments.getInt(OrderListFragment.FilterTypes.KEY_STATUS_FILTER))
        // it is shown once: after the user moves on, coming back to the app keeps his screen
        main.tapDrawer("Dashboard")
        // A pause and resume with no new intent must not reopen the fragment from the last intent,
        // so the dashboard the user chose stays.
        controller.pause().resume()
        assertEquals(DashboardFragment::class.java, main.shown()!!.javaClass)
    }

    /**
     * Depth-first walk that yields the view first and then every descendant of a ViewGroup,
     * recursively; a plain View yields only itself.
     */
    private fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * Collects the trimmed, non-empty text of every TextView in the tree, in tree order; widget
     * checks compare against these strings.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString().trim() }.filter { it.isNotEmpty() }.toList()

    /**
     * containsAll ignores order and extra strings. The failure message prints the whole list, so a
     * failure shows what was there. The !! makes a missing widget, whose map value is null, fail.
     */
    private fun List<String>?.has(vararg items: String) = assertTrue("$this lacks ${items.toList()}", this!!.containsAll(items.toList()))

    /**
     * Reads the dashboard grid's adapter items, each of which is a BaseWidget; this works only
     * while the dashboard fragment is shown.
     */
    private fun MainActivity.dashboard() = shown()!!.view.findViewById<GridView>(R.id.grid_widgets).adapter.let { a -> (0 until a.count).map { a.getItem(it) as BaseWidget } }

    /** The dashboard's widgets by title, once [count] of them have loaded. */
    private fun MainActivity.widgets(count: Int): Map<String, BaseWidget> {
        // Waits until the grid holds count widgets and no ListWidgetView is still hidden. The
        // visibility of a list widget is taken as the sign that it has loaded.
        waitFor("$count widgets") { dashboard().let { w -> w.size == count && w.none { it is ListWidgetView && it.visibility != View.VISIBLE } } }
        // Widgets are keyed by widgetTitle; if two had the same title, only the last would be
        // kept.
        return dashboard().associateBy { it.widgetTitle }
    }

    /**
     * Formats now plus offset days (86400000 ms each) in the default time zone. trim() drops the
     * joining space when time is empty. For example, day(-2, "09:00", "MM-dd") gives the month and
     * day two days ago followed by " 09:00".
     */
    private fun day(offset: Int, time: String = "", format: String = "yyyy-MM-dd") =
        (java.text.SimpleDateFormat(format).format(java.util.Date(System.currentTimeMillis() + offset * 86400000L)) + " " + time).trim()

    /** Logs in, adds a visit held 20 days ago and a reminder due 2 days ago, syncs, then saves an order and collects a debt in cash. */
    private fun mainWithDashboardData(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        // Customer 1001 gets a meeting 20 days ago and customer 1002 a task due 2 days ago. The
        // subject is set to the type.
        for ((customer, type, start) in listOf(Triple("1001", MSMActivity.Types.MEETING, day(-20, "10:00:00")), Triple("1002", MSMActivity.Types.TASK, day(-2, "09:00:00")))) {
            ActivitiesView.insertNewActivity(main, MSMActivity().apply {
                setSyncRequired(true); activityCustomerId = customer; activityType = type; setPlannedStatus(); activityStartDate = start; activitySubject = type
                // Only the meeting is moved from planned to held; the task stays planned.
                if (type == MSMActivity.Types.MEETING) activityStatus = MSMActivity.Statuses.MEETING_HELD
            }, true)
        }
        // The click only asks for a sync; runSync then carries it out, so the synced data is in
        // place before the order and cash are written.
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)
        // newOrder returns the new order's id, which is remembered in savedOrder.
        val order = AppDB.newOrder(main, "1001", MSMOrder.Types.ORDER).also { savedOrder = it }
        // Two units at a list price of 1.89 give the 3.78 EUR that the Saved orders widget must
        // show.
        AppDB.insertOrderProduct(main, MSMOrderProduct().apply { orderID = order; productID = 501; quantity = BigDecimal(2); listPrice = BigDecimal("1.89"); listPriceNoVat = BigDecimal("1.562") })
        AppDB.updateOrder(main, order)
        // the debts tab's steps: tick the invoice, enter the cash, register it
        DataProvider.debtsDb.query(MSMDebtItem.TABLE_NAME, null, MSMDebtItem.Columns.INVOICE_NO + " = ?", arrayOf("INV-7002"), null, null, null)
            .use { it.moveToFirst(); MSMDebtItem.updateDebtRecord(MSMDebtItem.fromCursor(it), true) }
        // 35.40 in cash for customer 1002 is spread over the ticked invoice, then marked for
        // sending. The Collected money widget later shows it as 35.4 EUR.
        MSMDebtItem.distributeCollectedCashSum("1002", "35.40")
        MSMDebtItem.markForSubmitCashCollectedRecords()
        // Reopening the dashboard makes it rebuild its widgets from the data written above.
        main.tapDrawer("Dashboard")
        return main
    }

    @Test
    fun dashboardShowsTheFiguresOfTheDatabase() {
        // All eight dashboard widgets must load; each one is reduced to its visible strings.
        val widgets = mainWithDashboardData().widgets(8).mapValues { texts(it.value) }
        // the salesman's own targets and changes, though he has no worker chosen
        widgets["My statistics"].has("Turnover, plan: 18000.0 EUR", "Visits, plan: 36", "5%", "12%", "-2%")
        widgets["Pending visits"].has("UAB Saule", day(0, "10:00", "MM-dd"))
        widgets["Least visited customers"].has("UAB Saule", "Last visit: " + day(-20, "", "MM-dd"))
        widgets["Active reminders"].has("UAB Rytas", day(-2, "09:00", "MM-dd"))
        widgets["Biggest debtors"].has("UAB Rytas", "1 d. / 35.40 EUR")
        widgets["Saved orders"].has("UAB Saule", "3.78 EUR")
        widgets["Collected money"].has("35.4 EUR")
        // only the customer whose turnover fell
        assertEquals(listOf("Falling turnover", "UAB Rytas", "-60.00 EUR"), widgets["Falling turnover"]!!.filterNot { it == "No data" || it.startsWith("Loading") })
    }

    @Test
    fun widgetButtonsAndRowsOpenWhatTheyName() {
        val main = mainWithDashboardData()
        val widgets = main.widgets(8)
        // For the list id, the first row is clicked rather than the list itself. The function
        // returns the fragment shown after the click.
        fun tap(title: String, id: Int): Fragment {
            widgets[title]!!.findViewById<View>(id).let { if (id == R.id.widget_list) (it as ViewGroup).getChildAt(0) else it }.performClick()
            return main.shown()!!
        }
        val primary = R.id.action_item_primary
        val row = R.id.widget_list
        // the statistics fade to their next side
        widgets["My statistics"]!!.let { stats ->
            stats.findViewById<View>(primary).performClick()
            // Advancing the main looper's clock by one second lets the posted animation steps
            // finish before visibility is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.top_side_layout, R.id.center_side_layout).map { stats.findViewById<View>(it).visibility })
        }
        val activities = ActivityListFragment.FilterTypes
        val customers = CustomerListFragment.FilterTypes
        // The taps run in order while this list is built, each replacing the shown fragment, so
        // each triple keeps the fragment its tap opened. The third value is an optional argument
        // key and expected value.
        for ((fragment, type, argument) in listOf(
                Triple(tap("Pending visits", primary), ActivityListFragment::class.java, activities.KEY_TYPE_FILTER to ActivityListFragment.FilterOptions.FILTER_TYPE_MEETINGS_ONLY),
                Triple(tap("Pending visits", R.id.action_item_secondary), CalendarFragment::class.java, null),
                Triple(tap("Active reminders", primary), ActivityListFragment::class.java, activities.KEY_DATE_FILTER to ActivityListFragment.FilterOptions.FILTER_DATE_PASSED),
                Triple(tap("Biggest debtors", primary), CustomerListFragment::class.java, customers.KEY_CUSTOMER_FILTER to CustomerListFragment.FilterOptions.FILTER_CUSTOMER_WITH_OUTDATED_DEBT),
                Triple(tap("Biggest debtors", row), CustomerDetailsFragment::class.java, Globals.KEY_CUSTOMER_ID to "1002"),
                Triple(tap("Least visited customers", primary), CustomerListFragment::class.java, Globals.KEY_CUSTOMERS_SORT_BY to SortingHelper.CustomersSortingOptions.sortCustomersByLastVisit),
                Triple(tap("Least visited customers", row), CustomerDetailsFragment::class.java, Globals.KEY_CUSTOMER_ID to "1001"),
                Triple(tap("Falling turnover", primary), CustomerListFragment::class.java, customers.KEY_TURNOVER_FILTER to CustomerListFragment.FilterOptions.FILTER_TURNOVER_NEGATIVE),
                Triple(tap("Falling turnover", row), CustomerDetailsFragment::class.java, Globals.KEY_CUSTOMER_ID to "1002"),
                Triple(tap("Saved orders", primary), OrderListFragment::class.java, OrderListFragment.FilterTypes.KEY_STATUS_FILTER to OrderListFragment.FilterOptions.FILTER_STATUS_IN_PROGRESS))) {
            assertEquals(type, fragment.javaClass)
            // assertEquals compares boxed objects, so the argument's stored type must match the
            // expected constant's type as well as its value.
            argument?.let { assertEquals(it.second, fragment.arguments.get(it.first)) }
        }
        // Row taps open detail screens; their texts must name the tapped item.
        texts(tap("Pending visits", row).view).has("Monthly visit")
        texts(tap("Active reminders", row).view).has(MSMActivity.Types.TASK)
        // the saved order can still be edited, so it opens in the order screen
        tap("Saved orders", row)
        // The saved order opens in OrderActivity, which gets the order id as an extra.
        shadowOf(main).nextStartedActivity.let {
            assertEquals(OrderActivity::class.java.name, it.component!!.className)
            assertEquals(savedOrder, it.getStringExtra(Globals.KEY_ORDER_ID))
        }
        // refresh sends what is waiting, where syncing on its own is allowed
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.DATA_SYNC_AUTO.key, "1")
        widgets["Saved orders"]!!.findViewById<View>(R.id.action_item_secondary).performClick()
        // With auto sync on, the Saved orders refresh starts SyncService in send-only mode. The 0
        // default makes a missing mode fail the check.
        assertEquals(SyncService.MODE_SEND_ONLY, shadowOf(main.application).nextStartedService.getIntExtra(SyncService.MODE_KEY, 0))
    }

    @Test
    fun resetAllOfCollectedMoneySendsTheResetAndEmptiesTheWidget() {
        val main = mainWithDashboardData()
        val money = main.widgets(8)["Collected money"]!!
        // Auto sync is switched on so that the reset is sent to the server rather than only
        // stored.
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.DATA_SYNC_AUTO.key, "1")
        money.findViewById<View>(R.id.button_reset_collected_money_all).performClick()
        runSync(main)
        // The widget reloads in the background; it is emptied once it reads 0 EUR.
        waitFor("the emptied widget") { main.dashboard().any { it.widgetTitle == "Collected money" && texts(it).contains("0 EUR") } }
        // server.stored gives the cash_register records the server received; only those with
        // user_id 17 are checked.
        val cash = server.stored("cash_register").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.filter { it.optString("user_id") == "17" }
        // isNotEmpty is needed because all() is true for an empty list; every record must carry a
        // reset field.
        assertTrue(cash.isNotEmpty() && cash.all { it.has("reset") })
    }

    @Test
    fun workerChosenInTheHeaderIsStoredSentOnDownloadsAndShownOnTheDashboard() {
        // loginAndSync returns the activity controller after the first sync; before any worker is
        // chosen, the activity table is empty.
        val main = loginAndSync("vadovas", "boss123").get()
        assertEquals(listOf<String>(), query("SELECT activity_subject FROM activity"))
        main.header().performClick()
        // The dialog is added as a fragment, so pending transactions are executed before it can be
        // found by its tag.
        val dialog = main.fragmentManager.let { it.executePendingTransactions(); it.findFragmentByTag("select_user_dialog") as SelectUserDialog }
        val list = dialog.view.findViewById<ListView>(R.id.list_users)
        // The worker list loads in the background; two rows are expected before one is picked.
        waitFor("the workers") { list.adapter.count == 2 }
        list.performItemClick(list.adapter.getView(1, null, list), 1, list.adapter.getItemId(1))
        // Picking a worker shows the alert text before the choice is confirmed.
        assertEquals(main.getString(R.string.ui_dialog_select_user_alert), dialog.view.findViewById<TextView>(R.id.text_alert).text.toString())
        dialog.view.findViewById<View>(R.id.button_confirm).performClick()

        // Confirming stores the chosen worker's id, 18, as the active user.
        assertEquals(18L, UserDB.getActiveUserId(context))
        texts(main.header()).has("Ona Kazlauskiene")
        // The statistics switch to the worker's plan (15000 and 30), unlike the 18000 and 36 the
        // salesman's own view shows.
        waitFor("the worker's statistics") { main.dashboard().any { texts(it).containsAll(listOf("Turnover, plan: 15000.0 EUR", "Visits, plan: 30")) } }
        // the next download is the worker's: her task comes with it
        dialog.view.findViewById<View>(R.id.button_close).performClick()
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)
        // After the next sync, the activity table holds only the worker's task.
        assertEquals(listOf("Bring new price list"), query("SELECT activity_subject FROM activity"))
    }

    /**
     * Reads the first column of each result row as a string, closing the cursor when done.
     */
    private fun query(sql: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    private fun MainActivity.messages(): List<MSMMessage> {
        // Reads the shown fragment's message list adapter; this works only while
        // MessageListFragment is shown.
        val list = shown()!!.view.findViewById<ListView>(R.id.list_messages)
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as MSMMessage }
    }

    @Test
    fun messagesAreFetchedOnRefreshListedAndMarkedRead() {
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        main.tapDrawer("Messages")
        // clickMenuItem sends the options item to the activity as a user tap would.
        shadowOf(main).clickMenuItem(R.id.menu_refresh_messages)
        waitFor("the messages") { main.messages().size == 2 }
        assertEquals(listOf("New orange juice offer in the Retail pricebook.", "UAB Rytas has an unpaid invoice INV-7002."), main.messages().map { it.message })
        val list = main.shown()!!.view.findViewById<ListView>(R.id.list_messages)
        // unread ones stand out in bold
        assertEquals(android.graphics.Typeface.BOLD, list.adapter.getView(0, null, list).findViewById<TextView>(R.id.text_item_message).typeface.style)

        shadowOf(main).clickMenuItem(R.id.menu_mark_all_as_read)
        // Marking all as read writes status 5 to both rows at once; the list then reloads in the
        // background.
        assertEquals(listOf("5", "5"), query("SELECT message_status FROM message"))
        waitFor("the read list") { main.messages().size == 2 && main.messages().all { it.isMessageRead } }
    }

    @Test
    fun messageFiltersAndSearchNarrowTheList() {
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        main.tapDrawer("Messages")
        shadowOf(main).clickMenuItem(R.id.menu_refresh_messages)
        waitFor("the messages") { main.messages().size == 2 }
        // Selects a spinner position, then waits until the first words of the listed messages
        // equal the expected list; first words serve as short names for the two messages.
        fun pick(spinner: Int, position: Int, expected: List<String>) {
            main.shown()!!.view.findViewById<android.widget.Spinner>(spinner).setSelection(position)
            waitFor("$expected") { main.messages().map { it.message!!.substringBefore(" ") } == expected }
        }
        // Status position 2 empties the list and 1 shows both. Date positions 1 and 2 each keep
        // one message, and 0 shows both again.
        pick(R.id.text_header_message_status, 2, listOf())
        pick(R.id.text_header_message_status, 1, listOf("New", "UAB"))
        pick(R.id.text_header_message_date, 1, listOf("New"))
        pick(R.id.text_header_message_date, 2, listOf("UAB"))
        pick(R.id.text_header_message_date, 0, listOf("New", "UAB"))
        (main.shown() as MessageListFragment).onQueryTextChange("invoice")
        waitFor("the found message") { main.messages().map { it.message!!.substringBefore(" ") } == listOf("UAB") }
    }

    @Test
    fun aRefreshEndingAfterTheUserLeftTheAppIsShownAndOneThatFailsKeepsTheMessages() {
        val screen = Robolectric.buildActivity(MainActivity::class.java, login()).setup()
        val main = screen.get()
        main.tapDrawer("Messages")
        // The timestamp is set to a marker value; once it changes, the answer has arrived while
        // the screen was stopped.
        Manager.getInstance()!!.messagesTimestamp = "2000-01-01"
        shadowOf(main).clickMenuItem(R.id.menu_refresh_messages)
        // the user leaves the app before the answer comes, and comes back
        screen.pause().saveInstanceState(android.os.Bundle()).stop()
        waitFor("the answer") { Manager.getInstance()!!.messagesTimestamp != "2000-01-01" }
        // On return the list must show what arrived while the screen was stopped.
        screen.restart().resume()
        waitFor("the messages") { main.messages().size == 2 }

        // With the server down the next refresh fails; finally restarts the server for the tests
        // that follow.
        stopServer()
        try {
            val refresh = shadowOf(main).optionsMenu.findItem(R.id.menu_refresh_messages)
            main.onOptionsItemSelected(refresh)
            // The refresh item's action view is cleared when the request ends, failed or not.
            waitFor("the failed refresh") { refresh.actionView == null }
            // A failed refresh deletes nothing: both stored messages remain.
            assertEquals(listOf("601", "602"), query("SELECT message_id FROM message ORDER BY 1"))
            waitFor("the kept messages") { main.messages().size == 2 }
        } finally {
            startServer()
        }
    }

    @Test
    fun dashboardMenuMailsAZipOfTheDatabase() {
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        // Log out must not be offered in the dashboard menu.
        assertNull("the menu offers no Log out that does nothing", shadowOf(main).optionsMenu.findItem(R.id.menu_logout))
        // A 3 × 1024 byte file with the database extension must be reported as 3 kB in the mail
        // text.
        java.io.File(main.getDatabasePath(DataProvider.DATABASE_NAME).parentFile, "other" + DataProvider.DATABASE_FILE_EXT).writeBytes(ByteArray(3 * 1024))
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        // The activity started is a wrapper whose EXTRA_INTENT holds the ACTION_SEND mail.
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_SEND, mail.action)
        // each database with its own size in kB
        assertTrue(mail.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("other" + DataProvider.DATABASE_FILE_EXT + ": 3;"))
        // The attachment is read as a zip, and one entry must start with the database name
        // followed by an underscore.
        val zip = java.io.File(mail.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!.path!!)
        val entries = java.util.zip.ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue("$entries", entries.any { it.startsWith(DataProvider.DATABASE_NAME + "_") })
    }

    @Test
    fun gpsOffShowsItsDialogOnceAndItsButtonClosesIt() {
        val gps = shadowOf(lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper.getLocationManager(context))
        // GPS is switched off before the activity is built, so its startup check finds it off.
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false)
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup()
        // Picks out the shown dialogs whose message is the GPS-disabled text.
        fun shown() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter {
            it.findViewById<TextView>(R.id.dialog_message)?.text.toString() == context.getString(R.string.ui_dialog_gps_provider_disabled_message) }
        // single() requires exactly one such dialog.
        assertTrue(shown().single().isShowing)
        shown().single().findViewById<View>(R.id.button_neutral).performClick()
        idle()
        // Stopping and starting again must not show a second dialog after the first was closed.
        main.stop().start()
        assertEquals(listOf(false), shown().map { it.isShowing })
    }

    @Test
    fun backAtTheRootAsksThenClearsTheAppData() {
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        val downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val backup = java.io.File(downloads, DataProvider.DATABASE_NAME + "_1.db").apply { writeText("copy") }
        // These files must survive a "no" and be gone after a "yes": the main database, a file in
        // the app's files directory and the backup copy in Downloads.
        val kept = listOf(main.getDatabasePath(DataProvider.DATABASE_NAME), java.io.File(main.filesDir, "photo.jpg").apply { writeText("jpg") }, backup)
        // Checks that the latest alert asks the clear-data question, presses the given button and
        // lets the main looper run the result.
        fun answer(button: Int) = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().let {
            assertEquals(main.getString(R.string.clear_data_question), shadowOf(it).message)
            it.getButton(button).performClick()
            idle()
        }
        main.onBackPressed()
        answer(android.content.DialogInterface.BUTTON_NEGATIVE)
        // "No" keeps the activity running and deletes nothing.
        assertTrue(!main.isFinishing && kept.all { it.exists() })

        main.onBackPressed()
        answer(android.content.DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
        // "Yes" finishes the activity, starts the home screen, deletes every listed file and kills
        // the process.
        assertEquals(android.content.Intent.CATEGORY_HOME, shadowOf(main).nextStartedActivity.categories.single())
        assertEquals(listOf<java.io.File>(), kept.filter { it.exists() })
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()))
    }
}
