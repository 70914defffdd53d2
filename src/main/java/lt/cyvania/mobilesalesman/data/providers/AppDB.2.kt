package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentValues
import android.content.Context
import java.math.BigDecimal
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.models.ProductInfoDocPrices
import lt.cyvania.utils.AppLog

object AppDB {
    private val TAG = AppDB::class.java.simpleName

    fun getLastPriceChangeProductsByCustomerId(context: Context, customerID: String?): ArrayList<ProductInfoDocPrices> {
        AppLog.fd(TAG, "getLastPriceChangeProductsByCustomerId+++")

        var prices: ProductInfoDocPrices
        var msmOrderProduct: MSMOrderProduct
        val orderList = ArrayList<ProductInfoDocPrices>()

        // A null or empty customer id returns an empty list without querying.
        if (customerID == null || customerID.isEmpty()) return orderList

        // Sorted by _ID descending so the first row is the newest "Prices change" order for this
        // customer; only that one order is read.
        val orderCursor = context.contentResolver.query(OrdersView.CONTENT_URI, arrayOf("*"), OrdersView.Columns.CUSTOMER_ID + "=? AND " + OrdersView.Columns.ORDER_TYPE + "=?", arrayOf(customerID, "Prices change"), OrdersView.Columns._ID + " DESC")
        if (orderCursor == null || orderCursor.count < 1) return orderList

        orderCursor.moveToFirst()
        val order = OrdersView.newInstance(orderCursor)

        val cursor = context.contentResolver.query(MSMOrderProduct.CONTENT_URI, arrayOf("*"), MSMOrderProduct.Columns.ORDER_ID + "=?", arrayOf(order.orderId.toString()), null)
        if (cursor == null || cursor.count < 1) return orderList

        cursor.moveToFirst()
        do {

            msmOrderProduct = MSMOrderProduct.newInstance(cursor)

            val productCursor = context.contentResolver.query(MSMProduct.CONTENT_URI, arrayOf("*"), MSMProduct.Columns.PRODUCT_ID + "=" + msmOrderProduct.productID, null, null)
            // A line whose product row is missing is left out of the result. In a do-while,
            // continue still runs moveToNext, so the loop goes on with the next line.
            if (productCursor == null || productCursor.count == 0) continue

            productCursor.moveToFirst()

            val msmProduct = MSMProduct.newInstance(productCursor)
            prices = ProductInfoDocPrices()
            prices.eanCode = msmProduct.productBarcode1?.toString() ?: ""
            prices.name = msmOrderProduct.productName?.toString() ?: ""
            prices.netWeight = msmProduct.productWeight?.toString() ?: ""
            prices.baseUnit = msmProduct.productUnitsInPack?.toString() ?: ""

            // A null or zero user price means no manual price was set, so the list prices are
            // used; otherwise both the net and VAT user prices are used.
            if (msmOrderProduct.userPrice == null || msmOrderProduct.userPrice == BigDecimal(0)) {
                prices.unitPrice = msmOrderProduct.listPriceNoVat?.toString() ?: ""
                prices.unitPriceWithVat = msmOrderProduct.listPrice?.toString() ?: ""
            } else {
                prices.unitPrice = msmOrderProduct.userPrice?.toString() ?: ""
                prices.unitPriceWithVat = msmOrderProduct.userPriceWithVat?.toString() ?: ""
            }

            prices.code = msmProduct.productExId?.toString() ?: ""
            // A null product type becomes an empty string, like the other text fields.
            prices.type = if (msmProduct.productType == null) "" else msmProduct.productType.toString()
            orderList.add(prices)

            productCursor.close()

        } while (cursor.moveToNext())

        cursor.close()
        orderCursor.close()
        AppLog.fd(TAG, "getLastPriceChangeProductsByCustomerId---")

        return orderList
    }

    fun getItemsFromDefaultPriceBook(context: Context, customerID: String?): ArrayList<ProductInfoDocPrices> {
        var productInfoDocPrices: ProductInfoDocPrices
        var msmProduct: MSMProduct
        var pricebookProductView: PricebookProductView
        val orderList = ArrayList<ProductInfoDocPrices>()

        // Unlike getLastPriceChangeProductsByCustomerId, a null id throws here, and an empty id is
        // passed on to the lookup.
        if (customerID == null) throw NullPointerException()
        val customerPriceBookId: Long? = getDefaultCustomerPricebookId(context, customerID)
        if (customerPriceBookId == null) return orderList

        var cursor = context.contentResolver.query(PricebookProductView.CONTENT_URI, arrayOf("*"), PricebookProductView.Columns.PRICEBOOK_ID + "=" + customerPriceBookId, null, null)
        if (cursor == null || cursor.count < 1) return orderList

        cursor.moveToFirst()
        do {
            pricebookProductView = PricebookProductView.newInstance(cursor)
            // Every pricebook entry must have a product row; one missing product throws and no
            // list is returned.
            msmProduct = getProductById(context, pricebookProductView.productId)
                ?: throw NullPointerException()

            productInfoDocPrices = ProductInfoDocPrices()
            productInfoDocPrices.eanCode = msmProduct.productBarcode1?.toString() ?: ""
            productInfoDocPrices.name = msmProduct.productName?.toString() ?: ""
            productInfoDocPrices.netWeight = msmProduct.productWeight?.toString() ?: ""
            productInfoDocPrices.baseUnit = msmProduct.productUnitsInPack?.toString() ?: ""
            // Prices come from the pricebook view, not the product, so the same product can show
            // different prices per pricebook.
            productInfoDocPrices.unitPrice = pricebookProductView.pricebookProductListPrice?.toString() ?: ""
            productInfoDocPrices.unitPriceWithVat = pricebookProductView.unitPriceWithVat?.toString() ?: ""
            productInfoDocPrices.code = msmProduct.productExId?.toString() ?: ""
            productInfoDocPrices.type = if (msmProduct.productType == null) "" else msmProduct.productType.toString()

            orderList.add(productInfoDocPrices)
        } while (cursor.moveToNext())

        return orderList
    }

    fun getOrderProductsCount(context: Context, orderID: String): Int {
        AppLog.fd(TAG, "getOrderProductsCount+++")

        val cursor = context.contentResolver.query(MSMOrderProduct.CONTENT_URI, arrayOf("*"), MSMOrderProduct.Columns.ORDER_ID + "=?", arrayOf(orderID), null)
        // A null cursor throws instead of returning 0, so a failed query is not reported as an
        // empty order.
        if (cursor == null) throw NullPointerException()

        val productCount = cursor.count
        cursor.close()

        AppLog.fd(TAG, "getOrderProductsCount---")

        return productCount
    }

    fun getMerchandisingProducts(context: Context, merchandisingId: String, customerId: String): ArrayList<MSMMerchandisingProduct> {
        val productsMerchandising = ArrayList<MSMMerchandisingProduct>()

        val select = ("SELECT "
                + " * "
                + " FROM " + MSMMerchandisingProduct.TABLE_NAME
                + " WHERE "
                + MSMMerchandisingProduct.Columns.CUSTOMER_ID + "= ? AND "
                + MSMMerchandisingProduct.Columns.MERCHANDISING_ID + "= ?")
        // The arguments follow the placeholder order: customer id, then merchandising id.
        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(select, arrayOf(customerId, merchandisingId))

        if (cursor.moveToFirst()) {
            do {

                productsMerchandising.add(MSMMerchandisingProduct.newInstance(cursor))

            } while (cursor.moveToNext())
        }
        cursor.close()

        return productsMerchandising
    }

    fun getMerchandisingProductAnswers(context: Context, merchandisingProductId: String): ArrayList<MSMMerchandisingAnswer> {
        val merchandisingAnswer = ArrayList<MSMMerchandisingAnswer>()

        val select = ("SELECT "
                + " * "
                + " FROM " + MSMMerchandisingAnswer.TABLE_NAME
                + " WHERE "
                + MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID
                + " = ?")
        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(select, arrayOf(merchandisingProductId))

        if (cursor.moveToFirst()) {
            do {

                merchandisingAnswer.add(MSMMerchandisingAnswer.newInstance(cursor))

            } while (cursor.moveToNext())
        }
        cursor.close()

        return merchandisingAnswer
    }

    fun addQuantityToMerchandisingAnswer(context: Context, answer: MSMMerchandisingAnswer, quantity: Int): Int {
        var currentQuantity = quantity
        try {
            // Looks up the sibling answer with this label for the same merchandising product and
            // questionnaire. Its comment column holds a quantity as text.
            val merchandisingAnswer = getMerchandisingAnswer(context, answer.merchandisingProductID.toString(), answer.questionnaireId.toString(), "Išvežtas kiekis")
            val values = ContentValues()
            // A stored quantity takes precedence over the passed quantity. A comment that isn't an
            // integer makes toInt throw, and the catch returns 0.
            if (!merchandisingAnswer?.comment.isNullOrEmpty()) {
                currentQuantity = merchandisingAnswer?.comment?.toInt() ?: currentQuantity
            }
            values.put(MSMMerchandisingAnswer.Columns.COMMENT, currentQuantity.toString())
            // Setting SYNC_REQUIRED to 1 marks the row for the next sync.
            values.put(MSMMerchandisingAnswer.Columns.SYNC_REQUIRED, 1)
            // Writes to the row of the passed answer (autoIncrementId), not to the looked-up one,
            // so the stored quantity is copied onto it.
            context.contentResolver.update(MSMMerchandisingAnswer.CONTENT_URI, values, MSMMerchandisingAnswer.Columns._ID + " = " + answer.autoIncrementId, null)
        } catch (e: Exception) {
            AppLog.e("answer update AppDB addQuantityToMerchandisingAnswer Exception: $e")
            // 0 is returned on any failure, so a caller can't tell a failure from a stored
            // quantity of 0.
            return 0
        }

        return currentQuantity
    }

    fun addDateToMerchandisingAnswer(context: Context, answer: MSMMerchandisingAnswer, date: String) {
        try {
            val values = ContentValues()
            values.put(MSMMerchandisingAnswer.Columns.SYNC_REQUIRED, 1)
            values.put(MSMMerchandisingAnswer.Columns.SHELF_DATE, date)
            context.contentResolver.update(MSMMerchandisingAnswer.CONTENT_URI, values, MSMMerchandisingAnswer.Columns._ID + " = " + answer.autoIncrementId, null)
        } catch (e: Exception) {
            AppLog.e("answer update AppDB addQuantityToMerchandisingAnswer Exception: $e")
        }
    }

    fun hasProductsWithoutQuantity(context: Context, orderID: String): Boolean {
        AppLog.fd(TAG, "hasProductsWithoutQuantity+++")

        val cursor = context.contentResolver.query(MSMOrderProduct.CONTENT_URI, arrayOf("*"), MSMOrderProduct.Columns.ORDER_ID + "=?", arrayOf(orderID), null)
        if (cursor == null) throw NullPointerException()

        var hasProductsWithoutQuantity = false
        if (cursor.moveToFirst()) {
            do {
                val orderProduct = MSMOrderProduct.newInstance(cursor)
                // compareTo ignores scale, so 0 and 0.00 both count as no quantity. The loop keeps
                // going after a match, but the result only records whether any line matched.
                if (orderProduct.quantity == null || orderProduct.quantity!!.compareTo(BigDecimal.ZERO) == 0) hasProductsWithoutQuantity = true
            } while (cursor.moveToNext())
        }
        cursor.close()

        AppLog.fd(TAG, "hasProductsWithoutQuantity---")

        return hasProductsWithoutQuantity
    }

    fun hasProductsWithDiscountExceeded(context: Context, orderId: String): Boolean {
        AppLog.fd(TAG, "hasProductsWithDiscountExceeded+++")

        var hasProductsWithExceededDiscount = false
        var cursor = DataProvider.getDataBaseAccess(context)
                .query(
                        MSMOrderProduct.TABLE_NAME,
                        arrayOf(MSMOrderProduct.Columns.PRODUCT_ID),
                        MSMOrderProduct.Columns.ORDER_ID + "=? AND " + MSMOrderProduct.Columns.DISCOUNT_EXCEEDED + "=?",
                        arrayOf(orderId, "1"),
                        null,
                        null,
                        null)

        // True as soon as one line of the order has DISCOUNT_EXCEEDED stored as "1".
        if (cursor.count > 0) hasProductsWithExceededDiscount = true

        AppLog.fd(TAG, "hasProductsWithDiscountExceeded---")

        return hasProductsWithExceededDiscount
    }

    fun getOrderedProductsCount(context: Context, customerID: String): Int {
        AppLog.fd(TAG, "getOrderedProductsCount+++")

        var productCount = 0
        // The selection is a whole SQL statement sent through RAW_CONTENT_URI. Each order line is
        // a row, so a product ordered in two orders counts twice.
        var selection =
                "SELECT " + MSMOrderProduct.Columns.PRODUCT_ID + " FROM " + MSMOrderProduct.TABLE_NAME +
                        " WHERE " + MSMOrderProduct.Columns.ORDER_ID + " IN " +
                        "(SELECT " + MSMOrder.Columns.ORDER_ID + " FROM " + MSMOrder.TABLE_NAME +
                        " WHERE " + MSMOrder.Columns.CUSTOMER_ID + " = ?)"

        val cursor = context.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, selection, arrayOf(customerID), null)
        if (cursor == null) throw NullPointerException()

        // With no rows the count stays 0.
        if (cursor.moveToFirst()) productCount = cursor.count
        cursor.close()

        AppLog.fd(TAG, "getOrderedProductsCount---")

        return productCount
    }

    fun getOrderProgressByType(_context: Context, _customerID: String, _orderType: String): MSMOrder? {
        AppLog.fd(TAG, "getOrderProgressByType+++")

        var order: MSMOrder? = null

        // Only orders with no status are matched. Without a sort order, which row comes first is
        // not fixed when several match.
        val cursor = _context.contentResolver.query(MSMOrder.CONTENT_URI, arrayOf("*"),
                MSMOrder.Columns.CUSTOMER_ID + "=? AND " +
                        MSMOrder.Columns.ORDER_TYPE + "=? AND " +
                        MSMOrder.Columns.ORDER_STATUS + " IS NULL", arrayOf(_customerID, _orderType), null)
        if (cursor == null) throw NullPointerException()

        if (cursor.moveToFirst()) order = MSMOrder.newInstance(cursor)
        cursor.close()

        AppLog.fd(TAG, "getOrderProgressByType---")

        return order
    }

    fun clearCustomerOrders(context: Context, customerID: String, orderType: String) {
        AppLog.fd(TAG, "clearCustomerOrders+++")

        var order: MSMOrder
        var cursor = context.contentResolver.query(MSMOrder.CONTENT_URI, arrayOf("*"),
                MSMOrder.Columns.CUSTOMER_ID + "=? AND " +
                        MSMOrder.Columns.ORDER_TYPE + "=? AND " +
                        MSMOrder.Columns.ORDER_STATUS + " IS NULL", arrayOf(customerID, orderType), null)
        if (cursor == null) throw NullPointerException()

        if (cursor.moveToFirst()) {
            do {
                order = MSMOrder.newInstance(cursor)
                // Every matching order is deleted one by one. An order with a null id throws part
                // way through, and the orders already deleted stay deleted.
                AppDB.deleteOrder(context, order.orderId ?: throw NullPointerException())
            } while (cursor.moveToNext())
        }

        cursor.close()

        AppLog.fd(TAG, "clearCustomerOrders---")
    }

}
