/*
 * Builds and runs the product-list query for one pricebook, joining pricebook rows to product rows
 * and adding, as configured, customer tags, order lines, merchandising status, customer warehouse
 * and an is_ordered marker. loadInBackground first reads CRMConfig flags that pick the level
 * matching, tag source, search style, order join and sort key. Each choice yields a SQL text
 * fragment, and the fragments are then concatenated. With both customerID and orderID set, the
 * whole SELECT is sent to the raw content URI; otherwise only a selection and sort order go to the
 * pricebook product view. Quoted values pass through escapeSql, while search text has its quotes
 * removed.
 */
package lt.cyvania.mobilesalesman.loaders

import android.content.Context
import android.content.CursorLoader
import android.database.Cursor
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.models.MSMProductTags
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppString

/**
 * CursorLoader that runs one product query per load on a background thread. The category drives
 * the tag and category-path filters, pricebookType decides whether history rules apply, and the
 * nullability of customerID and orderID decides which query path runs. search is a var because
 * loadInBackground stores the quote-stripped text back into it.
 */
class ProductsCursorLoader(
        parent: Context,
        private val category: MSMProductCategory,
        private var search: String?,
        private val pricebookID: Long?,
        private val pricebookType: Int,
        protected var customerID: String?,
        protected var orderID: String?
) : CursorLoader(parent) {

    override fun loadInBackground(): Cursor? {
        // Used only on the view path; the raw path passes a null projection because the column
        // list is inside the SQL text itself.
        val projection = arrayOf("*")

        // Every fragment starts empty so an unused feature adds nothing to the joined SQL;
        // searchCondition starts null so later steps can tell "no filter yet" apart from a filter
        // already built.
        var joinOrder = false
        var orderColumns = ""
        var orderJoin = ""
        var grouping = ""
        var levelCondition = ""
        var whereClause = ""
        var searchCondition: String? = null
        var tagCondition = ""
        var tagJoin = ""

        // Config flags are compared with "1"; any other value, null included, turns the feature
        // off.
        val tagsFromPricebook = CRMConfig.getInstance(context).getString(CRMConfig.Params.PRODUCT_TAGS_FROM_PRICEBOOK) == "1"

        if(CRMConfig.getInstance(context).getString(CRMConfig.Params.PRODUCT_LIST_JOIN_ORDER) == "1") {
            joinOrder = true
        }

        val levelMethod = CRMConfig.getInstance(context).getString(CRMConfig.Params.PRODUCT_LEVEL_MATCHING_METHOD)

        val searchMethod = CRMConfig.getInstance(context).getString(CRMConfig.Params.PRODUCT_SEARCH_MATCHING_METHOD)

        // The customer's level feeds both level-matching methods below.
        val levelNo = AppDB.getCustomerLevelNo(context, customerID)

        // Method "1" compares numerically, so a customer at level 3 keeps rows with LEVEL_NO 1, 2
        // or 3. Method "2" treats LEVEL_NO as a colon-delimited list, so ":2:5:" matches level 5
        // through '%:5:%'. Any other method adds no condition. The fragment lands inside the ON
        // clause of the product join, so it removes pricebook rows before the later joins.
        if (levelMethod == "1") {
            levelCondition = " AND pb_prod.${MSMPricebookProduct.Columns.LEVEL_NO} <= $levelNo "
        } else if (levelMethod == "2") {
            levelCondition = " AND pb_prod.${MSMPricebookProduct.Columns.LEVEL_NO} LIKE '%:${escapeSql(levelNo)}:%' "
        }

        // With tags kept per customer, the tags column comes from the prod_tags table and the
        // category's tag name/value pairs become join filters; otherwise the pricebook row
        // supplies the tags column and the tag filtering is done later with LIKE.
        if(!tagsFromPricebook) {
            grouping = "(prod_tags.${MSMProductTags.Columns.TAGS}) AS ${MSMPricebookProduct.Columns.TAGS}"

            // match any of the category's non-empty tag name/value pairs
            if(category.tag1name.isNotEmpty()) {
                // A pair matches only when name and value match in the same numbered slot, so a
                // tag1 pair never checks the tag2 columns.
                tagCondition = " ( prod_tags.${MSMProductTags.Columns.TAG1_NAME} = '${escapeSql(category.tag1name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG1_VALUE} = '${escapeSql(category.tag1value)}' ) "
            }

            if(category.tag2name.isNotEmpty()) {
                // " OR " is added only after an earlier pair was written, so the condition never
                // begins with OR.
                if(tagCondition.isNotEmpty()) {
                    tagCondition += " OR "
                }
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG2_NAME} = '${escapeSql(category.tag2name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG2_VALUE} = '${escapeSql(category.tag2value)}' ) "
            }

            if(category.tag3name.isNotEmpty()) {
                if(tagCondition.isNotEmpty()) {
                    tagCondition += " OR "
                }
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG3_NAME} = '${escapeSql(category.tag3name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG3_VALUE} = '${escapeSql(category.tag3value)}' ) "
            }

            if(category.tag4name.isNotEmpty()) {
                if(tagCondition.isNotEmpty()) tagCondition += " OR "
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG4_NAME} = '${escapeSql(category.tag4name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG4_VALUE} = '${escapeSql(category.tag4value)}' ) "
            }

            if(category.tag5name.isNotEmpty()) {
                if(tagCondition.isNotEmpty()) tagCondition += " OR "
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG5_NAME} = '${escapeSql(category.tag5name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG5_VALUE} = '${escapeSql(category.tag5value)}' ) "
            }

            if(category.tag6name.isNotEmpty()) {
                if(tagCondition.isNotEmpty()) tagCondition += " OR "
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG6_NAME} = '${escapeSql(category.tag6name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG6_VALUE} = '${escapeSql(category.tag6value)}' ) "
            }

            if(category.tag7name.isNotEmpty()) {
                if(tagCondition.isNotEmpty()) tagCondition += " OR "
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG7_NAME} = '${escapeSql(category.tag7name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG7_VALUE} = '${escapeSql(category.tag7value)}' ) "
            }

            if(category.tag8name.isNotEmpty()) {
                if(tagCondition.isNotEmpty()) tagCondition += " OR "
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG8_NAME} = '${escapeSql(category.tag8name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG8_VALUE} = '${escapeSql(category.tag8value)}' ) "
            }

            if(category.tag9name.isNotEmpty()) {
                if(tagCondition.isNotEmpty()) tagCondition += " OR "
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG9_NAME} = '${escapeSql(category.tag9name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG9_VALUE} = '${escapeSql(category.tag9value)}' ) "
            }

            if(category.tag10name.isNotEmpty()) {
                if(tagCondition.isNotEmpty()) tagCondition += " OR "
                tagCondition += " ( prod_tags.${MSMProductTags.Columns.TAG10_NAME} = '${escapeSql(category.tag10name)}' " +
                        "   AND prod_tags.${MSMProductTags.Columns.TAG10_VALUE} = '${escapeSql(category.tag10value)}' ) "
            }

            if (tagCondition.isNotEmpty()) {
                // Wrapped as " AND ( ... ) " so it can be appended to the join's ON clause. With
                // tag1 and tag3 set it reads " AND ( (tag1 pair) OR (tag3 pair) ) ". A category
                // with no tag names leaves it empty, and the join then has no tag filter.
                tagCondition = " AND ( $tagCondition ) "
            }
        }
        else {
            // tagCondition is cleared so no prod_tags reference is left when that table is not
            // joined.
            grouping = "pb_prod.${MSMPricebookProduct.Columns.TAGS}"
            tagCondition = ""
        }

        // A TAGS category uses an inner JOIN, which drops products that have no prod_tags row for
        // this customer or no matching tag pair. Other categories use a LEFT JOIN, which keeps
        // every product and leaves its tags null. When tags come from the pricebook there is no
        // join at all.
        if (category.type == MSMProductCategory.Types.TAGS) {
            if(!tagsFromPricebook) {
                tagJoin =  " JOIN " +
                        MSMProductTags.TABLE_NAME + " prod_tags " +
                        "ON  " + "prod_tags." + MSMProductTags.Columns.CUSTOMER_ID + " = '" + escapeSql(customerID) + "' " +
                        "AND prod_tags." + MSMProductTags.Columns.PRODUCT_ID + " = prod." + MSMProduct.Columns.PRODUCT_ID + " " +  " " +
                        (if (tagCondition.isEmpty()) "" else tagCondition)
            }
            else {
                tagJoin = ""
            }
        }
        else {
            if(!tagsFromPricebook) {
                tagJoin = " LEFT JOIN " +
                        MSMProductTags.TABLE_NAME + " prod_tags " +
                        "ON  " + "prod_tags." + MSMProductTags.Columns.CUSTOMER_ID + " = '" + escapeSql(customerID) + "' " +
                        "AND prod_tags." + MSMProductTags.Columns.PRODUCT_ID + " = prod." + MSMProduct.Columns.PRODUCT_ID + " " +  " " +
                        (if (tagCondition.isEmpty()) "" else tagCondition)
            }
            else {
                tagJoin = ""
            }
        }

        // The LEFT JOIN keeps products that are not in the order and gives them null order
        // columns. orderColumns ends in ", " because it is spliced into the middle of the select
        // list ahead of the subqueries; left empty, it leaves that list intact.
        if(joinOrder) {
            orderJoin = "LEFT JOIN " +
                    MSMOrderProduct.TABLE_NAME +
                    " ord_prod ON  ord_prod." +
                    MSMOrderProduct.Columns.ORDER_ID + " = '" + escapeSql(orderID) + "' AND prod." +
                    MSMProduct.Columns.PRODUCT_ID + " = ord_prod." +
                    MSMOrderProduct.Columns.PRODUCT_ID + " "

            orderColumns = "ord_prod." + MSMOrderProduct.Columns.ORDER_ID + ", " +
                    "ord_prod." + MSMOrderProduct.Columns.QUANTITY + ", " +
                    "ord_prod." + MSMOrderProduct.Columns.QUANTITY_PACKS + ", " +
                    "ord_prod." + MSMOrderProduct.Columns.USER_PRICE + ", " +
                    "ord_prod." + MSMOrderProduct.Columns.ORDER_ID + " AS " + PricebookProductView.Columns.ORDER_STATUS + ", " +
                    "ord_prod." + MSMOrderProduct.Columns.PRODUCT_DISCOUNT_PERCENT + ", "
        }



        // Ends with "WHERE " so the optional sale-order filter, which ends in "AND ", and then
        // whereClause can be appended. The three correlated subqueries give the product's
        // merchandising flag for this customer (rows without a merchandising ID), the customer's
        // warehouse, and is_ordered, which is non-null only when the product is a line of orderID.
        var rawQuery = "SELECT " +
                "pb_prod." + MSMPricebookProduct.Columns._ID + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.PRICEBOOK_ID + " AS " + PricebookProductView.Columns.PRICEBOOK_ID + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.LIST_PRICE + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.LEVEL_NO + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.COMMENT + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.WAREHOUSE_K002 + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.WAREHOUSE_L001 + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.WAREHOUSE_V001 + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.W1QUANTITY + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.W2QUANTITY + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.W3QUANTITY + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.W4QUANTITY + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.W1NAME + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.W2NAME + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.W3NAME + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.W4NAME + ", " +
                "pb_prod." + MSMPricebookProduct.Columns.STOCK + ",  " +
                grouping + ", " +
                "prod." + MSMProduct.Columns.PRODUCT_ID + ", " +
                "prod." + MSMProduct.Columns.PRODUCT_EX_ID + ", " +
                "prod." + MSMProduct.Columns.NAME + ", " +
                "prod." + MSMProduct.Columns.CATEGORY_PATH + ", " +
                "prod." + MSMProduct.Columns.DESCRIPTION + ", " +
                "prod." + MSMProduct.Columns.BARCODE_1 + ", " +
                "prod." + MSMProduct.Columns.ORDER_STEP + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TITLE0 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_VALUE0 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TYPE0 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TITLE1 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_VALUE1 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TYPE1 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TITLE2 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_VALUE2 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TYPE2 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TITLE3 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_VALUE3 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TYPE3 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TITLE4 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_VALUE4 + ", " +
                "prod." + MSMProduct.Columns.EXTRA_INFO_TYPE4 + ",  " +
                orderColumns +
                "(SELECT " + MSMMerchandisingProduct.Columns.PRODUCT_OK + " " +
                "\tFROM " + MSMMerchandisingProduct.TABLE_NAME + " " +
                "\tWHERE " + MSMMerchandisingProduct.Columns.PRODUCT_ID + " = prod." + MSMProduct.Columns.PRODUCT_ID + " " +
                "\tAND " + MSMMerchandisingProduct.Columns.CUSTOMER_ID + "= '" + escapeSql(customerID) + "' " +
                "\tAND " + MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ) AS " + PricebookProductView.Columns.MERCHANDISING_STATUS + ", " +
                "(SELECT " + MSMCustomer.Columns.WAREHOUSE_ID + " " +
                "\tFROM " + MSMCustomer.TABLE_NAME + " " +
                "\tWHERE " + MSMCustomer.Columns.CUSTOMER_ID + "= '" + escapeSql(customerID) + "' ) AS " + MSMCustomer.Columns.WAREHOUSE_ID + ", " +
                "(SELECT " + MSMOrderProduct.Columns.PRODUCT_ID + " " +
                "\tFROM " + MSMOrderProduct.TABLE_NAME + " " +
                "\tWHERE " + MSMOrderProduct.Columns.ORDER_ID + " = '" + escapeSql(orderID) + "'  " +
                "\tAND " + MSMOrderProduct.Columns.PRODUCT_ID + " = prod." + MSMProduct.Columns.PRODUCT_ID + " ) AS is_ordered  " +
                "FROM " + MSMPricebookProduct.TABLE_NAME + " pb_prod  " +
                "JOIN " + MSMProduct.TABLE_NAME + " prod  " +
                "ON pb_prod." + MSMPricebookProduct.Columns.PRODUCT_ID + " = prod." + MSMProduct.Columns.PRODUCT_ID + " " +
                levelCondition + " " +
                orderJoin + " " +
                tagJoin + "  WHERE "


        // Search text is stripped of single quotes rather than escaped, then embedded directly
        // into the LIKE and equality literals.
        if(search != null && search!!.isNotEmpty()){
            // Stored back into the field, so the top-category check further down sees the stripped
            // text: a search of just "'" becomes empty and counts as no search.
            search = search!!.replace("'", "")
            when(searchMethod) {
                "2" -> {
                    searchCondition = " (${PricebookProductView.Columns.PRODUCT_NAME} = '$search' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_NAME} LIKE '% $search' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_NAME} LIKE '$search, %' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_NAME} LIKE '% $search, %' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_DESCRIPTION} = '$search' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_BARCODE} = '$search' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_EX_ID} = '$search' )"
                }
                "1" -> {
                    // Prefix match on all four columns: "12" matches barcode "12345" but not
                    // "0012".
                    searchCondition = " (${PricebookProductView.Columns.PRODUCT_NAME} LIKE '$search%' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_DESCRIPTION} LIKE '$search%' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_BARCODE} LIKE '$search%' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_EX_ID} LIKE '$search%' )"
                }
                else -> {
                    // Substring match on all four columns, used for any searchMethod other than
                    // "1" or "2".
                    searchCondition = " (${PricebookProductView.Columns.PRODUCT_NAME} LIKE '%$search%' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_DESCRIPTION} LIKE '%$search%' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_BARCODE} LIKE '%$search%' " +
                            "OR ${PricebookProductView.Columns.PRODUCT_EX_ID} LIKE '%$search%' )"
                }
            }
        }

        // Pricebook-tag filtering for TAGS categories. category.tags must be non-null here because
        // of the !!. The filter is ANDed onto any search condition, so both must hold.
        if (category.type == MSMProductCategory.Types.TAGS && tagsFromPricebook) {
            if (category.tags!!.indexOf("|") != -1) {
                // dropLastWhile removes trailing empty pieces, so "A|B|" does not add LIKE '%%',
                // which would match every row.
                val t = category.tags!!.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var condition = ""
                for (i in t.indices) {
                    // The first piece is written without " OR ", so "A|B" becomes tags LIKE '%A%'
                    // OR tags LIKE '%B%'.
                    condition += if (AppString.isEmpty(condition)) {
                        PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS + " LIKE '%" + escapeSql(t[i]) + "%' "
                    } else {
                        " OR " + PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS + " LIKE '%" + escapeSql(t[i]) + "%' "
                    }
                }
                if (searchCondition != null) {
                    searchCondition += " AND ( $condition ) "
                } else {
                    searchCondition = " ( $condition ) "
                }
            } else {
                // Without "|", the whole tags value is one substring match.
                val tagsCategory = PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS + " LIKE '%" + escapeSql(category.tags) + "%' "
                if (searchCondition != null) {
                    searchCondition += " AND ( $tagsCategory ) "
                } else {
                    searchCondition = " ( $tagsCategory ) "
                }
            }
        }

        if (searchCondition != null) {

            // Prefix match on the category path, so category "TOP:" covers every product whose
            // path starts with "TOP:", subcategories included.
            whereClause = searchCondition + " AND " + PricebookProductView.Columns.PRODUCT_CATEGORY_PATH + " LIKE '" + escapeSql(category.path) + "%'"
        } else {
            whereClause = PricebookProductView.Columns.PRODUCT_CATEGORY_PATH + " LIKE '" + escapeSql(category.path) + "%'"
        }

        // History pricebooks show only products already in the current order, through the
        // is_ordered subquery alias. pricebookID is appended unquoted.
        if (pricebookType == MSMPricebook.Types.HISTORY) {
            whereClause += " AND is_ordered IS NOT NULL AND " + PricebookProductView.Columns.PRICEBOOK_ID + "=" + pricebookID
        } else {
            whereClause += " AND " + PricebookProductView.Columns.PRICEBOOK_ID + "=" + pricebookID
        }
        whereClause += " AND " + PricebookProductView.Columns.PRICEBOOK_ID + "=" + pricebookID

        // the top category lists no products unless a search is active
        if (!CRMConfig.getInstance(context).loadProductsAtTopCategory() && category.path!! == "TOP:" && category.type != MSMProductCategory.Types.TAGS && (search == null || search!!.isEmpty())) {
            whereClause += " AND 1=2 "
        }
        // Default sort key is product name; config value "1" switches it to external ID. In the
        // sorts below, ties are broken by list price cast to REAL, so "9" sorts before "10", as it
        // would not under text comparison.
        var orderProductsBy = PricebookProductView.Columns.PRODUCT_NAME
        if (CRMConfig.getInstance(context).getString(CRMConfig.Params.PRODUCT_LIST_ORDER) == "1") {
            orderProductsBy = PricebookProductView.Columns.PRODUCT_EX_ID
        }
        var cursor: Cursor? = null

        // Adds the sale-order filter. rawQuery is read only by the raw path below, so this filter
        // has no effect on the view path. If no order is found for orderID, no filter is added.
        if(orderID != null) {
            val order = AppDB.getOrderById(context, orderID!!)
            if(order != null) {
                if (order.orderType.equals(MSMOrder.Types.SALE, ignoreCase = true)) {
                    // sale orders skip products with an empty or zero V001 warehouse value
                    rawQuery += " pb_prod." + MSMPricebookProduct.Columns.WAREHOUSE_V001 + " != '' " +
                            "AND pb_prod." + MSMPricebookProduct.Columns.WAREHOUSE_V001 + " != '0' AND "

                }
            }
        }

        // Raw path. whereClause becomes the full SQL: SELECT … WHERE [sale filter] conditions AND
        // a non-null product ID. GROUP BY on the product ID collapses the duplicates that several
        // prod_tags rows or order lines for the same product would produce.
        if(customerID != null && orderID != null) {

            whereClause = rawQuery + " " + whereClause + " AND " + PricebookProductView.Columns.PRODUCT_ID + " IS NOT NULL "
            val groupClause = " GROUP BY prod." + PricebookProductView.Columns.PRODUCT_ID + " "

            // Category sorting orders by SORT_ORDER, then external ID. It applies only below the
            // top category and only when enabled; otherwise the configured key and the price are
            // used.
            if (category.path != "TOP:" && CRMConfig.getInstance(context).isProductCategorySortingEnabled) {
                whereClause += groupClause
                whereClause += " ORDER BY prod." + PricebookProductView.Columns.SORT_ORDER + " ASC, " + PricebookProductView.Columns.PRODUCT_EX_ID + " ASC"
            } else {
                whereClause += groupClause
                whereClause += " ORDER BY prod." + orderProductsBy + " ASC, CAST(pb_prod." + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + " AS REAL) ASC "
            }

            // The complete statement travels as the selection argument; projection, arguments and
            // sort order are null because the SQL text already holds them.
            cursor = context.contentResolver.query(
                            DataProvider.RAW_CONTENT_URI,
                            null,
                            whereClause,
                            null,
                            null
                    )
        }
        else {
            // View path. GROUP BY cannot be passed through the resolver's parameters, so it is
            // appended to the selection with a leading ")" and a trailing "(". That text is valid
            // SQL only if the receiving query wraps the selection in parentheses.
            val sortOrder: String
            if (category.path != "TOP:" && CRMConfig.getInstance(context).isProductCategorySortingEnabled) {
                val groupClause = ") GROUP BY (" + PricebookProductView.Columns.PRODUCT_ID + " "
                whereClause += groupClause
                sortOrder = PricebookProductView.Columns.SORT_ORDER + " ASC, " + PricebookProductView.Columns.PRODUCT_EX_ID + " ASC"
            } else {
                val groupClause = ") GROUP BY (" + PricebookProductView.Columns.PRODUCT_ID + " "
                whereClause += groupClause
                sortOrder = orderProductsBy + " ASC, CAST(" + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + " AS REAL) ASC "
            }

            cursor =  context.contentResolver.query(
                            PricebookProductView.CONTENT_URI,
                            projection,
                            whereClause,
                            null,
                            sortOrder
                    )
        }
        // Null when the resolver returns no cursor.
        return cursor
    }

    /**
     * Doubles single quotes for SQL string literals, so O'Brien becomes O''Brien. Kotlin's
     * toString on null yields "null", so a null value becomes the literal text 'null'.
     */
    private fun escapeSql(value: Any?): String = value.toString().replace("'", "''")
}
