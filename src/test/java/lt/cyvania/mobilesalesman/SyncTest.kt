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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SyncTest : AppTest() {
    private fun query(sql: String, vararg args: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, args)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    private fun count(table: String) = query("SELECT count(*) FROM $table").single().toInt()

    @Test
    fun syncRowSendsWhatIsPendingThenImportsTheServersData() {
        val main = Robolectric.buildActivity(MainActivity::class.java, login()).setup().get()
        ActivitiesView.insertNewActivity(main, MSMActivity().apply {
            setSyncRequired(true)
            activityCustomerId = "1002"
            activityType = MSMActivity.Types.CALL
            setPlannedStatus()
            activityStartDate = "2030-01-02 10:00:00"
            activitySubject = "Pending call"
        }, true)

        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)

        val activities = server.stored("activities")
        val sent = (0 until activities.length()).map { activities.getJSONObject(it) }.single { it.optString("activity_subject") == "Pending call" }
        // it comes back in the archive under the server's id, and the search index finds it
        assertEquals(listOf(sent.getString("activity_id")), query("SELECT activity_id FROM activity WHERE activity_subject = ?", "Pending call"))
        assertEquals(listOf(sent.getString("activity_id")), query("SELECT _record_id FROM activities_history WHERE activities_history MATCH ?", "Pending"))
        for ((table, data) in mapOf(MSMCustomer.TABLE_NAME to "customers", MSMProduct.TABLE_NAME to "products",
                MSMPricebook.TABLE_NAME to "pricebooks", MSMOrder.TABLE_NAME to "orders")) {
            assertEquals(table, server.stored(data).length(), count(table))
        }
        assertEquals(main.getString(R.string.sync_completed), ShadowToast.getTextOfLatestToast())
        assertTrue(main.findViewById<TextView>(R.id.sync_time).text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun failedDownloadFromTheSyncDialogShowsTheErrorAndKeepsTheData() {
        val main = loginAndSync().get()
        val customers = count(MSMCustomer.TABLE_NAME)
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.ENABLE_SYNC_TABLE.key, "1")
        main.findViewById<View>(R.id.sync_container).performClick()
        val options = ShadowDialog.getLatestDialog()
        options.findViewById<CheckBox>(R.id.sync_item_checkbox8).performClick()
        server.stop()
        try {
            options.findViewById<View>(R.id.button_positive).performClick()
            runSync(main)
        } finally {
            startServer()
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Klaidos:\nSync data download failed"))
        assertEquals(customers, count(MSMCustomer.TABLE_NAME))
        assertEquals(main.getString(R.string.sync_not_attempted), main.findViewById<TextView>(R.id.sync_time).text.toString())
    }
}
