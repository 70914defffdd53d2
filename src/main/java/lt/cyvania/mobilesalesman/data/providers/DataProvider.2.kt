package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.UriMatcher
import android.net.Uri

import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.ActivityHistoryView
import lt.cyvania.mobilesalesman.data.models.CustomerHistoryView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.DbModel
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

// Static constants, the database and raw-query settings, and the setup of the URI
// matcher that maps each table and view URI to its code.
class DataProvider : ContentProvider() {
    /**
     * Everything in this companion is shared by every instance of the provider. It is set up once,
     * when the class is first used, so the matcher below is filled a single time rather than per
     * provider.
     */
    companion object {
        private val TAG = DataProvider::class.java.simpleName

        /**
         * The raw-query code is 0, not -1. UriMatcher.NO_MATCH is -1, so a raw-query URI can still
         * be told apart from an unregistered one.
         */
        private val rawTable = 0

        /**
         * Each table follows the same pattern. The bare table path gets a base code, and
         * "table/<number>" gets that base plus 3. For example, customers are 0x40 for the whole
         * table and 0x43 for a single row. Every code in this block must be unique, because
         * match() hands back only the code.
         */
        private var customersTable = 0x40
        private var customersTable_id = 0x43

        private var contactsTable = 0x80
        private var contactsTable_id = 0x83

        private var activitiesTable = 0xc0
        private var activitiesTable_id = 0xc3

        private var productsTable = 0x100
        private var productsTable_id = 0x103

        /**
         * Documents also have a third code, base plus 4 (0x180 becomes 0x184), for the
         * join-relation path registered below.
         */
        private var documentsTable = 0x180
        private var documentsTable_id = 0x183
        private var documentsTable_join_relation = 0x184

        /**
         * The gaps between base codes are uneven, and they are not in table order.
         * merchandisingProductAnswersTable sits below merchandisingProductsTable. Only uniqueness
         * matters, so a new table can take any unused code as long as its +3 and +4 values are
         * also unused.
         */
        private var productsCategoryTable = 0x3e8
        private var productsCategoryTable_id = 0x3eb

        private var merchandisingTable = 0x44c
        private var merchandisingTable_id = 0x44f

        private var merchandisingProductsTable = 0x578
        private var merchandisingProductsTable_id = 0x57b

        private var merchandisingProductAnswersTable = 0x4b0
        private var merchandisingProductAnswersTable_id = 0x4b3

        /**
         * Questionnaires follow the documents pattern: 0x5dc for the table, 0x5df for a row and
         * 0x5e0 for the join relation.
         */
        private var questionnaireTable = 0x5dc
        private var questionnaireTable_id = 0x5df
        private var questionnaireTable_join_relation = 0x5e0

        private var questionnaireQuestionsTable = 0x640
        private var questionnaireQuestionsTable_id = 0x643

        private var questionnaireQuestionAnswersTable = 0x6a4
        private var questionnaireQuestionAnswersTable_id = 0x6a7

        private var questionnaireReportTable = 0x708
        private var questionnaireReportTable_id = 0x70b

        private var questionnaireReportAnswerTable = 0x76c
        private var questionnaireReportAnswerTable_id = 0x76f

        private var pricebookTable = 0x7d0
        private var pricebookTable_id = 0x7d3

        private var pricebookProductTable = 0x834
        private var pricebookProductTable_id = 0x837

        private var customerPricebookTable = 0x898
        private var customerPricebookTable_id = 0x89b

        private var reportResendTable = 0x8fc
        private var reportResendTable_id = 0x8ff

        private var customerEquipmentTable = 0x960
        private var customerEquipmentTable_id = 0x963

        /**
         * The inventory codes sit between equipment (0x960) and auto-complete (0x9c4). Its row
         * code, 0x995, must stay clear of both neighbours' codes.
         */
        private var customerInventoryTable = 0x992
        private var customerInventoryTable_id = 0x995

        private var autoCompleteTable = 0x9c4
        private var autoCompleteTable_id = 0x9c7

        private var customerRelationTable = 0xa8c
        private var customerRelationTable_id = 0xa8f

        private var messageTable = 0xaf0
        private var messageTable_id = 0xaf3

        private var orderTable = 0xbb8
        private var orderTable_id = 0xbbb

        private var orderProductTable = 0xc1c
        private var orderProductTable_id = 0xc1f

        private var debtTable = 0xce4
        private var debtTable_id = 0xce7

        private var discountTable = 0xdac
        private var discountTable_id = 0xdaf

        private var locationLogTable = 0xfa0
        private var locationLogTable_id = 0xfa3

        private var customerTurnoverTable = 0x1388
        private var customerTurnoverTable_id = 0x138b

        private var userTable = 0x1770
        private var userTable_id = 0x1773

        private var salesmanStatisticsTable = 0x1b58
        private var salesmanStatisticsTable_id = 0x1b5b

        private var warehouseProductInfoTable = 0x1f40
        private var warehouseProductInfoTable_id = 0x1f43

        private var competitorTable = 0x2328
        private var competitorTable_id = 0x232b

        private var productTagsTable = 0x238c
        private var productTagsTable_id = 0x238f

        private var classificatorsTable = 0x251c
        private var classificatorsTable_id = 0x251f

        /**
         * The view codes all lie above every table code. The largest table code is 0x251f, and the
         * first view code is 0x3d0f4, so a table and a view cannot share a code. Views use the
         * same +3 step for single rows.
         */
        private var customersView = 0x3d0f4
        private var customersView_id = 0x3d0f7

        private var activitiesView = 0x3d1bc
        private var activitiesView_id = 0x3d1bf

        private var ordersView = 0x3d220
        private var ordersView_id = 0x3d223

        private var customerHistoryView = 0x3d284
        private var customerHistoryView_id = 0x3d287

        private var pricebookProductView = 0x3d2e8
        private var pricebookProductView_id = 0x3d2eb

        private var pricebooksCustomerView = 0x3d34c
        private var pricebooksCustomerView_id = 0x3d34f

        private var activitiesHistoryView = 0x3d3b0
        private var activitiesHistoryView_id = 0x3d3b3

        /**
         * lateinit means any read before the init block runs throws
         * UninitializedPropertyAccessException. The init block below assigns it before any other
         * code in this class can read it.
         */
        private lateinit var DATABASE_NAME: String

        private var DATABASE_FILE_EXT = ".db"
        private var DATABASE_VERSION = 0
        private lateinit var TABLE_RAW: String
        private lateinit var RAW_CONTENT_TYPE: String
        /**
         * This val has no initializer, so the init block must assign it exactly once. Kotlin
         * rejects a second assignment or a missing one.
         */
        private val RAW_CONTENT_URI: Uri

        /**
         * Filled only in the init block. After that, the shown code only reads it through match(),
         * so every registration has to happen there.
         */
        private val sUriMatcher: UriMatcher

        /**
         * Kotlin runs property initializers and init blocks in the order they appear. Because this
         * block comes after the declarations, the values assigned here are the ones in effect.
         * Changing a code only in its declaration above has no effect.
         */
        init {
            DATABASE_NAME = "mobilesalesman.db"
            DATABASE_VERSION = 311
            TABLE_RAW = "raw_query"
            // "vnd.android.cursor.dir/" is Android's MIME prefix for a result with any number of
            // rows. The raw query is therefore typed as a multi-row cursor, not as a single item.
            RAW_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.${DbModel.AUTHORITY}.${TABLE_RAW}"
            // The raw-query URI uses the same authority as every table URI. Its only path segment
            // is TABLE_RAW, so it matches the rawTable entry registered below.
            RAW_CONTENT_URI = Uri.parse("content://${DbModel.AUTHORITY}/$TABLE_RAW")
            // NO_MATCH becomes the code of the root node. A URI that carries only the authority,
            // or any path not added below, therefore resolves to -1.
            sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            customersTable = 0x40
            customersTable_id = 0x43
            contactsTable = 0x80
            contactsTable_id = 0x83
            activitiesTable = 0xc0
            activitiesTable_id = 0xc3
            productsTable = 0x100
            productsTable_id = 0x103
            documentsTable = 0x180
            documentsTable_id = 0x183
            documentsTable_join_relation = 0x184
            productsCategoryTable = 0x3e8
            productsCategoryTable_id = 0x3eb
            merchandisingTable = 0x44c
            merchandisingTable_id = 0x44f
            merchandisingProductsTable = 0x578
            merchandisingProductsTable_id = 0x57b
            merchandisingProductAnswersTable = 0x4b0
            merchandisingProductAnswersTable_id = 0x4b3
            questionnaireTable = 0x5dc
            questionnaireTable_id = 0x5df
            questionnaireTable_join_relation = 0x5e0
            questionnaireQuestionsTable = 0x640
            questionnaireQuestionsTable_id = 0x643
            questionnaireQuestionAnswersTable = 0x6a4
            questionnaireQuestionAnswersTable_id = 0x6a7
            questionnaireReportTable = 0x708
            questionnaireReportTable_id = 0x70b
            questionnaireReportAnswerTable = 0x76c
            questionnaireReportAnswerTable_id = 0x76f
            pricebookTable = 0x7d0
            pricebookTable_id = 0x7d3
            pricebookProductTable = 0x834
            pricebookProductTable_id = 0x837
            customerPricebookTable = 0x898
            customerPricebookTable_id = 0x89b
            reportResendTable = 0x8fc
            reportResendTable_id = 0x8ff
            customerEquipmentTable = 0x960
            customerEquipmentTable_id = 0x963
            customerInventoryTable = 0x992
            customerInventoryTable_id = 0x995
            autoCompleteTable = 0x9c4
            autoCompleteTable_id = 0x9c7
            customerRelationTable = 0xa8c
            customerRelationTable_id = 0xa8f
            messageTable = 0xaf0
            messageTable_id = 0xaf3
            orderTable = 0xbb8
            orderTable_id = 0xbbb
            orderProductTable = 0xc1c
            orderProductTable_id = 0xc1f
            debtTable = 0xce4
            debtTable_id = 0xce7
            discountTable = 0xdac
            discountTable_id = 0xdaf
            locationLogTable = 0xfa0
            locationLogTable_id = 0xfa3
            customerTurnoverTable = 0x1388
            customerTurnoverTable_id = 0x138b
            userTable = 0x1770
            userTable_id = 0x1773
            salesmanStatisticsTable = 0x1b58
            salesmanStatisticsTable_id = 0x1b5b
            warehouseProductInfoTable = 0x1f40
            warehouseProductInfoTable_id = 0x1f43
            competitorTable = 0x2328
            competitorTable_id = 0x232b
            productTagsTable = 0x238c
            productTagsTable_id = 0x238f
            classificatorsTable = 0x251c
            classificatorsTable_id = 0x251f
            customersView = 0x3d0f4
            customersView_id = 0x3d0f7
            activitiesView = 0x3d1bc
            activitiesView_id = 0x3d1bf
            ordersView = 0x3d220
            ordersView_id = 0x3d223
            customerHistoryView = 0x3d284
            customerHistoryView_id = 0x3d287
            pricebookProductView = 0x3d2e8
            pricebookProductView_id = 0x3d2eb
            pricebooksCustomerView = 0x3d34c
            pricebooksCustomerView_id = 0x3d34f
            activitiesHistoryView = 0x3d3b0
            activitiesHistoryView_id = 0x3d3b3
            DATABASE_NAME = "mobilesalesman.db"
            DATABASE_FILE_EXT = ".db"
            DATABASE_VERSION = 311
            // UriMatcher compares the authority exactly. A URI whose authority differs from
            // DbModel.AUTHORITY returns NO_MATCH, even if its path names a real table.
            sUriMatcher.addURI(DbModel.AUTHORITY, TABLE_RAW, rawTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMCustomer.TABLE_NAME, customersTable)
            // "#" matches one path segment made of digits only. "customers/42" gets
            // customersTable_id, while "customers/abc" and "customers/42/x" get NO_MATCH.
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMCustomer.TABLE_NAME}/#", customersTable_id)
            // Matching follows the path tree, not insertion order. Competitors, product tags and
            // classificators can be registered out of their numeric order without changing any
            // result.
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMCompetitor.TABLE_NAME, competitorTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMCompetitor.TABLE_NAME}/#", competitorTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMProductTags.TABLE_NAME, productTagsTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMProductTags.TABLE_NAME}/#", productTagsTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMContact.TABLE_NAME, contactsTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMContact.TABLE_NAME}/#", contactsTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMActivity.TABLE_NAME, activitiesTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMActivity.TABLE_NAME}/#", activitiesTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMProduct.TABLE_NAME, productsTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMProduct.TABLE_NAME}/#", productsTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMDocument.TABLE_NAME, documentsTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMDocument.TABLE_NAME}/#", documentsTable_id)
            // This path has three segments, table, JOIN_RELATION and a number. It does not clash
            // with "documents/#", because "#" accepts only digits, and the middle segment decides
            // which entry matches.
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMDocument.TABLE_NAME}/${DbModel.UriPath.JOIN_RELATION}/#", documentsTable_join_relation)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMProductCategory.TABLE_NAME, productsCategoryTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMProductCategory.TABLE_NAME}/#", productsCategoryTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMMerchandising.TABLE_NAME, merchandisingTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMMerchandising.TABLE_NAME}/#", merchandisingTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMMerchandisingProduct.TABLE_NAME, merchandisingProductsTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMMerchandisingProduct.TABLE_NAME}/#", merchandisingProductsTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMMerchandisingAnswer.TABLE_NAME, merchandisingProductAnswersTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMMerchandisingAnswer.TABLE_NAME}/#", merchandisingProductAnswersTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMQuestionnaire.TABLE_NAME, questionnaireTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMQuestionnaire.TABLE_NAME}/#", questionnaireTable_id)
            // This is the questionnaire counterpart of the documents join path. It also ends in
            // "#", so only a numeric last segment matches.
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMQuestionnaire.TABLE_NAME}/${DbModel.UriPath.JOIN_RELATION}/#", questionnaireTable_join_relation)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMQuestionnaireQuestion.TABLE_NAME, questionnaireQuestionsTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMQuestionnaireQuestion.TABLE_NAME}/#", questionnaireQuestionsTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMQuestionnaireQuestionAnswer.TABLE_NAME, questionnaireQuestionAnswersTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMQuestionnaireQuestionAnswer.TABLE_NAME}/#", questionnaireQuestionAnswersTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMQuestionnaireReport.TABLE_NAME, questionnaireReportTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMQuestionnaireReport.TABLE_NAME}/#", questionnaireReportTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMQuestionnaireReportAnswer.TABLE_NAME, questionnaireReportAnswerTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMQuestionnaireReportAnswer.TABLE_NAME}/#", questionnaireReportAnswerTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMPricebook.TABLE_NAME, pricebookTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMPricebook.TABLE_NAME}/#", pricebookTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMPricebookProduct.TABLE_NAME, pricebookProductTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMPricebookProduct.TABLE_NAME}/#", pricebookProductTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMCustomerPricebook.TABLE_NAME, customerPricebookTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMCustomerPricebook.TABLE_NAME}/#", customerPricebookTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMReportResend.TABLE_NAME, reportResendTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMReportResend.TABLE_NAME}/#", reportResendTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMEquipment.TABLE_NAME, customerEquipmentTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMEquipment.TABLE_NAME}/#", customerEquipmentTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMInventory.TABLE_NAME, customerInventoryTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMInventory.TABLE_NAME}/#", customerInventoryTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMWarehouseProductInfo.TABLE_NAME, warehouseProductInfoTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMWarehouseProductInfo.TABLE_NAME}/#", warehouseProductInfoTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMAutoComplete.TABLE_NAME, autoCompleteTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMAutoComplete.TABLE_NAME}/#", autoCompleteTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMClassificators.TABLE_NAME, classificatorsTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMClassificators.TABLE_NAME}/#", classificatorsTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMCustomerRelation.TABLE_NAME, customerRelationTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMCustomerRelation.TABLE_NAME}/#", customerRelationTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMMessage.TABLE_NAME, messageTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMMessage.TABLE_NAME}/#", messageTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMOrder.TABLE_NAME, orderTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMOrder.TABLE_NAME}/#", orderTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMOrderProduct.TABLE_NAME, orderProductTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMOrderProduct.TABLE_NAME}/#", orderProductTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMDebtItem.TABLE_NAME, debtTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMDebtItem.TABLE_NAME}/#", debtTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMDiscount.TABLE_NAME, discountTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMDiscount.TABLE_NAME}/#", discountTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMLocationLog.TABLE_NAME, locationLogTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMLocationLog.TABLE_NAME}/#", locationLogTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMCustomerTurnovers.TABLE_NAME, customerTurnoverTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMCustomerTurnovers.TABLE_NAME}/#", customerTurnoverTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMUser.TABLE_NAME, userTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMUser.TABLE_NAME}/#", userTable_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMSalesmanStatistics.TABLE_NAME, salesmanStatisticsTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMSalesmanStatistics.TABLE_NAME}/#", salesmanStatisticsTable_id)
            // Views are registered under their own TABLE_NAME exactly like tables. A view name
            // that equals a table name would map the same path to two codes.
            sUriMatcher.addURI(DbModel.AUTHORITY, CustomersView.TABLE_NAME, customersView)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${CustomersView.TABLE_NAME}/#", customersView_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, ActivitiesView.TABLE_NAME, activitiesView)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${ActivitiesView.TABLE_NAME}/#", activitiesView_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, OrdersView.TABLE_NAME, ordersView)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${OrdersView.TABLE_NAME}/#", ordersView_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, CustomerHistoryView.TABLE_NAME, customerHistoryView)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${CustomerHistoryView.TABLE_NAME}/#", customerHistoryView_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, PricebookProductView.TABLE_NAME, pricebookProductView)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${PricebookProductView.TABLE_NAME}/#", pricebookProductView_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, PricebooksCustomerView.TABLE_NAME, pricebooksCustomerView)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${PricebooksCustomerView.TABLE_NAME}/#", pricebooksCustomerView_id)
            sUriMatcher.addURI(DbModel.AUTHORITY, ActivityHistoryView.TABLE_NAME, activitiesHistoryView)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${ActivityHistoryView.TABLE_NAME}/#", activitiesHistoryView_id)
        }
    }
}
