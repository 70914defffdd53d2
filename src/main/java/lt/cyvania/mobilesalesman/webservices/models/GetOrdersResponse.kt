/*
 * Parses one page of an orders JSON reply into orders, their products and debts for unpaid orders,
 * then saves that page across two SQLite databases. newInstance fills the lists and sets page,
 * hasNext and isPartial; applyBatch reads those fields. A non-partial page 0 first deletes synced
 * orders with their products and every debt. Orders and products are then inserted in one
 * transaction on the main database, and debts in another on DataProvider.debtsDb. Content
 * observers are notified only after a page with hasNext false is saved.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetOrdersResponse {
    /*** Array of orders  */
    var orders = ArrayList<MSMOrder>()
    /**
     * Filled only by newInstance, each product carrying its order's orderId; applyBatch inserts
     * them after the orders.
     */
    private val orderProducts = ArrayList<MSMOrderProduct>()
    private val debts = ArrayList<MSMDebtItem>()
    /**
     * Defaults to false, so a reply without the flag counts as the last page and triggers
     * notification.
     */
    var hasNext: Boolean = false
    /**
     * newInstance sets -1 when the page key is missing or the orders array is empty, which keeps
     * applyBatch from clearing tables.
     */
    var page: Int = 0
    var isPartial = false

    @Throws(NullPointerException::class, RuntimeException::class)
    fun applyBatch(context: Context): Int {
        val startTime = System.currentTimeMillis()

        // clear all orders if we start from page 0 ((re)importing all)
        // nulinam tik tuos orderius, kurie nereikalauja sync (nera laukianciu sync operaciju)
        if ( (page == 0)&&(isPartial == false) ) {
            AppLog.fd("GetOrdersResponse::applyBatch","55x571 DELETE clear all");

            // delete related ORDER_PRODUCTS
            val remUnps = ("DELETE FROM "+ MSMOrderProduct.TABLE_NAME
                                          +" WHERE "+MSMOrderProduct.Columns.ORDER_ID+" IN( "
                                               +" SELECT "+ MSMOrder.Columns.ORDER_ID
                                               +" FROM "+MSMOrder.TABLE_NAME
                                               +" WHERE "+ MSMOrder.Columns.SYNC_REQUIRED +" = 0"
                                               +" AND "  + MSMOrder.Columns.ORDER_STATUS +" IS NOT NULL"
                                          +" )");

            val curs1: Cursor? = context.contentResolver.query(DataProvider.RAW_CONTENT_URI,null,remUnps,arrayOf<String>(),null);
            // A null cursor aborts the method before the orders DELETE is issued.
            if( curs1 == null ) { throw NullPointerException(); }
            curs1.moveToFirst(); curs1.close();


            // delete orders
            val remOrds = ("DELETE FROM "+ MSMOrder.TABLE_NAME
                                          + " WHERE "+ MSMOrder.Columns.SYNC_REQUIRED +" = 0"
                                          + " AND "  + MSMOrder.Columns.ORDER_STATUS +" IS NOT NULL");

            val curs2: Cursor? = context.contentResolver.query(DataProvider.RAW_CONTENT_URI,null,remOrds,arrayOf<String>(),null);
            if( curs2 == null ) { throw NullPointerException(); }
            curs2.moveToFirst(); curs2.close();

            // clear debts
            val remDebts = "DELETE FROM "+ MSMDebtItem.TABLE_NAME;
            // For SQLiteDatabase.rawQuery the statement runs when the cursor is stepped, which
            // moveToFirst does; the cursor is then closed.
            val curs3: Cursor = DataProvider.debtsDb.rawQuery(remDebts,null); curs3.moveToFirst(); curs3.close();
        }


        // These counts only feed log lines, yet a null cursor still aborts the save; an empty
        // cursor reads as 0.
        val sqlOrdCnt1 = "SELECT COUNT(*) as CNT FROM "+MSMOrder.TABLE_NAME;
        val cursOrdCount1: Cursor? = context.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, sqlOrdCnt1, null, null);
        if( cursOrdCount1 == null ) { throw NullPointerException(); }
        val ordesCnt1 = if ( cursOrdCount1.moveToFirst() ) AppCursor.getString(cursOrdCount1, "CNT", "0") else "0";
        cursOrdCount1.close();

        AppLog.fd("GetOrdersResponse::applyBatch","55x572 before page["+page+"] insert ORDERS TABLE count: "+ordesCnt1);


        val sqlOrdCnt2 = "SELECT COUNT(*) as CNT FROM "+MSMDebtItem.TABLE_NAME;
        val cursOrdCount2: Cursor? = DataProvider.debtsDb.rawQuery(sqlOrdCnt2,null);
        if( cursOrdCount2 == null ) { throw NullPointerException(); }
        val ordesCnt2 = if ( cursOrdCount2.moveToFirst() ) AppCursor.getString(cursOrdCount2, "CNT", "0") else "0";
        cursOrdCount2.close();

        AppLog.fd("GetOrdersResponse::applyBatch","55x572 before page["+page+"] insert DEBTS TABLE count: "+ordesCnt2);




        val mainDb0: SQLiteDatabase = DataProvider.getDataBaseAccess(context);
        // Apply batch
        mainDb0.beginTransaction();
        try {
            // Insert sync batches
            var order_stmnt: SQLiteStatement = mainDb0.compileStatement(MSMOrder.getInsertScript());
            for (order in this.orders) {
                // The statement returned by bindInsertData replaces order_stmnt and is executed,
                // cleared and reused for the next order.
                order_stmnt = order.bindInsertData(order_stmnt);
                order_stmnt.execute();
                // clearBindings resets every parameter to null, so a column one row does not bind
                // cannot carry over a value from the previous row.
                order_stmnt.clearBindings();
            }

            // insert products
            val products_stmnt: SQLiteStatement = mainDb0.compileStatement(MSMOrderProduct.insertScript);
            for (product in this.orderProducts) {
                product.bindInsertData(products_stmnt);
                products_stmnt.execute();
                products_stmnt.clearBindings();
            }
            order_stmnt.close(); products_stmnt.close();
            mainDb0.setTransactionSuccessful();
        } catch (e: Exception) { // Error in between database transaction
            AppLog.fd("GetOrdersResponse::applyBatch","err12: "+e.message);
            // Any exception, from SQL or from binding, is logged and rethrown wrapped; the finally
            // block then ends the transaction without success, rolling it back.
            throw RuntimeException("Problem applying batch operation", e);
        } finally {
            mainDb0.endTransaction();
        }



        val mainDb: SQLiteDatabase = DataProvider.debtsDb;
        // Debts use their own transaction on a separate database, so orders can commit while a
        // debt failure rolls back only the debts.
        mainDb.beginTransaction();
        try {
            var debts_stmnt: SQLiteStatement = mainDb.compileStatement(MSMDebtItem.insertScriptMainTable);
            for( debt in this.debts ) {
                debts_stmnt = debt.bindInsertData(debts_stmnt);
                debts_stmnt.execute();
                debts_stmnt.clearBindings();
            }
            debts_stmnt.close();
            mainDb.setTransactionSuccessful();
        } catch (e: Exception) { // Error in between database transaction
            AppLog.fd("GetOrdersResponse::applyBatch","55x58 err: "+e.message);
            throw RuntimeException("Problem applying batch operation (debts)", e);
        } finally {
            mainDb.endTransaction();
        }
        mainDb.close();




        val sqlOrdCnt3 = "SELECT COUNT(*) as CNT FROM "+MSMOrder.TABLE_NAME;
        val cursOrdCount3: Cursor? = context.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, sqlOrdCnt3, null, null);
        if( cursOrdCount3 == null ) { throw NullPointerException(); }

        val ordesCnt3 = if ( cursOrdCount3.moveToFirst() ) AppCursor.getString(cursOrdCount3, "CNT", "0") else "0";
        cursOrdCount3.close();
        AppLog.fd("GetOrdersResponse::applyBatch","55x573 after page["+page+"] insert ORDERS TABLE count: "+ordesCnt3);

        val sqlOrdCnt4 = "SELECT COUNT(*) as CNT FROM "+MSMDebtItem.TABLE_NAME;
        val cursOrdCount4: Cursor? = DataProvider.debtsDb.rawQuery(sqlOrdCnt4,null);
        if( cursOrdCount4 == null ) { throw NullPointerException(); }

        val ordesCnt4 = if ( cursOrdCount4.moveToFirst() ) AppCursor.getString(cursOrdCount4, "CNT", "0") else "0";
        cursOrdCount4.close();
        AppLog.fd("GetOrdersResponse::applyBatch","55x574 after page["+page+"] insert DEVTS TABLE count: "+ordesCnt4);




        // Notify provider only after all sync finished
        if (!hasNext) {
            context.contentResolver.notifyChange(MSMOrder.CONTENT_URI, null);
            context.contentResolver.notifyChange(MSMOrderProduct.CONTENT_URI, null);
            context.contentResolver.notifyChange(OrdersView.CONTENT_URI, null);
            context.contentResolver.notifyChange(ActivitiesView.CONTENT_URI, null);
            context.contentResolver.notifyChange(CustomersView.CONTENT_URI, null);
        }

        // The timing covers the deletes and the logging counts as well as the inserts.
        WSStat.log("get_customer_orders2","Data save took (ms): "+(System.currentTimeMillis()-startTime));

        return DbModel.DATA_SAVED;
    }

    companion object {

        @Throws(JSONException::class)
        fun newInstance(jResponse: JSONObject, isPartial: Boolean): GetOrdersResponse {
            val response = GetOrdersResponse()
            response.isPartial = isPartial

            val start = System.currentTimeMillis()


            // A missing or unreadable page or has-next value keeps these defaults, because the
            // exceptions are swallowed.
            response.page = 0;
            try{ response.page = AppJson.getInt(jResponse,Api.jPAGE); } catch(e: Exception){ }

            response.hasNext = false;
            try{ response.hasNext = AppJson.getBooleanFromInt(jResponse, Api.jHAS_NEXT); } catch(e: Exception){ }



            // Parse orders array
            val jReviews: JSONArray = AppJson.getJsonArray(jResponse, MSMOrder.jOrders);
            // Example: a reply with a page key but an empty orders array gets page -1, so
            // applyBatch clears nothing even if the page was 0.
            if( !jResponse.has(Api.jPAGE) || jReviews.length()==0 ){ response.page = -1; }

            // A parse error skips only the order it is in; the orders after it are still read.
            // The response is returned and later saved.

                AppLog.fd("GetOrdersResponse::newInstance","ORDERS record JSON arr count: "+jReviews.length());

                val jReviewsCount = jReviews.length()
                for( it in 0 until  jReviewsCount ) {
                    // Within one order the adds run products, then order, then debt. An exception
                    // midway keeps what was already added: products added before a failing product
                    // stay in the list, and a debt failure leaves the order in place without its
                    // debt.
                    try {

                    val newOrder = MSMOrder.newInstance( jReviews.getJSONObject(it) );

                    //  order products
                    val jReviewsProds = AppJson.getJsonArray(jReviews.getJSONObject(it), MSMOrder.jOrderProducts );
                    val jReviewsProdsCount = jReviewsProds.length()
                    for( itProds in 0 until jReviewsProdsCount ) {
                        // A null orderId throws here. The catch below skips this order.
                        response.orderProducts.add( MSMOrderProduct.newInstance( newOrder.orderId!!, jReviewsProds.getJSONObject(itProds) ));
                    }

                    response.orders.add(newOrder)

                    // unpaid orders are also stored as debts
                    if( newOrder.isPaid == 0 ) {
                        // The debt is built from the raw order JSON, not from newOrder.
                        response.debts.add( MSMDebtItem.newInstance(jReviews.getJSONObject(it)) );
                    }

                    } catch (e:Exception) {
                        AppLog.fd("GetOrdersResponse::newInstance","err: "+e.message); // error parsing
                    }
                }
                // These counts exclude skipped orders, so they can be lower than the array count
                // logged above.
                AppLog.fd("GetOrdersResponse::newInstance","ORDERS record arr count: "+response.orders.size);
                AppLog.fd("GetOrdersResponse::newInstance","DEBTS record arr count: "+response.debts.size);

            WSStat.log("get_customer_orders2","Data parse took (ms): "+(System.currentTimeMillis()-start));


            return response
        }
    }
}
