/*
 * Parses the "products" array of a web service reply into MSMProduct objects and stores them in
 * the local product table. newInstance fills the list and sets the partial flag. applyBatch then
 * rebuilds the table if the sync is full, writes the products through the content resolver in
 * chunks, and notifies observers once at the end. Parse and save times are logged under the same
 * WSStat key.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.database.sqlite.SQLiteDatabase
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetProductsResponse()
{
    var isPartial: Boolean = false
    /**
     * Filled by newInstance in the order of the JSON array; applyBatch reads it without adding or
     * removing entries.
     */
    var products = ArrayList<MSMProduct>()

    fun applyBatch(context: Context): Int
    {
        val t1 = System.currentTimeMillis()

        try
        {
            var dm: SQLiteDatabase

            // Full sync: recreate the table before inserting
            if(!isPartial)
            {
                dm = DataProvider.getDataBaseAccess(context)
                dm.execSQL("DROP TABLE IF EXISTS " + MSMProduct.TABLE_NAME)
                MSMProduct.getCreatedScript(dm)
                MSMProduct.getIndexScript(dm)
            }


            val operations = ArrayList<ContentProviderOperation>()

            for (product in products)
            {
                if (product.validate(context))
                {
                    // Each product is told whether this is a partial update before it builds its
                    // operations, so getBatch can depend on the flag.
                    product.isPartialUpdate = isPartial
                    operations.addAll(product.getBatch(context)!!)
                }

                // Apply in chunks to keep each batch small
                if (operations.size > 100)
                {
                    context.contentResolver.applyBatch(DbModel.AUTHORITY, operations)
                    operations.clear()
                }
            }

            // Sends whatever is left after the last flush, which may be an empty list. Rows from
            // earlier chunks have already been written, so a failure here does not remove them.
            context.contentResolver.applyBatch(DbModel.AUTHORITY, operations)
            context.contentResolver.notifyChange(MSMProduct.CONTENT_URI, null)
        }
        catch (e: RemoteException)
        {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }
        catch (e: OperationApplicationException)
        {
            AppLog.e(e)
            throw  RuntimeException("Problem applying batch operation", e)
        }
        catch (e: Exception)
        {
            AppLog.e(e)
            throw  Exception("Problem applying batch operation", e)
        }

        WSStat.log("get_products2", "Data save took (ms): ${System.currentTimeMillis() - t1}")

        return DbModel.DATA_SAVED
    }

    companion object
    {
        @Throws(JSONException::class)
        fun newInstance(data: JSONObject, isPartial: Boolean): GetProductsResponse
        {
            val newObject = GetProductsResponse()

            newObject.isPartial = isPartial

            val t1 = System.currentTimeMillis()
            val products = AppJson.getJsonArray(data, "products")
            val count = products.length()
            for (index in 0..count - 1)
                newObject.products.add(MSMProduct.newInstance(products.getJSONObject(index)))

            WSStat.log("get_products2", "Data parse took (ms): ${System.currentTimeMillis() - t1}")

            return newObject
        }
    }
}
