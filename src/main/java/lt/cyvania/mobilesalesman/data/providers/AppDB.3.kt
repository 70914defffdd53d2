package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentValues
import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog

object AppDB {

    private val TAG = AppDB::class.java.simpleName


    fun deleteOrder(context: Context, orderID: String) {
        AppLog.fd(TAG, "deleteOrder+++")
        // Lines are removed before the order itself. If the second delete fails, the order remains
        // without its lines.
        context.contentResolver.delete(
                MSMOrderProduct.CONTENT_URI,
                " " + MSMOrderProduct.Columns.ORDER_ID + "=?",
                arrayOf(orderID))
        context.contentResolver.delete(
                MSMOrder.CONTENT_URI,
                " " + MSMOrder.Columns.ORDER_ID + "=?",
                arrayOf(orderID))
        AppLog.fd(TAG, "deleteOrder---")
    }


    fun getOrderStatusById(context: Context, orderID: String): String? {
        val cursor = context.contentResolver.query(
                MSMOrder.CONTENT_URI,
                arrayOf(MSMOrder.Columns.ORDER_STATUS),
                MSMOrder.Columns.ORDER_ID + "=?",
                arrayOf(orderID),
                null)!!
        // Returns an empty string when no order has this id.
        val status = if (cursor.moveToFirst()) AppCursor.getString(cursor, MSMOrder.Columns.ORDER_STATUS) else ""
        cursor.close()
        return status
    }

    /**
     * Refresh the quantity of a product inside his order.
     *
     * @param orderProduct
     */
    fun updateProductOrder(context: Context, orderProduct: MSMOrderProduct) {
        AppLog.fd(TAG, "updateProductOrder+++")
        AppLog.d("55x88 updateProductOrder+++")
        try {
            // A null quantity updates the line as it is. Only a zero or negative quantity removes
            // it.
            if (orderProduct.quantity != null) {
                AppLog.fd(TAG, "updateProductOrder: qty != 0 [" + orderProduct.quantity + "]")
                if (orderProduct.quantity!!.compareTo(BigDecimal.ZERO) <= 0) {
                    AppLog.fd(TAG, "updateProductOrder: deleteOrderProduct1>>>>")
                    deleteOrderProduct(context, orderProduct)
                } else {
                    AppLog.fd(TAG, "updateProductOrder: updateSingleOrderProduct1>>>>")
                    updateSingleOrderProduct(context, orderProduct)
                }
            } else {
                AppLog.fd(TAG, "updateProductOrder: updateSingleOrderProduct2>>>>")
                updateSingleOrderProduct(context, orderProduct)
            }
        } catch (e: Exception) {
            AppLog.e("ORDER_UPDATE AppDB insert new record catch Exception -> $e")
            AppLog.fd(TAG, "updateProductOrder: err[" + e.message + "]")
        }
        // The order totals are recomputed even when the line change above failed, since that
        // exception is caught. A null orderID throws here, outside the try.
        updateOrder(context, orderProduct.orderID!!)
        // This runs after updateOrder, so its SQL sums of the line total columns overwrite both
        // order totals. DISCOUNT_AMOUNT comes only from updateOrder.
        updateOrderSqlOnly(context, orderProduct.orderID!!)
        AppLog.fd(TAG, "updateProductOrder---")

    }


    /**
     * Inserts OrderProduct into the Database
     *
     * @param orderProduct OrderProduct that we need to insert
     */
    fun insertOrderProduct(context: Context, orderProduct: MSMOrderProduct) {
        context.contentResolver.insert(MSMOrderProduct.CONTENT_URI, orderProduct.contentValues)
    }


    /**
     * Removes OrderProduct from the Database.
     *
     * @param orderProduct OrderProduct that we need to delete
     */
    fun deleteOrderProduct(context: Context, orderProduct: MSMOrderProduct): Int {
        AppLog.fd(TAG, "deleteOrderProduct")
        return context.contentResolver.delete(
                MSMOrderProduct.CONTENT_URI,
                " " + MSMOrderProduct.Columns.ORDER_ID   + "=? AND "
              + MSMOrderProduct.Columns.PRODUCT_ID + "=?",
                arrayOf(orderProduct.orderID.toString(), orderProduct.productID.toString()))
    }


    fun updateSingleOrderProduct(context: Context, orderProduct: MSMOrderProduct) {
        AppLog.fd(TAG, "updateSingleOrderProduct+++")
        AppLog.d("55x88 updateSingleOrderProduct+++")

        // This updates through direct database access and inserts through the content provider
        // only when no row matched, so a line is never inserted twice.
        val updatedRecords = DataProvider.getDataBaseAccess(context).update(
                MSMOrderProduct.TABLE_NAME,
                orderProduct.contentValues,
                MSMOrderProduct.Columns.ORDER_ID + "=? AND " +
                MSMOrderProduct.Columns.PRODUCT_ID + "=?",
                arrayOf(orderProduct.orderID.toString(), orderProduct.productID.toString()))
        if (updatedRecords == 0) {
            //insert
            context.contentResolver.insert(MSMOrderProduct.CONTENT_URI, orderProduct.contentValues)
        }

        // update currentEanQuantities
        updateSingleOrderProductCurrentEanQuantities(context, orderProduct.orderID!!, orderProduct.productID.toString(), orderProduct.productEan()!!)
        AppLog.fd(TAG, "updateSingleOrderProduct---")
    }

    /**
     * Sets the current EAN quantity of the product line to the summed quantity
     * of the order lines having the EAN as product id.
     */
    fun updateSingleOrderProductCurrentEanQuantities(context: Context, orderId: String, productId: String, productEan: String) {
        AppLog.fd(TAG, "updateSingleOrderProductCurrentEanQuantities+++")
        AppLog.d("55x88 updateSingleOrderProductCurrentEanQuantities+++")
        try {
            val sql = "UPDATE " + MSMOrderProduct.TABLE_NAME + " SET " +
                    MSMOrderProduct.Columns.CURRENT_EAN_QUANTITY + "  = (SELECT SUM(" + MSMOrderProduct.Columns.QUANTITY + ") FROM " + MSMOrderProduct.TABLE_NAME +
                    " \t\t\tWHERE " + MSMOrderProduct.Columns.ORDER_ID + " = ?  \t\t\tAND " + MSMOrderProduct.Columns.PRODUCT_ID + " = ? ) " +
                    "WHERE " + MSMOrderProduct.Columns.ORDER_ID + " = ?  AND " + MSMOrderProduct.Columns.PRODUCT_ID + " = ? "

            // Bind order follows the placeholders: the inner SELECT sums the lines whose product
            // id equals the EAN, and the outer WHERE picks the line with this product id. If no
            // line carries the EAN, SUM yields NULL and the column is set to NULL. Failures are
            // logged and swallowed.
            DataProvider.getDataBaseAccess(context).execSQL(sql, arrayOf(orderId, productEan, orderId, productId))
        } catch (e: Exception) {
            AppLog.d("55x88 UPDATE CRR QTY err: " + e.message)
            AppLog.fd(TAG, "55x88 UPDATE CRR QTY err: " + e.message)
        }

        AppLog.fd(TAG, "updateSingleOrderProductCurrentEanQuantities---")

    }

    fun updateOrder(context: Context, orderID: String) {
        AppLog.fd(TAG, "updateOrder+++ oid[$orderID]")
        try {
            var total = BigDecimal.ZERO
            var totalVat = BigDecimal.ZERO
            var orderDiscountAmount = BigDecimal.ZERO
            getOrderById(context, orderID)

            val cursor = context.contentResolver.query(
                    MSMOrderProduct.CONTENT_URI,
                    arrayOf("*"),
                    MSMOrderProduct.Columns.ORDER_ID + "=?",
                    arrayOf(orderID),
                    null)!!

            if (cursor.moveToFirst()) {
                do {
                    val orderProduct = MSMOrderProduct.newInstance(cursor)
                    total = total.add(orderProduct.totalPriceNoVat)
                    totalVat = totalVat.add(orderProduct.totalPrice)
                    // get order discount for jungtines
                    if (orderProduct.productDiscountPercentForJungent != null) {
                        val originalPrice = orderProduct.totalPriceNoVat
                        // This grosses the net price back up by the percent, and the gap is added
                        // to the order discount. Each divide keeps its dividend's scale, so the
                        // percent's scale sets the factor's precision. For example, 10.00 percent
                        // gives a factor of 0.90, and a net 90.00 becomes 100.00, adding 10.00.
                        val withoutDiscount = originalPrice.divide(
                                BigDecimal(100)
                                        .subtract(orderProduct.productDiscountPercentForJungent!!)
                                        .divide(BigDecimal(100), RoundingMode.HALF_EVEN),
                                RoundingMode.HALF_EVEN
                        )
                        orderDiscountAmount = orderDiscountAmount.add(withoutDiscount.subtract(orderProduct.totalPriceNoVat))
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
            val values = ContentValues()
            values.put(MSMOrder.Columns.ORDER_TOTAL_NO_VAT, total.toString())
            values.put(MSMOrder.Columns.ORDER_TOTAL, totalVat.toString())
            // setScale(2) without a rounding mode throws if the sum has more than two non-zero
            // decimals. The catch then leaves all three order columns unwritten.
            values.put(MSMOrder.Columns.DISCOUNT_AMOUNT, orderDiscountAmount.setScale(2).toString())
            context.contentResolver.update(MSMOrder.CONTENT_URI, values, MSMOrder.Columns.ORDER_ID + "=?", arrayOf(orderID))
        } catch (e: Exception) {
            AppLog.e("ORDER_UPDATE AppDB updateOrder Exception: $e")
            AppLog.fd(TAG, "updateOrder: err[" + e.message + "]")
        }
        AppLog.fd(TAG, "updateOrder---")
    }

    private fun updateOrderSqlOnly(context: Context, orderID: String) {
        AppLog.fd(TAG, "updateOrderSqlOnly+++ oid[$orderID]")
        try {
            // An order with no lines gets NULL totals, because SUM over no rows is NULL.
            var sql = "UPDATE " + MSMOrder.TABLE_NAME + " SET " +
                    MSMOrder.Columns.ORDER_TOTAL + "= (SELECT SUM(" + MSMOrderProduct.Columns.PRODUCT_TOTAL + ") FROM " + MSMOrderProduct.TABLE_NAME + " WHERE " + MSMOrderProduct.Columns.ORDER_ID + "= " + MSMOrder.Columns.ORDER_ID + "), " +
                    MSMOrder.Columns.ORDER_TOTAL_NO_VAT + "= (SELECT SUM(" + MSMOrderProduct.Columns.PRODUCT_TOTAL_NO_VAT + ") FROM " + MSMOrderProduct.TABLE_NAME + " WHERE " + MSMOrderProduct.Columns.ORDER_ID + "= " + MSMOrder.Columns.ORDER_ID + ") " +
                    "WHERE " + MSMOrder.Columns.ORDER_ID + "=?"

            DataProvider.getDataBaseAccess(context).execSQL(sql, arrayOf(orderID))

        } catch (e: Exception) {
            AppLog.e("ORDER_UPDATE AppDB updateOrder2 Exception: $e")
            AppLog.fd(TAG, "updateOrderSqlOnly: err[" + e.message + "]")
        }
        AppLog.fd(TAG, "updateOrderSqlOnly---")
    }

    /**
     * Get order progress, if it's null NEW ONE WILL BE CREATED!
     * @return Order or null if the created one can't be read back
     */
    fun getOrderProgress(context: Context, customerID: String): MSMOrder? {
        AppLog.fd(TAG, "getOrderProgress+++")
        // An order in progress is one with a NULL status for this customer. The first such row is
        // used.
        val cursor = context.contentResolver.query(
                MSMOrder.CONTENT_URI,
                arrayOf("*"),
                MSMOrder.Columns.CUSTOMER_ID + "=? AND " + MSMOrder.Columns.ORDER_STATUS + " IS NULL",
                arrayOf(customerID),
                null)!!
        val order: MSMOrder?
        if (cursor.moveToFirst()) {
            order = MSMOrder.newInstance(cursor)
        } else {
            val newOrder = MSMOrder()
            newOrder.customerId = customerID
            newOrder.orderType = MSMOrder.Types.ORDER
            newOrder.currency = Auth.getInstance(context).currCode

            val c = Calendar.getInstance()
            // Calendar.add carries into the month and year, so the due date is today plus the
            // configured number of days.
            c.add(Calendar.DAY_OF_MONTH, Settings.getInstance(context).orderDeliveryDateDefault)
            newOrder.orderDueDate = TimeHelper.getShortDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])

            context.contentResolver.insert(MSMOrder.CONTENT_URI, newOrder.contentVals)

            // The new row is read back with the same query to pick up values assigned on insert.
            // If it cannot be found, null is returned.
            val cursor1 = context.contentResolver.query(
                    MSMOrder.CONTENT_URI,
                    arrayOf("*"),
                    MSMOrder.Columns.CUSTOMER_ID + "=? AND " + MSMOrder.Columns.ORDER_STATUS + " IS NULL",
                    arrayOf(customerID),
                    null)!!

            order = if (cursor1.moveToFirst()) MSMOrder.newInstance(cursor1) else null
            cursor1.close()
        }
        cursor.close()
        AppLog.fd(TAG, "getOrderProgress---")
        return order
    }

    /**
     * Get product status in current order
     * @return taken product or null
     */
    fun getProductOrderProgress(context: Context, productID: Long?, orderID: String): MSMOrderProduct? {
        AppLog.fd(TAG, "getProductOrderProgress+++")
        val cursor = context.contentResolver.query(
                MSMOrderProduct.CONTENT_URI,
                arrayOf("*"),
                MSMOrderProduct.Columns.ORDER_ID + "=? AND " +
                        MSMOrderProduct.Columns.PRODUCT_ID + "=?",
                arrayOf(orderID, productID.toString()),
                null)!!
        val takenProduct = if (cursor.moveToFirst()) MSMOrderProduct.newInstance(cursor) else null
        cursor.close()
        AppLog.fd(TAG, "getProductOrderProgress---")
        return takenProduct
    }


    /**
     * Returns the count of orders with an empty (NULL) status and at least one product
     * @return Orders count
     */
    fun getNewOrderCount(context: Context): Int {
        AppLog.fd(TAG, "getNewOrderCount+++")
        val cursor = context.contentResolver.query(
                OrdersView.CONTENT_URI,
                arrayOf("*"),
                OrdersView.Columns.ORDER_STATUS + " IS NULL AND " + OrdersView.Columns.PRODUCT_COUNT + " > 0 ",
                null,
                null)!!
        // The count is the number of view rows with a NULL status and at least one product.
        val count = cursor.count
        cursor.close()
        AppLog.fd(TAG, "getNewOrderCount---")
        return count
    }

}
