/*
 * Tests the customer list, its sorting, search and filters, the buttons on its rows and on the
 * detail rows, and the customer map with its route. CustomerScreens holds the steps both customer
 * test classes share: settling the main looper, querying the database, opening drawer items,
 * clicking list rows and collecting the visible texts of a view tree. Each test logs in and syncs,
 * opens the list through the drawer and drives it with menu clicks, spinners and row buttons.
 * Results are checked in the list's names, the started intents and the map's markers and
 * polylines. The map tests point the directions preference at the fake server and place the device
 * with a simulated GPS fix before asking for a route.
 */
package lt.cyvania.mobilesalesman

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.MapView
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.fragments.CustomerDetailsFragment
import lt.cyvania.mobilesalesman.fragments.CustomerMapFragment
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerMenuItemConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Steps shared with CustomerTabsTest: the customer screens as the user reaches them. */
abstract class CustomerScreens : AppTest() {
    /**
     * Runs main-looper work posted within the next 300 ms of virtual time, so dialogs, fragments
     * and list updates are in place before the next step.
     */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Binds the arguments, joins each row's columns with "|" and turns null columns into empty
     * strings.
     */
    fun query(sql: String, vararg args: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, args)
        .use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList() }

    fun openDrawerItem(main: MainActivity, id: Int) {
        val drawer = main.findViewById<ListView>(R.id.drawer_menu)
        // Finds the drawer row by its item id, not by position; first() throws if no row has that
        // id.
        val row = (0 until drawer.count).first { (drawer.getItemAtPosition(it) as? NavDrawerItemInterface)?.id == id }
        drawer.performItemClick(drawer.adapter.getView(row, null, drawer), row, 0)
        settle()
    }

    /** Opens the drawer's Customers row and waits for the list's rows. */
    fun openCustomers(main: MainActivity): ListView {
        openDrawerItem(main, NavDrawerMenuItemConfig.NavDrawerMenuItemIDs.NAV_ITEM_CUSTOMERS)
        val list = main.findViewById<ListView>(R.id.list_customers)
        waitFor("the customer rows") { list.count > 0 }
        return list
    }

    /**
     * Reads each list row's cursor as a CustomersView and takes its name, in list order.
     */
    fun names(list: ListView) = (0 until list.count).map { CustomersView.newInstance(list.getItemAtPosition(it) as Cursor).customerName }

    fun clickRow(list: ListView, position: Int) {
        // Passes a freshly bound row view and the adapter's item id, as a real tap would.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        settle()
    }

    fun content(main: Activity): Fragment = main.fragmentManager.findFragmentById(R.id.content_frame)

    /** The texts of the visible views under [v]; a list's rows are all bound, on screen or not. */
    fun texts(v: View): List<String> = when {
        v is AbsListView -> (0 until v.count).flatMap { texts(v.adapter.getView(it, null, v)) }
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens [name]'s details from the customer list, as the user does. */
    fun openCustomer(main: MainActivity, name: String): CustomerDetailsFragment {
        val list = openCustomers(main)
        // An unknown name gives index -1, which makes the row click fail.
        clickRow(list, names(list).indexOf(name))
        return content(main) as CustomerDetailsFragment
    }
}

class CustomersTest : CustomerScreens() {
    private fun waitForNames(list: ListView, expected: List<String>) {
        // runCatching turns a timeout into the assertEquals below, which shows the actual names;
        // the list must also be shown, not only filled.
        runCatching { waitFor("rows $expected", 5) { list.isShown && names(list) == expected } }
        assertEquals(expected, names(list))
    }

    /**
     * The map object the tests read markers and polylines from.
     */
    private fun map(main: Activity) = main.findViewById<MapView>(R.id.map_view).map

    /** The device's own position: an enabled GPS provider with a fix in Vilnius. */
    private fun placeDevice() {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 54.70; longitude = 25.30; accuracy = 12f; time = System.currentTimeMillis()
        })
    }

    @Test
    fun customerListSortsSearchesAndOpensTheDetails() {
        val main = loginAndSync().get()
        val list = openCustomers(main)
        // The starting order of the three customers, before any sort.
        assertEquals(listOf("IĮ Kalnas", "UAB Rytas", "UAB Saule"), names(list))

        shadowOf(main).clickMenuItem(R.id.submenu_sort_customers_by_turnover)
        // by this month's change of turnover (-60, +100), customers without one last; a second tap turns the order
        waitForNames(list, listOf("UAB Rytas", "UAB Saule", "IĮ Kalnas"))
        shadowOf(main).clickMenuItem(R.id.submenu_sort_customers_by_turnover)
        waitForNames(list, listOf("UAB Saule", "UAB Rytas", "IĮ Kalnas"))

        (shadowOf(main).optionsMenu.findItem(R.id.menu_search).actionView as SearchView).setQuery("Kaun", false)
        waitForNames(list, listOf("UAB Rytas"))

        clickRow(list, 0)
        val details = content(main) as CustomerDetailsFragment
        // Tapping the remaining row opens its details, with the name among them.
        assertTrue(texts(details.view!!.findViewById(R.id.container_details)).contains("UAB Rytas"))
    }

    @Test
    fun listFiltersKeepOnlyTheirCustomers() {
        val main = loginAndSync().get()
        val list = openCustomers(main)
        val debt = main.findViewById<Spinner>(R.id.text_header_customer)
        // Each position of the first header spinner keeps only its subset of customers.
        for ((position, expected) in listOf(1 to listOf("UAB Rytas"), 2 to listOf("IĮ Kalnas", "UAB Saule"), 3 to listOf("IĮ Kalnas"))) {
            debt.setSelection(position, false)
            settle()
            waitForNames(list, expected)
        }
        // The first filter goes back to its first position before the turnover filter is tried, so
        // only one filter narrows the list.
        debt.setSelection(0, false)
        main.findViewById<Spinner>(R.id.text_header_turnover).setSelection(1, false)
        settle()
        waitForNames(list, listOf("UAB Saule"))
        // With the turnover filter still set, this region leaves no rows, and the empty-state view
        // is shown.
        main.findViewById<Spinner>(R.id.text_header_region).setSelection(3, false)
        settle()
        waitFor("no rows") { list.count == 0 && main.findViewById<View>(R.id.no_data).isShown }
    }

    @Test
    fun rowButtonsCopyAnOrderAndShowTheCustomersMap() {
        val main = loginAndSync().get()
        val list = openCustomers(main)
        // The row view is bound once and its buttons are clicked on that same view.
        val row = list.adapter.getView(names(list).indexOf("UAB Rytas"), null, list)
        row.findViewById<View>(R.id.action_copy_order).performClick()
        settle()
        // Copying an order opens the new order dialog's fragment.
        assertNotNull(main.fragmentManager.findFragmentByTag("new_order_dialog"))

        // Closes the dialog, if one is showing, so the next button acts on the screen behind it.
        ShadowDialog.getLatestDialog()?.dismiss()
        row.findViewById<View>(R.id.action_show_map).performClick()
        settle()
        assertTrue(content(main) is CustomerMapFragment)
        // The map opened from a row shows only that customer's marker.
        assertEquals(setOf("UAB Rytas"), map(main).markers.map { it.title }.toSet())
    }

    @Test
    fun detailRowsCallMailAndShowTheAddress() {
        val main = loginAndSync().get()
        val details = openCustomer(main, "UAB Saule").view!!.findViewById<ViewGroup>(R.id.container_details)
        // Returns the action button of the last detail row whose texts contain the value.
        fun action(value: String) = (0 until details.childCount).map { details.getChildAt(it) }
            .last { texts(it).contains(value) }.findViewById<View>(R.id.button_action)

        action("+37060000001").performClick()
        // The dial intent comes wrapped in a chooser's EXTRA_INTENT.
        val call = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_DIAL to "tel:+37060000001", call.action to call.dataString)
        action("info@saule.example").performClick()
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("info@saule.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        action("Gedimino pr. 1, Vilnius").performClick()
        settle()
        // The address opens the map with its markers at a single position.
        assertEquals(listOf(54.6872 to 25.2797), map(main).markers.map { it.position.latitude to it.position.longitude }.distinct())
    }

    @Test
    fun mapShowsTheCustomersAndOwnPositionAndDrawsTheStandInsRoute() {
        // Points the directions request at the fake server, so the route comes from its answer.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("prefDirectionsAddress", server.saasUrl().replace("/saas/login/", "/maps/api/directions/json")).commit()
        placeDevice()
        val main = loginAndSync().get()
        openCustomers(main)
        shadowOf(main).clickMenuItem(R.id.menu_show_map)
        settle()
        val own = context.getString(R.string.ui_user_location_pin_title)
        // The map opened from the list menu shows all three customers plus the device's own pin.
        assertEquals(setOf("IĮ Kalnas", "UAB Rytas", "UAB Saule", own), map(main).markers.map { it.title }.toSet())

        main.onBackPressed()
        settle()
        val list = main.findViewById<ListView>(R.id.list_customers)
        // Back on the list, it waits for all three rows before using a row button.
        waitFor("the list") { list.count == 3 }
        list.adapter.getView(names(list).indexOf("UAB Rytas"), null, list).findViewById<View>(R.id.action_show_map).performClick()
        settle()
        shadowOf(main).clickMenuItem(R.id.menu_show_route)
        waitFor("the route") { map(main).polylines.isNotEmpty() }
        val route = map(main).polylines.single().points
        // The route starts at the device's simulated fix and ends at the customer's position, to
        // within 1e-5 degrees.
        assertEquals(54.70 to 25.30, route.first().latitude to route.first().longitude)
        assertEquals(54.8985, route.last().latitude, 1e-5)
        assertEquals(23.9036, route.last().longitude, 1e-5)

        shadowOf(main).clickMenuItem(R.id.menu_start_navigation)
        val navigation = shadowOf(main).nextStartedActivity
        // Navigation hands the customer's position to the maps app as the destination, written as
        // "lat, lng".
        assertEquals(Intent.ACTION_VIEW to "http://maps.google.com/maps?daddr=54.8985, 23.9036", navigation.action to navigation.dataString)
    }

    @Test
    fun routeFailsWithTheToastWithoutOwnPositionOrAnAnswer() {
        val main = loginAndSync().get()
        val list = openCustomers(main)
        list.adapter.getView(names(list).indexOf("UAB Rytas"), null, list).findViewById<View>(R.id.action_show_map).performClick()
        settle()
        shadowOf(main).clickMenuItem(R.id.menu_show_route)
        // Without any device position, the route fails at once with a toast.
        assertEquals("Failed, try again", ShadowToast.getTextOfLatestToast())

        // with an own position, but a directions address that answers nothing
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("prefDirectionsAddress", server.saasUrl().replace("/saas/login/", "/maps/none")).commit()
        placeDevice()
        main.onBackPressed()
        val again = openCustomers(main)
        again.adapter.getView(names(again).indexOf("UAB Rytas"), null, again).findViewById<View>(R.id.action_show_map).performClick()
        settle()
        // Clears the earlier toast so the wait below can only pass on a new one.
        ShadowToast.reset()
        shadowOf(main).clickMenuItem(R.id.menu_show_route)
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "Failed, try again" }
        // A failed route draws no line on the map.
        assertTrue(map(main).polylines.isEmpty())
    }
}
