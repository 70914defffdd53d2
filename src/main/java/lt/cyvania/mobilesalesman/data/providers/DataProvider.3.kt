package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import java.util.HashMap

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
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.utils.AppLog

// Content provider that routes URI queries to their tables and views and keeps
// the extra database helpers (one separate database per helper type).
class DataProvider : ContentProvider() {

    companion object {
        private val TAG = DataProvider::class.java.simpleName

        private var mDataProviderSingleton: DataProvider? = null

        private val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        private val rawTable = 0
        private var customersTable = 0
        private var contactsTable = 0
        private var activitiesTable = 0
        private var productsTable = 0
        private var documentsTable = 0
        private var documentsTable_join_relation = 0
        private var productsCategoryTable = 0
        private var merchandisingTable = 0
        private var merchandisingProductsTable = 0
        private var merchandisingProductAnswersTable = 0
        private var questionnaireTable = 0
        private var questionnaireTable_join_relation = 0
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
        private var customersView = 0
        private var activitiesView = 0
        private var ordersView = 0
        private var customerHistoryView = 0
        private var pricebookProductView = 0
        private var pricebooksCustomerView = 0
        private var activitiesHistoryView = 0
    }

    private var mDbHelperMap: HashMap<Int, DatabaseHelperEx>? = null

    private var mOpenHelper: SQLiteOpenHelper? = null

    fun getDbHelper(dbType: Int): DatabaseHelperEx? {
        return mDbHelperMap!![dbType]
    }

    fun addDbHelper(obj: DatabaseHelperEx) {
        mDbHelperMap!![obj.dbType] = obj
    }


    override fun onCreate(): Boolean {

        AppLog.fd(TAG, "onCreate+++")

        mDataProviderSingleton = this

        mOpenHelper = DatabaseHelper.getInstance(context)

        mDbHelperMap = HashMap()
        addDbHelper(DatabaseHelperEx(context!!, debtTable))
        addDbHelper(DatabaseHelperEx(context!!, customerInventoryTable))

        AppLog.fd(TAG, "onCreate---")

        return true
    }


    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val qb = SQLiteQueryBuilder()

        val db = mOpenHelper!!.readableDatabase

        var cursor: Cursor
        when (sUriMatcher.match(uri)) {
            rawTable -> {
                cursor = db.rawQuery(selection, selectionArgs)
                return cursor
            }
            competitorTable -> {
                qb.tables = MSMCompetitor.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMCompetitor.CONTENT_URI)
            }
            productTagsTable -> {
                qb.tables = MSMProductTags.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMProductTags.CONTENT_URI)
            }
            customersTable -> {
                qb.tables = MSMCustomer.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMCustomer.CONTENT_URI)
            }
            contactsTable -> {
                qb.tables = MSMContact.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMContact.CONTENT_URI)
            }
            activitiesTable -> {
                qb.tables = MSMActivity.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMActivity.CONTENT_URI)
            }
            productsTable -> {
                qb.tables = MSMProduct.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMProduct.CONTENT_URI)
            }
            documentsTable -> {
                qb.tables = MSMDocument.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMDocument.CONTENT_URI)
            }
            documentsTable_join_relation -> {
                val query = ("SELECT d.* FROM " + MSMDocument.TABLE_NAME + " d" +
                        " LEFT JOIN " + MSMCustomerRelation.TABLE_NAME + " r ON d." + MSMDocument.Columns.FILE_ID + " = r." + MSMCustomerRelation.Columns.RECORD_ID +
                        " WHERE r." + MSMCustomerRelation.Columns.CUSTOMER_ID + " = ?" +
                        " ORDER BY d." + MSMDocument.Columns.FILENAME + " ASC, d." + MSMDocument.Columns.DATE + " DESC ")
                cursor = db.rawQuery(query, arrayOf(uri.pathSegments[2]))
                cursor.setNotificationUri(context!!.contentResolver, MSMDocument.CONTENT_URI)
            }
            productsCategoryTable -> {
                qb.tables = MSMProductCategory.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMProductCategory.CONTENT_URI)
            }
            merchandisingTable -> {
                qb.tables = MSMMerchandising.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMMerchandising.CONTENT_URI)
            }
            merchandisingProductsTable -> {
                qb.tables = MSMMerchandisingProduct.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMMerchandisingProduct.CONTENT_URI)
            }
            merchandisingProductAnswersTable -> {
                qb.tables = MSMMerchandisingAnswer.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMMerchandisingAnswer.CONTENT_URI)
            }
            questionnaireTable -> {
                qb.tables = MSMQuestionnaire.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMQuestionnaire.CONTENT_URI)
            }
            questionnaireTable_join_relation -> {
                val query = ("SELECT q.* FROM " + MSMQuestionnaire.TABLE_NAME + " q" +
                        " LEFT JOIN " + MSMCustomerRelation.TABLE_NAME + " r ON q." + MSMQuestionnaire.Columns.QUESTIONNAIRE_ID + " = r." + MSMCustomerRelation.Columns.RECORD_ID +
                        " WHERE (" + selection + ") AND r." + MSMCustomerRelation.Columns.CUSTOMER_ID + " = ? " +
                        " AND " +
                        " ( " +
                        // today is between start and end date
                        /*
                        1. If today date is between StartDate and EndDate.
                        2. If today date is after StartDate and endDate is empty.
                        3. if both start and end date are empty.
                        */
                        " strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')) BETWEEN strftime('%s', DATETIME(q." + MSMQuestionnaire.Columns.START_DATE + ")) AND " +
                        "strftime('%s', DATETIME(q." + MSMQuestionnaire.Columns.END_DATE + ")) " +
                        " OR " +
                        " ( strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')) > strftime('%s', DATETIME(q." + MSMQuestionnaire.Columns.START_DATE + "))" +
                        " AND (q." + MSMQuestionnaire.Columns.END_DATE + " IS NULL OR q." + MSMQuestionnaire.Columns.END_DATE + "=''))" +
                        " OR " +
                        " ( (q." + MSMQuestionnaire.Columns.START_DATE + " IS NULL OR q." + MSMQuestionnaire.Columns.START_DATE + "='')" +
                        " AND (q." + MSMQuestionnaire.Columns.END_DATE + " IS NULL OR q." + MSMQuestionnaire.Columns.END_DATE + "='')) " +
                        " )" +
                        " ORDER BY q." + MSMQuestionnaire.Columns.SEQ_NO + " ASC, q." + MSMQuestionnaire.Columns.TITLE + " ASC ")
                cursor = db.rawQuery(query, arrayOf(uri.pathSegments[2]))
                cursor.setNotificationUri(context!!.contentResolver, MSMQuestionnaire.CONTENT_URI)
            }
            questionnaireQuestionsTable -> {
                qb.tables = MSMQuestionnaireQuestion.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMQuestionnaireQuestion.CONTENT_URI)
            }
            questionnaireQuestionAnswersTable -> {
                qb.tables = MSMQuestionnaireQuestionAnswer.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMQuestionnaireQuestionAnswer.CONTENT_URI)
            }
            questionnaireReportTable -> {
                qb.tables = MSMQuestionnaireReport.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMQuestionnaireReport.CONTENT_URI)
            }
            questionnaireReportAnswerTable -> {
                qb.tables = MSMQuestionnaireReportAnswer.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMQuestionnaireReportAnswer.CONTENT_URI)
            }
            pricebookTable -> {
                qb.tables = MSMPricebook.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMPricebook.CONTENT_URI)
            }
            pricebookProductTable -> {
                qb.tables = MSMPricebookProduct.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMPricebookProduct.CONTENT_URI)
            }
            customerPricebookTable -> {
                qb.tables = MSMCustomerPricebook.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMCustomerPricebook.CONTENT_URI)
            }
            reportResendTable -> {
                qb.tables = MSMReportResend.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMReportResend.CONTENT_URI)
            }
            customerEquipmentTable -> {
                qb.tables = MSMEquipment.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMEquipment.CONTENT_URI)
            }
            customerInventoryTable -> {
                qb.tables = MSMInventory.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMInventory.CONTENT_URI)
            }
            warehouseProductInfoTable -> {
                qb.tables = MSMWarehouseProductInfo.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMWarehouseProductInfo.CONTENT_URI)
            }
            autoCompleteTable -> {
                qb.tables = MSMAutoComplete.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMAutoComplete.CONTENT_URI)
            }
            classificatorsTable -> {
                qb.tables = MSMClassificators.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMClassificators.CONTENT_URI)
            }
            customerRelationTable -> {
                qb.tables = MSMCustomerRelation.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMCustomerRelation.CONTENT_URI)
            }
            messageTable -> {
                qb.tables = MSMMessage.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMMessage.CONTENT_URI)
            }
            orderTable -> {
                qb.tables = MSMOrder.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMOrder.CONTENT_URI)
            }
            orderProductTable -> {
                qb.tables = MSMOrderProduct.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMOrderProduct.CONTENT_URI)
            }
            debtTable -> {
                // debts live in their own database
                val qb = SQLiteQueryBuilder()
                val dbhelper = getDbHelper(debtTable)
                val db_helper = dbhelper!!.readableDatabase
                qb.tables = MSMDebtItem.TABLE_NAME
                cursor = qb.query(db_helper, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMDebtItem.CONTENT_URI)
            }
            discountTable -> {
                qb.tables = MSMDiscount.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMDiscount.CONTENT_URI)
            }
            locationLogTable -> {
                qb.tables = MSMLocationLog.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMLocationLog.CONTENT_URI)
            }
            customerTurnoverTable -> {
                qb.tables = MSMCustomerTurnovers.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMCustomerTurnovers.CONTENT_URI)
            }
            userTable -> {
                qb.tables = MSMUser.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMUser.CONTENT_URI)
            }
            salesmanStatisticsTable -> {
                qb.tables = MSMSalesmanStatistics.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, MSMSalesmanStatistics.CONTENT_URI)
            }
            customersView -> {
                qb.tables = CustomersView.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, CustomersView.CONTENT_URI)
            }
            activitiesView -> {
                qb.tables = ActivitiesView.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, ActivitiesView.CONTENT_URI)
            }
            ordersView -> {
                qb.tables = OrdersView.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, OrdersView.CONTENT_URI)
            }
            customerHistoryView -> {
                qb.tables = CustomerHistoryView.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, CustomerHistoryView.CONTENT_URI)
            }
            pricebookProductView -> {
                qb.tables = PricebookProductView.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, PricebookProductView.CONTENT_URI)
            }
            pricebooksCustomerView -> {
                qb.tables = PricebooksCustomerView.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, PricebooksCustomerView.CONTENT_URI)
            }
            activitiesHistoryView -> {
                qb.tables = ActivityHistoryView.TABLE_NAME
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null)
                cursor.setNotificationUri(context!!.contentResolver, ActivityHistoryView.CONTENT_URI)
            }
            else -> throw UnsupportedOperationException("Invalid uri:$uri")
        }
        return cursor
    }

}// end DataProvider class
