/*
 * Lists the equipment rows whose customer column equals the given ID, binding the ID as a
 * selection argument and applying no sort order, so rows come in the provider's default order.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.MSMEquipment

class RelatedEquipmentCursorLoader(@field:SuppressLint("StaticFieldLeak")
                                   private val mContext: Context, private val customerID: String) : BaseCursorLoader(mContext) {

    override fun loadInBackground(): Cursor? {
        return mContext.contentResolver.query(
                MSMEquipment.CONTENT_URI,
                arrayOf("*"),
                MSMEquipment.Columns.CUSTOMER_ID + "=?",
                arrayOf(customerID),
                null)
    }
}
