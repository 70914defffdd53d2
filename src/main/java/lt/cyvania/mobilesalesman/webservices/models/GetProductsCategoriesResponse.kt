/*
 * Turns the category list from a web service JSON reply into rows of the local category table.
 * newInstance parses the "categories" array into MSMProductCategory objects and records whether
 * the reply is partial. applyBatch then writes them, first dropping and recreating the table when
 * the reply is not partial, so newInstance must run before applyBatch. All inserts go to the
 * content resolver as one batch, and WSStat logs the parse time and the save time separately.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.database.sqlite.SQLiteDatabase
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetProductsCategoriesResponse()
{
    /**
     * When false, applyBatch treats the reply as a full copy and rebuilds the table before
     * inserting; when true, rows are added to the existing table.
     */
    var isPartial: Boolean = false

    private val productsCategories = ArrayList<MSMProductCategory>()

    /**
     * Returns DbModel.DATA_SAVED once the batch is applied. The table rebuild runs before the try,
     * so an SQL failure there is thrown as it is rather than wrapped.
     */
    fun applyBatch(context: Context): Int
    {

        val t1 = System.currentTimeMillis()

        val operations = ArrayList<ContentProviderOperation>()

        var dm: SQLiteDatabase

        // Full sync: recreate the table before inserting
        if (!isPartial)
        {
            dm = DataProvider.getDataBaseAccess(context)
            dm.execSQL("DROP TABLE IF EXISTS " + MSMProductCategory.TABLE_NAME)
            MSMProductCategory.getCreatedScript(dm)
            MSMProductCategory.getIndexScript(dm)
        }

        try
        {
            // Categories that fail validate are skipped; each remaining one adds its own list of
            // operations, and all of them go into a single batch.
            for (item in productsCategories.filter { item -> item.validate(context) })
                operations.addAll(item.getBatch(context)!!)

            context.contentResolver.applyBatch(DbModel.AUTHORITY, operations)
            // Observers of the category URI are notified only after the whole batch has been
            // applied.
            context.contentResolver.notifyChange(MSMProductCategory.CONTENT_URI, null)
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

        WSStat.log("get_products_categories2", "Data save took (ms): ${System.currentTimeMillis() - t1}")

        return DbModel.DATA_SAVED
    }

    companion object
    {
        @Throws(JSONException::class)
        fun newInstance(data: JSONObject, isPartial: Boolean): GetProductsCategoriesResponse
        {
            val newObject = GetProductsCategoriesResponse()

            newObject.isPartial = isPartial

            val t1 = System.currentTimeMillis()
            val categories = AppJson.getJsonArray(data, "categories")
            val count = categories.length()
            for (index in 0 until count)
                newObject.productsCategories.add(MSMProductCategory.newInstance(categories.getJSONObject(index)))
            WSStat.log("get_products_categories2", "Data parse took (ms): ${System.currentTimeMillis() - t1}")

            return newObject
        }
    }
}
