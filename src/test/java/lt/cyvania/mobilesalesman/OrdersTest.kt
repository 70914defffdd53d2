/*
 * Drives the ordering flows of the app under Robolectric, each test against a fresh copy of the
 * server's seeded data. The flows cover the catalogue, new and copied orders, filling and
 * submitting orders, the refusals on submit, cancelling, the order list, and resending. The
 * helpers read list rows by asking the adapter for a new view of every position, so rows off
 * screen count too; drawer and click turn a row into an item click. open takes the started intent
 * of a given screen and builds that screen from it, as Android would. Tests log in and sync, set
 * config flags before opening the screens that read them, and act through the UI. They then check
 * the msm_order tables through query and, after runSync, what the server stored.
 */
package lt.cyvania.mobilesalesman

import android.app.ActionBar
import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import lt.cyvania.lib.paneslayout.PanesActivity
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.fragments.ProductDetailsFragment
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.CRMConfigHolder
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerMenuItemConfig.NavDrawerMenuItemIDs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class OrdersTest : AppTest() {
    /** Each test starts from the server's seeded data, whatever the one before it sent. */
    override val serverPerTest = true

    /**
     * Menu entries that are not NavDrawerItemInterface are skipped by the safe cast, and first
     * throws if no entry has the id.
     */
    private fun drawer(main: MainActivity, id: Int) {
        val list = main.findViewById<ListView>(R.id.drawer_menu)
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? NavDrawerItemInterface)?.id == id }
        // The click gets a new view of the row, so the row does not need to be laid out.
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))
    }

    /** The visible texts under [v], in order. */
    private fun texts(v: View): List<String> = when {
        // Only the view's own visibility is checked: views made by adapter.getView have no parent,
        // so isShown would be false for them.
        v.visibility != View.VISIBLE -> listOf()
        v is TextView -> if (v.text.isNotEmpty()) listOf(v.text.toString()) else listOf()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * Each call builds every row anew, so the result follows the adapter's current data and
     * includes rows off screen.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }

    private fun click(list: ListView, text: String) {
        // A row matches when one of its texts equals text exactly, not when a text merely contains
        // it.
        val row = rows(list).indexOfFirst { text in it }
        // On failure, the message lists every row's texts.
        assertTrue("no row $text in ${rows(list)}", row >= 0)
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))
    }

    /**
     * Query arguments are bound as selection arguments; each row becomes its column values as
     * strings, with SQL NULL as null, and use closes the cursor.
     */
    private fun query(sql: String, vararg args: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, args)
        .use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList() }

    /**
     * The cast throws if no fragment carries the tag, which ends the test at the missing dialog.
     */
    private fun dialog(on: Activity, tag: String) = on.fragmentManager.findFragmentByTag(tag) as DialogFragment

    /**
     * Turns the server's JSON array of rows for the table into a list of its objects.
     */
    private fun stored(table: String) = server.stored(table).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }

    /**
     * Writes the flag under the holder's key, so the screens that read it later see the new value.
     */
    private fun config(param: CRMConfigHolder, value: String) = CRMConfig.getInstance(context).updateValue(param.key, value)

    /** The screen of [type] that [from] starts, built as Android would build it. */
    private fun <T : Activity> open(type: Class<T>, from: Activity): T {
        var intent: Intent? = null
        waitFor("${type.simpleName} to start") {
            // Each started intent read here is taken off the queue, so intents for other screens
            // that come before the wanted one are dropped.
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        // setup runs the screen through its create, start and resume steps with the intent it was
        // started by.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Customers in the drawer, the customer's row, then "New order" and the type [type]: the products screen of the new order. */
    private fun newOrder(main: MainActivity, customer: String = "UAB Saule", type: String = "Order"): ProductsActivity {
        drawer(main, NavDrawerMenuItemIDs.NAV_ITEM_CUSTOMERS)
        idle()
        val customers = main.findViewById<ListView>(R.id.list_customers)
        waitFor("the customers") { customers.adapter.count > 0 }
        click(customers, customer)
        idle()
        shadowOf(main).clickMenuItem(R.id.menu_new_order)
        idle()
        // The order type choice is a dialog fragment found by its tag on the main screen.
        val types = dialog(main, "order_type_selection_dialog")
        click(types.dialog.findViewById(R.id.list), type)
        // Waits for the products screen that the chosen type starts from the main screen.
        return open(ProductsActivity::class.java, main)
    }

    /** Opens [category] and then [product] on the products screen; returns its details pane. */
    private fun details(products: Activity, category: String, product: String): View {
        val categories = products.findViewById<ListView>(R.id.list_categories)
        val list = products.findViewById<ListView>(R.id.list_products)
        // The category is clicked only once its row exists, since click asserts that the row is
        // present.
        waitFor("the categories") { rows(categories).any { category in it } }
        click(categories, category)
        waitFor("the products") { rows(list).any { product in it } }
        click(list, product)
        // The lambda reads the top fragment anew on each call, because the details pane replaces
        // it after the click.
        val pane = { (products as PanesActivity).topFragment as? ProductDetailsFragment }
        // Order information in the pane marks the edit part for the order, not just the product's
        // description.
        waitFor("the details") { pane()?.view?.let { product in texts(it) && "Order information" in texts(it) } == true }
        return pane()!!.view!!
    }

    /** Drawer, Orders: the order list of the main screen, loaded. */
    private fun orderList(main: MainActivity): ListView {
        drawer(main, NavDrawerMenuItemIDs.NAV_ITEM_ORDERS)
        idle()
        val list = main.findViewById<ListView>(R.id.list_orders)
        waitFor("the orders") { list.adapter.count > 0 }
        return list
    }

    @Test
    fun catalogueShowsCategoriesSearchDetailsPhotosAndTheInfoLink() {
        val main = loginAndSync().get()
        config(CRMConfig.Params.PRODUCT_SHOW_PICTURES, "1")
        config(CRMConfig.Params.ENABLE_LINK_TO_PRODUCT_INFO, "1")
        drawer(main, NavDrawerMenuItemIDs.NAV_ITEM_PRODUCTS)
        // first throws if the drawer started no products screen.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == ProductsActivity::class.java.name }
        // in a task of its own, which its back key leaves for a new main screen
        val ownTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Masking with the three flags checks that all of them are set, whatever other flags the
        // intent carries.
        assertEquals(ownTask, intent.flags and ownTask)
        val products = Robolectric.buildActivity(ProductsActivity::class.java, intent).setup().get()
        val categories = products.findViewById<ListView>(R.id.list_categories)
        val list = products.findViewById<ListView>(R.id.list_products)
        // The first text of each row is compared: a back entry, then the two root categories.
        waitFor("the categories") { rows(categories).map { it.first() } == listOf("‹ ", "Bakery", "Drinks") }

        click(categories, "Drinks")
        // Inside Drinks there are three products, and the category list holds the back entry and
        // two subcategories.
        waitFor("the drinks") { rows(list).size == 3 && rows(categories).size == 3 }
        assertEquals(listOf("Juice", "Water"), rows(categories).drop(1).map { it.first() })
        // name, code / barcode, the pricebook's tag, its price without and with VAT
        assertEquals(listOf("Apple juice 1 l", "J-APL-1 / 4770000000501", "Promo", "1.89 EUR", "2.29 EUR"), rows(list)[0])

        val search = products.findViewById<EditText>(R.id.input_search_product)
        // The search finds a product by part of its name and, below, by its full barcode.
        search.setText("orange")
        waitFor("the search") { rows(list).map { it.first() } == listOf("Orange juice 1 l") }
        search.setText("4770000000501")
        waitFor("the barcode") { rows(list).map { it.first() } == listOf("Apple juice 1 l") }

        click(list, "Apple juice 1 l")
        // The lambda reads the current top fragment's view each time it is called.
        val pane = { products.topFragment.view!! }
        waitFor("the details") { "100 % apple juice" in texts(pane()) }
        // Nutrition facts and a further value are shown in the details once the description has
        // loaded.
        assertTrue(texts(pane()).containsAll(listOf("Sugar", "10 g/100 ml", "720.00")))

        // the photo comes from the server into the data folder, and the document row keeps its path
        products.findViewById<View>(R.id.product_details_photos_action).performClick()
        idle()
        val photos = dialog(products, "product_photos_list_dialog")
        photos.dialog.findViewById<ImageView>(R.id.view_photo_1).performClick()
        idle()
        val image = File(Globals.DATA_FILE_PATH, "apple_juice.png")
        // Waits until the document row stores the local path of the file in the data folder.
        waitFor("the image from the server") { query("SELECT document_local FROM document WHERE document_filename = 'apple_juice.png'") == listOf(listOf(image.path)) }
        // Reading the file back as a 64-pixel-wide image shows that the whole picture was written.
        assertEquals(64, javax.imageio.ImageIO.read(image).width)

        products.findViewById<View>(R.id.btn_link_to_product_info).performClick()
        // The info link opens as a view intent whose address begins with the product page for code
        // J-APL-1.
        val link = generateSequence { shadowOf(products).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(link.dataString!!.startsWith("https://demo.example/products/J-APL-1?"))
    }

    @Test
    fun newOrderFromTheCustomerMenuOpensItsProductsToEdit() {
        val main = loginAndSync().get()
        val products = newOrder(main)
        // single asserts that customer 1001 has exactly one unsubmitted order, marked by its null
        // status.
        val order = query("SELECT order_order_id, order_type FROM msm_order WHERE order_customer_id = '1001' AND order_status IS NULL").single()
        assertEquals("Order", order[1])
        // The products screen edits that order, through the order id passed in its intent.
        assertEquals(order[0], products.intent.getStringExtra(Globals.KEY_ORDER_ID))
        // the customer's pricebooks to choose from, and the products in their edit rows
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, products.actionBar.navigationMode)
        // The action bar's list navigation offers the customer's two pricebooks.
        assertEquals(2, products.actionBar.navigationItemCount)
        details(products, "Drinks", "Apple juice 1 l")
    }

    @Test
    fun copyingTheLastOrderOpensTheCopyToEdit() {
        val main = loginAndSync().get()
        drawer(main, NavDrawerMenuItemIDs.NAV_ITEM_CUSTOMERS)
        idle()
        val customers = main.findViewById<ListView>(R.id.list_customers)
        waitFor("the customers") { customers.adapter.count > 0 }
        val row = rows(customers).indexOfFirst { "UAB Saule" in it }
        // The copy action sits on the customer's own row, built anew here so it need not be on
        // screen.
        customers.adapter.getView(row, null, customers).findViewById<View>(R.id.action_copy_order).performClick()
        idle()
        val dialog = dialog(main, "new_order_dialog")
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The neutral button of the new order dialog opens the copy straight in the order screen.
        val order = open(OrderActivity::class.java, main)
        val copy = order.intent.getStringExtra(Globals.KEY_ORDER_ID)!!
        // the last sent order 7001 (24 apple juice), at today's price of the customer's pricebook
        assertEquals(listOf(listOf("501", "24", "1.89")), query("SELECT order_product_product_id, order_product_quantity, order_product_list_price_no_vat FROM msm_order_product WHERE order_product_order_id = ?", copy))
        // A null status means the copy is not yet submitted.
        assertEquals(listOf(listOf("1001", "Order", null)), query("SELECT order_customer_id, order_type, order_status FROM msm_order WHERE order_order_id = ?", copy))
    }

    /** Presses the keys of [text] on the quantity keyboard ('<' is Del), as the keyboard view reports a tapped key. */
    private fun type(keys: KeyboardView, text: String) {
        // The listener is private in KeyboardView, so it is fetched through reflection to report
        // taps as the view does.
        val listener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
            .apply { isAccessible = true }.invoke(keys) as KeyboardView.OnKeyboardActionListener
        for (ch in text) {
            // A key is matched on its first code: KEYCODE_DELETE for '<', else the character's
            // code; first throws if the keyboard has no such key.
            val code = keys.keyboard.keys.first { it.codes[0] == if (ch == '<') Keyboard.KEYCODE_DELETE else ch.code }.codes[0]
            listener.onKey(code, intArrayOf(code))
            // Each key press is processed before the next one is sent.
            idle()
        }
    }

    @Test
    fun fillingAnOrderStoresQuantitiesPricesAndComments() {
        val main = loginAndSync().get()
        // Both flags are set before newOrder, so the products screen reads them when it opens.
        config(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR, "1")
        config(CRMConfig.Params.PRODUCT_DETAILS_IS_ORDER_STEP_STRICT, "0")
        val products = newOrder(main)
        val pane = details(products, "Drinks", "Still water 1.5 l")
        val picker = pane.findViewById<NumberPickerView>(R.id.text_quantity)
        // Child 2 of the picker is its plus button; from 0 it adds one order step, which is 6 for
        // this product.
        picker.getChildAt(2).performClick()
        assertEquals("6", picker.mValueInput!!.text.toString())
        // the keyboard types 12 into the quantity, and + steps on from it by the order step
        picker.mValueInput!!.requestFocus()
        val keys = pane.findViewById<KeyboardView>(R.id.keyboardview)
        assertEquals(View.VISIBLE, keys.visibility)
        // '<' deletes the 6, then 1 and 2 make 12, and plus adds the step of 6 to reach 18.
        type(keys, "<12")
        picker.getChildAt(2).performClick()
        assertEquals("18", picker.mValueInput!!.text.toString())
        pane.findViewById<EditText>(R.id.text_user_comment).setText("Deliver before noon")

        pane.findViewById<View>(R.id.button_list_price_calculator).performClick()
        idle()
        val calculator = dialog(products, "list_price_calculator_dialog")
        // The calculator shows the largest discount allowed, 8 % here.
        assertTrue("Discount (max 8%)" in texts(calculator.view!!))
        // Focus comes first, so the field takes the typed discount as a user edit.
        calculator.view!!.findViewById<EditText>(R.id.input_discount).apply { requestFocus(); setText("5") }
        calculator.view!!.findViewById<View>(R.id.button_confirm).performClick()
        idle()

        // the other pricebook: its products, and + on a row orders one step of it
        products.actionBar.setSelectedNavigationItem(1)
        val list = products.findViewById<ListView>(R.id.list_products)
        waitFor("the HoReCa pricebook") { rows(list).map { it.first() } == listOf("Apple juice 1 l") }
        // Plus on a row of the second pricebook orders one step of apple juice, stored below with
        // pricebook 2.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.action_order_quantity_increase).performClick()

        shadowOf(products).clickMenuItem(R.id.menu_order_details)
        open(OrderActivity::class.java, products)
        val orderId = products.intent.getStringExtra(Globals.KEY_ORDER_ID)!!
        // Rows are sorted by product id: apple juice from pricebook 2 with no discount, then 18
        // still waters from pricebook 1 at 5 % with the comment.
        assertEquals(listOf(listOf("501", "2", "1.00", "1.69", "0", null), listOf("503", "1", "18", "0.69", "5", "Deliver before noon")),
            query("SELECT order_product_product_id, order_product_pricebook_id, order_product_quantity, order_product_list_price_no_vat, " +
                "order_product_product_discount_percent, order_product_description FROM msm_order_product WHERE order_product_order_id = ? ORDER BY 1", orderId))
        // 18 x 0.656 (0.69 less 5 %) and 1 x 1.69, with 21 % VAT
        assertEquals(listOf(listOf("16.319", "13.498")), query("SELECT order_total, order_total_no_vat FROM msm_order WHERE order_order_id = ?", orderId))
    }

    @Test
    fun discountCalculatorOpensAtZeroOnAProductWithNoDiscount() {
        val main = loginAndSync().get()
        config(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR, "1")
        // This customer has no discount of its own, so the calculator starts at 0.
        val products = newOrder(main, "UAB Rytas")
        details(products, "Drinks", "Apple juice 1 l").findViewById<View>(R.id.button_list_price_calculator).performClick()
        idle()
        assertEquals("0", dialog(products, "list_price_calculator_dialog").view!!.findViewById<EditText>(R.id.input_discount).text.toString())
    }

    @Test
    fun cleanProgressDropsTheOrder() {
        val main = loginAndSync().get()
        val products = newOrder(main)
        val pane = details(products, "Drinks", "Apple juice 1 l")
        // One press of plus gives the order a product row before progress is cleaned.
        pane.findViewById<NumberPickerView>(R.id.text_quantity).getChildAt(2).performClick()
        shadowOf(products).clickMenuItem(R.id.menu_clean_progress)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the clean closes the products screen.
        assertTrue(products.isFinishing)
        // the details pane's last change is saved as it closes, and then the order goes with its rows
        waitFor("the order to go") { query("SELECT * FROM msm_order WHERE order_status IS NULL").isEmpty() }
        // No product row is left whose order is gone.
        assertEquals(listOf<List<String?>>(), query("SELECT * FROM msm_order_product WHERE order_product_order_id NOT IN (SELECT order_order_id FROM msm_order)"))
    }

    /** A new order of Saule with [picks] of Apple juice, then the order screen it opens. */
    private fun orderScreen(main: MainActivity, picks: Int = 2): OrderActivity {
        val products = newOrder(main)
        val pane = details(products, "Drinks", "Apple juice 1 l")
        // The picker is looked up again on each press, so the current pane's view is used.
        repeat(picks) { pane.findViewById<NumberPickerView>(R.id.text_quantity).getChildAt(2).performClick() }
        shadowOf(products).clickMenuItem(R.id.menu_order_details)
        return open(OrderActivity::class.java, products).also { idle() }
    }

    @Test
    fun aSavedAndSentOrderReachesTheServer() {
        val main = loginAndSync().get()
        val order = orderScreen(main)
        val orderId = order.intent.getStringExtra(Globals.KEY_ORDER_ID)!!
        // The order screen shows the product and its totals without and with VAT.
        assertTrue(texts(order.window.decorView).containsAll(listOf("Apple juice 1 l", "3.33 EUR", "4.03 EUR")))
        shadowOf(order).clickMenuItem(R.id.menu_submit_order)
        idle()
        val confirm = dialog(order, "order_confirm_dialog")
        // The address entered here is sent with the order as its email forward.
        confirm.view!!.findViewById<EditText>(R.id.email_forward).setText("asta@saule.example")
        // with no fill place the dialog asks for one
        confirm.view!!.findViewById<View>(R.id.button_save_and_send).performClick()
        idle()
        // Pressing send with no fill place chosen marks the phone option with the required-field
        // error and saves nothing.
        assertEquals(order.getString(R.string.ui_input_required_field), confirm.view!!.findViewById<android.widget.RadioButton>(R.id.radio_fill_place_phone).error)
        confirm.view!!.findViewById<View>(R.id.radio_fill_place_customer).performClick()
        confirm.view!!.findViewById<EditText>(R.id.comment).setText("Ring twice")
        confirm.view!!.findViewById<View>(R.id.button_save_and_send).performClick()
        idle()
        // Created status, order_send 1 and sync_required 1 mark the order for the next sync.
        assertEquals(listOf(listOf("Created", "1", "1")), query("SELECT order_status, order_send, sync_required FROM msm_order WHERE order_order_id = ?", orderId))
        assertTrue(order.isFinishing)

        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)
        val sent = stored("orders").single { it.optString("crm_order_id") == orderId }
        assertEquals(listOf("1001", "Created", "Ring twice", "asta@saule.example"), listOf(sent.getString("cid"), sent.getString("status"), sent.getString("comment"), sent.getString("email_forward")))
        val item = sent.getJSONArray("orders_items").getJSONObject(0)
        // The quantity of 2 comes from the two presses; the discount of 12 % is the customer's.
        assertEquals(listOf("501", "2", "12"), listOf(item.getString("pid"), item.getString("qty"), item.getString("dpercent")))
    }

    @Test
    fun submittingRefusesAnEmptyOrderAndOneBelowTheCustomersMinimum() {
        val main = loginAndSync().get()
        val products = newOrder(main)
        shadowOf(products).clickMenuItem(R.id.menu_order_details)
        val empty = open(OrderActivity::class.java, products)
        shadowOf(empty).clickMenuItem(R.id.menu_submit_order)
        idle()
        // An order with no products is refused with a toast, and the confirm dialog never opens.
        assertEquals(context.getString(R.string.ui_no_products_added_to_order), ShadowToast.getTextOfLatestToast())
        assertNull(empty.fragmentManager.findFragmentByTag("order_confirm_dialog"))

        // The minimum sum check is turned on only for the second order, after the empty one was
        // refused.
        config(CRMConfig.Params.ENABLE_MIN_ORDER_SUM, "1")
        val order = orderScreen(main)
        shadowOf(order).clickMenuItem(R.id.menu_submit_order)
        idle()
        // Two apple juices come to 4.03, under the customer's minimum of 50.
        assertEquals("The order total is below the customer minimum of 50.", ShadowToast.getTextOfLatestToast())
        assertNull(order.fragmentManager.findFragmentByTag("order_confirm_dialog"))
    }

    @Test
    fun aPriceOfferOverTheDiscountLimitIsRefused() {
        val main = loginAndSync().get()
        config(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR, "1")
        val products = newOrder(main, type = "Price offer")
        val pane = details(products, "Drinks", "Apple juice 1 l")
        pane.findViewById<View>(R.id.button_list_price_calculator).performClick()
        idle()
        val calculator = dialog(products, "list_price_calculator_dialog")
        // the customer's 12 % is over the 10 % that the pricebook allows on request
        assertTrue(texts(calculator.view!!).containsAll(listOf("Discount (max 10%)", "12")))
        // Confirming keeps the customer's 12 %, though it is over the 10 % limit.
        calculator.view!!.findViewById<View>(R.id.button_confirm).performClick()
        idle()
        shadowOf(products).clickMenuItem(R.id.menu_order_details)
        val order = open(OrderActivity::class.java, products)
        shadowOf(order).clickMenuItem(R.id.menu_submit_order)
        idle()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // The refusal on submit comes as an alert, not a toast, and no confirm dialog opens.
        assertEquals(context.getString(R.string.ui_order_has_products_with_discount_exceeded), shadowOf(alert).message)
        assertNull(order.fragmentManager.findFragmentByTag("order_confirm_dialog"))
    }

    @Test
    fun cancellingAnOrderDeletesIt() {
        val main = loginAndSync().get()
        val order = orderScreen(main)
        shadowOf(order).clickMenuItem(R.id.menu_cancel_order)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Cancelling removes the unsubmitted order, so no order with a null status is left.
        assertEquals(listOf<List<String?>>(), query("SELECT * FROM msm_order WHERE order_status IS NULL"))
        assertTrue(order.isFinishing)
    }

    /**
     * Each row is named by its invoice number, or by its first text when it has none.
     */
    private fun invoices(list: ListView) = rows(list).map { row -> row.firstOrNull { it.startsWith("INV-") } ?: row[0] }

    @Test
    fun orderListFiltersSearchesSortsCopiesAndOpensDetails() {
        val main = loginAndSync().get()
        val list = orderList(main)
        // The default order of the list, before any sort is chosen.
        assertEquals(listOf("INV-7004", "INV-7002", "INV-7001", "INV-7003"), invoices(list))
        shadowOf(main).clickMenuItem(R.id.submenu_sort_orders_by_sum)
        waitFor("the sort by sum") { invoices(list) == listOf("INV-7004", "INV-7003", "INV-7002", "INV-7001") }
        val region = main.findViewById<Spinner>(R.id.text_header_region)
        // Position 3 of the region filter keeps only the two orders that the wait names as Kaunas;
        // false skips the animation.
        region.setSelection(3, false)
        waitFor("the Kaunas orders") { invoices(list) == listOf("INV-7004", "INV-7002") }
        // The region filter goes back to its first position, so the search below runs on all
        // orders.
        region.setSelection(0, false)
        idle()
        val search = shadowOf(main).optionsMenu.findItem(R.id.menu_search).actionView as SearchView
        // true submits the query at once.
        search.setQuery("Saule", true)
        waitFor("the search") { invoices(list) == listOf("INV-7003", "INV-7001") }
        // Status position 1 leaves the list empty, since none of these orders is in progress.
        main.findViewById<Spinner>(R.id.text_header_order_status).setSelection(1, false)
        waitFor("no order in progress") { list.adapter.count == 0 }
    }

    @Test
    fun sentOrderDetailsAreReadOnlyWithTotalsAndCopyToANewOrder() {
        val main = loginAndSync().get()
        // The details open on the main screen, and every text of the whole window is read.
        click(orderList(main), "INV-7001")
        idle()
        val details = texts(main.window.decorView)
        assertTrue(details.containsAll(listOf("Delivered", "INV-7001", "37.49 EUR", "45.36 EUR", "Apple juice 1 l", "24")))
        // the list row's copy, then the copy's row opens it to edit
        val list = orderList(main)
        // Positions in invoices match adapter positions, so the index points at the same row.
        val row = invoices(list).indexOf("INV-7001")
        list.adapter.getView(row, null, list).findViewById<View>(R.id.action_copy_order).performClick()
        idle()
        val dialog = dialog(main, "new_order_dialog")
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The copy holds the same product and quantity as the sent order.
        val copy = open(OrderActivity::class.java, main).intent.getStringExtra(Globals.KEY_ORDER_ID)!!
        assertEquals(listOf(listOf("501", "24")), query("SELECT order_product_product_id, order_product_quantity FROM msm_order_product WHERE order_product_order_id = ?", copy))
        val again = orderList(main)
        // The copy appears in the list as In progress, and its row opens the same order to edit.
        click(again, "In progress")
        assertEquals(copy, open(OrderActivity::class.java, main).intent.getStringExtra(Globals.KEY_ORDER_ID))
    }

    @Test
    fun unsentOrdersGoToTheLogFileAndAreResentFromTheList() {
        val main = loginAndSync().get()
        // Both order list menus are switched on before the list is opened.
        config(CRMConfig.Params.ORDER_LIST_SHOW_MENU_RESEND, "1")
        config(CRMConfig.Params.ORDER_LIST_SHOW_MENU_COPY2FILE, "1")
        val order = orderScreen(main)
        val orderId = order.intent.getStringExtra(Globals.KEY_ORDER_ID)!!
        shadowOf(order).clickMenuItem(R.id.menu_submit_order)
        idle()
        val confirm = dialog(order, "order_confirm_dialog")
        confirm.view!!.findViewById<View>(R.id.radio_fill_place_phone).performClick()
        // Save without send leaves the order unsent, so the log and the resend below have it to
        // handle.
        confirm.view!!.findViewById<View>(R.id.button_save).performClick()
        idle()

        orderList(main)
        shadowOf(main).clickMenuItem(R.id.log_orders_to_file)
        // Logging to file opens a chooser that wraps an email intent.
        val chooser = generateSequence { shadowOf(main).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("info@vendor.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The attachment is a zip, whose first entry holds the order's request as JSON text.
        val zip = java.util.zip.ZipFile(File(email.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.path!!))
        val logged = zip.use { it.getInputStream(it.entries().nextElement()).reader().readText() }
        assertTrue(logged.startsWith("{\"method\":\"set_customer_order\"") && orderId in logged)

        // With automatic sync on, the resend starts a sync, counted through the sync-completed
        // broadcasts it sends.
        config(CRMConfig.Params.DATA_SYNC_AUTO, "1")
        val syncs = { shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.count { it.action == SyncService.ACTION_SYNC_COMPLETED } }
        val before = syncs()
        shadowOf(main).clickMenuItem(R.id.resent_orders)
        runSync(main)
        // More sync-completed broadcasts than before show that the resend's own sync has run.
        waitFor("the resend's sync") { syncs() > before }
        // The resent order reaches the server with order_send 0.
        assertEquals(0, stored("orders").single { it.optString("crm_order_id") == orderId }.getInt("order_send"))
    }

    /** The details screen's resend menu, with [comment], saved and sent. */
    private fun resend(main: MainActivity, comment: String) {
        // Opens the resend dialog for the report shown in the details, then saves and sends it
        // with the comment.
        shadowOf(main).clickMenuItem(R.id.menu_report_resend)
        idle()
        val dialog = dialog(main, "report_resend_dialog")
        dialog.view!!.findViewById<EditText>(R.id.comment).setText(comment)
        dialog.view!!.findViewById<View>(R.id.button_save_and_send).performClick()
        idle()
    }

    @Test
    fun resendingOrderQuestionnaireAndMerchandisingReportsStoresThemAndTheSyncSendsThem() {
        val main = loginAndSync().get()
        click(orderList(main), "INV-7001")
        idle()
        resend(main, "Please resend the invoice")
        // Type 2 is used for an order resend, and the row stays marked for sync until the next
        // sync.
        assertEquals(listOf(listOf("7001", "2", "1", "Please resend the invoice", "1")),
            query("SELECT report_resend_id, report_resend_type, report_resend_send, report_resend_comment, sync_required FROM report_resend"))

        drawer(main, NavDrawerMenuItemIDs.NAV_ITEM_ACTIVITIES)
        idle()
        // Each pass opens one history row by its exact text, resends it, and goes back to the
        // list.
        for ((row, comment) in listOf("Customer contract" to "Signed copy attached", "1, 1: 0" to "Shelf photos retaken")) {
            // The history view is chosen again on each pass, after the back press of the pass
            // before.
            main.actionBar!!.setSelectedNavigationItem(1)
            idle()
            val history = main.findViewById<ListView>(R.id.list_activities_history)
            waitFor("the history") { history.count > 0 }
            click(history, row)
            idle()
            resend(main, comment)
            main.onBackPressed()
            idle()
        }
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)
        // The server gets the three resends with types 2, 1 and 0, and each is marked as found.
        assertEquals(listOf(listOf("7001", "2", "Please resend the invoice", "true"), listOf("8001", "1", "Signed copy attached", "true"),
                listOf("8101", "0", "Shelf photos retaken", "true")),
            stored("report_resends").map { listOf(it.getString("report_id"), it.getString("report_type"), it.getString("comment"), it.getString("found")) })
    }
}
