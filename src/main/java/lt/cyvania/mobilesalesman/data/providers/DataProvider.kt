package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.UriMatcher
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import java.util.HashMap

class DataProvider : ContentProvider() {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var mDbHelperMap: HashMap<Int, DatabaseHelperEx>
    private var mOpenHelper: SQLiteOpenHelper? = null

    companion object {

        /**
         * Code 0 stays apart from NO_MATCH, so a match on the raw table can be told from an
         * unknown URI.
         */
        private val rawTable = 0

        //
        // Constants found in Provider's URI.
        private var TABLE_RAW: String = "rawTable"
        /**
         * Companion properties initialise in textual order, so TABLE_RAW must stay declared above
         * this line and the URI below it. The item MIME type marks the result as a single row.
         */
        private var RAW_CONTENT_TYPE: String = "vnd.android.cursor.item/${Company.COMPANY_KEY}.$TABLE_RAW"
        private val RAW_CONTENT_URI: Uri = Uri.parse("content://${Company.COMPANY_KEY}/$TABLE_RAW")

        /**
         * match() returns NO_MATCH (-1) for any URI no registered pattern fits, so none of the
         * codes below may be -1.
         */
        private val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        //
        // Table Uri stems.
        //
        private var customersTable = 1
        private var customersTable_id = 2
        private var contactsTable = 3
        private var contactsTable_id = 4
        private var activitiesTable = 9
        private var activitiesTable_id = 10
        private var productsTable = 11
        private var productsTable_id = 12
        private var documentsTable = 13
        private var documentsTable_id = 14
        private var documentsTable_join_relation = 15
        private var productsCategoryTable = 16
        private var productsCategoryTable_id = 17
        private var merchandisingTable = 18
        private var merchandisingTable_id = 19
        private var merchandisingProductsTable = 20
        private var merchandisingProductsTable_id = 21
        private var merchandisingProductAnswersTable = 22
        private var merchandisingProductAnswersTable_id = 23
        private var questionnaireTable = 24
        private var questionnaireTable_id = 25
        private var questionnaireTable_join_relation = 26
        private var questionnaireQuestionsTable = 27
        private var questionnaireQuestionsTable_id = 28
        private var questionnaireQuestionAnswersTable = 29
        private var questionnaireQuestionAnswersTable_id = 30
        private var questionnaireReportTable = 32
        private var questionnaireReportTable_id = 33
        private var questionnaireReportAnswerTable = 34
        private var questionnaireReportAnswerTable_id = 35
        private var pricebookTable = 36
        private var pricebookTable_id = 37
        private var pricebookProductTable = 38
        private var pricebookProductTable_id = 39
        private var customerPricebookTable = 40
        private var customerPricebookTable_id = 41
        private var reportResendTable = 42
        private var reportResendTable_id = 43
        private var customerEquipmentTable = 44
        private var customerEquipmentTable_id = 45
        private var customerInventoryTable = 78
        private var customerInventoryTable_id = 79
        private var autoCompleteTable = 46
        private var autoCompleteTable_id = 47
        private var customerRelationTable = 48
        private var customerRelationTable_id = 49
        private var messageTable = 50
        private var messageTable_id = 51
        private var orderTable = 52
        private var orderTable_id = 53
        private var orderProductTable = 54
        private var orderProductTable_id = 55
        private var debtTable = 56
        private var debtTable_id = 57
        private var discountTable = 58
        private var discountTable_id = 59
        private var locationLogTable = 60
        private var locationLogTable_id = 61
        private var customerTurnoverTable = 62
        private var customerTurnoverTable_id = 63
        private var userTable = 64
        private var userTable_id = 65
        private var salesmanStatisticsTable = 66
        private var salesmanStatisticsTable_id = 67
        private var warehouseProductInfoTable = 68
        private var warehouseProductInfoTable_id = 69
        private var competitorTable = 70
        private var competitorTable_id = 71
        private var productTagsTable = 73
        private var productTagsTable_id = 76

        private var classificatorsTable = 77
        private var classificatorsTable_id = 78

        //
        // Database view Uri stems.
        private var customersView = 80
        private var customersView_id = 81
        private var activitiesView = 82
        private var activitiesView_id = 83
        private var ordersView = 84
        private var ordersView_id = 85
        private var customerHistoryView = 86
        private var customerHistoryView_id = 87
        private var pricebookProductView = 88
        private var pricebookProductView_id = 89
        private var pricebooksCustomerView = 90
        private var pricebooksCustomerView_id = 91
        private var activitiesHistoryView = 94
        private var activitiesHistoryView_id = 95


        private var DATABASE_NAME: String = "mobilesalesman.db"
        private var DATABASE_FILE_EXT: String = ".db"
        /**
         * SQLiteOpenHelper calls onUpgrade when this is greater than the stored version. Lowering
         * it runs onDowngrade, which by default throws.
         */
        private var DATABASE_VERSION: Int = 23

        private var mDataProviderSingleton: DataProvider? = null

        /**
         * The class simple name serves as the log tag.
         */
        private val TAG: String = DataProvider::class.java.simpleName
    }
}
