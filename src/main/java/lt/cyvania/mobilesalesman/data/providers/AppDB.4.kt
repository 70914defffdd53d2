package lt.cyvania.mobilesalesman.data.providers

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import java.math.BigDecimal
import java.util.Calendar
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog

/**
 * Every lookup below treats a null cursor from the provider as an error: the `!!` throws instead
 * of returning an empty result.
 */
object AppDB {
    private val TAG = AppDB::class.java.simpleName
    @SuppressLint("Recycle")
    fun getLastOrderID(context: Context, customerID: String): String? {
        AppLog.fd(TAG, "getLastOrderID+++")
        var orderID: String? = null
        val cursor = context.contentResolver.query(
            MSMOrder.CONTENT_URI,
            arrayOf("*"),
            MSMOrder.Columns.CUSTOMER_ID + " = ? AND " + MSMOrder.Columns.ORDER_TYPE + "='" + MSMOrder.Types.ORDER +
                    "' AND " + MSMOrder.Columns.ORDER_STATUS + " IS NOT NULL", arrayOf(customerID), MSMOrder.Columns.ORDER_CREATE_DATE + " DESC"
        )!!
        if (cursor.moveToFirst()) {
            orderID = MSMOrder.newInstance(cursor).orderId
        }
        cursor.close()
        AppLog.fd(TAG, "getLastOrderID---")
        return orderID
    }

    val lastOrderType: String
        get() = MSMOrder.Types.ORDER

    /**
     * Copies the order's header and its product lines into a new order. Nothing is inserted when
     * the source order is not found.
     */
    @SuppressLint("Recycle")
    fun copyOrder(context: Context, orderID: String): String? {
        AppLog.fd(TAG, "copyOrder+++")
        val orderCopy = MSMOrder()
        val orderSource = getOrderById(context, orderID)
        if (orderSource != null) {
            orderCopy.customerId = orderSource.customerId
            orderCopy.orderType = orderSource.orderType
            orderCopy.currency = Auth.getInstance(context).currCode
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_MONTH, Settings.getInstance(context).orderDeliveryDateDefault)
            orderCopy.orderDueDate = TimeHelper.getShortDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])

            // Create copy order
            context.contentResolver.insert(MSMOrder.CONTENT_URI, orderCopy.contentVals)
            // The first `?` binds the pricebook in the JOIN and the second binds the source order,
            // so the argument array must keep that order. The INNER JOIN drops products missing
            // from the customer's default pricebook. The GROUP BY collapses repeated lines for the
            // same product into one row.
            val selectProductsQuery = ("SELECT pbprod." + PricebookProductView.Columns.PRODUCT_ID + ", " +
                    "pbprod." + PricebookProductView.Columns.PRICEBOOK_ID + ", " +
                    "pbprod." + PricebookProductView.Columns.PRODUCT_EX_ID + ", " +
                    "pbprod." + PricebookProductView.Columns.PRODUCT_NAME + ", " +
                    "pbprod." + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + ", " +
                    "ordprod." + MSMOrderProduct.Columns.QUANTITY + " " +
                    "FROM " +  MSMOrderProduct.TABLE_NAME + " ordprod " +
                    "INNER JOIN " + PricebookProductView.TABLE_NAME + " pbprod ON (ordprod.order_product_product_id = pbprod.product_id AND pbprod.pricebook_id = ?) " +
                    "WHERE pbprod." + PricebookProductView.Columns.PRODUCT_ID + " IS NOT NULL " +
                    "AND ordprod.order_product_order_id = ? " +
                    "GROUP BY " + PricebookProductView.Columns.PRODUCT_ID + " " +
                    "ORDER BY " + PricebookProductView.Columns.PRODUCT_NAME + " ASC, " +
                    "CAST(" + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + " AS REAL) ASC ")
            val customerID_long = getDefaultCustomerPricebookId(context, orderSource.customerId!!)
            // Despite its name, this holds the customer's default pricebook ID, bound as the
            // JOIN's pricebook parameter.
            val customerID = customerID_long.toString()
            val cursor = context.contentResolver.query(
                DataProvider.RAW_CONTENT_URI, null,
                selectProductsQuery, arrayOf<String>(customerID, orderID), null
            )!!
            if (cursor.moveToFirst()) {
                do {
                    val orderProduct = MSMOrderProduct()
                    // Read after the header insert, so every copied line points at the new order's
                    // ID, not the source's.
                    orderProduct.orderID = orderCopy.orderId
                    orderProduct.productID = AppCursor.getLong(cursor, PricebookProductView.Columns.PRODUCT_ID)
                    orderProduct.pricebookID = AppCursor.getLong(cursor, PricebookProductView.Columns.PRICEBOOK_ID)
                    orderProduct.productIDExternal = AppCursor.getString(cursor, PricebookProductView.Columns.PRODUCT_EX_ID)
                    orderProduct.productName = AppCursor.getString(cursor, PricebookProductView.Columns.PRODUCT_NAME)
                    // Prices come from the pricebook, not from the source line. A null or
                    // non-numeric list price throws here.
                    orderProduct.listPriceNoVat = BigDecimal(AppCursor.getString(cursor, PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE)!!)
                    orderProduct.quantity = AppCursor.getString(cursor, MSMOrderProduct.Columns.QUANTITY) ?: ""
                    orderProduct.quantityPacks = AppCursor.getString(cursor, MSMOrderProduct.Columns.QUANTITY_PACKS) ?: ""
                    // Each copied line gets a VAT of 21, whatever the source line had.
                    orderProduct.vat = BigDecimal("21")
                    context.contentResolver.insert(
                        MSMOrderProduct.CONTENT_URI,
                        orderProduct.contentValues
                    )
                } while (cursor.moveToNext())
            }
            cursor.close()
            // Runs only after all lines are inserted, so the update sees the complete product
            // list.
            updateOrder(context, orderCopy.orderId!!)
            AppLog.fd(TAG, "copyOrder---")
        }
        return orderCopy.orderId
    }

    fun copyOrderAndChangeType(
        context: Context,
        orderID: String,
        newType: String
    ): String {
        AppLog.fd(TAG, "copyOrder and change type to $newType")
        val orderCopy = MSMOrder()
        // Throws when the source order does not exist, before anything is written.
        val orderSource = getOrderById(context, orderID)!!
        orderCopy.customerId = orderSource.customerId
        orderCopy.orderType = orderSource.orderType
        orderCopy.currency = Auth.getInstance(context).currCode
        // Overrides the type copied two lines above, so the new order always has newType.
        orderCopy.orderType = newType
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_MONTH, Settings.getInstance(context).orderDeliveryDateDefault)
        orderCopy.orderDueDate = TimeHelper.getShortDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        // Resolved before any insert, so a customer with no default pricebook throws and leaves no
        // partial copy behind.
        val defaultPricebook = getDefaultCustomerPricebookId(context, orderCopy.customerId!!)!!

        context.contentResolver.insert(MSMOrder.CONTENT_URI, orderCopy.contentVals)
        @SuppressLint("Recycle") val cursor = context.contentResolver.query(
            MSMOrderProduct.CONTENT_URI,
            null,
            MSMOrderProduct.Columns.ORDER_ID + " = ?",
            arrayOf(orderSource.orderId), null
        )!!
        if (cursor.moveToFirst()) {
            do {
                // Lines keep their own prices and fields. Only the order ID and, when needed, the
                // pricebook are replaced.
                val orderProduct = MSMOrderProduct(cursor)
                orderProduct.orderID = orderCopy.orderId
                // A line with no pricebook, or with product ID 0, falls back to the customer's
                // default pricebook.
                if (orderProduct.pricebookID == null || orderProduct.productID == 0L) {
                    orderProduct.pricebookID = defaultPricebook
                }

                context.contentResolver.insert(
                    MSMOrderProduct.CONTENT_URI,
                    orderProduct.contentValues
                )

                // Makes sure the pricebook used by the copied line has an entry for this product.
                // A missing pair gets a new row flagged for sync, priced from the line, with its
                // sale starting at the line's creation time and no end date.
                @SuppressLint("Recycle") val cursor1 = context.contentResolver.query(
                    MSMPricebookProduct.CONTENT_URI,
                    null,
                    MSMPricebookProduct.Columns.PRICEBOOK_ID + " = ? AND " +
                            MSMPricebookProduct.Columns.PRODUCT_ID + " = ?",
                    arrayOf(orderProduct.pricebookID.toString(), orderProduct.productID.toString()), null
                )!!
                if (!cursor1.moveToFirst()) {
                    val pricebookProduct = MSMPricebookProduct()
                    pricebookProduct.created = orderProduct.created
                    pricebookProduct.modified = orderProduct.modified
                    pricebookProduct.syncRequired = true
                    pricebookProduct.updateRequired = false
                    pricebookProduct.pricebookId = orderProduct.pricebookID
                    pricebookProduct.productId = orderProduct.productID
                    pricebookProduct.listPrice = orderProduct.listPrice.toString()
                    pricebookProduct.maxDiscount = null
                    pricebookProduct.saleStartDate = pricebookProduct.created
                    pricebookProduct.saleEndDate = ""

                    context.contentResolver.insert(MSMPricebookProduct.CONTENT_URI, pricebookProduct.contentValues)
                }
                cursor1.close()
            } while (cursor.moveToNext())
        }
        cursor.close()
        updateOrder(context, orderCopy.orderId!!)
        AppLog.fd(TAG, "copyOrder---")
        return orderCopy.orderId!!
    }

    @SuppressLint("Recycle")
    fun hasOrderProductsWithExceededDiscount(context:Context, orderID: String): Boolean
    {
        AppLog.fd(TAG, "hasOrderProductsWithExceededDiscount+++")
        var result = false
        val cursor = context.contentResolver.query(
                MSMOrderProduct.CONTENT_URI,
            arrayOf("*"),
                    MSMOrderProduct.Columns.ORDER_ID + " = ?",
            arrayOf(orderID),
            null)!!
        if (cursor.moveToFirst())
        do
        {
            if (MSMOrderProduct.newInstance(cursor).isDiscountExceeded)
            {
                result = true
            }
        } while (cursor.moveToNext())
        cursor.close()
        AppLog.fd(TAG, "hasOrderProductsWithExceededDiscount---")
        return result
    }

    fun newOrder(context: Context, customerID: String, orderType: String): String {
        AppLog.fd(TAG, "newOrder+++")
        val order = MSMOrder()
        order.customerId = customerID
        order.orderType = orderType
        order.currency = Auth.getInstance(context).currCode
        val c = Calendar.getInstance()
        // Shifts a due date that falls on a weekend to the following Monday. For example, a
        // default of 3 days from Thursday lands on Sunday, which gets +1 and becomes Monday.
        // Saturday gets +2.
        c.add(Calendar.DAY_OF_MONTH, Settings.getInstance(context).orderDeliveryDateDefault)
        val dayOfWeek = c[Calendar.DAY_OF_WEEK]
        when (dayOfWeek) {
            Calendar.SATURDAY -> c.add(Calendar.DAY_OF_MONTH, 2)
            Calendar.SUNDAY -> c.add(Calendar.DAY_OF_MONTH, 1)
            else -> {}
        }
        order.orderDueDate = TimeHelper.getShortDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        context.contentResolver.insert(MSMOrder.CONTENT_URI, order.contentVals)
        AppLog.fd(TAG, "newOrder---")
        return order.orderId!!
    }

    @SuppressLint("Recycle")
    fun getOrderByAutoIncrementId(context: Context, autoIncrementID: Long?): MSMOrder? {
        AppLog.fd(TAG, "getOrderByAutoIncrementId+++")
        var order: MSMOrder? = null
        val cursor = context.contentResolver.query(
            MSMOrder.CONTENT_URI,
            arrayOf("*"),
            MSMOrder.Columns._ID + "='" + autoIncrementID + "'",
            null, null
        )!!
        if (cursor.moveToFirst()) {
            order = MSMOrder.newInstance(cursor)
        }
        cursor.close()
        AppLog.fd(TAG, "getOrderByAutoIncrementId---")
        return order
    }

    /**
     * Updates the matching questionnaire, merchandising or order record, then always inserts a
     * resend row flagged for sync. For any other reportType, only the resend row is written, and
     * its reportId is left unset.
     */
    fun saveReportResend(
        context: Context, autoIncrementID: Long?,
        reportType: Int,
        send: Int,
        comment: String,
        fillPlace: Int,
        emailForward: String
    ) {
        AppLog.fd(TAG, "saveReportResend+++")
        val reportResend = MSMReportResend()
        reportResend.syncRequired = true
        reportResend.reportType = reportType
        reportResend.reportSend = send
        reportResend.reportDate = TimeHelper.getNowDate()
        reportResend.reportComment = comment
        reportResend.fillPlace = fillPlace
        reportResend.emailForward = emailForward

        // Each branch throws when no report has this ID. This happens before the resend row is
        // inserted.
        if (reportType == MSMReportResend.Groups.QUESTIONNAIRE) {
            val report = getQuestionnaireReportByAutoIncrementId(
                context,
                autoIncrementID
            )!!

            reportResend.reportId = report.reportID

            // Update in database
            report.send = send
            report.comment = comment
            report.date = reportResend.reportDate
            report.emailForward = reportResend.emailForward
            // Targets the single row by appending its auto-increment ID to the content URI.
            val uri = Uri.parse(MSMQuestionnaireReport.CONTENT_URI.toString() + "/" + report.autoIncrementId)
            context.contentResolver.update(uri, report.contentVals, null, null)
        } else if (reportType == MSMReportResend.Groups.MERCHANDISING) {
            val report = getMerchandisingReportByAutoIncrementId(
                context,
                autoIncrementID
            )!!

            reportResend.reportId = report.merchandisingId

            // Update in database
            report.send = send
            report.comment = comment
            report.merchandisingStarted = reportResend.reportDate
            report.emailForward = reportResend.emailForward
            val uri = Uri.parse(MSMMerchandising.CONTENT_URI.toString() + "/" + report.autoIncrementId)
            context.contentResolver.update(uri, report.contentVals, null, null)
        } else if (reportType == MSMReportResend.Groups.ORDER) {
            // Order reports receive the comment and forward address but not the send flag or date.
            val report =
                getOrderByAutoIncrementId(
                context,
                    autoIncrementID
                )!!

            reportResend.reportId = report.orderId

            // Update in database
            report.comment = comment
            report.emailForward = reportResend.emailForward
            val uri = Uri.parse(
                MSMOrder.CONTENT_URI.toString() + "/" + report.autoIncrementId)
            context.contentResolver.update(uri, report.contentVals, null, null)
        }
        AppLog.d(reportResend.contentValues)

        context.contentResolver.insert(
            MSMReportResend.CONTENT_URI,
            reportResend.contentValues
        )

        AppLog.fd(TAG, "saveReportResend---")
    }

    /**
     * Marks every row with this order ID as MERGED. Failures are logged and swallowed, so callers
     * cannot tell whether the update happened.
     */
    fun orderSetMerged(context: Context, orderID: String)
    {
        AppLog.fd(TAG, "orderSetMerged+++ oid[$orderID]")

        try
        {
            val fields = ContentValues()
            fields.put(MSMOrder.Columns.ORDER_STATUS, MSMOrder.Status.MERGED)
            context.contentResolver.update(
                MSMOrder.CONTENT_URI,
                fields,
                MSMOrder.Columns.ORDER_ID + " = ?",
                arrayOf(orderID)
            )
        }
        catch (e: Exception)
        {
            AppLog.e("ORDER_UPDATE AppDB orderSetMerged Exception: $e")
            AppLog.fd(TAG, "orderSetMerged: err[${e.message}]")
        }

        AppLog.fd(TAG, "orderSetMerged---")
    }

}
