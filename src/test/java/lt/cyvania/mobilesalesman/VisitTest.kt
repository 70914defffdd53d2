/*
 * UI tests for visits, using the test server. start() logs in, syncs, turns on the activity
 * feature and feeds the location manager a GPS fix. openRow then opens a screen from the drawer
 * and clicks a list row, and each test must call both before it clicks options-menu items. After
 * each click, idle() lets queued work finish before the database is read through column() or the
 * screen through details(). Each test finishes a visit, and one of them also syncs to check what
 * the server stored.
 */
package lt.cyvania.mobilesalesman

import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ListView
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.fragments.ActivityDetailsFragment
import lt.cyvania.mobilesalesman.fragments.CustomerDetailsFragment
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starting and finishing a visit on the activity and customer screens, and the activity's details. */
class VisitTest : AppTest() {
    /** Each test starts from the server's own data: the tests here change it. */
    override val serverPerTest = true

    /**
     * Returns the first column of each row as strings. Because generateSequence stops at its first
     * null, a NULL value ends the list early, which is why the queries below wrap nullable parts
     * in ifnull.
     */
    private fun column(sql: String, vararg args: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, args)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** Opens the drawer item [id] and clicks the row of its list [listId] that shows [text]. */
    private fun openRow(main: MainActivity, id: Int, listId: Int, text: String) {
        val drawer = main.findViewById<ListView>(R.id.drawer_menu)
        // Finds the drawer position whose item id equals id; first throws if no item matches. In
        // these tests, 102 leads to list_activities and 104 to list_customers.
        val pos = (0 until drawer.count).first { (drawer.getItemAtPosition(it) as? NavDrawerItemInterface)?.id == id }
        // performItemClick needs a row view, so getView builds one for the position, whether or
        // not the drawer has laid it out.
        drawer.performItemClick(drawer.adapter.getView(pos, null, drawer), pos, 0)
        idle()
        val list = main.findViewById<ListView>(listId)
        Thread.sleep(100)
        // Both counts must be above zero: the adapter's rows come after loading, and the row
        // search below only sees child views that have been laid out.
        waitFor("the list") { idle(); list.count > 0 && list.childCount > 0 }
        // Only visible child views are searched, so the wanted row must be on screen; first throws
        // if no row shows the text.
        val row = (0 until list.childCount).first { text in allTexts(list.getChildAt(it)) }
        // Child indexes are counted from the first visible item, so the adapter position is row
        // plus firstVisiblePosition. For example, if the list is scrolled to item 3, child 0 is
        // item 3.
        list.performItemClick(list.getChildAt(row), row + list.firstVisiblePosition, list.adapter.getItemId(row + list.firstVisiblePosition))
        idle()
    }

    /** Logs in and syncs with the activity feature on, with a GPS fix at UAB Saule. */
    private fun start(): MainActivity {
        val main = loginAndSync().get()
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.ENABLE_ACTIVITY_FEATURE.key, "1")
        // These coordinates are the ones asserted later as location_lat and location_long of the
        // finished activity. The fix's time is set to now.
        shadowOf(LocationUpdatesHelper.getLocationManager(context)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 54.6872; longitude = 25.2797; accuracy = 5f; time = System.currentTimeMillis()
        })
        idle()
        return main
    }

    /**
     * Returns false both when the menu has no such item and when the item is hidden.
     */
    private fun menu(main: MainActivity, id: Int): Boolean = shadowOf(main).optionsMenu.findItem(id)?.isVisible == true

    private fun details(main: MainActivity) = allTexts(main.findViewById(R.id.container_details))

    @Test
    fun activityDetailsShowTheActivityAndItsCustomer() {
        // This test uses loginAndSync, not start, so the activity-feature option is never set here
        // and no location is given.
        val main = loginAndSync().get()
        openRow(main, 102, R.id.list_activities, "Monthly visit")
        val screen = main.fragmentManager.findFragmentById(R.id.content_frame)
        assertTrue(screen is ActivityDetailsFragment)
        val rows = details(main)
        val today = TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT)
        // The first eight texts must come in this order, as label and value pairs, and the start
        // shows today's date in the short format at 10:00.
        assertEquals(listOf("Activity", "Status", "Meeting [Planned]", "Start", "$today 10:00", "Subject", "Monthly visit",
            "Check shelves and take the order"), rows.take(8))
        assertTrue(rows.containsAll(listOf("UAB Saule", "+37060000001")))
        // a planned activity has no end row yet
        assertTrue("End" !in rows)
        val tabs = main.findViewById<ViewPager>(R.id.pager).adapter!!
        // `!!` fails if the pager has no adapter, and only the first three tab titles are
        // compared.
        assertEquals(listOf("Activities", "Discounts", "Order history"), (0 until 3).map { tabs.getPageTitle(it).toString() })
    }

    @Test
    fun plannedActivityIsStartedAndFinishedFromItsDetails() {
        val main = start()
        openRow(main, 102, R.id.list_activities, "Monthly visit")
        assertTrue(menu(main, R.id.menu_start))
        shadowOf(main).clickMenuItem(R.id.menu_start)
        idle()
        assertEquals("New activity Meeting has been started.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The activity came from the server, so starting it sets update_required, not
        // sync_required, to 1.
        assertEquals(listOf("In Progress|1"), column("SELECT activity_status || '|' || update_required FROM activity WHERE activity_id = '3001'"))
        assertTrue("Meeting [In progress]" in details(main))
        assertTrue(menu(main, R.id.menu_held))

        shadowOf(main).clickMenuItem(R.id.menu_held)
        idle()
        // Marking the activity Held asks for confirmation, and the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // SQLite's || yields NULL if any part is NULL, and column() would then return an empty
        // list that makes single() throw. So a Held activity must have its end date and location
        // set. After the split, the indexes are status 0, end date 1, latitude 2 and longitude 3.
        val finished = column("SELECT activity_status || '|' || activity_end_date || '|' || location_lat || '|' || location_long FROM activity WHERE activity_id = '3001'")
            .single().split("|")
        assertEquals(listOf("Held", "54.6872", "25.2797"), listOf(finished[0], finished[2], finished[3]))
        // Only the date part is compared, because the time depends on when the test runs.
        assertTrue(finished[1].startsWith(TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT)))
        assertTrue("Meeting [Held]" in details(main))

        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)
        // After the sync, the server's copy of 3001 must carry the same status and end date as the
        // local row.
        val sent = server.stored("activities").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.getString("activity_id") == "3001" }
        assertEquals("Held", sent.getString("activity_status"))
        assertEquals(finished[1], sent.getString("activity_end_date"))
    }

    @Test
    fun customerVisitIsStartedAndFinishedFromTheCustomer() {
        val main = start()
        openRow(main, 104, R.id.list_customers, "UAB Rytas")
        assertTrue(main.fragmentManager.findFragmentById(R.id.content_frame) is CustomerDetailsFragment)
        assertEquals("Start visit", shadowOf(main).optionsMenu.findItem(R.id.menu_start).title)
        shadowOf(main).clickMenuItem(R.id.menu_start)
        idle()
        // Starting a visit from a customer inserts a new Meeting row with sync_required 1, unlike
        // 199's existing activity. The query takes the "UAB Rytas" row to be customer 1002.
        assertEquals(listOf("Meeting|In Progress|1"), column("SELECT activity_type || '|' || activity_status || '|' || sync_required " +
                "FROM activity WHERE activity_customer_id = '1002' AND activity_status = 'In Progress'"))
        assertEquals("End visit", shadowOf(main).optionsMenu.findItem(R.id.menu_start).title)

        shadowOf(main).clickMenuItem(R.id.menu_held)
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // ifnull keeps the concatenation from becoming NULL when there is no end date yet, so
        // single() does not fail for that reason.
        val finished = column("SELECT activity_status || '|' || location_lat || '|' || ifnull(activity_end_date, '') FROM activity " +
                "WHERE activity_customer_id = '1002' AND activity_subject = 'Meeting'").single().split("|")
        assertEquals(listOf("Held", "54.6872"), finished.take(2))
        assertTrue(finished[2].startsWith(TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT)))
        // Once the visit is confirmed Held, the content frame shows that activity's details.
        assertTrue(main.fragmentManager.findFragmentById(R.id.content_frame) is ActivityDetailsFragment)
    }

    @Test
    fun ordersAskForAVisitInProgressFirst() {
        val main = start()
        openRow(main, 104, R.id.list_customers, "UAB Rytas")
        shadowOf(main).clickMenuItem(R.id.menu_new_order)
        idle()
        // With no visit in progress, the new-order item shows this alert and opens no order-type
        // dialog.
        assertEquals("Start an activity with this customer first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(main.fragmentManager.findFragmentByTag("order_type_selection_dialog"))

        shadowOf(main).clickMenuItem(R.id.menu_start)
        idle()
        shadowOf(main).clickMenuItem(R.id.menu_new_order)
        idle()
        assertNotNull(main.fragmentManager.findFragmentByTag("order_type_selection_dialog"))

        // the same item, now "End visit", finishes the customer's visit at once
        shadowOf(main).clickMenuItem(R.id.menu_start)
        idle()
        // Exactly one Meeting row exists for 1002, and it is now Held.
        assertEquals(listOf("Held"), column("SELECT activity_status FROM activity WHERE activity_customer_id = '1002' AND activity_subject = 'Meeting'"))
        assertEquals("Start visit", shadowOf(main).optionsMenu.findItem(R.id.menu_start).title)
    }
}
