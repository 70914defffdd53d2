/*
 * Defines a read-only SQLite view that joins each pricebook to its pricebook-product rows and
 * their product rows, and maps one cursor row of that view into an in-memory object. getViewScript
 * must have created the view before any query on CONTENT_URI returns rows; newInstance then turns
 * a positioned Cursor into an instance, parsing prices and quantities into BigDecimal or scaled
 * strings. The instance getters format those values for display, with "-" or a localized fallback
 * when a value is empty, and compute VAT-inclusive prices and order steps. The nested Columns
 * class holds the column names shared by the SQL, the cursor reads and callers.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.ArrayList
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber
import lt.cyvania.utils.AppString

/**
 * Suppresses the lint check that flags a Parcelable without a CREATOR field; describeContents
 * below is the only Parcelable member defined here.
 */
@SuppressLint("ParcelCreator")
class PricebookProductView private constructor() : DbModel() {
  companion object {
    val TABLE_NAME: String = "pricebook_product_view"
    
    val CONTENT_URI: Uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + DbModel.AUTHORITY + "/" + TABLE_NAME)
    /**
     * MIME type for a result with many rows, built from the authority and the table name so it
     * stays unique per table.
     */
    val CONTENT_TYPE: String = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
    /**
     * MIME type for a single-row result, built the same way as CONTENT_TYPE.
     */
    val CONTENT_ITEM_TYPE: String = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
  
    /**
     * Builds and runs the CREATE VIEW statement; there is no IF NOT EXISTS, so SQLite rejects a
     * second call while the view already exists.
     */
    fun getViewScript(db: SQLiteDatabase) {
      // The statement is assembled from the Columns constants so the view's column names match the
      // names newInstance later reads from the cursor.
      val sql: StringBuilder = StringBuilder()
      // Selects pricebook fields (pb), pricebook-product fields (pb_prod) and product fields
      // (prod) under their source names, plus one computed flag. The flag compares dates as Unix
      // seconds against today's UTC date, so both the start and end day count as on sale; an empty
      // end date means the sale never ends, while an empty start date makes strftime return NULL
      // and yields 0. The WHERE clause drops pricebooks that have no product row. The price sort
      // casts to REAL, so "9.5" sorts before "10" rather than after it.
      sql.append("CREATE VIEW ")
         .append(TABLE_NAME).append(" AS ")
         .append("SELECT ")
         .append("pb.").append(PricebookProductView.Columns.PRICEBOOK_ID).append(", ")
         .append("pb.").append(PricebookProductView.Columns.PRICEBOOK_TYPE).append(", ")
         .append("pb.").append(PricebookProductView.Columns.PRICEBOOK_NAME).append(", ")
         .append("pb_prod.").append(MSMPricebookProduct.Columns._ID).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_MAX_DISCOUNT).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_GENERAL_SALE).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE_START_DATE).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE_END_DATE).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_COMMENT).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS).append(", ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_STOCK).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_ID).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_EX_ID).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_NAME).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_CATEGORY_PATH).append(", ")
         .append("prod.").append(PricebookProductView.Columns.INFO_URL).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_WEIGHT).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_PACKAGING).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_EXPIRY_TERM).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_STORING_CONDITIONS).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_DESCRIPTION).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_BARCODE).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_ORDER_STEP).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_DEFROSTING_TIME).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_DEFROSTING_TEMP).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_RISING_TIME).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_RISING_TEMP).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_COOKING_TIME).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_COOKING_TEMP).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_STEAM_TIME).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_STEAM_TEMP).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_TERMS_AFTER_DEFROSTING_6).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_TERMS_AFTER_DEFROSTING_25).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_UNITS_IN_PACK).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_QUANTITY_BLOCK).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_QUANTITY_BOX).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_QUANTITY_ROW).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_QUANTITY_PALLET).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_COUNTRY_OF_ORIGIN).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_SUPPLIER).append(", ")
         .append("prod.").append(PricebookProductView.Columns.PRODUCT_MANAGER).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TITLE0).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_VALUE0).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TYPE0).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TITLE1).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_VALUE1).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TYPE1).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TITLE2).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_VALUE2).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TYPE2).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TITLE3).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_VALUE3).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TYPE3).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TITLE4).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_VALUE4).append(", ")
         .append("prod.").append(PricebookProductView.Columns.EXTRA_INFO_TYPE4).append(", ")
         // 1 when the product has a sale running today (open-ended if no end date)
         .append("CASE WHEN ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE).append(" = 'AKCIJA' ")
         .append("AND ")
         .append("strftime('%s', pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE_START_DATE).append(") <= strftime('%s', DATE('now')) ")
         .append("AND (")
         .append("strftime('%s', pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE_END_DATE).append(") >= strftime('%s', DATE('now')) ")
         .append("OR ")
         .append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE_END_DATE).append("='' ")
         .append(") ")
         .append("THEN 1 ELSE 0 END AS ")
         .append(PricebookProductView.Columns.PRODUCT_IS_ON_SALE).append(" ")
         .append("FROM ")
         .append(MSMPricebook.TABLE_NAME).append(" pb ")
         .append("LEFT JOIN ")
         .append(MSMPricebookProduct.TABLE_NAME).append(" pb_prod ")
         .append("ON ")
         .append("pb.").append(MSMPricebook.Columns.PRICEBOOK_ID)
         .append(" = ")
         .append("pb_prod.").append(MSMPricebookProduct.Columns.PRICEBOOK_ID).append(" ")
         .append("LEFT JOIN ")
         .append(MSMProduct.TABLE_NAME).append(" prod ")
         .append("ON ")
         .append("pb_prod.").append(MSMPricebookProduct.Columns.PRODUCT_ID)
         .append(" = ")
         .append("prod.").append(MSMProduct.Columns.PRODUCT_ID).append(" ")
         .append("WHERE ").append(PricebookProductView.Columns.PRODUCT_ID).append(" IS NOT NULL ")
         .append("ORDER BY prod.").append(PricebookProductView.Columns.PRODUCT_NAME).append(" ASC, ")
         .append("CAST(").append("pb_prod.").append(PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE).append(" AS REAL) ASC")

      // Logs the full SQL text under the Api log tag before running it, so a failing statement can
      // be read in the log.
      AppLog.d(Api.LOG_TAG + sql)
      // execSQL runs one statement with no result; a syntax error or an existing view of the same
      // name throws SQLException to the caller.
      db.execSQL(sql.toString())
    }
  
    /**
     * Reads every field by column name through AppCursor, so the column order of the cursor does
     * not matter. The cursor must already be positioned on a row. Merchandising and order columns
     * are not selected by the view built above; their values depend on the query that produced the
     * cursor.
     */
    fun newInstance(c: Cursor): PricebookProductView {
      val item: PricebookProductView = PricebookProductView()
      
      item.pricebookId = AppCursor.getLong(c, PricebookProductView.Columns.PRICEBOOK_ID)
      item.pricebookType = AppCursor.getInt(c, PricebookProductView.Columns.PRICEBOOK_TYPE)
      item.pricebookName = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_NAME)
      // Unlike the optional decimals below, the list price is parsed with no empty check or catch,
      // so a value that is not a decimal number throws NumberFormatException out of this method.
      item.pricebookProductListPrice = BigDecimal(AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE))
      // An empty max discount leaves the field null instead of failing the BigDecimal parse.
      val maxDiscount: String? = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_MAX_DISCOUNT)
      if (!AppString.isEmpty(maxDiscount)) {
        item.pricebookProductMaxDiscount = BigDecimal(maxDiscount)
      }
      // The general sale value follows the same rule: empty text keeps the field null.
      val generalSale: String? = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_GENERAL_SALE)
      if (!AppString.isEmpty(generalSale)) {
        item.pricebookProductGeneralSale = BigDecimal(generalSale)
      }
      item.pricebookProductSale = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE)
      item.pricebookProductSaleStartDate = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE_START_DATE)
      item.pricebookProductSaleEndDate = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_SALE_END_DATE)
      item.pricebookProductComment = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_COMMENT)
      item.pricebookProductTags = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS)
      // Stock is optional too; empty text leaves pricebookProductStock null.
      val stock: String? = AppCursor.getString(c, PricebookProductView.Columns.PRICEBOOK_PRODUCT_STOCK)
      if (!AppString.isEmpty(stock)) {
        item.pricebookProductStock = BigDecimal(stock)
      }
      item.productId = AppCursor.getLong(c, PricebookProductView.Columns.PRODUCT_ID)
      item.productExId = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_EX_ID)
      item.productName = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_NAME)
      item.productCategoryPath = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_CATEGORY_PATH)
      item.productInfoUrl = AppCursor.getString(c, PricebookProductView.Columns.INFO_URL)
      item.productWeight = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_WEIGHT)
      item.productPackaging = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_PACKAGING)
      item.productExpiryTerm = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_EXPIRY_TERM)
      item.productStoringConditions = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_STORING_CONDITIONS)
      item.productDescription = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_DESCRIPTION)
      item.productBarcode = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_BARCODE)
      item.productDefrostingTime = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_DEFROSTING_TIME)
      item.productDefrostingTemp = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_DEFROSTING_TEMP)
      item.productRisingTime = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_RISING_TIME)
      item.productRisingTemp = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_RISING_TEMP)
      item.productCookingTime = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_COOKING_TIME)
      item.productCookingTemp = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_COOKING_TEMP)
      item.productSteamTime = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_STEAM_TIME)
      item.productSteamTemp = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_STEAM_TEMP)
      item.productTermsAfterDefrosting_6 = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_TERMS_AFTER_DEFROSTING_6)
      item.productTermsAfterDefrosting_25 = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_TERMS_AFTER_DEFROSTING_25)
      // Each quantity is parsed on its own try block so one bad value does not stop the others.
      // setScale(2, CEILING) rounds toward positive infinity: "3" becomes "3.00" and "2.341"
      // becomes "2.35". A null column or a NumberFormatException (only logged) leaves the field at
      // its "" default.
      try {
        val unitsInPack: String? = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_UNITS_IN_PACK)
        if (unitsInPack != null) {
          item.productUnitsInPack = BigDecimal(unitsInPack).setScale(2, RoundingMode.CEILING).toString()
        }
      } catch (e: NumberFormatException) {
        AppLog.e(e)
      }
      // Same parse and rounding as units in pack; "" stays when the block quantity is null or not
      // a number.
      try {
        val blockQuantity: String? = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_QUANTITY_BLOCK)
        if (blockQuantity != null) {
          item.productQuantityBlock = BigDecimal(blockQuantity).setScale(2, RoundingMode.CEILING).toString()
        }
      } catch (e: NumberFormatException) {
        AppLog.e(e)
      }
      // The box quantity stored here is the value getOrderStep(true) later parses, so it arrives
      // already scaled, for example "12.00".
      try {
        val boxQuantity: String? = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_QUANTITY_BOX)
        if (boxQuantity != null) {
          item.productQuantityBox = BigDecimal(boxQuantity).setScale(2, RoundingMode.CEILING).toString()
        }
      } catch (e: NumberFormatException) {
        AppLog.e(e)
      }
      // Same parse and rounding for the row quantity.
      try {
        val rowQuantity: String? = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_QUANTITY_ROW)
        if (rowQuantity != null) {
          item.productQuantityRow = BigDecimal(rowQuantity).setScale(2, RoundingMode.CEILING).toString()
        }
      } catch (e: NumberFormatException) {
        AppLog.e(e)
      }
      // Same parse and rounding for the pallet quantity.
      try {
        val palletQuantity: String? = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_QUANTITY_PALLET)
        if (palletQuantity != null) {
          item.productQuantityPallet = BigDecimal(palletQuantity).setScale(2, RoundingMode.CEILING).toString()
        }
      } catch (e: NumberFormatException) {
        AppLog.e(e)
      }
      item.productCountryOfOrigin = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_COUNTRY_OF_ORIGIN)
      item.productSupplier = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_SUPPLIER)
      item.productManager = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_MANAGER)
      // Unlike the quantities, productOrderStep is nullable, so a null column or a parse failure
      // leaves it null rather than "".
      try {
        val orderStep: String? = AppCursor.getString(c, PricebookProductView.Columns.PRODUCT_ORDER_STEP)
        if (orderStep != null) {
          item.productOrderStep = BigDecimal(orderStep).setScale(2, RoundingMode.CEILING).toString()
        }
      } catch (e: NumberFormatException) {
        AppLog.e(e)
      }
      // Runs only when the first attempt produced nothing, reading MSMProduct.Columns.ORDER_STEP
      // with the same parse and rounding.
      if (item.productOrderStep == null) {
        try {
          val orderStep: String? = AppCursor.getString(c, MSMProduct.Columns.ORDER_STEP)
          if (orderStep != null) {
            item.productOrderStep = BigDecimal(orderStep).setScale(2, RoundingMode.CEILING).toString()
          }
        } catch (e: NumberFormatException) {
          AppLog.e(e)
        }
      }
      // Holds the 0 or 1 computed by the CASE expression of the view.
      item.productIsOnSale = AppCursor.getInt(c, PricebookProductView.Columns.PRODUCT_IS_ON_SALE)
      item.merchandisingStatus = AppCursor.getString(c, PricebookProductView.Columns.MERCHANDISING_STATUS)
      item.orderStatus = AppCursor.getString(c, PricebookProductView.Columns.ORDER_STATUS)
      item.orderQuantity = AppCursor.getString(c, PricebookProductView.Columns.ORDER_QUANTITY)
      item.orderQuantityPacks = AppCursor.getString(c, PricebookProductView.Columns.ORDER_QUANTITY_PACKS)
      item.orderDiscount = AppCursor.getString(c, PricebookProductView.Columns.ORDER_DISCOUNT)
      
      // The loop below fills exactly five entries, one per extra-info slot in order 0 to 4, with
      // null parts stored as "", so callers can index slots 0..4 even when a slot is blank.
      item.extraInfoItems.clear()
      // The range 0..4 matches the five slot branches, so the else branch never runs.
      for (i in 0..4) {
        var extraInfoTitle: String?
        var extraInfoValue: String?
        var extraInfoType: String?
        
        when (i) {
          0 -> {
            extraInfoTitle = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TITLE0)
            extraInfoValue = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_VALUE0)
            extraInfoType = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TYPE0)
          }
          1 -> {
            extraInfoTitle = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TITLE1)
            extraInfoValue = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_VALUE1)
            extraInfoType = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TYPE1)
          }
          2 -> {
            extraInfoTitle = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TITLE2)
            extraInfoValue = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_VALUE2)
            extraInfoType = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TYPE2)
          }
          3 -> {
            extraInfoTitle = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TITLE3)
            extraInfoValue = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_VALUE3)
            extraInfoType = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TYPE3)
          }
          4 -> {
            extraInfoTitle = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TITLE4)
            extraInfoValue = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_VALUE4)
            extraInfoType = AppCursor.getString(c, PricebookProductView.Columns.EXTRA_INFO_TYPE4)
          }
          else -> {
            continue
          }
        }
  
        // Replacing null with "" keeps ExtraInfo free of nulls; a slot with no title, value or
        // type still yields an entry.
        item.extraInfoItems.add(ExtraInfo(extraInfoTitle ?: "", extraInfoValue ?: "", extraInfoType ?: ""))
      }
      
      return item
    }
  }

  /**
   * isCheckedProduct and isProductOK compare this to the strings "2" and "1".
   */
  protected var merchandisingStatus: String? = null

  var minimalPrice: BigDecimal? = null

  /**
   * Raw discount text; orderedDiscount adds the percent sign for display.
   */
  protected var orderDiscount: String? = null
  var orderQuantity: String? = null
  var orderQuantityPacks: String? = null
  /**
   * Filled from the order-product order id column; isOrderedProduct only tests it for null.
   */
  protected var orderStatus: String? = null

  var pricebookId: Long? = null
  var pricebookName: String? = null
  var pricebookPrice: BigDecimal? = null
  var pricebookProductComment: String? = null
  var pricebookProductGeneralSale: BigDecimal? = null
  var pricebookProductListPrice: BigDecimal? = null
  var pricebookProductMaxDiscount: BigDecimal? = null
  var pricebookProductSale: String? = null
  var pricebookProductSaleEndDate: String? = null
  var pricebookProductSaleStartDate: String? = null
  var pricebookProductStock: BigDecimal? = null
  var pricebookProductTags: String? = null
  var pricebookType: Int? = null
  var productBarcode: String? = null
  var productCategoryPath: String? = null
  var productCookingTemp: String? = null
  var productCookingTime: String? = null
  var productCountryOfOrigin: String? = null
  var productDefrostingTemp: String? = null
  var productDefrostingTime: String? = null
  var productDescription: String? = null
  var productExId: String? = null
  var productExpiryTerm: String? = null
  var productId: Long? = null
  var productInfoUrl: String? = null
  /**
   * 1 when the view flags a current sale, otherwise 0; it stays 0 when the column yields no value.
   */
  var productIsOnSale: Int = 0
  var productManager: String? = null
  var productName: String? = null
  var productOrderStep: String? = null
  var productPackaging: String? = null
  var productRisingTemp: String? = null
  var productRisingTime: String? = null
  var productSteamTemp: String? = null
  var productSteamTime: String? = null
  var productStoringConditions: String? = null
  var productSupplier: String? = null
  var productTermsAfterDefrosting_25: String? = null
  var productTermsAfterDefrosting_6: String? = null
  var productWeight: String? = null
  
  /**
   * These five quantities default to "" rather than null; "" means the column was null or not a
   * number, otherwise the text has two decimals.
   */
  var productUnitsInPack: String = ""
  var productQuantityBlock: String = ""
  var productQuantityBox: String = ""
  var productQuantityRow: String = ""
  var productQuantityPallet: String = ""

  /**
   * Always refilled with five entries by newInstance.
   */
  var extraInfoItems: ArrayList<ExtraInfo> = ArrayList()
  
  /**
   * True for any non-null status other than "2", so "0", "1" and unknown values all count as
   * checked.
   */
  fun isCheckedProduct(): Boolean {
    return (merchandisingStatus != null && merchandisingStatus != "2")
  }

  fun isOrderedProduct(): Boolean {
    return orderStatus != null
  }
  
  /**
   * The !! throws NullPointerException when merchandisingStatus is null, so callers should test
   * isCheckedProduct first; the match ignores case.
   */
  fun isProductOK(): Boolean {
    return merchandisingStatus!!.equals("1", true)
  }

  /**
   * Returns "-" when the quantity is null or empty, so the result is never empty text.
   */
  val orderedQuantity: String? get() {
    return if (!AppString.isEmpty(orderQuantity)) orderQuantity else "-"
  }

  /**
   * Same placeholder rule as orderedQuantity, for the pack count.
   */
  val orderedQuantityPacks: String? get() {
    return if (!AppString.isEmpty(orderQuantityPacks)) orderQuantityPacks else "-"
  }

  /**
   * Appends a percent sign, so "15" becomes "15%"; null or empty gives "-".
   */
  val orderedDiscount: String get() {
    return if (!AppString.isEmpty(orderDiscount)) "$orderDiscount%" else "-"
  }

  /**
   * Turns empty text into null so callers need only a null check to hide the comment.
   */
  val comment: String? get() {
    return if (!AppString.isEmpty(pricebookProductComment)) pricebookProductComment else null
  }

  /**
   * A fixed rate of 21 percent; it does not depend on the product or the pricebook.
   */
  val vatTaxRate: BigDecimal
    get() {
      return BigDecimal("21")
    }

  /**
   * Price × (100 + rate) / 100 with DECIMAL128 precision (34 digits): a list price of 10.00 gives
   * 1210.00 / 100 = 12.10. Returns null when no list price was read.
   */
  val unitPriceWithVat: BigDecimal? get() {
    return if (pricebookProductListPrice != null) {
      pricebookProductListPrice!!.multiply(BigDecimal("100").add(vatTaxRate)).divide(BigDecimal("100"), MathContext.DECIMAL128)
    } else {
      null
    }
  }

  /**
   * Writes nothing, so this model adds no columns of its own when values are collected for an
   * insert.
   */
  override fun fillContentValues(values: ContentValues) {}

  /**
   * Accepts every instance; there are no field checks.
   */
  override fun validate(context: Context): Boolean {
    return true
  }

  /**
   * Returns a single insert operation on CONTENT_URI using the inherited contentValues;
   * withYieldAllowed lets the provider yield its transaction after this operation when the batch
   * runs.
   */
  override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
    val batch: ArrayList<ContentProviderOperation> = ArrayList()

    var builder: ContentProviderOperation.Builder
    builder = ContentProviderOperation.newInsert(CONTENT_URI)
    builder.withValues(contentValues)
    builder.withYieldAllowed(true)
    batch.add(builder.build())

    return batch
  }
  
  /**
   * Debug text; the sale dates are labeled pricebookProductStartDate and pricebookProductEndDate,
   * and extraInfoItems, orderQuantityPacks and the computed prices are left out.
   */
  override fun toString(): String {
    return javaClass.simpleName + "{ " +
        "pricebookId=" + pricebookId +
        ", pricebookType=" + pricebookType +
        ", pricebookName=" + pricebookName +
        ", pricebookProductListPrice=" + pricebookProductListPrice +
        ", pricebookProductMaxDiscount=" + pricebookProductMaxDiscount +
        ", pricebookProductSale=" + pricebookProductSale +
        ", pricebookProductStartDate=" + pricebookProductSaleStartDate +
        ", pricebookProductEndDate=" + pricebookProductSaleEndDate +
        ", pricebookProductComment=" + pricebookProductComment +
        ", pricebookProductTags=" + pricebookProductTags +
        ", pricebookProductStock=" + pricebookProductStock +
        ", productId=" + productId +
        ", productExId=" + productExId +
        ", productName=" + productName +
        ", productCategoryPath=" + productCategoryPath +
        ", productInfoUrl=" + productInfoUrl +
        ", productWeight=" + productWeight +
        ", productPackaging=" + productPackaging +
        ", productExpiryTerm=" + productExpiryTerm +
        ", productStoringConditions=" + productStoringConditions +
        ", productDescription=" + productDescription +
        ", productBarcode=" + productBarcode +
        ", productDefrostingTime=" + productDefrostingTime +
        ", productDefrostingTemp=" + productDefrostingTemp +
        ", productRisingTime=" + productRisingTime +
        ", productRisingTemp=" + productRisingTemp +
        ", productCookingTime=" + productCookingTime +
        ", productCookingTemp=" + productCookingTemp +
        ", productSteamTime=" + productSteamTime +
        ", productSteamTemp=" + productSteamTemp +
        ", productUnitsInPack=" + productUnitsInPack +
        ", productQuantityBlock=" + productQuantityBlock +
        ", productQuantityBox=" + productQuantityBox +
        ", productQuantityRow=" + productQuantityRow +
        ", productQuantityPallet=" + productQuantityPallet +
        ", productCountryOfOrigin=" + productCountryOfOrigin +
        ", productSupplier=" + productSupplier +
        ", productManager=" + productManager +
        ", productOrderStep=" + productOrderStep +
        ", productIsOnSale=" + productIsOnSale +
        ", merchandisingStatus=" + merchandisingStatus +
        ", orderStatus=" + orderStatus +
        ", orderQuantity=" + orderQuantity +
        ", orderDiscount=" + orderDiscount +
        "}"
  }
  
  /**
   * Fills the three placeholders of list_item_product in order name, external id, barcode. A
   * missing name falls back to the localized undefined text; a missing id or barcode shows "-".
   */
  fun getProductInfo(context: Context): String {
    val name: String = if (!AppString.isEmpty(productName)) productName!! else context.getString(R.string.list_item_undefined)
    val exId: String = if (!AppString.isEmpty(productExId)) productExId!! else "-"
    val barcode: String = if (!AppString.isEmpty(productBarcode)) ""+productBarcode else "-"
    return context.getString(R.string.list_item_product, name, exId, barcode)
  }
  
  /**
   * byBox picks the scaled box quantity, otherwise the order step; when AppNumber.isNumeric
   * rejects the chosen string (for example the "" default or null), the step is 1. A box quantity
   * of "12.00" yields 12.00.
   */
  fun getOrderStep(byBox: Boolean): BigDecimal {
    return (if (byBox) {
      if (AppNumber.isNumeric(productQuantityBox)) BigDecimal(productQuantityBox) else BigDecimal(1)
    } else {
      if (AppNumber.isNumeric(productOrderStep)) BigDecimal(productOrderStep) else BigDecimal(1)
    })
  }
  
  /**
   * Returns 0, the Parcelable value meaning the parcel holds no file descriptors.
   */
  final fun describeContents(): Int {
    return 0
  }
  
  /**
   * One title, value and type triple; newInstance never passes null into it.
   */
  class ExtraInfo(var title: String, var value: String, var type: String) {
  
  }

  /**
   * Private constructor: the class only serves as a holder for the names in its companion object.
   */
  class Columns private constructor() : DbModel.Columns() {
    /**
     * Most names alias the source table columns, which lets the view keep the same names as its
     * source tables. PRODUCT_IS_ON_SALE is the one name created by the view itself. The
     * merchandising and order names point to other tables and are not selected by the view script.
     */
    companion object {
      val PRICEBOOK_ID: String = MSMPricebook.Columns.PRICEBOOK_ID
      val PRICEBOOK_NAME: String = MSMPricebook.Columns.NAME
      val PRICEBOOK_TYPE: String = MSMPricebook.Columns.TYPE
      val PRICEBOOK_PRODUCT_LIST_PRICE: String = MSMPricebookProduct.Columns.LIST_PRICE
      val PRICEBOOK_PRODUCT_MAX_DISCOUNT: String = MSMPricebookProduct.Columns.MAX_DISCOUNT
      val PRICEBOOK_PRODUCT_GENERAL_SALE: String = MSMPricebookProduct.Columns.GENERAL_SALE
      val PRICEBOOK_PRODUCT_SALE: String = MSMPricebookProduct.Columns.SALE
      val PRICEBOOK_PRODUCT_SALE_START_DATE: String = MSMPricebookProduct.Columns.SALE_START_DATE
      val PRICEBOOK_PRODUCT_SALE_END_DATE: String = MSMPricebookProduct.Columns.SALE_END_DATE
      val PRICEBOOK_PRODUCT_COMMENT: String = MSMPricebookProduct.Columns.COMMENT
      val PRICEBOOK_PRODUCT_TAGS: String = MSMPricebookProduct.Columns.TAGS
      val PRICEBOOK_PRODUCT_STOCK: String = MSMPricebookProduct.Columns.STOCK
      val PRODUCT_ID: String = MSMProduct.Columns.PRODUCT_ID
      val PRODUCT_EX_ID: String = MSMProduct.Columns.PRODUCT_EX_ID
      val PRODUCT_NAME: String = MSMProduct.Columns.NAME
      val PRODUCT_CATEGORY_PATH: String = MSMProduct.Columns.CATEGORY_PATH
      val INFO_URL: String = MSMProduct.Columns.INFO_URL
      val SORT_ORDER: String = MSMProduct.Columns.SORT_ORDER
      val PRODUCT_WEIGHT: String = MSMProduct.Columns.WEIGHT
      val PRODUCT_PACKAGING: String = MSMProduct.Columns.PACKAGING
      val PRODUCT_EXPIRY_TERM: String = MSMProduct.Columns.EXPIRY_TERM
      val PRODUCT_STORING_CONDITIONS: String = MSMProduct.Columns.STORING_CONDITIONS
      val PRODUCT_DESCRIPTION: String = MSMProduct.Columns.DESCRIPTION
      /**
       * Only the first barcode column is mapped, so getProductInfo shows that barcode alone.
       */
      val PRODUCT_BARCODE: String = MSMProduct.Columns.BARCODE_1
      val PRODUCT_DEFROSTING_TIME: String = MSMProduct.Columns.DEFROSTING_TIME
      val PRODUCT_DEFROSTING_TEMP: String = MSMProduct.Columns.DEFROSTING_TEMP
      val PRODUCT_RISING_TIME: String = MSMProduct.Columns.RISING_TIME
      val PRODUCT_RISING_TEMP: String = MSMProduct.Columns.RISING_TEMP
      val PRODUCT_COOKING_TIME: String = MSMProduct.Columns.COOKING_TIME
      val PRODUCT_COOKING_TEMP: String = MSMProduct.Columns.COOKING_TEMP
      val PRODUCT_STEAM_TIME: String = MSMProduct.Columns.STEAM_TIME
      val PRODUCT_STEAM_TEMP: String = MSMProduct.Columns.STEAM_TEMP
      val PRODUCT_TERMS_AFTER_DEFROSTING_6: String = MSMProduct.Columns.TERMS_AFTER_DEFROSTING_6
      val PRODUCT_TERMS_AFTER_DEFROSTING_25: String = MSMProduct.Columns.TERMS_AFTER_DEFROSTING_25
      val EXTRA_INFO_TITLE0: String = MSMProduct.Columns.EXTRA_INFO_TITLE0
      val EXTRA_INFO_VALUE0: String = MSMProduct.Columns.EXTRA_INFO_VALUE0
      val EXTRA_INFO_TYPE0: String = MSMProduct.Columns.EXTRA_INFO_TYPE0
      val EXTRA_INFO_TITLE1: String = MSMProduct.Columns.EXTRA_INFO_TITLE1
      val EXTRA_INFO_VALUE1: String = MSMProduct.Columns.EXTRA_INFO_VALUE1
      val EXTRA_INFO_TYPE1: String = MSMProduct.Columns.EXTRA_INFO_TYPE1
      val EXTRA_INFO_TITLE2: String = MSMProduct.Columns.EXTRA_INFO_TITLE2
      val EXTRA_INFO_VALUE2: String = MSMProduct.Columns.EXTRA_INFO_VALUE2
      val EXTRA_INFO_TYPE2: String = MSMProduct.Columns.EXTRA_INFO_TYPE2
      val EXTRA_INFO_TITLE3: String = MSMProduct.Columns.EXTRA_INFO_TITLE3
      val EXTRA_INFO_VALUE3: String = MSMProduct.Columns.EXTRA_INFO_VALUE3
      val EXTRA_INFO_TYPE3: String = MSMProduct.Columns.EXTRA_INFO_TYPE3
      val EXTRA_INFO_TITLE4: String = MSMProduct.Columns.EXTRA_INFO_TITLE4
      val EXTRA_INFO_VALUE4: String = MSMProduct.Columns.EXTRA_INFO_VALUE4
      val EXTRA_INFO_TYPE4: String = MSMProduct.Columns.EXTRA_INFO_TYPE4
      val PRODUCT_UNITS_IN_PACK: String = MSMProduct.Columns.UNITS_IN_PACK
      val PRODUCT_QUANTITY_BLOCK: String = MSMProduct.Columns.QUANTITY_BLOCK
      val PRODUCT_QUANTITY_BOX: String = MSMProduct.Columns.QUANTITY_BOX
      val PRODUCT_QUANTITY_ROW: String = MSMProduct.Columns.QUANTITY_ROW
      val PRODUCT_QUANTITY_PALLET: String = MSMProduct.Columns.QUANTITY_PALLET
      val PRODUCT_COUNTRY_OF_ORIGIN: String = MSMProduct.Columns.COUNTRY_OF_ORIGIN
      val PRODUCT_SUPPLIER: String = MSMProduct.Columns.SUPPLIER
      val PRODUCT_MANAGER: String = MSMProduct.Columns.PRODUCT_MANAGER
      val PRODUCT_ORDER_STEP: String = MSMProduct.Columns.ORDER_STEP
      /**
       * Alias of the computed CASE column; changing it here renames the view column and the name
       * newInstance reads together, but an existing view keeps the old name until it is created
       * again.
       */
      val PRODUCT_IS_ON_SALE: String = "is_product_on_sale"
      val MERCHANDISING_STATUS: String = MSMMerchandisingProduct.Columns.PRODUCT_OK
      /**
       * The order id column serves as the order status: any non-null value makes isOrderedProduct
       * true.
       */
      val ORDER_STATUS: String = MSMOrderProduct.Columns.ORDER_ID
      val ORDER_QUANTITY: String = MSMOrderProduct.Columns.QUANTITY
      val ORDER_QUANTITY_PACKS: String = MSMOrderProduct.Columns.QUANTITY_PACKS
      val ORDER_DISCOUNT: String = MSMOrderProduct.Columns.PRODUCT_DISCOUNT_PERCENT
    }
  }
}
