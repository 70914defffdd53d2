/*
 * Turns one page of a customers JSON response into three flat lists and writes them to the local
 * database. newInstance reads page and hasNext with fallbacks, then walks each customer object and
 * collects its nested contacts and pricebooks, tagging each with that customer's customerId.
 * applyBatch is then called on the filled object. For page 0 of a full (non-partial) load it first
 * drops and recreates the customer, contact and pricebook tables. It then saves customers,
 * contacts and pricebooks as three content-provider batches in that order, and sends change
 * notifications only after the page that has no next page.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.database.sqlite.SQLiteDatabase
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMContact
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMCustomerPricebook
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetCustomersResponse {

    var page = 0
    var hasNext = false
    /**
     * Set by the caller, not read from the JSON; when true it skips the table rebuild, and it is
     * copied onto saved models as isPartialUpdate.
     */
    var isPartial = false

    /**
     * Contacts and pricebooks of every customer on the page land in single shared lists, each
     * entry keyed by its customer's customerId rather than by position.
     */
    var customers = ArrayList<MSMCustomer>()
    var contacts = ArrayList<MSMContact>()
    var pricebooks = ArrayList<MSMCustomerPricebook>()

    companion object {
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetCustomersResponse {
            var jcontacts: JSONArray
            var jpricebooks: JSONArray
            var j: Int = 0
            var jsize: Int = 0
            val resp: GetCustomersResponse = GetCustomersResponse()
            resp.isPartial = isPartial
            val stime: Long = System.currentTimeMillis()

            // Parsing data
            resp.page = 0
            // A missing or unreadable page value leaves page at 0, so a full load whose JSON lacks
            // this key is treated as a first page and rebuilds the tables.
            try {
                resp.page = AppJson.getInt(json, Api.jPAGE)
            } catch (e: Exception) {
            }

            resp.hasNext = false
            try {
                resp.hasNext = AppJson.getBooleanFromInt(json, Api.jHAS_NEXT)
            } catch (e: Exception) {
            }

            val jcustomers: JSONArray = AppJson.getJsonArray(json, "customers")
            val jsizec: Int = jcustomers.length()
            for (i in 0 until jsizec) {
                val jcur = jcustomers.getJSONObject(i)
                val cur: MSMCustomer = MSMCustomer.newInstance(jcur)
                resp.customers.add(cur)

                jcontacts = AppJson.getJsonArray(jcur, "contacts")
                jsize = jcontacts.length()
                j = 0
                while (j < jsize) {
                    // The !! throws a NullPointerException if a parsed customer has no customerId;
                    // it propagates out of newInstance, which declares only JSONException.
                    resp.contacts.add(MSMContact.newInstance(cur.customerId!!, jcontacts.getJSONObject(j)))
                    ++j
                }

                jpricebooks = AppJson.getJsonArray(jcur, MSMCustomerPricebook.jPricebooksArray)
                jsize = jpricebooks.length()
                j = 0
                while (j < jsize) {
                    resp.pricebooks.add(MSMCustomerPricebook.newInstance(cur.customerId!!, jpricebooks.getJSONObject(j)))
                    ++j
                }
            }

            WSStat.log("get_customers2", "Data parse took (ms): " + (System.currentTimeMillis() - stime))

            return resp
        }
    }

    fun applyBatch(context: Context): Int {
        val stime: Long = System.currentTimeMillis()

        try {
            // Only the first page of a full load wipes data: the tables are dropped and recreated
            // directly on SQLite, outside the content provider and before any batch runs, so pages
            // 1, 2 and on add to what page 0 wrote.
            if (page == 0 && !isPartial) {
                val db: SQLiteDatabase = DataProvider.getDataBaseAccess(context)

                db.execSQL("DROP TABLE IF EXISTS " + MSMCustomer.TABLE_NAME)
                MSMCustomer.getCreatedScript(db)
                MSMCustomer.getIndexScript(db)

                db.execSQL("DROP TABLE IF EXISTS " + MSMContact.TABLE_NAME)
                MSMContact.getCreatedScript(db)
                MSMContact.getIndexScript(db)

                db.execSQL("DROP TABLE IF EXISTS " + MSMCustomerPricebook.TABLE_NAME)
                MSMCustomerPricebook.getCreatedScript(db)
                MSMCustomerPricebook.getIndexScript(db)
            }

            val res: ArrayList<ContentProviderOperation> = ArrayList<ContentProviderOperation>()

            // Saving customers
            for (customer in customers) {
                // A customer that fails validate is skipped, but its contacts and pricebooks were
                // already collected by newInstance and are still saved below if they pass their
                // own validate.
                if (customer.validate(context)) {
                    customer.isPartialUpdate = isPartial
                    res.addAll(customer.getBatch(context))
                }
            }
            // Each list is applied in its own applyBatch call, so customers are written before the
            // contact operations are even built.
            context.contentResolver.applyBatch(DbModel.AUTHORITY, res)

            // The same operation list is reused, so it must be emptied before each new batch or
            // earlier operations would be applied again.
            res.clear()
            // Saving contacts; only the first valid one carries the partial flag
            var first = true
            for (contact in contacts) {
                if (contact.validate(context)) {
                    if (first) {
                        first = false
                        contact.isPartialUpdate = isPartial
                    }
                    res.addAll(contact.getBatch(context))
                }
            }
            context.contentResolver.applyBatch(DbModel.AUTHORITY, res)

            res.clear()
            // Saving pricebooks; only the first valid one carries the partial flag
            first = true
            for (pricebook in pricebooks) {
                if (pricebook.validate(context)) {
                    if (first) {
                        first = false
                        pricebook.isPartialUpdate = isPartial
                    }
                    res.addAll(pricebook.getBatch(context))
                }
            }
            context.contentResolver.applyBatch(DbModel.AUTHORITY, res)

            res.clear()
            // Because this runs only when hasNext is false, observers of these tables and of the
            // customers, activities and orders views refresh once after the last page, not after
            // every page.
            if (!hasNext) {
                context.contentResolver.notifyChange(MSMCustomer.CONTENT_URI, null)
                context.contentResolver.notifyChange(MSMContact.CONTENT_URI, null)
                context.contentResolver.notifyChange(MSMCustomerPricebook.CONTENT_URI, null)
                context.contentResolver.notifyChange(CustomersView.CONTENT_URI, null)
                context.contentResolver.notifyChange(ActivitiesView.CONTENT_URI, null)
                context.contentResolver.notifyChange(OrdersView.CONTENT_URI, null)
            }
        } catch (e: RemoteException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        WSStat.log("get_customers2", "Data save took (ms): " + (System.currentTimeMillis() - stime))
        return DbModel.DATA_SAVED
    }
}
