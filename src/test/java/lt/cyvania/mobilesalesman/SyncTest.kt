/*
 * Tests the sync flow in Robolectric against the test server, through the app's UI, its response
 * parsers and its database. The first two tests use the sync button: one checks that a pending
 * local activity is uploaded and that the server's tables then arrive, and the other checks that a
 * failed download leaves the data as it was. The other three tests call response classes directly
 * on JSON built in the test. They check that an unreadable order is skipped, that products of an
 * unsent merchandising report survive an empty download, and that server ids are mapped onto local
 * answers. Every check reads the app's SQLite database through query and count.
 */
package lt.cyvania.mobilesalesman

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.webservices.models.GetMerchandisingHistoryResponse
import lt.cyvania.mobilesalesman.webservices.models.GetOrdersResponse
import lt.cyvania.mobilesalesman.webservices.models.SetMerchandisingReportResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SyncTest : AppTest() {
    /**
     * Returns the first column of each row as strings, in cursor order, and `use` closes the
     * cursor. Because generateSequence stops at its first null, a NULL in that column ends the
     * list at that row.
     */
    private fun query(sql: String, vararg args: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, args)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /**
     * count(*) always yields exactly one row, so single() holds here; it throws on zero rows or on
     * more than one.
     */
    private fun count(table: String) = query("SELECT count(*) FROM $table").single().toInt()

    @Test
    fun syncRowSendsWhatIsPendingThenImportsTheServersData() {
        // setup() runs the activity through create, start, resume and visible before any view is
        // looked up.
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        // The activity is flagged with setSyncRequired(true), so the sync started below has
        // something to send.
        ActivitiesView.insertNewActivity(main, MSMActivity().apply {
            setSyncRequired(true)
            activityCustomerId = "1002"
            activityType = MSMActivity.Types.CALL
            setPlannedStatus()
            activityStartDate = "2030-01-02 10:00:00"
            activitySubject = "Pending call"
        }, true)

        // The click starts the sync, and runSync waits for it to finish; every assertion below
        // reads the state that is left afterwards.
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)

        val activities = server.stored("activities")
        // single fails if the server stored the subject zero times or more than once, so a
        // duplicate upload also fails the test.
        val sent = (0 until activities.length()).map { activities.getJSONObject(it) }.single { it.optString("activity_subject") == "Pending call" }
        // it comes back in the archive under the server's id, and the search index finds it
        assertEquals(listOf(sent.getString("activity_id")), query("SELECT activity_id FROM activity WHERE activity_subject = ?", "Pending call"))
        // MATCH is a SQLite full-text query on the history index: the token "Pending" must find
        // the row, and its _record_id must be the server's id rather than a local one.
        assertEquals(listOf(sent.getString("activity_id")), query("SELECT _record_id FROM activities_history WHERE activities_history MATCH ?", "Pending"))
        // For each table, the row count must equal the length of the server's array, so the import
        // may neither drop rows nor duplicate them. The table name is also the assertion message,
        // which shows which table went wrong.
        for ((table, data) in mapOf(MSMCustomer.TABLE_NAME to "customers", MSMProduct.TABLE_NAME to "products",
                MSMPricebook.TABLE_NAME to "pricebooks", MSMOrder.TABLE_NAME to "orders")) {
            assertEquals(table, server.stored(data).length(), count(table))
        }
        assertEquals(main.getString(R.string.sync_completed), ShadowToast.getTextOfLatestToast())
        // The label must hold a full timestamp such as "2030-01-02 10:00:00".
        assertTrue(main.findViewById<TextView>(R.id.sync_time).text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun failedDownloadFromTheSyncDialogShowsTheErrorAndKeepsTheData() {
        val main = loginAndSync().get()
        val customers = count(MSMCustomer.TABLE_NAME)
        // With this option on, the click opens the dialog of sync items that is read next, instead
        // of syncing at once.
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.ENABLE_SYNC_TABLE.key, "1")
        main.findViewById<View>(R.id.sync_container).performClick()
        val options = ShadowDialog.getLatestDialog()
        options.findViewById<CheckBox>(R.id.sync_item_checkbox8).performClick()
        // With the server stopped, the download must fail. startServer sits in finally, so it runs
        // even when the sync throws.
        server.stop()
        try {
            options.findViewById<View>(R.id.button_positive).performClick()
            runSync(main)
        } finally {
            startServer()
        }
        // The dialog message is the "Klaidos:" heading and a newline, followed by the failure
        // text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Klaidos:\nSync data download failed"))
        // The customer count is unchanged, so a failed download must not clear tables before it
        // has new rows.
        assertEquals(customers, count(MSMCustomer.TABLE_NAME))
        assertEquals(main.getString(R.string.sync_not_attempted), main.findViewById<TextView>(R.id.sync_time).text.toString())
    }

    @Test
    fun anOrderThatCantBeReadIsSkippedAndTheOrdersAfterItAreRead() {
        val item = JSONObject().put("pid", 501).put("qty", "1").put("price", "1.89")
        // Order 7776 has one item with price "n/a" and no qty, which makes it unreadable. The
        // parser must drop that order alone and still read 7777 after it.
        val orders = JSONArray().put(JSONObject().put("oid", "7776").put("cid", "1001").put("type", "Order").put("orders_items", JSONArray().put(JSONObject().put("pid", 501).put("price", "n/a"))))
            .put(JSONObject().put("oid", "7777").put("cid", "1001").put("type", "Order").put("orders_items", JSONArray().put(item)))
        assertEquals(listOf("7777"), GetOrdersResponse.newInstance(JSONObject().put("page", 0).put("orders", orders), false).orders.map { it.orderId })
    }

    @Test
    fun aFullMerchandisingDownloadKeepsTheProductsOfAReportStillToBeSent() {
        val db = DataProvider.getDataBaseAccess(context)
        // Report M1 still has sync_required = 1, and it owns product P1, which has one answer.
        db.execSQL("INSERT INTO merchandising (merchandising_id, sync_required) VALUES ('M1', 1)")
        db.execSQL("INSERT INTO merchandising_product (merchandising_product_merchandising_id, merchandising_product_merchandising_product_id) VALUES ('M1', 'P1')")
        db.execSQL("INSERT INTO merchandising_answer (merchandising_answer_merchandising_product_id) VALUES ('P1')")
        // The response is page 0 with no merchandising rows. Applying it must keep both child rows
        // of the report that is still pending.
        GetMerchandisingHistoryResponse.newInstance(JSONObject().put("page", 0), false).applyBatch(context)
        assertEquals(listOf(1, 1), listOf(count("merchandising_product"), count("merchandising_answer")))
    }

    @Test
    fun eachAnswerOfASentMerchandisingProductGetsItsOwnIdFromTheServer() {
        val db = DataProvider.getDataBaseAccess(context)
        // Two local answers both belong to product P1.
        db.execSQL("INSERT INTO merchandising_answer (merchandising_answer_merchandising_product_id) VALUES ('P1'), ('P1')")
        // The server renames P1 to 9001 and returns two answer ids for that record. The answers
        // must take 91 and 92 in _id order, not the same id twice.
        val products = JSONArray().put(JSONObject().put("record_id", "9001").put("record_id_old", "P1"))
        val answers = JSONArray().put(JSONObject().put("record_id", "9001").put("answer_id", "91")).put(JSONObject().put("record_id", "9001").put("answer_id", "92"))
        SetMerchandisingReportResponse.newInstance(JSONObject().put("products", products).put("answers", answers)).applyBatch(context)
        assertEquals(listOf("91", "92"), query("SELECT merchandising_answer_aswer_id FROM merchandising_answer WHERE merchandising_answer_merchandising_product_id = '9001' ORDER BY _id"))
    }
}
