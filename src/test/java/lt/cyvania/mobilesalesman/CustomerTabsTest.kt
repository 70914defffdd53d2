/*
 * Tests the customer details screen and the work done from it: which tabs it shows under which
 * options, adding a customer, spreading collected debt cash, reporting equipment discrepancies,
 * blind inventory, and document downloads. Each test starts from loginAndSync, turns on options
 * through enable() before opening the screen that reads them, and drives the UI through the
 * CustomerScreens helpers. Actions that send data start a SyncService, which runStartedSync runs
 * by hand before the test reads what the fake server stored. Local effects are checked in the
 * app's database with query(), in the separate debts database through collected(), and through the
 * inventory content provider.
 */
package lt.cyvania.mobilesalesman

import android.app.Activity
import android.app.Dialog
import android.app.Fragment
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.astuetz.PagerSlidingTabStrip
import lt.cyvania.mobilesalesman.activities.AddCompanyActivity
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.activities.ShowDialog
import lt.cyvania.mobilesalesman.data.models.MSMInventory
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerMenuItemConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class CustomerTabsTest : CustomerScreens() {
    /**
     * Sets each option to "1"; a screen sees it only when opened afterward, which is why tests
     * reopen the customer after calling this.
     */
    private fun enable(vararg keys: String) = keys.forEach { CRMConfig.getInstance(context).updateValue(it, "1") }

    /**
     * Page titles in pager order; the tab strip's views are laid out in this same order, which
     * openTab relies on.
     */
    private fun tabTitles(main: Activity) = main.findViewById<ViewPager>(R.id.pager).adapter!!.let { a -> (0 until a.count).map { a.getPageTitle(it).toString() } }

    /** Taps the tab titled [title] and returns its page once its rows are loaded. */
    private fun openTab(main: Activity, title: String, loaded: (View) -> Boolean = { true }): Fragment {
        val pager = main.findViewById<ViewPager>(R.id.pager)
        val tabs = main.findViewById<PagerSlidingTabStrip>(R.id.tabs).getChildAt(0) as ViewGroup
        // The message lists the tabs actually shown, so a missing tab is easy to read from the
        // failure.
        assertTrue("$title in ${tabTitles(main)}", title in tabTitles(main))
        // The tab strip's first child holds one view per tab in adapter order, so the title's
        // index picks the tab to click.
        tabs.getChildAt(tabTitles(main).indexOf(title)).performClick()
        settle()
        // instantiateItem returns the fragment the adapter already holds for the current page
        // rather than a new one.
        val page = pager.adapter!!.instantiateItem(pager, pager.currentItem) as Fragment
        // runCatching swallows a timeout, so the assertion below reports the page's texts instead
        // of a bare timeout.
        runCatching { waitFor("the $title tab", 10) { page.view != null && loaded(page.view!!) } }
        assertTrue("$title: ${page.view?.let { texts(it) }}", page.view != null && loaded(page.view!!))
        return page
    }

    private fun rowsOf(page: Fragment) = page.view!!.findViewById<ListView>(R.id.related_list)

    /** Runs the SyncService the screen started, as Android would, until [done]. */
    private fun runStartedSync(done: () -> Boolean) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Other started services queued before the sync are discarded; with no SyncService queued,
        // first() throws.
        val service = generateSequence { app.nextStartedService }.first { it.component?.className == SyncService::class.java.name }
        Robolectric.buildIntentService(SyncService::class.java, service).create().handleIntent()
        waitFor("the sync", 60, done)
    }

    /**
     * The fake server's stored records for a table, as a list of objects.
     */
    private fun stored(table: String) = server.stored(table).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Fills the report dialog (filled at the customer's, forwarded to an address) and sends it. */
    private fun sendReport() {
        // Lets the report dialog appear before it is looked up, then lets the send run after the
        // click.
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        // Picks "filled at the customer's place" and fills the forward address, both of which the
        // send needs.
        dialog.findViewById<View>(R.id.radio_fill_place_customer).performClick()
        dialog.findViewById<EditText>(R.id.email_forward).setText("boss@demo.example")
        dialog.findViewById<View>(R.id.button_save_and_send).performClick()
        settle()
    }

    /**
     * The report's answers in the order they were sent.
     */
    private fun answers(report: JSONObject) = report.getJSONArray("answers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun eachTabShowsTheCustomersData() {
        val main = loginAndSync().get()
        // These options add the tare balance and placements tabs that the default set lacks.
        enable("VolfasEngelman_Show_Tara_Balance", "EnablePlacementsFeature", "EnableSmallScreenView")
        openCustomer(main, "UAB Saule")
        // Each tab title paired with a text its page must show once its rows are loaded.
        for ((title, shown) in listOf("Customer info" to "UAB Saule", "Activities" to "[Planned] Monthly visit",
                "Discounts" to "Apple juice 1 l (J-APL-1, 4770000000501)", "Order history" to "INV-7001",
                "Product turnover" to "Apple juice 1 l", "Category turnover" to "TOP:DRINKS:JUICE:", "Equipment" to "Drinks fridge",
                "Documents" to "contract_1001.txt", "Tare balance" to "Pallets: 2", "Placements" to "Apple juice 1 l Free")) {
            // Passes when any text on the page contains the expected string, which also covers
            // labels such as "[Planned] Monthly visit".
            openTab(main, title) { page -> texts(page).any { shown in it } }
        }
    }

    @Test
    fun tabsFollowTheirFlagsAndData() {
        val main = loginAndSync().get()
        openCustomer(main, "UAB Saule")
        // The default set of tabs for this customer with no extra options turned on.
        assertEquals(listOf("Activities", "Discounts", "Order history", "Product turnover", "Category turnover", "Equipment", "Documents"), tabTitles(main))
        // Rytas has debts but no documents, tara balance or tagged discounts
        enable("CustomerDetails_ShowDebtCollectTab", "VolfasEngelman_Show_Tara_Balance", "Enable_BlindInventoryCheck")
        openCustomer(main, "UAB Rytas")
        // Debts comes from its option; the tare balance and inventory options add no tab here, and
        // Discounts and Documents also drop out.
        assertEquals(listOf("Activities", "Debts", "Order history", "Product turnover", "Category turnover", "Equipment"), tabTitles(main))
    }

    /** Opens the new customer form from the list's menu, checks the required fields, fills them and opens the send dialog. */
    private fun fillNewCustomer(main: MainActivity): Pair<AddCompanyActivity, Dialog> {
        openCustomers(main)
        shadowOf(main).clickMenuItem(R.id.menu_add_customer)
        val form = Robolectric.buildActivity(AddCompanyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Saving the empty form sets a required-field error on the name and legal entity code and
        // opens no send dialog.
        shadowOf(form).clickMenuItem(R.id.menu_save)
        assertEquals(context.getString(R.string.ui_input_required_field), form.findViewById<EditText>(R.id.company_name).error)
        assertNotNull(form.findViewById<EditText>(R.id.legal_entity_code).error)
        assertNull(form.fragmentManager.findFragmentByTag("add_customer_dialog"))

        form.findViewById<EditText>(R.id.company_name).setText("UAB Naujas")
        form.findViewById<EditText>(R.id.legal_entity_code).setText("300000009")
        form.findViewById<EditText>(R.id.city).setText("Alytus")
        // With the required fields filled, saving opens the send dialog instead.
        shadowOf(form).clickMenuItem(R.id.menu_save)
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        val email = dialog.findViewById<EditText>(R.id.email_forward)
        // Sending without a forward address only sets an error on that field and leaves the dialog
        // open.
        dialog.findViewById<View>(R.id.button_save_and_send).performClick()
        assertNotNull(email.error)
        email.setText("boss@demo.example")
        dialog.findViewById<EditText>(R.id.comment).setText("New shop")
        // The dialog comes back filled but not sent, so each caller picks success or failure.
        return form to dialog
    }

    @Test
    fun addCustomerValidatesThenStoresTheServersCustomerAndPricebook() {
        val (form, dialog) = fillNewCustomer(loginAndSync().get())
        // This send succeeds; the form then starts MainActivity and finishes.
        dialog.findViewById<View>(R.id.button_save_and_send).performClick()

        waitFor("the main screen") { shadowOf(form).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // The server stores the new customer along with the dialog's forward address and comment,
        // under app_email_forward and app_comment.
        val sent = stored("customers").single { it.optString("customer_name") == "UAB Naujas" }
        assertEquals("boss@demo.example" to "New shop", sent.getString("app_email_forward") to sent.getString("app_comment"))
        // The customer id comes from the server's record, and the local customer and its pricebook
        // are stored under that id.
        val id = sent.getString("customer_id")
        assertEquals(listOf("UAB Naujas|Alytus"), query("SELECT customer_customer_name, customer_city FROM customer WHERE customer_id = ?", id))
        // The pricebook row keeps pricebook 1 marked as default ("1|1").
        assertEquals(listOf("1|1"), query("SELECT customer_pricebook_pricebook_id, customer_pricebook_default_pricebook FROM customer_pricebook WHERE customer_pricebook_customer_id = ?", id))
        assertTrue(form.isFinishing)
    }

    @Test
    fun addCustomerFailureShowsTheErrorAndKeepsTheForm() {
        val (form, dialog) = fillNewCustomer(loginAndSync().get())
        // The local customer count before the failed send, so that an added row would show up.
        val customers = query("SELECT count(*) FROM customer")
        ShadowToast.reset()
        // Stops the fake server so the send fails; finally restarts it even if the wait times out.
        server.stop()
        try {
            dialog.findViewById<View>(R.id.button_save_and_send).performClick()
            waitFor("the error") { ShadowToast.getLatestToast() != null }
        } finally {
            startServer()
        }
        // After the error toast the form stays open with the entered name and no customer is
        // added.
        assertTrue(!form.isFinishing && form.findViewById<EditText>(R.id.company_name).text.toString() == "UAB Naujas")
        assertEquals(customers, query("SELECT count(*) FROM customer"))
    }

    private fun openDebts(main: MainActivity): Fragment {
        // Turns on the debts tab, debt calculations and auto sync, then waits until the debtor's
        // list shows both invoices.
        enable("CustomerDetails_ShowDebtCollectTab", "Debts_Calculations", "DataSyncAuto")
        openCustomer(main, "UAB Rytas")
        return openTab(main, "Debts") { it.findViewById<ListView>(R.id.fragment_debt_coll_lv).count == 2 }
    }

    private fun debtRow(page: Fragment, invoice: String): View {
        val list = page.view!!.findViewById<ListView>(R.id.fragment_debt_coll_lv)
        // Binds every row, not only those on screen, and picks the one whose texts mention the
        // invoice; single() fails on none or several.
        return (0 until list.count).map { list.adapter.getView(it, null, list) }.single { texts(it).contains(invoice) }
    }

    /**
     * Reads the separate debts database: invoice|collected amount, with an empty amount where
     * nothing has been collected yet, ordered by invoice.
     */
    private fun collected() = DataProvider.debtsDb.rawQuery("SELECT invoice_no, ifnull(collected_debt_amount, '') FROM debt_amounts WHERE customer_id = '1002' ORDER BY invoice_no", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) + "|" + c.getString(1) else null }.toList() }

    private fun distribute(page: Fragment, amount: String) {
        page.view!!.findViewById<EditText>(R.id.order_collected_amount).setText(amount)
        page.view!!.findViewById<View>(R.id.action_distribute_collected_amount).performClick()
        settle()
    }

    @Test
    fun collectedCashIsSpreadOverTheInvoicesAndSentToTheCashRegister() {
        val main = loginAndSync().get()
        val page = openDebts(main)
        debtRow(page, "INV-7002").findViewById<View>(R.id.debt_order_check).performClick()
        debtRow(page, "INV-7004").findViewById<View>(R.id.debt_order_check).performClick()
        // The two selected invoices total 47.4 EUR.
        assertEquals("Selected: 47.4 EUR", page.view!!.findViewById<TextView>(R.id.order_debt_text).text.toString())

        distribute(page, "40")
        // Of 40, INV-7002 gets 35.40 and the other 4.60 (40 − 35.40) goes to INV-7004.
        waitFor("the spread") { collected() == listOf("INV-7002|35.40", "INV-7004|4.60") }

        shadowOf(main).clickMenuItem(R.id.menu_cash_register)
        // The cash register sync stores three records: the first is dropped before comparing, and
        // the other two carry one amount per invoice.
        runStartedSync { stored("cash_register").size == 3 }
        assertEquals(setOf("INV-7002" to 35.4, "INV-7004" to 4.6),
            stored("cash_register").drop(1).map { it.getString("invoice_id") to it.getDouble("amount") }.toSet())
        openDrawerItem(main, NavDrawerMenuItemConfig.NavDrawerMenuItemIDs.NAV_ITEM_DASHBOARD)
        // The dashboard's collected-money widget shows the total, 40 EUR.
        waitFor("the collected money widget") { texts(content(main).view!!).any { it.trim() == "40 EUR" } }
    }

    @Test
    fun spreadRulesLeftoverUnselectedInvalidAndEmptyRegister() {
        val main = loginAndSync().get()
        val page = openDebts(main)
        // With nothing collected, the cash register menu only shows the no-debt-items warning.
        shadowOf(main).clickMenuItem(R.id.menu_cash_register)
        assertEquals(context.getString(R.string.warning_no_debts_items), ShadowToast.getTextOfLatestToast())

        // A comma and a trailing letter make the amount invalid, so a toast appears and neither
        // invoice gets an amount.
        distribute(page, "12,5x")
        assertEquals("Neteisinga suma!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("INV-7002|", "INV-7004|"), collected())

        // the rest above the selected invoices' debt stays on the last selected one; others get nothing
        debtRow(page, "INV-7004").findViewById<View>(R.id.debt_order_check).performClick()
        distribute(page, "20")
        // With only INV-7004 selected, all 20.00 stays on it and INV-7002 is set to 0 rather than
        // left empty.
        waitFor("the spread") { collected() == listOf("INV-7002|0", "INV-7004|20.00") }
    }

    @Test
    fun equipmentDiscrepancyIsReportedAndSent() {
        val main = loginAndSync().get()
        enable("DataSyncAuto")
        openCustomer(main, "UAB Saule")
        // The customer has one equipment row; the menu is tried once before anything is selected.
        val page = openTab(main, "Equipment") { it.findViewById<ListView>(R.id.related_list).count == 1 }
        shadowOf(main).clickMenuItem(R.id.menu_equipment_discrepancy)
        assertEquals(context.getString(R.string.warning_no_selected_equipment_items), ShadowToast.getTextOfLatestToast())

        val list = rowsOf(page)
        val row = list.adapter.getView(0, null, list)
        // Checking the row and typing a quantity is stored at once: the row is marked as a
        // discrepancy with the new quantity 0, without any save.
        row.findViewById<View>(R.id.equipment_item_check).performClick()
        row.findViewById<EditText>(R.id.edit_new_quantity).setText("0")
        assertEquals(listOf("1|0"), query("SELECT equipment_inventory_discrepancy, equipment_new_quantity FROM equipment WHERE equipment_name = 'Drinks fridge'"))

        shadowOf(main).clickMenuItem(R.id.menu_equipment_discrepancy)
        sendReport()
        // The report reaches the server as a questionnaire titled "Equipment return".
        runStartedSync { stored("questionnaire_reports").any { it.optString("questionnaire_title") == "Equipment return" } }
        val report = stored("questionnaire_reports").single { it.optString("questionnaire_title") == "Equipment return" }
        // Four answers in order: the heading, the item's description, then two values.
        assertEquals(listOf("Equipment discrepancy", "Drinks fridge, EQ301, FR-2231", "1", "0"), answers(report).map { it.getString("answer_title") })
        // Once sent, the row's discrepancy mark is cleared back to 0.
        waitFor("the marks reset") { query("SELECT equipment_inventory_discrepancy FROM equipment WHERE equipment_name = 'Drinks fridge'") == listOf("0") }
    }

    @Test
    fun blindInventoryItemsAreStoredAndSubmitted() {
        val screen = loginAndSync()
        val main = screen.get()
        enable("Enable_BlindInventoryCheck")
        openCustomer(main, "UAB Saule")
        val page = openTab(main, "Inventory")
        // Walks the page's views one level at a time; ifEmpty ends the walk when a level has no
        // children, and the first view with this id whose texts contain the text is returned.
        fun node(id: Int, text: String) = generateSequence(listOf(page.view!!)) { level -> level.filterIsInstance<ViewGroup>()
            .flatMap { g -> (0 until g.childCount).map { g.getChildAt(it) } }.ifEmpty { null } }.flatten().first { it.id == id && texts(it).contains(text) }
        // a tap opens the category: its first touch event, which the row does not consume
        node(R.id.linearFirst, "Juice (0/2)").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The product row inside the opened category, with no items counted yet.
        val node = node(R.id.linearSecond, "Apple juice 1 l (0)")
        node.findViewById<View>(R.id.action_add_tree_subnode).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.button_scan_barcode).performClick()
        // The scan button starts the barcode scanner for a result; its result is handed back as
        // the SCAN_RESULT extra.
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "4770000000501"))
        dialog.findViewById<EditText>(R.id.inventory_item_serial_no).setText("SN-1")
        dialog.findViewById<EditText>(R.id.inventory_item_quantity).setText("2")
        dialog.findViewById<Spinner>(R.id.inventory_item_type).setSelection(1, false)
        settle()
        dialog.findViewById<View>(R.id.button_save).performClick()
        // The new item appears beside the product row as name / barcode / serial number /
        // quantity.
        assertTrue(texts(node.parent as View).contains("Apple juice 1 l / 4770000000501 / SN-1 / 2"))

        shadowOf(main).clickMenuItem(R.id.menu_inventory_submit)
        sendReport()
        runStartedSync { stored("questionnaire_reports").any { it.optString("questionnaire_title") == "Blind inventory check" } }
        val report = stored("questionnaire_reports").single { it.optString("questionnaire_title") == "Blind inventory check" }
        // The submitted report answers product, barcode, type, serial number and quantity in that
        // order.
        assertEquals(listOf("Apple juice 1 l", "4770000000501", "Fridge", "SN-1", "2"), answers(report).map { it.getString("answer_title") })
        val sent = context.contentResolver.query(MSMInventory.CONTENT_URI, arrayOf(MSMInventory.Columns.STATUS), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // After the send, the only inventory row is marked as sent.
        assertEquals(listOf(MSMInventory.Status.SENT), sent)

        // the item dialog that Android builds anew, with the screen, closes: the rows it would add to are gone
        node.findViewById<View>(R.id.action_add_tree_subnode).performClick()
        settle()
        // recreate() destroys and rebuilds the activity; the item dialog's fragment is not
        // restored.
        assertNull(screen.recreate().get().fragmentManager.findFragmentByTag("enter_inventory_item_dialog"))
    }

    @Test
    fun documentsDownloadAfterTheSyncAndOpenFromTheFile() {
        // Removes any earlier copy so the download below has to fetch the file.
        File(Globals.DATA_FILE_PATH, "contract_1001.txt").delete()
        val main = loginAndSync().get()
        openCustomer(main, "UAB Saule")
        var list = rowsOf(openTab(main, "Documents") { it.findViewById<ListView>(R.id.related_list).count == 1 })
        clickRow(list, 0)
        // Before the download, tapping a document opens a chooser for the file's URL on the fake
        // server.
        val browser = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(server.saasUrl().replace("/saas/login/", "/files/contract_1001.txt"), browser.dataString)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The sync started a ShowDialog activity offering the download; it is found among all
        // started activities.
        val ask = generateSequence { app.nextStartedActivity }.first { it.component?.className == ShowDialog::class.java.name }
        val screen = Robolectric.buildActivity(ShowDialog::class.java, ask).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val download = ShadowDialog.getLatestDialog()
        download.findViewById<View>(R.id.download_documents).performClick()
        // The counter reaches "3/3" once all three documents are saved; each then has a local
        // path.
        waitFor("the downloads") { download.findViewById<TextView>(R.id.count).text.toString() == "3/3" }
        val local = query("SELECT document_local FROM document WHERE document_filename = 'contract_1001.txt'").single()
        assertTrue(File(local).readText().startsWith("Supply contract 1001"))
        assertEquals(3, query("SELECT document_local FROM document WHERE document_local != ''").size)
        download.findViewById<View>(R.id.close_button).performClick()
        // Closing the download dialog finishes the ShowDialog activity.
        assertTrue(screen.isFinishing)

        // the products screen's documents dialog now opens the downloaded file
        openCustomer(main, "UAB Saule")
        shadowOf(main).clickMenuItem(R.id.menu_products)
        val products = Robolectric.buildActivity(ProductsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(products).clickMenuItem(R.id.menu_customer_documents)
        settle()
        list = ShadowDialog.getLatestDialog().findViewById(R.id.related_list)
        waitFor("the dialog's documents") { list.count == 1 }
        clickRow(list, 0)
        val file = shadowOf(products).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to "text/plain", file.action to file.type)
        assertEquals(File(local).toURI().toString().replace("file:/", "file:///"), file.dataString)
    }
}
