package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.UriMatcher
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
 * Maps each matched URI code to one SQLite table and deletes rows from that table.
 */
class DataProvider : ContentProvider() {

    /**
     * Must be assigned before delete is called; the !! below throws NullPointerException while it
     * is still null.
     */
    private var mOpenHelper: SQLiteOpenHelper? = null


    /**
     * Deletes items by a selected uri and optional arguments
     *
     * @param uri - requested base uri
     * @param whereClause - select same parts of the table by given values
     * @param whereArgs - selection arguments array
     * @return count of deleted records
     */
    override fun delete(uri: Uri, whereClause: String?, whereArgs: Array<String>?): Int {
        // The writable database is opened before the URI is matched, so it is opened even for an
        // unknown URI and for the debt branch, which deletes through a different helper.
        val db = mOpenHelper!!.writableDatabase
        // UriMatcher returns NO_MATCH (-1) for any URI that was not registered, and that value
        // falls through to the else branch, which throws IllegalArgumentException.
        val match = sUriMatcher.match(uri)
        // The when takes the first branch whose code equals match, so every table code must be
        // distinct; if two share a value, the later table can never be reached. whereClause and
        // whereArgs pass straight through: a null whereClause deletes every row of the table, and
        // each '?' in it takes the next whereArgs value in order.
        val count = when (match) {
            customersTable -> {
                db.delete(MSMCustomer.TABLE_NAME, whereClause, whereArgs)
            }
            contactsTable -> {
                db.delete(MSMContact.TABLE_NAME, whereClause, whereArgs)
            }
            activitiesTable -> {
                db.delete(MSMActivity.TABLE_NAME, whereClause, whereArgs)
            }
            productsTable -> {
                db.delete(MSMProduct.TABLE_NAME, whereClause, whereArgs)
            }
            competitorTable -> {
                db.delete(MSMCompetitor.TABLE_NAME, whereClause, whereArgs)
            }
            productTagsTable -> {
                db.delete(MSMProductTags.TABLE_NAME, whereClause, whereArgs)
            }
            documentsTable -> {
                db.delete(MSMDocument.TABLE_NAME, whereClause, whereArgs)
            }
            productsCategoryTable -> {
                db.delete(MSMProductCategory.TABLE_NAME, whereClause, whereArgs)
            }
            merchandisingTable -> {
                db.delete(MSMMerchandising.TABLE_NAME, whereClause, whereArgs)
            }
            merchandisingProductsTable -> {
                db.delete(MSMMerchandisingProduct.TABLE_NAME, whereClause, whereArgs)
            }
            merchandisingProductAnswersTable -> {
                db.delete(MSMMerchandisingAnswer.TABLE_NAME, whereClause, whereArgs)
            }
            questionnaireTable -> {
                db.delete(MSMQuestionnaire.TABLE_NAME, whereClause, whereArgs)
            }
            questionnaireQuestionsTable -> {
                db.delete(MSMQuestionnaireQuestion.TABLE_NAME, whereClause, whereArgs)
            }
            questionnaireQuestionAnswersTable -> {
                db.delete(MSMQuestionnaireQuestionAnswer.TABLE_NAME, whereClause, whereArgs)
            }
            questionnaireReportTable -> {
                db.delete(MSMQuestionnaireReport.TABLE_NAME, whereClause, whereArgs)
            }
            questionnaireReportAnswerTable -> {
                db.delete(MSMQuestionnaireReportAnswer.TABLE_NAME, whereClause, whereArgs)
            }
            pricebookTable -> {
                db.delete(MSMPricebook.TABLE_NAME, whereClause, whereArgs)
            }
            pricebookProductTable -> {
                db.delete(MSMPricebookProduct.TABLE_NAME, whereClause, whereArgs)
            }
            customerPricebookTable -> {
                db.delete(MSMCustomerPricebook.TABLE_NAME, whereClause, whereArgs)
            }
            reportResendTable -> {
                db.delete(MSMReportResend.TABLE_NAME, whereClause, whereArgs)
            }
            customerEquipmentTable -> {
                db.delete(MSMEquipment.TABLE_NAME, whereClause, whereArgs)
            }
            customerInventoryTable -> {
                db.delete(MSMInventory.TABLE_NAME, whereClause, whereArgs)
            }
            warehouseProductInfoTable -> {
                db.delete(MSMWarehouseProductInfo.TABLE_NAME, whereClause, whereArgs)
            }
            autoCompleteTable -> {
                db.delete(MSMAutoComplete.TABLE_NAME, whereClause, whereArgs)
            }
            classificatorsTable -> {
                db.delete(MSMClassificators.TABLE_NAME, whereClause, whereArgs)
            }
            customerRelationTable -> {
                db.delete(MSMCustomerRelation.TABLE_NAME, whereClause, whereArgs)
            }
            messageTable -> {
                db.delete(MSMMessage.TABLE_NAME, whereClause, whereArgs)
            }
            orderTable -> {
                db.delete(MSMOrder.TABLE_NAME, whereClause, whereArgs)
            }
            orderProductTable -> {
                db.delete(MSMOrderProduct.TABLE_NAME, whereClause, whereArgs)
            }
            debtTable -> {
                // Debt items are deleted through the helper returned by getDbHelper
                val helper: DatabaseHelperEx? = getDbHelper(debtTable)
                // Throws NullPointerException if getDbHelper returns null for the debt code.
                helper!!.writableDatabase.delete(MSMDebtItem.TABLE_NAME, whereClause, whereArgs)
            }
            discountTable -> {
                db.delete(MSMDiscount.TABLE_NAME, whereClause, whereArgs)
            }
            locationLogTable -> {
                db.delete(MSMLocationLog.TABLE_NAME, whereClause, whereArgs)
            }
            customerTurnoverTable -> {
                db.delete(MSMCustomerTurnovers.TABLE_NAME, whereClause, whereArgs)
            }
            userTable -> {
                db.delete(MSMUser.TABLE_NAME, whereClause, whereArgs)
            }
            salesmanStatisticsTable -> {
                db.delete(MSMSalesmanStatistics.TABLE_NAME, whereClause, whereArgs)
            }
            else -> throw IllegalArgumentException("Unknown URI - delete$uri")
        }
        // Number of rows removed, which is zero when no row matched the selection.
        return count
    }

    companion object {
        /**
         * NO_MATCH is the code returned for the root URI and for any path without its own
         * registration.
         */
        private val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        /**
         * Each code starts at 0. The branches in delete can only tell tables apart once these hold
         * distinct values; while two are still equal, the earlier branch handles both URIs.
         */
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

}
