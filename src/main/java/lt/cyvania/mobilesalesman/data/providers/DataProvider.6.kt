package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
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

/**
 * Content provider that routes URIs through sUriMatcher to the MSM tables, with a collection form
 * and a "/<id>" form for many of them.
 */
class DataProvider : ContentProvider() {
    /**
     * URI match codes returned by sUriMatcher. Each must be distinct, because the when in update
     * runs the first branch equal to the matched code, so two equal codes would send one URI to
     * the wrong table.
     */
    companion object {
        private val sUriMatcher: UriMatcher
        private var customersTable: Int
        private var customersTable_id: Int
        private var contactsTable_id: Int
        private var activitiesTable: Int
        private var activitiesTable_id: Int
        private var productsTable_id: Int
        private var documentsTable: Int
        private var documentsTable_id: Int
        private var productsCategoryTable_id: Int
        private var merchandisingTable: Int
        private var merchandisingTable_id: Int
        private var merchandisingProductsTable: Int
        private var merchandisingProductsTable_id: Int
        private var merchandisingProductAnswersTable: Int
        private var merchandisingProductAnswersTable_id: Int
        private var questionnaireTable_id: Int
        private var questionnaireQuestionsTable_id: Int
        private var questionnaireQuestionAnswersTable_id: Int
        private var questionnaireReportTable_id: Int
        private var questionnaireReportAnswerTable_id: Int
        private var pricebookTable_id: Int
        private var pricebookProductTable_id: Int
        private var customerPricebookTable_id: Int
        private var reportResendTable_id: Int
        private var customerEquipmentTable: Int
        private var customerEquipmentTable_id: Int
        private var customerInventoryTable: Int
        private var customerInventoryTable_id: Int
        private var autoCompleteTable_id: Int
        private var customerRelationTable_id: Int
        private var messageTable_id: Int
        private var orderTable: Int
        private var orderTable_id: Int
        private var orderProductTable_id: Int
        private var debtTable: Int
        private var debtTable_id: Int
        private var discountTable_id: Int
        private var locationLogTable_id: Int
        private var customerTurnoverTable_id: Int
        private var userTable: Int
        private var userTable_id: Int
        private var salesmanStatisticsTable: Int
        private var salesmanStatisticsTable_id: Int
        private var warehouseProductInfoTable_id: Int
        private var competitorTable: Int
        private var productTagsTable: Int
        private var classificatorsTable_id: Int
    }

    /**
     * Must be set before update runs. The !! below throws a NullPointerException while it is still
     * null.
     */
    private var mOpenHelper: SQLiteOpenHelper? = null

    // Routes the URI to its table; "/<id>" URIs update a single row, the others use the given selection.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val tblName: String
        var id = 0
        var db: SQLiteDatabase? = null

        if (selectionArgs != null) {
            selectionArgs.toString()
        }

        // Opened before the match, so every call, including debt URIs and unknown URIs, needs this
        // helper to be set.
        db = mOpenHelper!!.writableDatabase

        // Single-row branches ignore selection and selectionArgs and filter only on _ID.
        // Collection branches pass both through unchanged.
        when (sUriMatcher.match(uri)) {
            customersTable_id -> {
                // tblName holds the second path segment, which is the row id rather than a table
                // name. For a path "<table>/42" it is "42", so the update is "_ID=?" bound to
                // ["42"]. The id goes in as a bound argument, never joined into the SQL.
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMCustomer.TABLE_NAME, values, MSMCustomer.Columns._ID + "=?", arrayOf(tblName))
            }

            // With a null selection, SQLiteDatabase.update changes every row in the customer
            // table.
            customersTable -> id = db!!.update(MSMCustomer.TABLE_NAME, values, selection, selectionArgs)

            contactsTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMContact.TABLE_NAME, values, MSMContact.Columns._ID + "=?", arrayOf(tblName))
            }

            activitiesTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMActivity.TABLE_NAME, values, MSMActivity.Columns._ID + "=?", arrayOf(tblName))
            }

            activitiesTable -> id = db!!.update(MSMActivity.TABLE_NAME, values, selection, selectionArgs)

            competitorTable -> id = db!!.update(MSMCompetitor.TABLE_NAME, values, selection, selectionArgs)

            productTagsTable -> id = db!!.update(MSMProductTags.TABLE_NAME, values, selection, selectionArgs)

            productsTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMProduct.TABLE_NAME, values, MSMProduct.Columns._ID + "=?", arrayOf(tblName))
            }

            documentsTable -> id = db!!.update(MSMDocument.TABLE_NAME, values, selection, selectionArgs)

            documentsTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMDocument.TABLE_NAME, values, MSMDocument.Columns._ID + "=?", arrayOf(tblName))
            }

            productsCategoryTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMProductCategory.TABLE_NAME, values, MSMProductCategory.Columns._ID + "=?", arrayOf(tblName))
            }

            merchandisingTable -> id = db!!.update(MSMMerchandising.TABLE_NAME, values, selection, selectionArgs)

            merchandisingTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMMerchandising.TABLE_NAME, values, MSMMerchandising.Columns._ID + "=?", arrayOf(tblName))
            }

            merchandisingProductsTable -> id = db!!.update(MSMMerchandisingProduct.TABLE_NAME, values, selection, selectionArgs)

            merchandisingProductsTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMMerchandisingProduct.TABLE_NAME, values, MSMMerchandisingProduct.Columns._ID + "=?", arrayOf(tblName))
            }

            merchandisingProductAnswersTable -> id = db!!.update(MSMMerchandisingAnswer.TABLE_NAME, values, selection, selectionArgs)

            merchandisingProductAnswersTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMMerchandisingAnswer.TABLE_NAME, values, MSMMerchandisingAnswer.Columns._ID + "=?", arrayOf(tblName))
            }

            questionnaireTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMQuestionnaire.TABLE_NAME, values, MSMQuestionnaire.Columns._ID + "=?", arrayOf(tblName))
            }

            questionnaireQuestionsTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMQuestionnaireQuestion.TABLE_NAME, values, MSMQuestionnaireQuestion.Columns._ID + "=?", arrayOf(tblName))
            }

            questionnaireQuestionAnswersTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMQuestionnaireQuestionAnswer.TABLE_NAME, values, MSMQuestionnaireQuestionAnswer.Columns._ID + "=?", arrayOf(tblName))
            }

            questionnaireReportTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMQuestionnaireReport.TABLE_NAME, values, MSMQuestionnaireReport.Columns._ID + "=?", arrayOf(tblName))
            }

            questionnaireReportAnswerTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMQuestionnaireReportAnswer.TABLE_NAME, values, MSMQuestionnaireReportAnswer.Columns._ID + "=?", arrayOf(tblName))
            }

            pricebookTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMPricebook.TABLE_NAME, values, MSMPricebook.Columns._ID + "=?", arrayOf(tblName))
            }

            pricebookProductTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMPricebookProduct.TABLE_NAME, values, MSMPricebookProduct.Columns._ID + "=?", arrayOf(tblName))
            }

            customerPricebookTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMCustomerPricebook.TABLE_NAME, values, MSMCustomerPricebook.Columns._ID + "=?", arrayOf(tblName))
            }

            reportResendTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMReportResend.TABLE_NAME, values, MSMReportResend.Columns._ID + "=?", arrayOf(tblName))
            }

            customerEquipmentTable -> id = db!!.update(MSMEquipment.TABLE_NAME, values, selection, selectionArgs)

            customerEquipmentTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMEquipment.TABLE_NAME, values, MSMEquipment.Columns._ID + "=?", arrayOf(tblName))
            }

            customerInventoryTable -> id = db!!.update(MSMInventory.TABLE_NAME, values, selection, selectionArgs)

            customerInventoryTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMInventory.TABLE_NAME, values, MSMInventory.Columns._ID + "=?", arrayOf(tblName))
            }

            warehouseProductInfoTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMWarehouseProductInfo.TABLE_NAME, values, MSMWarehouseProductInfo.Columns._ID + "=?", arrayOf(tblName))
            }

            autoCompleteTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMAutoComplete.TABLE_NAME, values, MSMAutoComplete.Columns._ID + "=?", arrayOf(tblName))
            }

            classificatorsTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMClassificators.TABLE_NAME, values, MSMClassificators.Columns._ID + "=?", arrayOf(tblName))
            }

            customerRelationTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMCustomerRelation.TABLE_NAME, values, MSMCustomerRelation.Columns._ID + "=?", arrayOf(tblName))
            }

            messageTable_id ->

                {
                    tblName = uri.pathSegments[1]
                    id = db!!.update(MSMMessage.TABLE_NAME, values, MSMMessage.Columns._ID + "=?", arrayOf(tblName))
                }

            orderTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMOrder.TABLE_NAME, values, MSMOrder.Columns._ID + "=?", arrayOf(tblName))
            }

            orderTable -> id = db!!.update(MSMOrder.TABLE_NAME, values, selection, selectionArgs)

            orderProductTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMOrderProduct.TABLE_NAME, values, MSMOrderProduct.Columns._ID + "=?", arrayOf(tblName))
            }

            // Debt rows are written through the helper that getDbHelper returns for debtTable, not
            // through mOpenHelper's database opened above. Every debt read or write must go
            // through that same helper to see the same rows.
            debtTable_id -> {
                db = getDbHelper(debtTable)!!.writableDatabase
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMDebtItem.TABLE_NAME, values, MSMDebtItem.Columns._ID + "=?", arrayOf(tblName))
            }

            // Same helper as the single-row debt branch. With a null selection, every debt row is
            // changed.
            debtTable -> {
                db = getDbHelper(debtTable)!!.writableDatabase
                id = db!!.update(MSMDebtItem.TABLE_NAME, values, selection, selectionArgs)
            }

            discountTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMDiscount.TABLE_NAME, values, MSMDiscount.Columns._ID + "=?", arrayOf(tblName))
            }

            locationLogTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMLocationLog.TABLE_NAME, values, MSMLocationLog.Columns._ID + "=?", arrayOf(tblName))
            }

            customerTurnoverTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMCustomerTurnovers.TABLE_NAME, values, MSMCustomerTurnovers.Columns._ID + "=?", arrayOf(tblName))
            }

            userTable -> id = db!!.update(MSMUser.TABLE_NAME, values, selection, selectionArgs)

            userTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMUser.TABLE_NAME, values, MSMUser.Columns._ID + "=?", arrayOf(tblName))
            }

            salesmanStatisticsTable -> id = db!!.update(MSMSalesmanStatistics.TABLE_NAME, values, selection, selectionArgs)

            salesmanStatisticsTable_id -> {
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMSalesmanStatistics.TABLE_NAME, values, MSMSalesmanStatistics.Columns._ID + "=?", arrayOf(tblName))
            }

            else -> throw IllegalArgumentException("Unknown URI  - update " + uri)
        }

        // Despite its name, id is the number of rows changed, as returned by
        // SQLiteDatabase.update. It is 0 when the "/<id>" row does not exist or the selection
        // matches nothing.
        return id
    }
}
