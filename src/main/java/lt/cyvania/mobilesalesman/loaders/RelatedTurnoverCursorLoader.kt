/*
 * Loads one customer's turnover rows of the given type for the year and month read when the loader
 * is created, and orders them by the turnover type. With no customer ID it runs no query and
 * returns no cursor. The query goes through the content resolver and the turnover content URI.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils

import lt.cyvania.mobilesalesman.data.models.MSMCustomerTurnovers
import lt.cyvania.mobilesalesman.helpers.TimeHelper

class RelatedTurnoverCursorLoader(mContext: Context, private var customerID: String?, private var type: Int) : BaseCursorLoader(mContext) {

    @SuppressLint("StaticFieldLeak")
    private var mContext: Context = mContext
    /**
     * Year and month are read once at construction, so every later load, including a reload after
     * the month changes, still queries the same period.
     */
    private var year = TimeHelper.getYear(null)
    private var month = TimeHelper.getMonth()

    override fun loadInBackground(): Cursor? {

        // Product turnovers sort by DELTA_CURRENT; category turnovers sort by entity name first,
        // then DELTA_CURRENT; any other type keeps a null order.
        var order: String? = null
        when {
            type == MSMCustomerTurnovers.Type.PRODUCT_TURNOVER -> order = MSMCustomerTurnovers.Columns.DELTA_CURRENT + " ASC"
            type == MSMCustomerTurnovers.Type.CATEGORY_TURNOVER -> order = MSMCustomerTurnovers.Columns.ENTITY_NAME + " ASC, " + MSMCustomerTurnovers.Columns.DELTA_CURRENT + " ASC"
        }

        if (customerID != null) {
            // The customer ID is escaped into a quoted literal. Year and month are wrapped in
            // single quotes and compared as text. Type goes in as a bare number.
            return mContext.contentResolver.query(MSMCustomerTurnovers.CONTENT_URI, arrayOf("*"), MSMCustomerTurnovers.Columns.TURNOVER_TYPE + "=" + type + " AND " + MSMCustomerTurnovers.Columns.CUSTOMER_ID + "=" + DatabaseUtils.sqlEscapeString(customerID) + " AND " + MSMCustomerTurnovers.Columns.YEAR + "='" + year + "' AND " + MSMCustomerTurnovers.Columns.MONTH + "='" + month + "'", null, order)
        }
        return null
    }
}
