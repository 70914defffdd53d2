package lt.cyvania.mobilesalesman.data.providers

import android.content.Context

import java.math.BigDecimal

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMCustomerPricebook
import lt.cyvania.mobilesalesman.data.models.MSMInventory
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.models.PricebooksCustomerView
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

// Query and lookup helpers: reads orders, inventory, products, pricebooks and
// questionnaires through the content resolver and the local database.
object AppDB {
    private val TAG = AppDB::class.java.simpleName

    fun getSingleOrderProductCurrentEanQuantity(context: Context, orderId: String, productEan: String): BigDecimal {
        AppLog.fd(TAG, "getSingleOrderProductCurrentEanQuantity+++")
        AppLog.d("55x88 getSingleOrderProductCurrentEanQuantity+++")

        var cartTotalQty: BigDecimal
        cartTotalQty = BigDecimal.ZERO
        try {
            // SUM over no matching rows yields NULL, so SUMQTY reads empty and the result stays
            // ZERO. For example, rows with 2 and 1.5 give "3.5".
            val query = "  SELECT SUM(" +
                    MSMOrderProduct.Columns.QUANTITY + ") AS SUMQTY FROM " +
                    MSMOrderProduct.TABLE_NAME +
                    " \t\t\tWHERE " + MSMOrderProduct.Columns.ORDER_ID + " = ?  " +
                    "\t\t\tAND " + MSMOrderProduct.Columns.PRODUCT_EAN + " = ? "

            val db = DataProvider.getDataBaseAccess(context).rawQuery(query, arrayOf(orderId, productEan))

            if (db.moveToFirst()) {
                val qty = AppCursor.getString(db, "SUMQTY")
                if (!AppString.isEmpty(qty)) {
                    cartTotalQty = BigDecimal( qty )
                }
            }
        } catch (ex: Exception) {
            AppLog.d("55x88 UPDATE CRR QTY err: " + ex.message)
            AppLog.fd(TAG, "55x88 UPDATE CRR QTY err: " + ex.message)
        }

        AppLog.fd(TAG, "getSingleOrderProductCurrentEanQuantity---")

        return cartTotalQty
    }

    /**
     * The join yields one row per order line. Each row becomes its own MSMOrder holding just that
     * one product, so an order containing the product twice appears twice. The result covers at
     * most the 3 newest delivered ORDER-type orders of this customer.
     */
    fun getProductLastOrders(context: Context, customerID: String, productID: Long?): ArrayList<MSMOrder> {
        AppLog.fd(TAG, "getProductLastOrders+++")
        val orders = ArrayList<MSMOrder>()
        val selection = ("SELECT * FROM " + MSMOrderProduct.TABLE_NAME
                + " JOIN " + MSMOrder.TABLE_NAME
                + " ON " + MSMOrder.Columns.ORDER_ID + " = " + MSMOrderProduct.Columns.ORDER_ID
                + " WHERE " + MSMOrder.Columns.ORDER_TYPE + " = '" + MSMOrder.Types.ORDER + "'"
                + " AND " + MSMOrder.Columns.ORDER_STATUS + " = '" + MSMOrder.Status.DELIVERED + "'"
                + " AND " + MSMOrder.Columns.CUSTOMER_ID + " = ?"
                + " AND " + MSMOrderProduct.Columns.PRODUCT_ID + " = " + productID
                + " ORDER BY " + MSMOrder.Columns.ORDER_CREATE_DATE + " DESC LIMIT 3")
        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(selection, arrayOf(customerID))

        if (cursor.moveToFirst()) {
            do {
                val order = MSMOrder.newInstance(cursor)
                order.orderProducts.add(MSMOrderProduct.newInstance(cursor))

                orders.add(order)
            } while (cursor.moveToNext())
        }
        cursor.close()
        AppLog.fd(TAG, "getProductLastOrders---")
        return orders
    }

    /**
     * Register new inventory
     * @return inventory id
     */
    fun newInventory(context: Context, customerID: String,
                     inventoryType: String, inventoryName: String, inventoryBarcode: String,
                     inventorySerialNo: String, inventoryQty: String, comment: String): String {

        val inventory = MSMInventory()
        inventory.customerID = customerID
        inventory.inventoryType = inventoryType
        inventory.name = inventoryName
        inventory.inventoryBarcode = inventoryBarcode
        inventory.serialNumber = inventorySerialNo
        inventory.quantity = inventoryQty
        inventory.inventoryComment = comment
        inventory.status = MSMInventory.Status.CREATED

        // The provider returns the new row's URI, and its last path segment is taken as the id. A
        // null URI or segment throws here instead of returning an empty id.
        val inventoryUri = context.contentResolver.insert(MSMInventory.CONTENT_URI, inventory.getContentValues())
        return inventoryUri!!.lastPathSegment!!
    }

    /**
     * Delete single inventory
     */
    fun delInventory(context: Context, inventoryId: String) {
        // The match is on "_id", so inventoryId must be the row id returned by newInventory.
        context.contentResolver.delete(MSMInventory.CONTENT_URI,
                "_id = ?", arrayOf(inventoryId)
        )
    }


    /**
     * This returns the first matching product, or null when there is none.
     */
    fun getProductById(context: Context, productID: Long?): MSMProduct? {
        var product: MSMProduct? = null

        val cursor = context.contentResolver.query(MSMProduct.CONTENT_URI, arrayOf("*"), MSMProduct.Columns.PRODUCT_ID + "=" + productID, null, null)
        if (cursor!!.moveToFirst()) {
            product = MSMProduct.newInstance(cursor)
        }
        cursor.close()

        return product
    }

    fun getQuestionnaireReportByAutoIncrementId(context: Context, autoIncrementID: Long?): MSMQuestionnaireReport? {
        var questionnaireReport: MSMQuestionnaireReport? = null
        val cursor = context.contentResolver.query(MSMQuestionnaireReport.CONTENT_URI, arrayOf("*"), MSMQuestionnaireReport.Columns._ID + "=" + autoIncrementID, null, null)
        if (cursor!!.moveToFirst()) {
            questionnaireReport = MSMQuestionnaireReport.newInstance(cursor)
        }
        cursor.close()

        return questionnaireReport
    }

    fun getMerchandisingReportByAutoIncrementId(context: Context, autoIncrementID: Long?): MSMMerchandising? {
        var merchandisingReport: MSMMerchandising? = null
        val cursor = context.contentResolver.query(MSMMerchandising.CONTENT_URI, arrayOf("*"), MSMMerchandising.Columns._ID + "=" + autoIncrementID, null, null)
        if (cursor!!.moveToFirst()) {
            merchandisingReport = MSMMerchandising.newInstance(cursor)
        }
        cursor.close()

        return merchandisingReport
    }

    /**
     * The order of the result is the history entry first (when enabled), then the customer's
     * assigned pricebooks, then the configured default pricebook last.
     */
    fun getCustomerPricebooks(context: Context, customerID: String): ArrayList<PricebooksCustomerView> {
        val pricebooks = ArrayList<PricebooksCustomerView>()

        // if history pricebooks enabled in config
        if (CRMConfig.getInstance(context).getString(CRMConfig.Params.ENABLE_PRICEBOOK_HISTORY) == "1") {
            // add pricebook history
            val historyPricebook = PricebooksCustomerView()
            // The history entry reuses the customer's default pricebook id, which is null when the
            // customer has no default assignment.
            historyPricebook.customerId = customerID
            // This sets 1, marking the history entry as the default choice.
            historyPricebook.defaultPricebook = "1".toInt()
            historyPricebook.pricebookId = getDefaultCustomerPricebookId(context, customerID)
            historyPricebook.pricebookType = MSMPricebook.Types.HISTORY
            historyPricebook.pricebookName =context.resources.getString(R.string.history_pricebook_name)

            pricebooks.add(historyPricebook)
        }

        var customerPricebooks = context.contentResolver.query(PricebooksCustomerView.CONTENT_URI, arrayOf("*"), PricebooksCustomerView.Columns.CUSTOMER_ID + "=?", arrayOf(customerID), null)
        if (customerPricebooks!!.moveToFirst()) {
            do {
                pricebooks.add(PricebooksCustomerView.newInstance(customerPricebooks))
            } while (customerPricebooks.moveToNext())
        }
        customerPricebooks.close()

        // add a default customer pricebook
        // if feature enabled from CONFIGURATION
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.ENABLE_DEFAULT_PRICEBOOK_FOR_ALL)) {
            // This check stops the configured default pricebook from being listed twice when it is
            // already assigned to the customer.
            var pricebookExists = false
            // search if default pricebook has this customer assigned to himself
            for (pricebook in pricebooks) {
                if (pricebook.pricebookId!! == CRMConfig.getInstance(context).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)!!) {
                    pricebookExists = true
                }
            }
            // if default pricebook not assigned in customer pricebooks list
            // then we manually add it here
            // ..but first check if this default pricebook exists in pricebooks table
            val pricebookName = getPricebookName(context, CRMConfig.getInstance(context).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID))

            // A non-empty name is the check that the configured pricebook really exists in the
            // pricebooks table. Without it, an entry with no name would be shown.
            if (!pricebookExists
                    && pricebookName != null
                    && !pricebookName.isEmpty()) { // make sure this pricebook exists
                val defaultPricebook = PricebooksCustomerView()
                defaultPricebook.customerId = customerID
                // This sets 0, because the shared pricebook is added without being the customer's
                // own default.
                defaultPricebook.defaultPricebook = "0".toInt()
                defaultPricebook.pricebookId = CRMConfig.getInstance(context).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)
                defaultPricebook.pricebookType = MSMPricebook.Types.NORMAL
                defaultPricebook.pricebookName = pricebookName

                pricebooks.add(defaultPricebook)
            }
        }

        return pricebooks
    }

    /**
     * This returns the first row flagged DEFAULT_PRICEBOOK=1. If several are flagged, which one
     * wins depends on the provider's row order. It returns null when none is flagged.
     */
    fun getDefaultCustomerPricebookId(context: Context, customerID: String): Long? {
        var pricebookId: Long? = null
        val cursor = context.contentResolver.query(MSMCustomerPricebook.CONTENT_URI,
                arrayOf("*"),
                MSMCustomerPricebook.Columns.CUSTOMER_ID + "=? AND " + MSMCustomerPricebook.Columns.DEFAULT_PRICEBOOK + "=1",
                arrayOf(customerID), null)
        if (cursor!!.moveToFirst()) {
            pricebookId = MSMCustomerPricebook.newInstance(cursor).pricebookId
        }
        cursor.close()

        return pricebookId
    }

    /**
     * This returns null when no pricebook has this id. Callers use that to test whether the
     * pricebook exists.
     */
    fun getPricebookName(context: Context, pricebookID: Long?): String? {
        var pricebookName: String? = null

        // get price book name from provider
        val cursor = context.contentResolver.query(MSMPricebook.CONTENT_URI, arrayOf("*"), MSMPricebook.Columns.PRICEBOOK_ID + "='" + pricebookID + "'", null, null)
        if (cursor!!.moveToFirst()) {
            pricebookName = MSMPricebook.newInstance(cursor).name
        }
        cursor.close()

        return pricebookName
    }

    fun getProductName(context: Context, productID: Long?): String? {
        var productName: String? = null
        // get product name from provider
        val cursor = context.contentResolver.query(MSMProduct.CONTENT_URI, arrayOf(MSMProduct.Columns.NAME), MSMProduct.Columns.PRODUCT_ID + "=" + productID, null, null)
        if (cursor!!.moveToFirst()) {
            productName = AppCursor.getString(cursor, MSMProduct.Columns.NAME)
        }
        cursor.close()

        return productName
    }

    /**
     * Both the external id and BARCODE_1 must match. A product that only has the barcode on
     * another column is not found.
     */
    fun getProduct(context: Context, productExternalId: String, productBarcode: String): MSMProduct? {
        var product: MSMProduct? = null

        val cursor = context.contentResolver.query(MSMProduct.CONTENT_URI, arrayOf("*"),
                MSMProduct.Columns.PRODUCT_EX_ID + "=? AND " + MSMProduct.Columns.BARCODE_1 + "=?",
                arrayOf(productExternalId, productBarcode), null)
        if (cursor!!.moveToFirst()) {
            product = MSMProduct.newInstance(cursor)
        }
        cursor.close()

        return product
    }

    fun getPricebookProduct(context: Context, productID: Long?, pricebookID: Long?): PricebookProductView? {
        var pricebookProduct: PricebookProductView? = null


        val PRODUCT_ID = PricebookProductView.Columns.PRODUCT_ID
        val PRICEBOOK_ID = PricebookProductView.Columns.PRICEBOOK_ID
        val WHERE1 = "$PRODUCT_ID=$productID AND $PRICEBOOK_ID=$pricebookID"
        val GROUP1 = PricebookProductView.Columns.PRODUCT_ID + " "
        val ORDER1 = (PricebookProductView.Columns.PRODUCT_NAME + " ASC, "
                + " CAST(" + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + " AS REAL) ASC ")
        // the closing parenthesis lets the selection carry a GROUP BY clause
        val cursor = context.contentResolver.query(PricebookProductView.CONTENT_URI, arrayOf("*"), "$WHERE1) GROUP BY ($GROUP1", null, "$ORDER1")

        if (cursor!!.moveToFirst()) {
            pricebookProduct = PricebookProductView.newInstance(cursor)
        }
        cursor.close()

        // Without a base row there is nothing to apply customer prices to, so the override is
        // skipped.
        if (pricebookProduct == null) {
            return null
        }


        // customer-specific price/tariff system
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            val query = "SELECT " +
                    MSMPricebookProduct.Columns.LIST_PRICE + ", " +
                    MSMPricebookProduct.Columns.MAX_DISCOUNT +
                    " FROM " +
                    MSMPricebook.TABLE_NAME + " LEFT JOIN " +
                    MSMPricebookProduct.TABLE_NAME +
                    " ON " + MSMPricebook.Columns.PRICEBOOK_ID + "=" + MSMPricebookProduct.Columns.PRICEBOOK_ID +
                    " WHERE " + MSMPricebook.Columns.NAME + "='LTKAINOS' AND " + MSMPricebookProduct.Columns.PRODUCT_ID + "=" + productID

            val db = DataProvider.getDataBaseAccess(context).rawQuery(query, null)
            if (db.moveToFirst()) {

                val pricebookPrice = AppCursor.getString(db, MSMPricebookProduct.Columns.LIST_PRICE)
                if (!AppString.isEmpty(pricebookPrice)) {
                    pricebookProduct.pricebookPrice = BigDecimal(pricebookPrice)
                    AppLog.i("CUSTOMER_price result.pricebookPrice: " + pricebookProduct.pricebookPrice)
                }

                val pricebookMinimalPrice = AppCursor.getString(db, MSMPricebookProduct.Columns.MAX_DISCOUNT)
                if (!AppString.isEmpty(pricebookMinimalPrice)) {
                    // MAX_DISCOUNT is copied into minimalPrice as it stands. It is not subtracted
                    // from the list price.
                    pricebookProduct.minimalPrice = BigDecimal( pricebookMinimalPrice )
                    AppLog.i("CUSTOMER_price result.minimalPrice: " + pricebookProduct.minimalPrice)
                }

                db.close()
            }
        }

        return pricebookProduct

    }

    /**
     * This returns the id of the first questionnaire of this type, or null when there is none.
     */
    fun getQuestionnaireIdByType(context: Context, questionnaireType: String): Long? {
        var questionnaireId: Long? = null
        val cursor = context.contentResolver.query(MSMQuestionnaire.CONTENT_URI, arrayOf("*"), MSMQuestionnaire.Columns.TYPE + "=?", arrayOf(questionnaireType), null)
        if (cursor!!.moveToFirst()) {
            questionnaireId = AppCursor.getLong(cursor, MSMQuestionnaire.Columns.QUESTIONNAIRE_ID)
        }
        cursor.close()

        return questionnaireId
    }

    fun getQuestionnaire(context: Context, questionnaireID: Long?): MSMQuestionnaire? {
        var questionnaire: MSMQuestionnaire? = null
        val cursor = context.contentResolver.query(MSMQuestionnaire.CONTENT_URI, arrayOf("*"), MSMQuestionnaire.Columns.QUESTIONNAIRE_ID + "=" + questionnaireID, null, null)
        if (cursor!!.moveToFirst()) {
            questionnaire = MSMQuestionnaire.newInstance(cursor)
        }
        cursor.close()

        return questionnaire
    }

}
