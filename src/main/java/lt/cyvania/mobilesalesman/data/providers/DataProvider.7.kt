package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.OperationApplicationException
import android.content.UriMatcher
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import java.util.ArrayList

import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.ActivityHistoryView
import lt.cyvania.mobilesalesman.data.models.CustomerHistoryView
import lt.cyvania.mobilesalesman.data.models.CustomersView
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
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.models.PricebooksCustomerView

/**
 * This is a ContentProvider that maps content URIs onto tables and views through a single static
 * UriMatcher. Each table or view has a directory code and, for most, an item code for a single
 * row.
 */
internal class DataProvider : ContentProvider() {

    private var mOpenHelper: SQLiteOpenHelper? = null

    /**
     * This returns the collection type for directory codes and the item type for "_id" codes. Any
     * URI not listed here throws instead of returning null.
     */
    override fun getType(uri: Uri): String? {
        // UriMatcher returns NO_MATCH (-1) for an unregistered URI. That value falls through every
        // branch to the exception below unless some code here also equals -1.
        val match = sUriMatcher.match(uri)
        when (match) {
            rawTable -> return RAW_CONTENT_TYPE

            customersTable -> return MSMCustomer.CONTENT_TYPE
            customersTable_id -> return MSMCustomer.CONTENT_ITEM_TYPE

            competitorTable -> return MSMCompetitor.CONTENT_TYPE
            competitorTable_id -> return MSMCompetitor.CONTENT_ITEM_TYPE

            productTagsTable -> return MSMProductTags.CONTENT_TYPE
            productTagsTable_id -> return MSMProductTags.CONTENT_ITEM_TYPE

            contactsTable -> return MSMContact.CONTENT_TYPE
            contactsTable_id -> return MSMContact.CONTENT_ITEM_TYPE

            activitiesTable -> return MSMActivity.CONTENT_TYPE
            activitiesTable_id -> return MSMActivity.CONTENT_ITEM_TYPE

            productsTable -> return MSMProduct.CONTENT_TYPE
            productsTable_id -> return MSMProduct.CONTENT_ITEM_TYPE

            documentsTable -> return MSMDocument.CONTENT_TYPE
            documentsTable_id -> return MSMDocument.CONTENT_ITEM_TYPE

            productsCategoryTable -> return MSMProductCategory.CONTENT_TYPE
            productsCategoryTable_id -> return MSMProductCategory.CONTENT_ITEM_TYPE

            merchandisingTable -> return MSMMerchandising.CONTENT_TYPE
            merchandisingTable_id -> return MSMMerchandising.CONTENT_ITEM_TYPE

            merchandisingProductsTable -> return MSMMerchandisingProduct.CONTENT_TYPE
            merchandisingProductsTable_id -> return MSMMerchandisingProduct.CONTENT_ITEM_TYPE

            merchandisingProductAnswersTable -> return MSMMerchandisingAnswer.CONTENT_TYPE
            merchandisingProductAnswersTable_id -> return MSMMerchandisingAnswer.CONTENT_ITEM_TYPE

            questionnaireTable -> return MSMQuestionnaire.CONTENT_TYPE
            questionnaireTable_id -> return MSMQuestionnaire.CONTENT_ITEM_TYPE

            questionnaireQuestionsTable -> return MSMQuestionnaireQuestion.CONTENT_TYPE
            questionnaireQuestionsTable_id -> return MSMQuestionnaireQuestion.CONTENT_ITEM_TYPE

            questionnaireQuestionAnswersTable -> return MSMQuestionnaireQuestionAnswer.CONTENT_TYPE
            questionnaireQuestionAnswersTable_id -> return MSMQuestionnaireQuestionAnswer.CONTENT_ITEM_TYPE

            questionnaireReportTable -> return MSMQuestionnaireReport.CONTENT_TYPE
            questionnaireReportTable_id -> return MSMQuestionnaireReport.CONTENT_ITEM_TYPE

            questionnaireReportAnswerTable -> return MSMQuestionnaireReportAnswer.CONTENT_TYPE
            questionnaireReportAnswerTable_id -> return MSMQuestionnaireReportAnswer.CONTENT_ITEM_TYPE

            pricebookTable -> return MSMPricebook.CONTENT_TYPE
            pricebookTable_id -> return MSMPricebook.CONTENT_ITEM_TYPE

            pricebookProductTable -> return MSMPricebookProduct.CONTENT_TYPE
            pricebookProductTable_id -> return MSMPricebookProduct.CONTENT_ITEM_TYPE

            customerPricebookTable -> return MSMCustomerPricebook.CONTENT_TYPE
            customerPricebookTable_id -> return MSMCustomerPricebook.CONTENT_ITEM_TYPE

            reportResendTable -> return MSMReportResend.CONTENT_TYPE
            reportResendTable_id -> return MSMReportResend.CONTENT_ITEM_TYPE

            customerEquipmentTable -> return MSMEquipment.CONTENT_TYPE
            customerEquipmentTable_id -> return MSMEquipment.CONTENT_ITEM_TYPE

            customerInventoryTable -> return MSMInventory.CONTENT_TYPE
            customerInventoryTable_id -> return MSMInventory.CONTENT_ITEM_TYPE

            warehouseProductInfoTable -> return MSMWarehouseProductInfo.CONTENT_TYPE
            warehouseProductInfoTable_id -> return MSMWarehouseProductInfo.CONTENT_ITEM_TYPE

            autoCompleteTable -> return MSMAutoComplete.CONTENT_TYPE
            autoCompleteTable_id -> return MSMAutoComplete.CONTENT_ITEM_TYPE

            classificatorsTable -> return MSMClassificators.CONTENT_TYPE
            classificatorsTable_id -> return MSMClassificators.CONTENT_ITEM_TYPE

            customerRelationTable -> return MSMCustomerRelation.CONTENT_TYPE
            customerRelationTable_id -> return MSMCustomerRelation.CONTENT_ITEM_TYPE

            messageTable -> return MSMMessage.CONTENT_TYPE
            messageTable_id -> return MSMMessage.CONTENT_ITEM_TYPE

            orderTable -> return MSMOrder.CONTENT_TYPE
            orderTable_id -> return MSMOrder.CONTENT_ITEM_TYPE

            orderProductTable -> return MSMOrderProduct.CONTENT_TYPE
            orderProductTable_id -> return MSMOrderProduct.CONTENT_ITEM_TYPE

            // Only the directory type is mapped for debt items. There is no item code for them in
            // the companion, so a single-row debt URI cannot reach a branch here.
            debtTable -> return MSMDebtItem.CONTENT_TYPE

            discountTable -> return MSMDiscount.CONTENT_TYPE
            discountTable_id -> return MSMDiscount.CONTENT_ITEM_TYPE

            locationLogTable -> return MSMLocationLog.CONTENT_TYPE
            locationLogTable_id -> return MSMLocationLog.CONTENT_ITEM_TYPE

            customerTurnoverTable -> return MSMCustomerTurnovers.CONTENT_TYPE
            customerTurnoverTable_id -> return MSMCustomerTurnovers.CONTENT_ITEM_TYPE

            userTable -> return MSMUser.CONTENT_TYPE
            userTable_id -> return MSMUser.CONTENT_ITEM_TYPE

            salesmanStatisticsTable -> return MSMSalesmanStatistics.CONTENT_TYPE
            salesmanStatisticsTable_id -> return MSMSalesmanStatistics.CONTENT_ITEM_TYPE

            customersView -> return CustomersView.CONTENT_TYPE
            customersView_id -> return CustomersView.CONTENT_ITEM_TYPE

            activitiesView -> return ActivitiesView.CONTENT_TYPE
            activitiesView_id -> return ActivitiesView.CONTENT_ITEM_TYPE

            ordersView -> return OrdersView.CONTENT_TYPE
            ordersView_id -> return OrdersView.CONTENT_ITEM_TYPE

            customerHistoryView -> return CustomerHistoryView.CONTENT_TYPE
            customerHistoryView_id -> return CustomerHistoryView.CONTENT_ITEM_TYPE

            pricebookProductView -> return PricebookProductView.CONTENT_TYPE
            pricebookProductView_id -> return PricebookProductView.CONTENT_ITEM_TYPE

            pricebooksCustomerView -> return PricebooksCustomerView.CONTENT_TYPE
            pricebooksCustomerView_id -> return PricebooksCustomerView.CONTENT_ITEM_TYPE

            activitiesHistoryView -> return ActivityHistoryView.CONTENT_TYPE
            activitiesHistoryView_id -> return ActivityHistoryView.CONTENT_ITEM_TYPE
        }

        // This is reached for unmatched URIs and for any matcher code that has no branch above.
        throw IllegalArgumentException("Unknown URI - getType" + uri)
    }

    /**
     * Codes and the matcher are shared by every instance of the provider and are only read by
     * getType.
     */
    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException, so
         * getType for a raw URI depends on it being set first.
         */
        private lateinit var RAW_CONTENT_TYPE: String
        private val rawTable: Int
        private val sUriMatcher: UriMatcher

        /**
         * The when in getType takes the first branch whose code equals the match. Every code must
         * be distinct, because two entries sharing a value would both get the MIME type of
         * whichever branch is listed first.
         */
        private var customersTable: Int = 0
        private var customersTable_id: Int = 0

        private var contactsTable: Int = 0
        private var contactsTable_id: Int = 0

        private var activitiesTable: Int = 0
        private var activitiesTable_id: Int = 0

        private var productsTable: Int = 0
        private var productsTable_id: Int = 0

        private var documentsTable: Int = 0
        private var documentsTable_id: Int = 0

        private var productsCategoryTable: Int = 0
        private var productsCategoryTable_id: Int = 0

        private var merchandisingTable: Int = 0
        private var merchandisingTable_id: Int = 0

        private var merchandisingProductsTable: Int = 0
        private var merchandisingProductsTable_id: Int = 0

        private var merchandisingProductAnswersTable: Int = 0
        private var merchandisingProductAnswersTable_id: Int = 0

        private var questionnaireTable: Int = 0
        private var questionnaireTable_id: Int = 0

        private var questionnaireQuestionsTable: Int = 0
        private var questionnaireQuestionsTable_id: Int = 0

        private var questionnaireQuestionAnswersTable: Int = 0
        private var questionnaireQuestionAnswersTable_id: Int = 0

        private var questionnaireReportTable: Int = 0
        private var questionnaireReportTable_id: Int = 0

        private var questionnaireReportAnswerTable: Int = 0
        private var questionnaireReportAnswerTable_id: Int = 0

        private var pricebookTable: Int = 0
        private var pricebookTable_id: Int = 0

        private var pricebookProductTable: Int = 0
        private var pricebookProductTable_id: Int = 0

        private var customerPricebookTable: Int = 0
        private var customerPricebookTable_id: Int = 0

        private var reportResendTable: Int = 0
        private var reportResendTable_id: Int = 0

        private var customerEquipmentTable: Int = 0
        private var customerEquipmentTable_id: Int = 0

        private var customerInventoryTable: Int = 0
        private var customerInventoryTable_id: Int = 0

        private var autoCompleteTable: Int = 0
        private var autoCompleteTable_id: Int = 0

        private var customerRelationTable: Int = 0
        private var customerRelationTable_id: Int = 0

        private var messageTable: Int = 0
        private var messageTable_id: Int = 0

        private var orderTable: Int = 0
        private var orderTable_id: Int = 0

        private var orderProductTable: Int = 0
        private var orderProductTable_id: Int = 0

        private var debtTable: Int = 0

        private var discountTable: Int = 0
        private var discountTable_id: Int = 0

        private var locationLogTable: Int = 0
        private var locationLogTable_id: Int = 0

        private var customerTurnoverTable: Int = 0
        private var customerTurnoverTable_id: Int = 0

        private var userTable: Int = 0
        private var userTable_id: Int = 0

        private var salesmanStatisticsTable: Int = 0
        private var salesmanStatisticsTable_id: Int = 0

        private var warehouseProductInfoTable: Int = 0
        private var warehouseProductInfoTable_id: Int = 0

        private var competitorTable: Int = 0
        private var competitorTable_id: Int = 0

        private var productTagsTable: Int = 0
        private var productTagsTable_id: Int = 0

        private var classificatorsTable: Int = 0
        private var classificatorsTable_id: Int = 0

        private var customersView: Int = 0
        private var customersView_id: Int = 0

        private var activitiesView: Int = 0
        private var activitiesView_id: Int = 0

        private var ordersView: Int = 0
        private var ordersView_id: Int = 0

        private var customerHistoryView: Int = 0
        private var customerHistoryView_id: Int = 0

        private var pricebookProductView: Int = 0
        private var pricebookProductView_id: Int = 0

        private var pricebooksCustomerView: Int = 0
        private var pricebooksCustomerView_id: Int = 0

        private var activitiesHistoryView: Int = 0
        private var activitiesHistoryView_id: Int = 0
    }

    /**
     * This runs a whole list of ContentProviderOperations against one writable database inside a
     * transaction. It returns one result per operation, in the same order. An empty list gives an
     * empty array and commits a transaction that changed nothing.
     */
    @Throws(OperationApplicationException::class)
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult?> {
        val firstTime = System.currentTimeMillis()

        // This throws NullPointerException if the open helper has not been assigned before a batch
        // arrives.
        val db = mOpenHelper!!.writableDatabase
        db.beginTransaction()
        try {
            val size = operations.size
            // Slots start null and are filled one by one. The array returned on success has every
            // slot set by its operation.
            val results = arrayOfNulls<ContentProviderResult>(size)

            for (i in 0 until size) {
                // The shared results array and index let an operation read the results of earlier
                // ones through back-references. Only slots below i are filled when operation i
                // runs, so operations must stay in the given order.
                results[i] = operations[i].apply(this, results, i)
                // If another thread is waiting for the database, this commits the work done so far
                // and opens a new transaction. A batch can therefore land as several committed
                // pieces rather than one atomic unit, and a later failure rolls back only the
                // operations since the last yield.
                db.yieldIfContendedSafely()
            }
            // This is reached only when every operation returned without throwing. An exception
            // skips it, so endTransaction rolls back the uncommitted work and the exception
            // propagates to the caller.
            db.setTransactionSuccessful()

            return results
        } finally {
            // This runs on both success and failure, so the transaction opened above is always
            // closed. The commit or rollback depends on whether setTransactionSuccessful was
            // called.
            db.endTransaction()

            val time = (System.currentTimeMillis() - firstTime).toString()
        }
    }
}
