/*
 * UI tests of the Activities area under Robolectric, each starting from a fresh login and sync on
 * a server restarted per test, so deletions, edits and uploads do not leak between tests. They
 * drive the app as a user would, through the drawer, spinners, options and context menus, the
 * calendar grid and the add/edit dialog. Results are checked in three places: the rows the list
 * shows, the app's SQLite tables through column(), and the records the server holds after another
 * sync. openActivities must run first. subjects() is the wait point after any change, since rows
 * load off the main thread.
 */
package lt.cyvania.mobilesalesman

import android.app.ActionBar
import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.database.Cursor
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CursorAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.fragments.ActivitiesHistoryFragment
import lt.cyvania.mobilesalesman.fragments.ActivityDetailsFragment
import lt.cyvania.mobilesalesman.fragments.ActivityListFragment
import lt.cyvania.mobilesalesman.fragments.CalendarFragment
import lt.cyvania.mobilesalesman.fragments.CustomerMapFragment
import lt.cyvania.mobilesalesman.fragments.MerchandisingReportFragment
import lt.cyvania.mobilesalesman.fragments.OrderDetailsFragment
import lt.cyvania.mobilesalesman.fragments.QuestionnaireReportFragment
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class ActivitiesTest : AppTest() {
    /** Each test starts from the server's own data: the tests here change it. */
    override val serverPerTest = true

    /**
     * Tests tell which screen is showing by the class of whichever fragment sits in the content
     * frame.
     */
    private fun screen(main: MainActivity): Fragment = main.fragmentManager.findFragmentById(R.id.content_frame)

    /** Opens Activities from the drawer and returns its list once loaded. */
    private fun openActivities(main: MainActivity): ListView {
        val drawer = main.findViewById<ListView>(R.id.drawer_menu)
        // The drawer row is found by its item id rather than by position, so reordering the drawer
        // does not break the tests; first() throws if no row has that id.
        val pos = (0 until drawer.count).first { (drawer.getItemAtPosition(it) as? NavDrawerItemInterface)?.id == 102 }
        // A fresh row view from the adapter is passed, because the row may not be laid out as a
        // child of the drawer.
        drawer.performItemClick(drawer.adapter.getView(pos, null, drawer), pos, 0)
        idle()
        return main.findViewById(R.id.list_activities)
    }

    /** The subjects of the list's rows, after the loader has answered and the rows are laid out. */
    private fun subjects(list: ListView): List<String> {
        Thread.sleep(100)
        // Ready means visible and either empty or with at least one laid-out child, so an empty
        // result passes at once instead of running into the 20-second timeout.
        waitFor("the list") { idle(); list.visibility == View.VISIBLE && (list.count == 0 || list.childCount > 0) }
        // Rows are built from the adapter instead of read from the children, so rows scrolled out
        // of view are counted too.
        return (0 until list.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.text_subject).text.toString() }
    }

    private fun pick(main: MainActivity, spinner: Int, label: String) {
        val s = main.findViewById<Spinner>(spinner)
        // The entry is matched by its label, and first() throws if the label is missing; the
        // selection listener runs on the following idle().
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it).toString() == label })
        idle()
    }

    /**
     * The query runs straight on the app's database with bound arguments, returning column 0 of
     * each row as a string; use() closes the cursor.
     */
    private fun column(sql: String, vararg args: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, args)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** Long-presses the row as the user does and picks [item] from its context menu. */
    private fun contextItem(list: ListView, row: Int, item: String) {
        // showContextMenuForChild needs the on-screen child, whose index is the adapter position
        // minus the first visible position.
        list.showContextMenuForChild(list.getChildAt(row - list.firstVisiblePosition))
        // The context menu is read as the latest alert dialog, and its item is matched by title.
        val menu = ShadowAlertDialog.getLatestAlertDialog().listView
        val pos = (0 until menu.count).first { menu.adapter.getItem(it).toString() == item }
        menu.performItemClick(menu.adapter.getView(pos, null, menu), pos, 0)
        idle()
    }

    @Test
    fun listShowsTodaysActivitiesAndDeletesOne() {
        val main = loginAndSync().get()
        val list = openActivities(main)
        // The list opens filtered to today's date, so only today's activity shows.
        assertEquals(listOf("Monthly visit"), subjects(list))
        pick(main, R.id.text_header_date, "All dates")
        assertEquals(listOf("Monthly visit", "Payment reminder"), subjects(list))

        contextItem(list, 0, "Delete")
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete this record?", shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Payment reminder"), subjects(list))
        // Deleting keeps the row in the table and sets its activity_is_deleted column to 1.
        assertEquals(listOf("1"), column("SELECT activity_is_deleted FROM activity WHERE activity_subject = ?", "Monthly visit"))
    }

    @Test
    fun rowMapButtonShowsTheCustomerOnTheMap() {
        val main = loginAndSync().get()
        val list = openActivities(main)
        subjects(list)
        // The map button inside the first row opens the map for that row's customer.
        list.getChildAt(0).findViewById<View>(R.id.action_show_map).performClick()
        idle()
        assertTrue(screen(main) is CustomerMapFragment)
        // The customer id reaches the map screen through the fragment's arguments.
        assertEquals("1001", screen(main).arguments.getString(Globals.KEY_CUSTOMER_ID))
    }

    @Test
    fun navigationMovesBetweenListHistoryAndCalendar() {
        val main = loginAndSync().get()
        openActivities(main)
        val bar = main.actionBar!!
        // The sequence moves between each pair of the three screens in both directions, which
        // checks that each switch lands on the right fragment whatever came before.
        for ((pos, screen) in listOf(1 to ActivitiesHistoryFragment::class.java, 2 to CalendarFragment::class.java,
                1 to ActivitiesHistoryFragment::class.java, 0 to ActivityListFragment::class.java, 2 to CalendarFragment::class.java,
                0 to ActivityListFragment::class.java)) {
            bar.setSelectedNavigationItem(pos)
            idle()
            assertEquals(screen, screen(main).javaClass)
            // The action bar must stay in list navigation mode after every switch, or the spinner
            // would vanish.
            assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.navigationMode)
            assertEquals(pos, bar.selectedNavigationIndex)
        }
    }

    @Test
    fun filtersSearchAndSortPickTheRows() {
        val main = loginAndSync().get()
        // One planned task and one completed task are added for today, so that later filters can
        // split them by status and by type.
        for ((subject, finished) in listOf("Bring samples" to false, "Old samples" to true)) {
            ActivitiesView.insertNewActivity(main, MSMActivity().apply {
                activityCustomerId = "1001"
                activityType = MSMActivity.Types.TASK
                activityStartDate = TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + " 08:00:00"
                activitySubject = subject
                if (finished) setCompletedStatus(main) else setPlannedStatus()
            }, false)
        }
        val list = openActivities(main)
        pick(main, R.id.text_header_date, "All dates")
        // With all dates shown, the two new tasks appear between the synced activities.
        assertEquals(listOf("Monthly visit", "Bring samples", "Old samples", "Payment reminder"), subjects(list))
        shadowOf(main).clickMenuItem(R.id.submenu_sort_activities_by_subject)
        // The first sort click orders subjects A to Z; the second click on the same item reverses
        // the order.
        assertEquals(listOf("Bring samples", "Monthly visit", "Old samples", "Payment reminder"), subjects(list))
        shadowOf(main).clickMenuItem(R.id.submenu_sort_activities_by_subject)
        assertEquals(listOf("Payment reminder", "Old samples", "Monthly visit", "Bring samples"), subjects(list))

        pick(main, R.id.text_header_type, "Held")
        // "Held" keeps only completed records, still in the reversed subject order.
        assertEquals(listOf("Payment reminder", "Old samples"), subjects(list))
        pick(main, R.id.text_header_type, "All types")
        pick(main, R.id.text_header_region, "Kaunas")
        assertEquals(listOf("Payment reminder"), subjects(list))
        pick(main, R.id.text_header_region, "All regions")
        pick(main, R.id.text_header_type, "Task")
        // "Task" leaves out "Old samples" even though it is a task, because that task is
        // completed.
        assertEquals(listOf("Bring samples"), subjects(list))
        // a search narrows the same filter
        val search = shadowOf(main).optionsMenu.findItem(R.id.menu_search).actionView as SearchView
        // The query is set without submitting it, and the type filter set above stays in force.
        search.setQuery("Saule", false)
        assertEquals(listOf("Bring samples"), subjects(list))
    }

    /** The calendar's days of the shown month: day number to its counts. */
    private fun days(main: MainActivity): Map<Int, String> {
        // Cells whose count view is hidden are left out, so the map holds only cells that show a
        // count; toInt() throws if a kept cell's text is not a number.
        val grid = main.findViewById<GridView>(R.id.calendar)
        return (0 until grid.count).map { grid.adapter.getView(it, null, grid) }
            .filter { it.findViewById<View>(R.id.num_events_per_day).visibility == View.VISIBLE }
            .associate { it.findViewById<TextView>(R.id.calendar_day_gridcell).text.toString().toInt() to
                    it.findViewById<TextView>(R.id.num_events_per_day).text.toString() }
    }

    @Test
    fun calendarCountsTheMonthsActivitiesAndOpensADay() {
        val main = loginAndSync().get()
        openActivities(main)
        shadowOf(main).clickMenuItem(R.id.menu_show_calendar)
        idle()
        val today = LocalDate.now()
        val shown = days(main)
        // Exactly the shown month's days are kept, in order, from day 1 to the month's last day.
        assertEquals((1..today.lengthOfMonth()).toList(), shown.keys.toList())
        assertEquals("Meetings: 1", shown[today.dayOfMonth])
        // Yesterday belongs to the previous month on day 1, so the check runs only from day 2 on.
        if (today.dayOfMonth > 1) assertEquals("Calls: 1", shown[today.dayOfMonth - 1])

        main.findViewById<View>(R.id.nextMonth).performClick()
        val next = today.plusMonths(1)
        assertEquals(next.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.ENGLISH) + ", " + next.year,
            main.findViewById<TextView>(R.id.currentMonth).text.toString())
        assertEquals(next.lengthOfMonth(), days(main).size)
        // The next month's cells still show their count views, but all of them are empty.
        assertTrue(days(main).values.all { it.isEmpty() })
        // The grid is moved back so that today's cell can be found below.
        main.findViewById<View>(R.id.prevMonth).performClick()

        val grid = main.findViewById<GridView>(R.id.calendar)
        // Cells are matched by tag against LocalDate.toString(), which gives the date in
        // year-month-day form.
        val cell = (0 until grid.count).map { grid.adapter.getView(it, null, grid) }.first { it.tag == today.toString() }
        cell.performClick()
        idle()
        // Opening a day shows the list filtered to that date.
        assertEquals(listOf("Monthly visit"), subjects(main.findViewById(R.id.list_activities)))
    }

    @Test
    fun calendarGivesFebruaryOfALeapYear29Days() {
        val main = loginAndSync().get()
        openActivities(main)
        shadowOf(main).clickMenuItem(R.id.menu_show_calendar)
        idle()
        val now = LocalDate.now()
        // January after a leap year keeps its 31 days
        repeat((now.year - 2025) * 12 + now.monthValue - 1) { main.findViewById<View>(R.id.prevMonth).performClick() }
        assertEquals("January, 2025", main.findViewById<TextView>(R.id.currentMonth).text.toString())
        assertEquals(31, days(main).size)
        // Eleven steps back from January 2025 land on February 2024.
        repeat(11) { main.findViewById<View>(R.id.prevMonth).performClick() }
        assertEquals("February, 2024", main.findViewById<TextView>(R.id.currentMonth).text.toString())
        assertEquals(29, days(main).size)
    }

    /** The add/edit activity dialog on screen. */
    private fun activityDialog(main: MainActivity) =
        (main.fragmentManager.findFragmentByTag("add_edit_activity_dialog") as DialogFragment).dialog!!

    /** The user's next sync, from the drawer's sync row. */
    private fun sync(main: MainActivity) {
        // The sync row starts the sync service, which runSync then runs and waits on.
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)
    }

    /**
     * Keeps the server's stored activity records whose subject matches, as JSON objects.
     */
    private fun stored(subject: String) = server.stored("activities").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .filter { it.optString("activity_subject") == subject }

    /** Opens today's activity and its New activity menu item. */
    private fun newActivityDialog(main: MainActivity): Dialog {
        val list = openActivities(main)
        subjects(list)
        // Selecting today's first row is what makes the New activity menu item visible, as the
        // assertion below checks.
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        idle()
        assertTrue(shadowOf(main).optionsMenu.findItem(R.id.menu_new_activity).isVisible)
        shadowOf(main).clickMenuItem(R.id.menu_new_activity)
        idle()
        return activityDialog(main)
    }

    @Test
    fun newActivityIsSavedAndSent() {
        val main = loginAndSync().get()
        val dialog = newActivityDialog(main)
        assertEquals("New activity", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        // Type position 0 is stored as "Call", as the database check shows.
        dialog.findViewById<Spinner>(R.id.dropdown_activity_type).setSelection(0)
        dialog.findViewById<EditText>(R.id.input_activity_subject).setText("Call about the order")
        dialog.findViewById<EditText>(R.id.input_activity_description).setText("Ask for the delivery day")
        dialog.findViewById<View>(R.id.button_save).performClick()
        idle()

        // The expected start joins the dialog's date and its hour:minute time with ":00" seconds,
        // the form stored in activity_start_date.
        val start = dialog.findViewById<TextView>(R.id.input_activity_start_date).text.toString() + " " +
                dialog.findViewById<TextView>(R.id.input_activity_start_time).text + ":00"
        // The new record takes the customer of the row selected beforehand, and sync_required is 1
        // until it is sent.
        assertEquals(listOf("1001|Call|Planned|$start|Ask for the delivery day|1"), column("SELECT activity_customer_id || '|' || " +
                "activity_type || '|' || activity_status || '|' || activity_start_date || '|' || activity_comment || '|' || sync_required " +
                "FROM activity WHERE activity_subject = ?", "Call about the order"))
        // the next new activity suggests the subject
        shadowOf(main).clickMenuItem(R.id.menu_new_activity)
        idle()
        val subject = activityDialog(main).findViewById<AutoCompleteTextView>(R.id.input_activity_subject)
        subject.requestFocus()
        subject.setText("about")
        val suggestions = subject.adapter as CursorAdapter
        // The suggestions come from a cursor filter that answers asynchronously, so the count is
        // polled.
        waitFor("the suggestions") { idle(); suggestions.count > 0 }
        assertEquals("Call about the order", suggestions.convertToString(suggestions.getItem(0) as Cursor).toString())

        sync(main)
        val sent = stored("Call about the order").single()
        assertEquals(listOf("1001", "Call", "Planned", start), listOf(sent.getString("customer_id"), sent.getString("activity_type"),
                sent.getString("activity_status"), sent.getString("activity_start_date")))
        // After the sync, the local row carries the same activity_id as the record the server
        // stored.
        assertEquals(listOf(sent.getString("activity_id")), column("SELECT activity_id FROM activity WHERE activity_subject = ?", "Call about the order"))
    }

    @Test
    fun weekRouteActivityNeedsItsStartTime() {
        val main = loginAndSync().get()
        val dialog = newActivityDialog(main)
        dialog.findViewById<EditText>(R.id.input_activity_subject).setText("Weekly visit")
        dialog.findViewById<View>(R.id.checkbox_add_to_week_route).performClick()
        // Ticking the week route hides Save and finish.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.button_save_and_finish).visibility)
        val time = dialog.findViewById<TextView>(R.id.input_add_to_week_route_start_time)
        dialog.findViewById<View>(R.id.button_save).performClick()
        idle()
        assertEquals("Required field", time.error.toString())
        // Without a start time the save fails on that field alone, and no row is written.
        assertEquals(emptyList<String>(), column("SELECT _id FROM activity WHERE activity_subject = 'Weekly visit'"))

        dialog.findViewById<Spinner>(R.id.dropdown_add_to_week_route_week_day).setSelection(2)
        dialog.findViewById<Spinner>(R.id.dropdown_add_to_week_route_week).setSelection(1)
        time.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(9, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        dialog.findViewById<View>(R.id.button_save).performClick()
        idle()
        // Day position 2 is stored as 3, week position 1 as 1, and 9:30 as "09:30:00".
        assertEquals(listOf("1|3|1|09:30:00|Planned"), column("SELECT activity_add_to_week_route || '|' || activity_add_to_week_route_week_day " +
                "|| '|' || activity_add_to_week_route_week || '|' || activity_add_to_week_route_start_time || '|' || activity_status " +
                "FROM activity WHERE activity_subject = 'Weekly visit'"))
    }

    @Test
    fun saveAndFinishCompletesTheActivityWhichThenCannotBeEdited() {
        val main = loginAndSync().get()
        val list = openActivities(main)
        subjects(list)
        contextItem(list, 0, "Edit")
        activityDialog(main).findViewById<View>(R.id.button_save_and_finish).performClick()
        idle()
        // Save and finish marks the activity Held and flags it with update_required.
        assertEquals(listOf("Held|1"), column("SELECT activity_status || '|' || update_required FROM activity WHERE activity_id = '3001'"))
        subjects(list)
        // The context menu is refused for a completed activity, so it can no longer be edited or
        // deleted.
        assertFalse(list.showContextMenuForChild(list.getChildAt(0)))
    }

    @Test
    fun editFromTheListChangesTheActivityAndSendsIt() {
        val main = loginAndSync().get()
        val list = openActivities(main)
        subjects(list)
        contextItem(list, 0, "Edit")
        val dialog = activityDialog(main)
        assertEquals("Edit activity", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        val subject = dialog.findViewById<EditText>(R.id.input_activity_subject)
        assertEquals("Monthly visit", subject.text.toString())
        // The existing start time is shown as hours and minutes without seconds.
        assertEquals("10:00", dialog.findViewById<TextView>(R.id.input_activity_start_time).text.toString())
        subject.setText("Quarterly visit")
        dialog.findViewById<View>(R.id.button_save).performClick()
        idle()

        assertEquals(listOf("Quarterly visit"), subjects(list))
        // Editing a synced record keeps its activity_id and sets update_required, while a new
        // record sets sync_required instead.
        assertEquals(listOf("3001|1"), column("SELECT activity_id || '|' || update_required FROM activity WHERE activity_subject = ?", "Quarterly visit"))
        sync(main)
        // The server holds exactly one record with the new subject, under the old id, so the edit
        // updates the record rather than adding another.
        assertEquals("3001", stored("Quarterly visit").single().getString("activity_id"))
    }

    @Test
    fun emptySubjectShowsTheErrorAndSavesNothing() {
        val main = loginAndSync().get()
        val list = openActivities(main)
        subjects(list)
        contextItem(list, 0, "Edit")
        val dialog = activityDialog(main)
        val subject = dialog.findViewById<EditText>(R.id.input_activity_subject)
        subject.setText("")
        dialog.findViewById<View>(R.id.button_save).performClick()
        idle()
        assertEquals("Required field", subject.error.toString())
        assertTrue(dialog.isShowing)
        // Nothing is written: the subject stays as it was and update_required stays 0.
        assertEquals(listOf("Monthly visit|0"), column("SELECT activity_subject || '|' || update_required FROM activity WHERE activity_id = '3001'"))
    }

    /** Opens the history from the list's navigation, once loaded. */
    private fun history(main: MainActivity): ListView {
        // Navigation position 1 is the history screen, as the navigation test shows.
        main.actionBar!!.setSelectedNavigationItem(1)
        idle()
        val list = main.findViewById<ListView>(R.id.list_activities_history)
        Thread.sleep(100)
        waitFor("the history") { idle(); list.count > 0 }
        return list
    }

    private fun clickRow(list: ListView, text: String) {
        // A row is found when any of its texts equals the given text exactly; adapter views are
        // used so rows off screen count too.
        val row = (0 until list.count).first { text in allTexts(list.adapter.getView(it, null, list)) }
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))
        idle()
    }

    @Test
    fun historyListsPastRecordsAndOpensAnActivity() {
        val main = loginAndSync().get()
        openActivities(main)
        val list = history(main)
        val rows = (0 until list.count).map { allTexts(list.adapter.getView(it, null, list)) }
        // The second text of each row is its kind; distinct() keeps the kinds in order of first
        // appearance.
        assertEquals(listOf("Order", "Questionnaires and reports", "Call", "Meeting"), rows.map { it[1] }.distinct())
        // The single Call row gives its kind, status, subject and customer at texts 1, 2, 4 and 6.
        assertEquals(listOf("Call", "Held", "Payment reminder", "UAB Rytas"), rows.single { "Call" in it }.let { listOf(it[1], it[2], it[4], it[6]) })

        clickRow(list, "Payment reminder")
        assertTrue(screen(main) is ActivityDetailsFragment)
        assertTrue("Payment reminder" in allTexts(main.findViewById(R.id.container_details)))
    }

    @Test
    fun historyRowsOpenTheReportOrOrderTheyName() {
        val main = loginAndSync().get()
        openActivities(main)
        // Each history row kind opens its own screen, and each screen must show the named text.
        for ((row, screen, shows) in listOf(Triple("Customer contract", QuestionnaireReportFragment::class.java, "Contract signed?"),
                Triple("1, 1: 0", MerchandisingReportFragment::class.java, "UAB Rytas"),
                Triple("12.31 EUR (order INV-7003)", OrderDetailsFragment::class.java, "INV-7003"))) {
            clickRow(history(main), row)
            assertEquals(screen, screen(main).javaClass)
            assertTrue(shows in allTexts(main.findViewById(R.id.content_frame)))
            // Two back presses unwind before the next round, which opens the history again through
            // the navigation.
            main.onBackPressed()
            idle()
            main.onBackPressed()
            idle()
        }
    }
}
