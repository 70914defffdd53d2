package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import com.crashlytics.android.Crashlytics
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMProductTags
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents an API response with product tags.
 */
class GetProductTagsResponse {

  /**
   * Whether this response holds partial data.
   */
  var isPartial: Boolean = false

  /**
   * Filled only by newInstance.
   */
  private val productTags: ArrayList<MSMProductTags> = ArrayList()

  /**
   * Applies the tag data to database.
   *
   * @param context The context to use.
   *
   * @return The status of saved data.
   */
  fun applyBatch(context: Context): Int {
    val timer = System.currentTimeMillis()

    val ops = ArrayList<ContentProviderOperation>()

    // No delete is queued, so tags are written on top of existing rows. This differs from
    // pricebooks, whose first page clears the tables.
    try {
      //Loop tags and create appropriate insert operations
      for (bank in productTags) {
        // Invalid tags are dropped without notice.
        if (bank.validate(context)) {
          ops.addAll(bank.getBatch(context)!!)
        }
      }

      //Apply batch of operations
      context.contentResolver.applyBatch(DbModel.AUTHORITY, ops)

      //Notify observers
      context.contentResolver.notifyChange(MSMProductTags.CONTENT_URI, null)
    } catch (e: RemoteException) {
      // If Manager or its configuration is null, the !! throws here, replacing the exception being
      // handled.
      if (Manager.getInstance()!!.crmConfiguration!!
          .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
      ) {
        //CRASHLYTICS
        Crashlytics.logException(e)
      }
      AppLog.e(e)
      throw RuntimeException("Problem applying batch operation", e)
    } catch (e: OperationApplicationException) {
      if (Manager.getInstance()!!.crmConfiguration!!
          .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
      ) {
        //CRASHLYTICS
        Crashlytics.logException(e)
      }
      AppLog.e(e)
      throw RuntimeException("Problem applying batch operation", e)
    } catch (e: Exception) {
      if (Manager.getInstance()!!.crmConfiguration!!
          .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
      ) {
        //CRASHLYTICS
        Crashlytics.logException(e)
      }
      AppLog.e(e)
      throw RuntimeException("Problem applying batch operation", e)
    }

    WSStat.log(
      "get_customer_tags3",
      "Data save took (ms): " + (System.currentTimeMillis() - timer)
    )
    return DbModel.DATA_SAVED
  }

  companion object {
    /**
     * Creates a new instance of this class and returns it.
     *
     * @param json The JSON object with response.
     * @param isPartial Whether the response holds partial data.
     *
     * @return The new instance of this class.
     *
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun newInstance(
      json: JSONObject,
      isPartial: Boolean
    ): GetProductTagsResponse {
      val tagsResponse = GetProductTagsResponse()

      tagsResponse.isPartial = isPartial

      val timer = System.currentTimeMillis()

      val productTagsArray = AppJson.getJsonArray(json, "tags")

      for (i in 0 until productTagsArray.length()) {
        val productTagsObject = productTagsArray.getJSONObject(i)
        tagsResponse.productTags.add(MSMProductTags.newInstance(productTagsObject))
      }

      WSStat.log(
        "get_customer_tags3",
        "Data parse took (ms): " + (System.currentTimeMillis() - timer)
      )
      return tagsResponse
    }
  }
}
