package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import java.math.BigDecimal

import lt.cyvania.mobilesalesman.data.models.MSMCustomerRelation
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.models.MSMProductTags
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppCursor

object AppDB {
    fun getUnreadMessagesCount(context: Context): Int {
        val unreadMessages = context.contentResolver
            .query(
                MSMMessage.CONTENT_URI,
                arrayOf("*"),
                MSMMessage.Columns.STATUS + " != " + MSMMessage.Status.READ,
                null,
                null
            )
        // An empty result gives 0. Otherwise the count is every row whose status is not READ.
        val count = if (unreadMessages!!.moveToFirst()) unreadMessages.count else 0
        unreadMessages.close()
        return count
    }

    fun getProductCountWithTags(
        context: Context, pricebookID: Long?, pricebookType: Int,
        customerID: String, category: MSMProductCategory
    ): Int {
        var where: String? = null
        val args = ArrayList<String>()
        if ((CRMConfig.getInstance(
                context
            ).getString(CRMConfig.Params.PRODUCT_TAGS_FROM_PRICEBOOK) == "1")
        ) {
            // Each tag becomes one "LIKE ?" joined by OR, plus one argument in the same order. For
            // example, tags "a|b|" drop the trailing empty piece and give "TAGS LIKE ? OR TAGS
            // LIKE ?" with "%a%" and "%b%".
            if (category.tags!!.indexOf("|") != -1) {
                for (tag in category.tags!!.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (where == null) where =
                        MSMPricebookProduct.Columns.TAGS + " LIKE ? " else where =
                        where + " OR " + MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                    args.add("%$tag%")
                }
            } else {
                where = MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                args.add("%${category.tags}%")
            }
            where =
                (MSMProduct.Columns.PRODUCT_ID + " IN(" + "  SELECT " + MSMPricebookProduct.Columns.PRODUCT_ID + " FROM " + MSMPricebookProduct.TABLE_NAME + " WHERE " + MSMPricebookProduct.Columns.PRICEBOOK_ID + " = " + pricebookID + " AND ( " + where + " ) " + ") ") + " AND " + MSMProduct.Columns.CATEGORY_PATH + " LIKE ?"
            args.add("${category.path}%")
            // For history pricebooks, only products the customer has ordered before are counted.
            // Its placeholder is last in the string, so its argument is appended last.
            if (pricebookType == MSMPricebook.Types.HISTORY) {
                where += ((" AND product_id IN( " + " SELECT order_product_product_id "
                        + " FROM msm_order_product WHERE order_product_order_id IN (SELECT order_order_id FROM msm_order o WHERE o.order_customer_id = ?") +
                        ") " + " ) ")
                args.add(customerID)
            }
        } else {
            if (category.tags!!.indexOf("|") != -1) {
                for (tag in category.tags!!.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (where == null) where =
                        MSMProductTags.Columns.TAGS + " LIKE ? " else where =
                        where + " OR " + MSMProductTags.Columns.TAGS + " LIKE ? "
                    args.add("%$tag%")
                }
            } else {
                where = MSMProductTags.Columns.TAGS + " LIKE ? "
                args.add("%${category.tags}%")
            }
            where =
                (MSMProduct.Columns.PRODUCT_ID + " IN(" + "  SELECT " + MSMProductTags.Columns.PRODUCT_ID + " FROM " + MSMProductTags.TABLE_NAME + " WHERE " + MSMProductTags.Columns.CUSTOMER_ID + " = ?" + " AND ( " + where + " ) " + ") ") + " AND " + MSMProduct.Columns.CATEGORY_PATH + " LIKE ?"
            // The customer placeholder comes before the tag placeholders in the final string, but
            // the tag arguments were added first, so the customer ID goes at index 0 to keep
            // arguments in placeholder order.
            args.add(0, customerID)
            args.add("${category.path}%")
        }
        val products = context.contentResolver.query(
            MSMProduct.CONTENT_URI,
            arrayOf<String?>(MSMProduct.Columns.PRODUCT_ID),
            where,
            args.toTypedArray(),
            null
        )
        // Zero when no product matches. The cursor is closed before returning.
        val count = if (products!!.moveToFirst()) products.count else 0
        products.close()
        return count
    }

    fun getProductCountWithTagsForSaleOrder(
        context: Context,
        pricebookID: Long?,
        pricebookType: Int,
        customerID: String,
        category: MSMProductCategory
    ): Int {
        var where: String? = null
        val args = ArrayList<String>()

        if (CRMConfig.getInstance(context)
                .getString(CRMConfig.Params.PRODUCT_TAGS_FROM_PRICEBOOK) == "1"
        ) {
            if (category.tags!!.indexOf("|") != -1) {
                for (tag in category.tags!!.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (where == null) {
                        where =
                            MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                    } else {
                        where =
                            where + " OR " + MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                    }
                    args.add("%$tag%")
                }
            } else {
                where = MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                args.add("%${category.tags}%")
            }
            where = MSMProduct.Columns.PRODUCT_ID + " IN(" + "  SELECT " +
                    MSMPricebookProduct.Columns.PRODUCT_ID + " FROM " + MSMPricebookProduct.TABLE_NAME +
                    " WHERE " + MSMPricebookProduct.Columns.PRICEBOOK_ID + " = " + pricebookID +
                    " AND ( " + where + " ) " +
                    " AND pricebook_product_warehouse_V001 != ''" +
                    " AND pricebook_product_warehouse_V001 != '0' " +
                    " ) "
            where = where + " AND " + MSMProduct.Columns.CATEGORY_PATH + " LIKE ?"
            args.add("${category.path}%")

            // Restricts the count to products from this customer's earlier orders. The argument is
            // appended last to match the last placeholder.
            if (pricebookType == MSMPricebook.Types.HISTORY) {
                where += " AND product_id IN( " + " SELECT order_product_product_id " +
                        " FROM msm_order_product WHERE order_product_order_id IN (SELECT order_order_id FROM msm_order o WHERE o.order_customer_id = ?" +
                        ") " + " ) "
                args.add(customerID)
            }
        } else {
            if (category.tags!!.indexOf("|") != -1) {
                for (tag in category.tags!!.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (where == null) {
                        where =
                            MSMProductTags.Columns.TAGS + " LIKE ? "
                    } else {
                        where =
                            where + " OR " + MSMProductTags.Columns.TAGS + " LIKE ? "
                    }
                    args.add("%$tag%")
                }
            } else {
                where = MSMProductTags.Columns.TAGS + " LIKE ? "
                args.add("%${category.tags}%")
            }
            where = MSMProduct.Columns.PRODUCT_ID + " IN(" + "  SELECT " +
                    MSMProductTags.Columns.PRODUCT_ID + " FROM " + MSMProductTags.TABLE_NAME +
                    " WHERE " + MSMProductTags.Columns.CUSTOMER_ID + " = ?" +
                    " AND ( " + where + " ) " +
                    " AND pricebook_product_warehouse_V001 != ''" +
                    " AND pricebook_product_warehouse_V001 != '0' " +
                    " ) "
            // Inserted at index 0 because the customer placeholder precedes the tag placeholders,
            // while the tag arguments were added earlier.
            args.add(0, customerID)
            where = where + " AND " + MSMProduct.Columns.CATEGORY_PATH + " LIKE ?"
            args.add("${category.path}%")
        }


        val products = context.contentResolver.query(
            MSMProduct.CONTENT_URI,
            arrayOf<String?>(MSMProduct.Columns.PRODUCT_ID),
            where,
            args.toTypedArray(),
            null
        )
        val count = if (products!!.moveToFirst()) products.count else 0
        products.close()
        return count
    }

    fun hasSelectedEquipmentItems(context: Context, customerID: String): Boolean {
        val sql =
            ("SELECT eqp.* " + " FROM " + MSMEquipment.TABLE_NAME + " eqp " + " WHERE eqp." + MSMEquipment.Columns.INVENTORY_DISCREPANCY + " = '1' " + " AND eqp." + MSMEquipment.Columns.CUSTOMER_ID + " = ? ")
        val selectedItems: Cursor? =
            DataProvider.getDataBaseAccess(context).rawQuery(sql, arrayOf(customerID))
        // True when the customer has at least one equipment row marked with an inventory
        // discrepancy of '1'.
        val hasItems = selectedItems!!.moveToFirst()
        selectedItems.close()
        return hasItems
    }

    fun userHasDocumentsToDownload(context: Context): Boolean {
        val docList: Cursor? =
            context.contentResolver.query(MSMDocument.CONTENT_URI, arrayOf("*"), null, null, null)
        // True when any document row exists at all. No column is filtered.
        val hasDocuments = docList!!.moveToFirst()
        docList.close()
        return hasDocuments
    }

    /**
     * Sets the questionnaire id on the customer's product check row
     * that has no questionnaire and no merchandising yet.
     */
    fun updateProductCheckDetails(
        context: Context,
        report: MSMMerchandisingProduct
    ) {

        // Only rows with no questionnaire and no merchandising yet are updated, so calling this
        // again for the same product and customer changes nothing. Several matching rows would all
        // be updated.
        val whereStatement: String =
            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=?" + " AND " +
                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? " + " AND " +
                    MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + " IS NULL " + " AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL "


        val values = ContentValues()
        values.put(
            MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID,
            report.questionnaireId
        )
        // The arguments are the product ID, then the customer ID, matching the order of the
        // placeholders.
        context.contentResolver.update(
            MSMMerchandisingProduct.CONTENT_URI,
            values,
            whereStatement,
            arrayOf(report.productId.toString(), report.customerId.toString())
        )
    }

    /**
     * Returns the deposit tax of the order: 0.1 per unit of every deposit product.
     */
    fun getOrderDepositTax(context: Context, orderId: String): BigDecimal {
        val cursor = context.contentResolver.query(
            MSMOrderProduct.CONTENT_URI, arrayOf<String?>(
                "*"
            ),
            MSMOrderProduct.Columns.ORDER_ID + "=?",
            arrayOf(orderId),
            null
        )

        var tax: BigDecimal = BigDecimal(0)
        if (cursor!!.moveToFirst()) {
            do {
                val orderProduct = MSMOrderProduct.newInstance(cursor)
                // Only rows with deposit equal to 1 add tax. An order with no rows or no deposit
                // products returns 0.
                if (orderProduct!!.deposit == 1) {
                    // The double constructor keeps the exact binary value of 0.1, so for quantity
                    // 3 the result is slightly above 0.3, not exactly 0.3.
                    val calculatedTax = BigDecimal(0.1).multiply(orderProduct.quantity)
                    tax = tax.add(calculatedTax)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return tax
    }

    /**
     * Check if need to answer mandatory questionnaire
     */
    fun needAnswerMandatoryQuestionnaire(
        context: Context,
        customerId: String,
        orderID: String
    ): Boolean {
        val customerRel: Cursor? = context.contentResolver.query(
            MSMCustomerRelation.CONTENT_URI, arrayOf<String?>("*"),
            MSMCustomerRelation.Columns.CUSTOMER_ID + "=? AND " +
                    MSMCustomerRelation.Columns.MANDATORY + " ='1'",
            arrayOf(customerId), null
        )

        var needAnswer = false
        // Only the first mandatory relation row is checked. With no mandatory relation, or a
        // record ID of 0 or less, the result is false.
        if (customerRel!!.moveToFirst()) {
            val mandatoryQuestionnaire: Long =
                AppCursor.getLong(customerRel, MSMCustomerRelation.Columns.RECORD_ID)
            //check if mandatory questionnaire exists
            if (mandatoryQuestionnaire > 0L) {
                val db = DataProvider.getDataBaseAccess(context)
                // This counts answers for merchandising products of the order's products whose
                // questionnaire is linked to any of the customer's relations, not only the
                // mandatory one. The arguments are the order ID, then the customer ID, in
                // placeholder order.
                val sql: String =
                    "SELECT count(*) AS `answers` " +
                            "FROM `merchandising_answer` " +
                            "WHERE `merchandising_answer`.`merchandising_answer_merchandising_product_id` IN (SELECT `merchandising_product`.`merchandising_product_merchandising_product_id` FROM `merchandising_product` " +
                            " WHERE `merchandising_product`.`merchandising_product_product_id` IN\n" +
                            "(SELECT `order_product_product_id` FROM msm_order_product WHERE (order_product_order_id=?))\n" +
                            "AND `merchandising_product`.`merchandising_product_questionnaire_id` IN\n" +
                            "(SELECT `customer_relation`.`customer_relation_record_id` FROM `customer_relation` WHERE `customer_relation_customer_id` = ?)" +
                            ")"
                val cursor: Cursor? = db.rawQuery(sql, arrayOf(orderID, customerId))
                if (cursor!!.moveToFirst()) {
                    val answers: Int = AppCursor.getInt(cursor, "answers")
                    // A single answer is enough; an answer is required only when none exist.
                    needAnswer = answers == 0
                }
                cursor.close()
            }
        }
        customerRel.close()
        return needAnswer
    }
}
