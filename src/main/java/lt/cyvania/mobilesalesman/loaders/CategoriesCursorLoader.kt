/*
 * Loads the direct child categories of a product category for one pricebook as a single raw SQL
 * query. Each row carries a product count and a subcategory count, and only children with a
 * product count above zero are kept. When the given order is a sale, the query is run once
 * beforehand to find categories with tagged products, and their titles are added as an IN filter
 * before the ordering.
 */
package lt.cyvania.mobilesalesman.loaders

import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig

class CategoriesCursorLoader(
    parent: Context,
    private val currentCategory: MSMProductCategory,
    private val pricebookID: Long?,
    private val pricebookType: Int,
    private val customerID: String,
    var orderID: String?
) : BaseCursorLoader(parent)
{

    override fun loadInBackground(): Cursor? {


        var query: String?

        val conditionColumnProductsCount: String
        // A history pricebook counts the distinct pricebook products whose category path starts
        // with this category's path, so deeper subcategories count too. Only products that appear
        // in some order of this customer are counted. Any other pricebook reads a precomputed
        // count per category and pricebook instead.
        if (pricebookType == MSMPricebook.Types.HISTORY) {
            conditionColumnProductsCount = ("(SELECT COUNT(DISTINCT " + PricebookProductView.Columns.PRODUCT_ID + ") FROM " + PricebookProductView.TABLE_NAME + " WHERE " + "(" + PricebookProductView.TABLE_NAME + "." + PricebookProductView.Columns.PRODUCT_CATEGORY_PATH + " LIKE cat." + MSMProductCategory.Columns.CATEGORY_PATH + " || '%') ") + " AND " + PricebookProductView.TABLE_NAME + "." + PricebookProductView.Columns.PRICEBOOK_ID + "=" + pricebookID +
                    " AND product_id IN(" +
                    "  SELECT order_product_product_id " +
                    " FROM msm_order_product " +
                    "WHERE order_product_order_id IN (SELECT order_order_id FROM msm_order o WHERE o.order_customer_id = '" + escapeLiteral(customerID) + "')" +
                    " " +
                    " ) " +
                    " ) AS " + MSMProductCategory.Columns.PRODUCTS_COUNT
        } else
            conditionColumnProductsCount =
                "(SELECT " + MSMProductCategory.ColumnsEx1.PRODUCTS_COUNT + " FROM " + MSMProductCategory.TABLE_NAME_EX1 + " WHERE " + MSMProductCategory.ColumnsEx1.CATEGORY_ID + " = " + MSMProductCategory.Columns.CATEGORY_ID + " AND " + MSMProductCategory.ColumnsEx1.PRICEBOOK_ID + " = " + pricebookID + ") AS " + MSMProductCategory.Columns.PRODUCTS_COUNT

        // Filters on the count alias from the select list. With a null pricebookID, the text null
        // goes into both count subqueries, whose equality test is then never true, so every
        // category is dropped.
        val conditionProductIsCategory = " AND " + MSMProductCategory.Columns.PRODUCTS_COUNT + " > 0 "

        var orderBy = " ORDER BY " + MSMProductCategory.Columns.CATEGORY_TITLE + " ASC "
        // The config flag switches the ordering from title to stored path.
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.PRODUCT_CATEGORIES_ORDER))
            orderBy = " ORDER BY " + MSMProductCategory.Columns.CATEGORY_PATH + " ASC "

        // The two LIKE tests keep only direct children: the row path must be the current path, any
        // text and a colon, but not the current path followed by two colon-ended parts. For
        // example, with the path 1:, the path 1:5: passes and 1:5:7: does not.
        query = "SELECT cat.*, " + conditionColumnProductsCount + ", " +
                " (SELECT " + MSMProductCategory.ColumnsEx1.SUBCAT_COUNT +
                " FROM " + MSMProductCategory.TABLE_NAME_EX1 + " pcs " +
                " WHERE pcs." + MSMProductCategory.ColumnsEx1.CATEGORY_ID + " = " + MSMProductCategory.Columns.CATEGORY_ID +
                "   AND pcs." + MSMProductCategory.ColumnsEx1.PRICEBOOK_ID + " = " + pricebookID +
                "\t) AS " + MSMProductCategory.Columns.SUBCATEGORIES_COUNT +
                " FROM product_category cat WHERE " +
                MSMProductCategory.Columns.CATEGORY_PATH + " LIKE '" + escapeLiteral(currentCategory.path) + "%:' " +
                " AND " + MSMProductCategory.Columns.CATEGORY_PATH + " NOT LIKE '" + escapeLiteral(currentCategory.path) + "%:%:' " + conditionProductIsCategory

        //check those products if has counts for sale order
        if (orderID != null) {
            val order = AppDB.getOrderById(context, orderID!!)

            if (pricebookID != null && order != null && order.orderType.equals(MSMOrder.Types.SALE, true))
                // The tag filter extends the WHERE clause, so it must come before ORDER BY is
                // appended. If no category qualifies, an empty string is added and all children
                // stay listed.
                query += checkCategoryCountsForSalesOrder(query)
        }

        query += orderBy

        return this.context.contentResolver.query(
            DataProvider.RAW_CONTENT_URI,
            null,
            query,
            null,
            null
        )
    }

    // Doubles single quotes so the value stays inside an SQL string literal
    private fun escapeLiteral(value: String?): String = value.toString().replace("'", "''")

    // Restricts the categories to those having products with tags for the sale order
    private fun checkCategoryCountsForSalesOrder(query: String) : String{
        val stringBuilder = StringBuilder()
        // Runs the query built so far, without ORDER BY, as a separate pass. Each child category
        // it returns costs one more count query below.
        val cursor = context.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, query, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val category = MSMProductCategory.newInstance(cursor)
                    category.tags = ""

                    val size = AppDB.getProductCountWithTagsForSaleOrder(context, pricebookID, pricebookType, customerID, category)

                    if (size > 0) {
                        if (stringBuilder.length > 0) {
                            stringBuilder.append(", ")
                        }
                        // Single quotes in the title are doubled so it stays one SQL literal. A
                        // null title is written as the text null inside the quotes.
                        stringBuilder.append("'${category.title?.replace("'", "''")}'")
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        var stringValue = ""
        // The filter matches by title, so a category that shares its title with a qualifying one
        // is kept too.
        if (stringBuilder.isNotEmpty()) stringValue = " AND product_category_title IN (${stringBuilder})"
        return stringValue
    }
}
