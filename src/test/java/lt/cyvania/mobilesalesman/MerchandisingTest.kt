/*
 * Drives the merchandising screens end to end under Robolectric. One test marks a product bad on a
 * new order's products screen and answers its shelf check with a photo. Another gives a placement
 * a quantity and a shelf date from the customer's card. A third opens stored history entries. The
 * tests find rows by their shown texts through texts and row, switch pages with tab, and reach the
 * products screen through newOrder. Each test logs in and syncs first, acts on the UI, then checks
 * the local tables through query or, after runSync, what the server received through stored.
 */
package lt.cyvania.mobilesalesman

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.CustomerHistoryView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MerchandisingTest : FormTest() {
    /** The shown texts under [v], in order. */
    private fun texts(v: View): List<String> = when {
        // isShown is false when the view or any ancestor is not visible, so the texts of hidden
        // panes and collapsed parts are left out.
        !v.isShown -> listOf()
        // Empty labels add nothing, so blank fields do not shift the positions of the texts that
        // follow.
        v is TextView -> if (v.text.isNotEmpty()) listOf(v.text.toString()) else listOf()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    /** The laid-out row of [list] that shows [text]. */
    private fun row(list: ViewGroup, text: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).any { t -> text in t } }

    /** Opens the customer's tab with [title]. */
    private fun tab(main: MainActivity, title: String) {
        val pager = main.findViewById<ViewPager>(R.id.pager)
        // The page is chosen by its exact title, and first throws if no page has that title.
        pager.currentItem = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == title }
        // Lets the pager lay out the chosen page before callers look up its views.
        settle()
    }

    /** From the customer's card: New order, the first order type; returns the products screen it opens. */
    private fun newOrder(main: MainActivity): ProductsActivity {
        shadowOf(main).clickMenuItem(R.id.menu_new_order)
        settle()
        // Position 0 of the order type dialog's list is the first order type.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.list), 0)
        // The products screen is built from the intent that started returns for the main screen,
        // so it gets the new order's extras.
        return Robolectric.buildActivity(ProductsActivity::class.java, started(main, ProductsActivity::class.java)).setup().get()
    }

    @Test
    fun badProductGetsAShelfCheckWithAPhotoAndTheReportIsSent() {
        val main = loginAndSync().get()
        openCustomer(main, "1001")
        val products = newOrder(main)
        val categories = products.findViewById<ListView>(R.id.list_categories)
        // The check needs more than one laid-out row, not just any row, before Drinks is looked
        // for.
        waitFor("the categories") { settle(); categories.childCount > 1 }
        // click takes an adapter position, while indexOfChild counts only laid-out rows, so
        // firstVisiblePosition is added; with the list scrolled by 2 and Drinks as child 1,
        // position 3 is clicked.
        click(categories, categories.firstVisiblePosition + categories.indexOfChild(row(categories, "Drinks")))
        val list = products.findViewById<ListView>(R.id.list_products)
        waitFor("the products") { settle(); list.childCount > 0 }
        // The bad-merchandising action on the product's own row opens its questionnaire groups on
        // the same screen.
        row(list, "Apple juice 1 l").findViewById<View>(R.id.action_merchandising_bad).performClick()
        settle()
        val groups = products.findViewById<ListView>(R.id.list)
        waitFor("the merchandising groups") { settle(); groups.count == 2 }
        // The group is picked by its questionnaire title from the adapter's items, so it does not
        // need to be laid out.
        click(groups, (0 until groups.count).first { (groups.adapter.getItem(it) as MSMQuestionnaire).title == "Shelf check" })
        val questions = products.findViewById<LinearListView>(R.id.list_merchandising_questions)
        // The typed answer of the first question is stored as the answer comment, which the checks
        // below expect as 3.
        questions.getChildAt(0).findViewById<EditText>(R.id.input_custom_answer).setText("3")
        takePhoto(products, products.findViewById(R.id.add_photo_1))
        shadowOf(products).clickMenuItem(R.id.menu_save)
        settle()
        // The expected row reads product_ok 0 for a bad product, an image count of 1 from the
        // single photo, and comment 3; a null merchandising id limits it to rows not yet in a
        // report.
        assertEquals(listOf("0|1|3"), query("SELECT p.merchandising_product_product_ok, p.merchandising_product_image_count, a.merchandising_answer_comment " +
            "FROM merchandising_product p JOIN merchandising_answer a ON a.merchandising_answer_merchandising_product_id = p.merchandising_product_merchandising_product_id " +
            "WHERE p.merchandising_product_customer_id = '1001' AND p.merchandising_product_merchandising_id IS NULL"))

        // The report is made from the saved product row; saveReport stores it before the sync
        // below sends it.
        shadowOf(products).clickMenuItem(R.id.menu_add_merchandising_report)
        saveReport(products)
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)

        // Report 8201 is left out, so single matches only the report this test made, and fails if
        // there are two.
        val report = stored("merchandising").single { it.optString("customer_id") == "1001" && it.optString("report_id") != "8201" }
        val product = report.getJSONArray("products").getJSONObject(0)
        assertEquals(listOf("501|0|1"), listOf("${product.getLong("product_id")}|${product.getInt("product_ok")}|${product.getInt("image_count")}"))
        assertEquals("3", product.getJSONArray("answers").getJSONObject(0).optString("answer_comment"))
        // The photo document is tied to the product through relation_id, which equals the
        // product's record_id.
        val photo = stored("documents").single { it.getString("relation_id") == product.getString("record_id") }
        assertTrue(photo.getString("filename").endsWith("_1001_questionnaire.jpg"))
    }

    @Test
    fun placementGetsAQuantityAndAShelfDateThatTheSyncSends() {
        val screen = loginAndSync()
        val main = screen.get()
        // The placements feature is switched on before the customer's card opens, so its tabs are
        // built with it.
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.ENABLE_PLACEMENTS_FEATURE.key, "1")
        openCustomer(main, "1001")
        tab(main, main.getString(R.string.tab_title_laws))
        val list = main.findViewById<ListView>(R.id.related_list_placements)
        waitFor("the placement") { settle(); list.isShown && list.childCount > 0 }
        // leaving the app and coming back loads the rows anew
        screen.pause().resume()
        settle()
        val placement = row(list, "Apple juice 1 l")
        // The placement row shows a single text, which ends with the product name and its Free
        // state.
        assertTrue(texts(placement).single().endsWith("Apple juice 1 l Free"))

        placement.findViewById<View>(R.id.action_add_quantity).performClick()
        // The quantity prompt is an alert whose whole content view is one EditText.
        val quantity = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(quantity).view as EditText).setText("5")
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        placement.findViewById<View>(R.id.action_select_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2031, 2, 4) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Once the placement has both a quantity and a date, the placement list is no longer
        // shown.
        assertTrue(!list.isShown)
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)

        // The placement's quantity and shelf date travel as the first answer of report 8201's
        // first product.
        val answer = stored("merchandising").single { it.getString("report_id") == "8201" }
            .getJSONArray("products").getJSONObject(0).getJSONArray("answers").getJSONObject(0)
        assertEquals(listOf("2031-03-04", "5"), listOf(answer.getString("shelves_date"), answer.getString("answer_comment")))
    }

    @Test
    fun customerHistoryShowsAStoredQuestionnaireAndMerchandisingReportReadOnly() {
        val main = loginAndSync().get()
        // A planned call with an empty subject is stored for customer 1001 before the history tab
        // reads its rows.
        ActivitiesView.insertNewActivity(main, MSMActivity().apply {
            activityCustomerId = "1001"; activityType = MSMActivity.Types.CALL; setPlannedStatus()
            activityStartDate = "2030-01-02 10:00:00"; activitySubject = ""
        }, true)
        openCustomer(main, "1001")
        tab(main, main.getString(R.string.tab_title_activities))
        val history = main.findViewById<ListView>(R.id.related_list_activities)
        waitFor("the history") { settle(); history.count > 0 }
        // an activity with no subject shows its status alone
        assertTrue(texts(history).any { it.matches(Regex("\\[.+] ")) })
        // Opens the first history row whose item has the given type, found through the adapter
        // rather than the laid-out rows.
        fun open(type: String) = click(history, (0 until history.count).first { (history.adapter.getItem(it) as CustomerHistoryView).type == type })

        open(CustomerHistoryView.Type.QUESTIONNAIRE)
        val answers = main.findViewById<ListView>(R.id.list_answers)
        // More than two answers means the header texts and at least one question with its answer
        // are in place.
        waitFor("the answers") { settle(); answers.count > 2 }
        assertEquals("Customer contract", main.actionBar!!.title)
        assertTrue(texts(answers).containsAll(listOf("UAB Saule", "Contract signed?", "Yes")))

        // Back returns to the history list, so the merchandising entry can be opened from it.
        main.onBackPressed()
        settle()
        open(CustomerHistoryView.Type.MERCHANDISING)
        val products = main.findViewById<ExpandableListView>(R.id.list_merchandising_products)
        // Collapsed children are not laid out, so the first group is expanded before its product
        // texts can be read.
        products.expandGroup(0)
        settle()
        assertTrue(texts(products).containsAll(listOf("UAB Saule", "Apple juice 1 l", "Placement", "Free")))
        assertEquals(main.getString(R.string.ui_merchandising_report_title), main.actionBar!!.title)
    }
}
