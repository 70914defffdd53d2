package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMClassificators
import lt.cyvania.mobilesalesman.data.models.MSMCompetitor
import lt.cyvania.mobilesalesman.data.models.MSMContact
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMCustomerPricebook
import lt.cyvania.mobilesalesman.data.models.MSMCustomerRelation
import lt.cyvania.mobilesalesman.data.models.MSMCustomerTurnovers
import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.MSMInventory
import lt.cyvania.mobilesalesman.data.models.MSMLocationLog
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.models.MSMProductTags
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestionAnswer
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.models.MSMSalesmanStatistics
import lt.cyvania.mobilesalesman.data.models.MSMUser
import lt.cyvania.mobilesalesman.data.models.MSMWarehouseProductInfo

class DataProvider : ContentProvider() {
    private var mOpenHelper: SQLiteOpenHelper? = null

    companion object {
        /**
         * lateinit: any insert before the matcher is assigned throws
         * UninitializedPropertyAccessException at the match call.
         */
        private lateinit var sUriMatcher: UriMatcher

        // URI match codes
        private var customersTable = 0
        private var contactsTable = 0
        private var activitiesTable = 0
        private var productsTable = 0
        private var documentsTable = 0
        private var productsCategoryTable = 0
        private var merchandisingTable = 0
        private var merchandisingProductsTable = 0
        private var merchandisingProductAnswersTable = 0
        private var questionnaireTable = 0
        private var questionnaireQuestionsTable = 0
        private var questionnaireQuestionAnswersTable = 0
        private var questionnaireReportTable = 0
        private var questionnaireReportAnswerTable = 0
        private var pricebookTable = 0
        private var pricebookProductTable = 0
        private var customerPricebookTable = 0
        private var reportResendTable = 0
        private var customerEquipmentTable = 0
        private var customerInventoryTable = 0
        private var autoCompleteTable = 0
        private var customerRelationTable = 0
        private var messageTable = 0
        private var orderTable = 0
        private var orderProductTable = 0
        private var debtTable = 0
        private var discountTable = 0
        private var locationLogTable = 0
        private var customerTurnoverTable = 0
        private var userTable = 0
        private var salesmanStatisticsTable = 0
        private var warehouseProductInfoTable = 0
        private var competitorTable = 0
        private var productTagsTable = 0
        private var classificatorsTable = 0
    }

    /**
     * Returns the content URI of the new row with its row id appended. An unrecognised URI throws
     * IllegalArgumentException, and a row id that is not positive throws SQLException. A branch
     * that returns nothing falls through to the SQLException at the end.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        values?.toString()
        val match = sUriMatcher.match(uri)
        var rowId: Long = -1
        // Throws if mOpenHelper has not been assigned before the first insert.
        val db = mOpenHelper!!.writableDatabase

        // Branches are tested top to bottom and the first equal code wins, so each match code must
        // be distinct for its table to be reachable.
        if (match == customersTable) run {
            rowId = db.insertWithOnConflict(MSMCustomer.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            // CONFLICT_IGNORE returns -1 when a constraint blocks the row, so a duplicate is
            // resolved to the row already stored. For example, if a customer with the same
            // CUSTOMER_ID sits at autoIncrementId 42, the URI ends in /42 and no error is raised.
            if (rowId == -1L) {
                // A missing CUSTOMER_ID is looked up as the literal text "null", not as SQL NULL.
                // values!! throws here if values is null.
                val cursor = db.query(MSMCustomer.TABLE_NAME, arrayOf("*"), MSMCustomer.Columns.CUSTOMER_ID + "= ?", arrayOf(values!!.getAsString(MSMCustomer.Columns.CUSTOMER_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMCustomer.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
            }
            // A row id of zero or below, including -1 when the lookup found no row, falls through
            // to the SQLException after the branches.
            if (rowId > 0) {
                val insertUri = ContentUris.withAppendedId(MSMCustomer.CONTENT_URI, rowId)
                return insertUri
            }
        } else if (match == contactsTable) {
            // insertOrThrow throws SQLException on a constraint failure. Tables on this path
            // therefore reject duplicates instead of resolving them to an existing row.
            rowId = db.insertOrThrow(MSMContact.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMContact.CONTENT_URI, rowId)
            }
        } else if (match == competitorTable) {
            rowId = db.insertOrThrow(MSMCompetitor.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMCompetitor.CONTENT_URI, rowId)
            }
        } else if (match == productTagsTable) {
            rowId = db.insertOrThrow(MSMProductTags.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMProductTags.CONTENT_URI, rowId)
            }
        } else if (match == activitiesTable) {
            rowId = db.insertOrThrow(MSMActivity.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMActivity.CONTENT_URI, rowId)
            }
        } else if (match == productsTable) {
            rowId = db.insertOrThrow(MSMProduct.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMProduct.CONTENT_URI, rowId)
            }
        } else if (match == documentsTable) {
            rowId = db.insertOrThrow(MSMDocument.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMDocument.CONTENT_URI, rowId)
            }
        } else if (match == productsCategoryTable) {
            rowId = db.insertOrThrow(MSMProductCategory.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMProductCategory.CONTENT_URI, rowId)
            }
        } else if (match == merchandisingTable) run {
            rowId = db.insertWithOnConflict(MSMMerchandising.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            // Same resolution as for customers, keyed on MERCHANDISING_ID: a conflicting insert
            // returns the URI of the stored row with that id.
            if (rowId == -1L) {
                val cursor = db.query(MSMMerchandising.TABLE_NAME, arrayOf("*"), MSMMerchandising.Columns.MERCHANDISING_ID + "= ?", arrayOf(values!!.getAsString(MSMMerchandising.Columns.MERCHANDISING_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMMerchandising.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
            }
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMMerchandising.CONTENT_URI, rowId)
            }
        } else if (match == merchandisingProductsTable) {
            rowId = db.insertOrThrow(MSMMerchandisingProduct.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMMerchandisingProduct.CONTENT_URI, rowId)
            }
        } else if (match == merchandisingProductAnswersTable) {
            rowId = db.insertOrThrow(MSMMerchandisingAnswer.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMMerchandisingAnswer.CONTENT_URI, rowId)
            }
        } else if (match == questionnaireTable) {
            rowId = db.insertOrThrow(MSMQuestionnaire.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMQuestionnaire.CONTENT_URI, rowId)
            }
        } else if (match == questionnaireQuestionsTable) {
            rowId = db.insertOrThrow(MSMQuestionnaireQuestion.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMQuestionnaireQuestion.CONTENT_URI, rowId)
            }
        } else if (match == questionnaireQuestionAnswersTable) {
            rowId = db.insertOrThrow(MSMQuestionnaireQuestionAnswer.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMQuestionnaireQuestionAnswer.CONTENT_URI, rowId)
            }
        } else if (match == questionnaireReportTable) {
            rowId = db.insertWithOnConflict(MSMQuestionnaireReport.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            // Same resolution, keyed on REPORT_ID. A repeated report insert yields the existing
            // row's URI.
            if (rowId == -1L) {
                val cursor = db.query(MSMQuestionnaireReport.TABLE_NAME, arrayOf("*"), MSMQuestionnaireReport.Columns.REPORT_ID + "= ?", arrayOf(values!!.getAsString(MSMQuestionnaireReport.Columns.REPORT_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMQuestionnaireReport.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
            }
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMQuestionnaireReport.CONTENT_URI, rowId)
            }
        } else if (match == questionnaireReportAnswerTable) {
            rowId = db.insertOrThrow(MSMQuestionnaireReportAnswer.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMQuestionnaireReportAnswer.CONTENT_URI, rowId)
            }
        } else if (match == pricebookTable) run {
            rowId = db.insertWithOnConflict(MSMPricebook.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            // Same resolution, keyed on PRICEBOOK_ID.
            if (rowId == -1L) {
                val cursor = db.query(MSMPricebook.TABLE_NAME, arrayOf("*"), MSMPricebook.Columns.PRICEBOOK_ID + "= ?", arrayOf(values!!.getAsString(MSMPricebook.Columns.PRICEBOOK_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMPricebook.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
            }
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMPricebook.CONTENT_URI, rowId)
            }
        } else if (match == pricebookProductTable) {
            rowId = db.insertOrThrow(MSMPricebookProduct.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMPricebookProduct.CONTENT_URI, rowId)
            }
        } else if (match == customerPricebookTable) {
            rowId = db.insertOrThrow(MSMCustomerPricebook.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMCustomerPricebook.CONTENT_URI, rowId)
            }
        } else if (match == reportResendTable) {
            rowId = db.insertOrThrow(MSMReportResend.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMReportResend.CONTENT_URI, rowId)
            }
        } else if (match == customerEquipmentTable) {
            rowId = db.insertOrThrow(MSMEquipment.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMEquipment.CONTENT_URI, rowId)
            }
        } else if (match == customerInventoryTable) {
            rowId = db.insertOrThrow(MSMInventory.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMInventory.CONTENT_URI, rowId)
            }
        } else if (match == warehouseProductInfoTable) {
            rowId = db.insertOrThrow(MSMWarehouseProductInfo.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMWarehouseProductInfo.CONTENT_URI, rowId)
            }
        } else if (match == autoCompleteTable) {
            rowId = db.insertOrThrow(MSMAutoComplete.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMAutoComplete.CONTENT_URI, rowId)
            }
        } else if (match == classificatorsTable) {
            rowId = db.insertOrThrow(MSMClassificators.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMClassificators.CONTENT_URI, rowId)
            }
        } else if (match == customerRelationTable) {
            rowId = db.insertOrThrow(MSMCustomerRelation.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMCustomerRelation.CONTENT_URI, rowId)
            }
        } else if (match == messageTable) {
            rowId = db.insertOrThrow(MSMMessage.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMMessage.CONTENT_URI, rowId)
            }
        } else if (match == orderTable) run {
            rowId = db.insertWithOnConflict(MSMOrder.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            // Same resolution, keyed on ORDER_ID.
            if (rowId == -1L) {
                val cursor = db.query(MSMOrder.TABLE_NAME, arrayOf("*"), MSMOrder.Columns.ORDER_ID + "= ?", arrayOf(values!!.getAsString(MSMOrder.Columns.ORDER_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMOrder.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
            }
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMOrder.CONTENT_URI, rowId)
            }
        } else if (match == orderProductTable) {
            rowId = db.insertOrThrow(MSMOrderProduct.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMOrderProduct.CONTENT_URI, rowId)
            }
        } else if (match == debtTable) {
            val qb = SQLiteQueryBuilder()
            // Debt rows are written through the helper from getDbHelper(debtTable), not through
            // mOpenHelper. The !! throws if that call returns null.
            val dbHelper = getDbHelper(debtTable)!!
            val sqlDb = dbHelper.writableDatabase

            rowId = sqlDb.insertWithOnConflict(MSMDebtItem.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            // Debt rows are resolved on ORDER_ID, not on a debt-specific id. This branch builds
            // the item with fromCursor rather than newInstance.
            if (rowId == -1L) {
                val cursor = sqlDb.query(MSMDebtItem.TABLE_NAME, arrayOf("*"), MSMDebtItem.Columns.ORDER_ID + "= ?", arrayOf(values!!.getAsString(MSMDebtItem.Columns.ORDER_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val item = MSMDebtItem.fromCursor(cursor)
                    rowId = item.autoIncrementId
                }
            }
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMDebtItem.CONTENT_URI, rowId)
            }
        } else if (match == discountTable) {
            rowId = db.insertOrThrow(MSMDiscount.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMDiscount.CONTENT_URI, rowId)
            }
        } else if (match == locationLogTable) {
            rowId = db.insertOrThrow(MSMLocationLog.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMLocationLog.CONTENT_URI, rowId)
            }
        } else if (match == customerTurnoverTable) {
            rowId = db.insertOrThrow(MSMCustomerTurnovers.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMCustomerTurnovers.CONTENT_URI, rowId)
            }
        } else if (match == userTable) {
            rowId = db.insertOrThrow(MSMUser.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMUser.CONTENT_URI, rowId)
            }
        } else if (match == salesmanStatisticsTable) {
            rowId = db.insertOrThrow(MSMSalesmanStatistics.TABLE_NAME, null, values)
            if (rowId > 0) {
                return ContentUris.withAppendedId(MSMSalesmanStatistics.CONTENT_URI, rowId)
            }
        } else {
            // A URI the matcher does not map to any code listed here ends up in this branch.
            throw IllegalArgumentException("Unknown URI  - insert $uri")
        }

        // Reached only when a matched branch produced no positive row id.
        throw SQLException("Failed to insert row into $uri")
    }
}
