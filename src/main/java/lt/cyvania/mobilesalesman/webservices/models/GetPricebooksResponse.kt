/*
 * Holds one page of pricebooks parsed from a JSON reply and writes them, together with their
 * products, to the content provider in a single applyBatch call. newInstance reads the page
 * number, the next-page flag and the nested pricebook and product arrays; applyBatch then turns
 * the validated entries into ContentProviderOperations. Page 0 clears both tables first, and
 * observers are notified only when a page reports no next page, so pages are expected to arrive in
 * order starting at 0.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class GetPricebooksResponse {
  /**
   * Page index of this reply; 0 also triggers the wipe of both tables in applyBatch.
   */
  var page: Int = 0
  /**
   * False marks the last page, which is the only case in which applyBatch notifies observers.
   */
  var hasNext: Boolean = false
  var isPartial: Boolean = false

  var pricebooks = ArrayList<MSMPricebook>()


  fun applyBatch(context: Context): Int {

    val timer = System.currentTimeMillis()

    val ops = ArrayList<ContentProviderOperation>()

    //On the first page old data is cleared before adding new ones
    if (page == 0) {
      // The deletes are queued before any insert, so one applyBatch call clears the old rows and
      // then writes the new page; later pages such as 1 or 2 only append.
      ops.add(ContentProviderOperation.newDelete(MSMPricebook.CONTENT_URI).build())
      ops.add(ContentProviderOperation.newDelete(MSMPricebookProduct.CONTENT_URI).build())
    }

    try {
      //Loop pricebooks and create appropriate insert operations
      for (pricebook in pricebooks) {
        // An invalid pricebook is skipped together with all of its products, even products that
        // would pass validation.
        if (pricebook.validate(context)) {
          ops.addAll(pricebook.getBatch(context)!!)
          //Also add their products too
          val validatedProducts =
            pricebook.getProducts().filter { it.validate(context) }
          for (pricebookProduct in validatedProducts) {
            ops.addAll(pricebookProduct.getBatch(context)!!)
          }
        }
      }
      //This should store both pricebooks and their products
      context.contentResolver
        .applyBatch(DbModel.AUTHORITY, ops)

      //Only notify when we got latest page
      if (!hasNext) {
        // For example, a reply with page 2 and hasNext false saves its rows and then wakes
        // observers of both URIs, while earlier pages save without notifying.
        context.contentResolver.notifyChange(MSMPricebook.CONTENT_URI, null)
        context.contentResolver.notifyChange(MSMPricebookProduct.CONTENT_URI, null)
      }
    } catch (e: RemoteException) {
      AppLog.e(e)
      // Both failure types are rethrown unchecked, so the JSONException handlers in the request
      // classes do not catch them.
      throw RuntimeException("Problem applying batch operation", e)
    } catch (e: OperationApplicationException) {
      AppLog.e(e)
      throw RuntimeException("Problem applying batch operation", e)
    }

    WSStat.log(
      "get_pricebooks2",
      "Data save took (ms): " + (System.currentTimeMillis() - timer)
    )

    // The same constant is returned whenever no exception was thrown.
    return DbModel.DATA_SAVED
  }

  companion object {
    @Throws(JSONException::class)
    fun newInstance(json: JSONObject, isPartial: Boolean): GetPricebooksResponse {

      val getPricebooksResponse = GetPricebooksResponse()
      getPricebooksResponse.isPartial = isPartial
      val timer = System.currentTimeMillis()

      try {
        getPricebooksResponse.page = AppJson.getInt(json, Api.jPAGE)
      } catch (e: Exception) {
        // A missing or unreadable page falls back to 0, which makes applyBatch clear both tables.
        getPricebooksResponse.page = 0
      }

      try {
        getPricebooksResponse.hasNext = AppJson.getBooleanFromInt(json, Api.jHAS_NEXT)
      } catch (e: Exception) {
        // Defaulting to false treats the reply as the last page, so observers get notified after
        // the save.
        getPricebooksResponse.hasNext = false
      }

      // Unlike page and hasNext, nothing from here on is caught inside newInstance, so failures
      // reach the caller.
      val pricebookArray = AppJson.getJsonArray(json, MSMPricebook.jPricebooksArray)

      for (i in 0 until pricebookArray.length()) {
        val pricebookObject = pricebookArray.getJSONObject(i)
        val pricebook = MSMPricebook.newInstance(pricebookObject)

        // Products are read from the same array element as the pricebook, so each product is
        // attached to the pricebook built just above.
        val productsArray = AppJson.getJsonArray(pricebookArray.getJSONObject(i), MSMPricebookProduct.jProductsArray)

        for (j in 0 until productsArray.length()) {
          val productObject = productsArray.getJSONObject(j)
          pricebook.addProduct(MSMPricebookProduct.newInstance(productObject))
        }

        getPricebooksResponse.pricebooks.add(pricebook)
      }


      WSStat.log("get_pricebooks2", "Data parse took (ms): " + (System.currentTimeMillis() - timer))
      return getPricebooksResponse
    }
  }
}
