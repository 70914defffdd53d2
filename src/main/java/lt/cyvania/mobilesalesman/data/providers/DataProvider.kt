/*
 * Exposes the app's SQLite data to the rest of the program as an Android ContentProvider. A static
 * UriMatcher turns each content URI into an integer code, and query, insert, update, delete and
 * getType switch on that code to pick a table, a view, a join or raw SQL. Most tables live in the
 * main database opened by the DatabaseHelper singleton, while debt items are read and written
 * through a DatabaseHelperEx kept in a map under the same match code. onCreate has to run before
 * any data call, because it sets the open helper, fills that map and stores the provider in the
 * companion, where the static database getters and the upgrade step reach the helpers. Schema
 * creation, dropping and version upgrades live in the two nested helper classes, and applyBatch
 * and applyBatchDebtsDb wrap lists of operations in a transaction on the main or the debt
 * database.
 */
package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import java.io.File
import java.util.ArrayList
import java.util.HashMap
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
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.utils.AppLog

/**
 * File-level log tag. Inside the class, the companion declares its own TAG from the same class
 * name, so either one yields the same string in log output.
 */
private val TAG: String = DataProvider::class.java.simpleName

/**
 * This is a ContentProvider that maps content URIs onto tables and views through a single static
 * UriMatcher. Each table or view has a directory code and, for most, an item code for a single
 * row.
 *
 * Static constants, the database and raw-query settings, and the setup of the URI
 * matcher that maps each table and view URI to its code live in the companion. The provider
 * also keeps the extra database helpers (one separate database per helper type).
 */
class DataProvider : ContentProvider() {

    /**
     * Extra database helpers keyed by their dbType, which is the same integer as the URI match
     * code they serve, such as debtTable. The map stays null until onCreate builds it, so
     * getDbHelper and addDbHelper throw NullPointerException if used earlier. A lookup for a code
     * that was never added returns null, and every caller of getDbHelper dereferences that result
     * with !!.
     */
    private var mDbHelperMap: HashMap<Int, DatabaseHelperEx>? = null

    /**
     * Must be assigned before delete is called; the !! below throws NullPointerException while it
     * is still null. The same holds for query, insert and update.
     */
    private var mOpenHelper: SQLiteOpenHelper? = null

    /**
     * Returns the helper stored under the given code, or null if none was added. The key must be
     * the match code itself: getDbHelper(debtTable) finds the helper built in onCreate with
     * DatabaseHelperEx(context, debtTable).
     */
    fun getDbHelper(dbType: Int): DatabaseHelperEx? {
        return mDbHelperMap!![dbType]
    }

    /**
     * Stores the helper under its own dbType. Because a HashMap is used, a second helper with the
     * same dbType replaces the first, and the replaced helper is not closed here.
     */
    fun addDbHelper(obj: DatabaseHelperEx) {
        mDbHelperMap!![obj.dbType] = obj
    }


    /**
     * Runs once when the system creates the provider, before any query, insert, update or delete
     * on it. It only wires objects together. No database file is opened here, because
     * SQLiteOpenHelper opens lazily on the first readableDatabase or writableDatabase call.
     * Returning true tells the framework that the provider loaded.
     */
    override fun onCreate(): Boolean {

        AppLog.fd(TAG, "onCreate+++")

        // Publishes this system-created instance to the companion. getInstance, the debtsDb and
        // inventoryDb getters, attachAllDbs and DatabaseHelper.onUpgrade all reach the helper map
        // through it. Without this step, getInstance would construct a fresh DataProvider whose
        // map is null.
        mDataProviderSingleton = this

        // Shares the process-wide main helper with getDataBaseAccess and recreateDatabase in the
        // companion, so all of them work on one SQLiteOpenHelper for the main file.
        mOpenHelper = DatabaseHelper.getInstance(context)

        // The map must exist before addDbHelper, which dereferences it with !!. Only the debt and
        // inventory helpers are registered. The view codes such as activitiesView have no helper
        // unless other code adds one.
        mDbHelperMap = HashMap()
        addDbHelper(DatabaseHelperEx(context!!, debtTable))
        addDbHelper(DatabaseHelperEx(context!!, customerInventoryTable))

        AppLog.fd(TAG, "onCreate---")

        return true
    }


    /**
     * Serves reads by URI code. Plain table and view codes go through SQLiteQueryBuilder with the
     * caller's projection, selection, arguments and sort order. The raw code runs the selection as
     * a whole SQL statement. The two join codes build fixed SQL around the customer id in the
     * path. Item URIs ending in a row number are not handled here and fall to
     * UnsupportedOperationException, as does any unmatched URI. Every returned cursor except the
     * raw one registers its model's CONTENT_URI, so its observers hear of changes only when some
     * code calls notifyChange on that URI.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // A fresh builder per call, because setting tables changes the builder's state and each
        // branch sets a different table.
        val qb = SQLiteQueryBuilder()

        // The first call on a new or older database file can trigger DatabaseHelper.onCreate or
        // onUpgrade before the query runs. SQLiteOpenHelper normally hands back the same
        // connection it gives for writing.
        val db = mOpenHelper!!.readableDatabase

        var cursor: Cursor
        when (sUriMatcher.match(uri)) {
            // The raw URI treats selection as the full SQL text and selectionArgs as its bound
            // values; projection and sortOrder are ignored. For example, selection "SELECT
            // count(*) FROM t WHERE a = ?" with args ["5"] runs exactly that statement. The early
            // return skips setNotificationUri, so such cursors get no change notifications.
            rawTable -> {
                cursor = db.rawQuery(selection, selectionArgs)
                return cursor
            }
            // Shows the pattern shared by every plain table and view branch. The builder is
            // pointed at one table name, the query runs with no GROUP BY, HAVING or LIMIT, and the
            // model's CONTENT_URI is registered for change notifications. A null selection returns
            // every row, and a null projection returns every column.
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
            // Returns the documents linked to one customer. The URI path is <documents
            // table>/<JOIN_RELATION>/<number>, so path segment 2 is the customer id; the caller's
            // projection, selection, arguments and sort order are all ignored. Although written as
            // a LEFT JOIN, the WHERE test on r's customer column drops documents that have no
            // relation row, because their r columns are NULL and NULL = ? is never true. Rows are
            // sorted by file name ascending, then by date with the newest first.
            documentsTable_join_relation -> {
                val query = ("SELECT d.* FROM " + MSMDocument.TABLE_NAME + " d" +
                        " LEFT JOIN " + MSMCustomerRelation.TABLE_NAME + " r ON d." + MSMDocument.Columns.FILE_ID + " = r." + MSMCustomerRelation.Columns.RECORD_ID +
                        " WHERE r." + MSMCustomerRelation.Columns.CUSTOMER_ID + " = ?" +
                        " ORDER BY d." + MSMDocument.Columns.FILENAME + " ASC, d." + MSMDocument.Columns.DATE + " DESC ")
                // For a path ending in .../<JOIN_RELATION>/42, the single placeholder is bound to
                // "42".
                cursor = db.rawQuery(query, arrayOf(uri.pathSegments[2]))
                // The join cursor watches only the document URI. Changes announced on the customer
                // relation URI do not reach it, even though the relation table decides which rows
                // it holds.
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
            // Returns the questionnaires linked to one customer that are active today. The
            // caller's selection is wrapped in parentheses, or replaced by the always-true 1 when
            // null, and may use only '?' placeholders filled from selectionArgs. The date test is
            // one parenthesised OR of three cases, so it cannot loosen the customer filter it is
            // ANDed with. Today's date is pasted in as a literal from TimeHelper.getNowDate, and
            // each date is compared as Unix seconds through strftime('%s', DATETIME(...)). BETWEEN
            // includes both ends. Rows sort by SEQ_NO, then by title; projection and sortOrder are
            // ignored.
            questionnaireTable_join_relation -> {
                val query = ("SELECT q.* FROM " + MSMQuestionnaire.TABLE_NAME + " q" +
                        " LEFT JOIN " + MSMCustomerRelation.TABLE_NAME + " r ON q." + MSMQuestionnaire.Columns.QUESTIONNAIRE_ID + " = r." + MSMCustomerRelation.Columns.RECORD_ID +
                        " WHERE (" + (selection ?: "1") + ") AND r." + MSMCustomerRelation.Columns.CUSTOMER_ID + " = ? " +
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
                // The customer id must be bound last, because its placeholder follows everything
                // in the caller's selection. The + on the array returns a new array with the id
                // appended. For example, selectionArgs ["1"] and a path ending in /7 give ["1",
                // "7"], and null selectionArgs give just ["7"].
                cursor = db.rawQuery(query, (selectionArgs ?: emptyArray<String>()) + uri.pathSegments[2])
                // As with the document join, only the questionnaire URI is watched. Changes
                // announced on the relation table's URI do not re-trigger this cursor.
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
            // Unlike debts, this branch reads the inventory table through the main connection. The
            // DatabaseHelperEx stored under customerInventoryTable is reached only through the
            // companion's inventoryDb.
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
                // Debt reads go through the helper registered under debtTable rather than the main
                // connection fetched at the top. The inner qb shadows the outer builder. If no
                // helper is registered under that code, the !! on the next line throws
                // NullPointerException.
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
            // Views are queried exactly like tables, through the main connection. Only the
            // directory view codes are served; the view item codes that getType recognises fall to
            // the exception here.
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

    /**
     * Deletes items by a selected uri and optional arguments
     *
     * @param uri - requested base uri
     * @param whereClause - select same parts of the table by given values
     * @param whereArgs - selection arguments array
     * @return count of deleted records
     */
    override fun delete(uri: Uri, whereClause: String?, whereArgs: Array<String>?): Int {
        // The main writable connection is fetched before the URI is matched. Even an unknown URI
        // therefore opens the main database, possibly creating or upgrading it, before the
        // exception is thrown.
        val db = mOpenHelper!!.writableDatabase
        val match = sUriMatcher.match(uri)
        // Each branch yields the count from SQLiteDatabase.delete. With a null whereClause every
        // row of the table is removed, but the count comes back as 0; passing "1" as the
        // whereClause removes all rows and reports how many. Only table directory codes are
        // accepted. Item URIs, views, joins and the raw URI reach the IllegalArgumentException, so
        // a single row must be deleted with a selection on its _ID column.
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
            // Inventory rows are deleted through the main connection, like every other branch here
            // except debts.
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
                // The delete uses the debt helper's own writable database. It therefore lies
                // outside any transaction begun on the main connection, such as the one in
                // applyBatch.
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
        return count
    }

    /**
     * Adds one row and returns its content URI, which is the model's CONTENT_URI with the row id
     * appended. Most tables use insertOrThrow. Customers, merchandising, questionnaire reports,
     * pricebooks, orders and debt items instead insert with CONFLICT_IGNORE. When that insert is
     * ignored, the existing row is looked up by its business id column and its autoIncrementId is
     * returned, so repeating an insert yields the URI of the row already stored. Item URIs, views,
     * joins and the raw URI are rejected with IllegalArgumentException.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        values?.toString()
        val match = sUriMatcher.match(uri)
        // Starts at -1, the value the SQLite insert methods return when no row was written. A
        // matched branch that ends without a positive id falls through to the SQLException at the
        // end of insert.
        var rowId: Long = -1
        val db = mOpenHelper!!.writableDatabase

        // run is inline, so each return inside its braces returns from insert itself, not only
        // from the block. The branches without run return from insert in the same way.
        if (match == customersTable) run {
            // CONFLICT_IGNORE makes SQLite skip a row that would violate a constraint and return
            // -1 instead of throwing.
            rowId = db.insertWithOnConflict(MSMCustomer.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            // Here -1 means the row was not written, usually because of a conflict with an
            // existing row.
            if (rowId == -1L) {
                // The lookup binds the incoming CUSTOMER_ID. If values holds no such key,
                // getAsString gives null and the literal text "null" is bound instead. values
                // itself must not be null, or the !! throws.
                val cursor = db.query(MSMCustomer.TABLE_NAME, arrayOf("*"), MSMCustomer.Columns.CUSTOMER_ID + "= ?", arrayOf(values!!.getAsString(MSMCustomer.Columns.CUSTOMER_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMCustomer.newInstance(cursor)
                    // Worked case: a customer whose CUSTOMER_ID already belongs to a stored row
                    // with autoIncrementId 5 makes the insert return -1. The lookup finds that row
                    // and rowId becomes 5, so the caller gets CONTENT_URI with /5 appended, as if
                    // the insert had succeeded.
                    rowId = customer.autoIncrementId
                }
                cursor.close()
            }
            // If the lookup found nothing, rowId stays -1, this test fails, and control reaches
            // the SQLException at the end of insert.
            if (rowId > 0) {
                val insertUri = ContentUris.withAppendedId(MSMCustomer.CONTENT_URI, rowId)
                return insertUri
            }
        } else if (match == contactsTable) {
            // insertOrThrow reports a constraint failure by throwing SQLException to the caller.
            // Duplicates in these tables therefore surface as exceptions rather than as the URI of
            // the existing row.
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
            // Uses the same insert-or-find pattern as customers, keyed by MERCHANDISING_ID, with
            // the found row built by MSMMerchandising.newInstance.
            rowId = db.insertWithOnConflict(MSMMerchandising.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            if (rowId == -1L) {
                val cursor = db.query(MSMMerchandising.TABLE_NAME, arrayOf("*"), MSMMerchandising.Columns.MERCHANDISING_ID + "= ?", arrayOf(values!!.getAsString(MSMMerchandising.Columns.MERCHANDISING_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMMerchandising.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
                cursor.close()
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
            // Uses the same insert-or-find pattern, keyed by REPORT_ID. There is no run block
            // here, but the return still leaves insert directly.
            rowId = db.insertWithOnConflict(MSMQuestionnaireReport.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            if (rowId == -1L) {
                val cursor = db.query(MSMQuestionnaireReport.TABLE_NAME, arrayOf("*"), MSMQuestionnaireReport.Columns.REPORT_ID + "= ?", arrayOf(values!!.getAsString(MSMQuestionnaireReport.Columns.REPORT_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMQuestionnaireReport.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
                cursor.close()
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
            // Uses the same insert-or-find pattern for pricebooks, keyed by PRICEBOOK_ID.
            rowId = db.insertWithOnConflict(MSMPricebook.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            if (rowId == -1L) {
                val cursor = db.query(MSMPricebook.TABLE_NAME, arrayOf("*"), MSMPricebook.Columns.PRICEBOOK_ID + "= ?", arrayOf(values!!.getAsString(MSMPricebook.Columns.PRICEBOOK_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMPricebook.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
                cursor.close()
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
            // Uses the same insert-or-find pattern for orders, keyed by ORDER_ID.
            rowId = db.insertWithOnConflict(MSMOrder.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            if (rowId == -1L) {
                val cursor = db.query(MSMOrder.TABLE_NAME, arrayOf("*"), MSMOrder.Columns.ORDER_ID + "= ?", arrayOf(values!!.getAsString(MSMOrder.Columns.ORDER_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val customer = MSMOrder.newInstance(cursor)
                    rowId = customer.autoIncrementId
                }
                cursor.close()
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
            // Debt items are inserted into the separate database of the helper registered under
            // debtTable. The !! throws NullPointerException if onCreate has not registered that
            // helper.
            val dbHelper = getDbHelper(debtTable)!!
            val sqlDb = dbHelper.writableDatabase

            rowId = sqlDb.insertWithOnConflict(MSMDebtItem.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            if (rowId == -1L) {
                // The fallback lookup searches the debt table by its ORDER_ID column and builds
                // the found row with MSMDebtItem.fromCursor, not newInstance.
                val cursor = sqlDb.query(MSMDebtItem.TABLE_NAME, arrayOf("*"), MSMDebtItem.Columns.ORDER_ID + "= ?", arrayOf(values!!.getAsString(MSMDebtItem.Columns.ORDER_ID) ?: "null"), null, null, null)
                if (cursor.moveToFirst()) {
                    val item = MSMDebtItem.fromCursor(cursor)
                    rowId = item.autoIncrementId
                }
                cursor.close()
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
            throw IllegalArgumentException("Unknown URI  - insert $uri")
        }

        // Reached only when a matched branch ended with rowId not above 0, for example an ignored
        // insert whose lookup found no row. Unknown URIs have already thrown before this point.
        throw SQLException("Failed to insert row into $uri")
    }

    // Routes the URI to its table; "/<id>" URIs update a single row, the others use the given selection.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        // tblName receives the row number taken from the URI path. id receives the count of
        // updated rows that SQLiteDatabase.update returns.
        val tblName: String
        var id = 0
        // A var because the debt branches swap in the debt database before updating.
        var db: SQLiteDatabase? = null

        if (selectionArgs != null) {
            selectionArgs.toString()
        }

        // The main connection is opened before matching, so every URI, even one that is then
        // rejected, opens the main database.
        db = mOpenHelper!!.writableDatabase

        // Item codes update the single row whose _ID equals the number in the path. Directory
        // codes pass the caller's selection through, and a null selection updates every row of the
        // table. Only customers, activities, competitors, product tags, documents, merchandising
        // and its products and answers, equipment, inventory, orders, debts, users and salesman
        // statistics accept directory updates. Competitor and product-tag rows accept no item URI.
        // Anything else, including views and the raw URI, throws IllegalArgumentException.
        when (sUriMatcher.match(uri)) {
            customersTable_id -> {
                // Path segment 0 is the table name and segment 1 is the number matched by '#'. A
                // path ending in /12 binds "12" to the _ID placeholder, and the call returns 1 if
                // that row exists and 0 if not.
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMCustomer.TABLE_NAME, values, MSMCustomer.Columns._ID + "=?", arrayOf(tblName))
            }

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

            // Competitor rows can only be updated through this directory URI with a selection;
            // there is no item-code branch for them.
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

            debtTable_id -> {
                // Debt rows live in the separate debt database, so db is replaced with that
                // helper's writable connection before the update. The !! throws if no helper is
                // registered under debtTable.
                db = getDbHelper(debtTable)!!.writableDatabase
                tblName = uri.pathSegments[1]
                id = db!!.update(MSMDebtItem.TABLE_NAME, values, MSMDebtItem.Columns._ID + "=?", arrayOf(tblName))
            }

            // Makes the same swap for selection-based debt updates. A null selection updates every
            // debt row.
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

        // Returns the affected-row count from the chosen branch, never a row id; 0 means nothing
        // matched.
        return id
    }

    /**
     * Maps each URI code to a MIME type. Directory codes return the model's CONTENT_TYPE and item
     * codes its CONTENT_ITEM_TYPE. The raw URI has its own directory type built in the companion,
     * and the two join codes report the directory type of the rows they return. View item codes
     * are recognised here even though query, insert, update and delete do not serve them.
     */
    override fun getType(uri: Uri): String? {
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
            // A join returns many document rows, so it reports the directory type, not the item
            // type.
            documentsTable_join_relation -> return MSMDocument.CONTENT_TYPE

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
            questionnaireTable_join_relation -> return MSMQuestionnaire.CONTENT_TYPE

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

            debtTable -> return MSMDebtItem.CONTENT_TYPE
            debtTable_id -> return MSMDebtItem.CONTENT_ITEM_TYPE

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

        // Reached only when no branch returned, that is, for a URI that got NO_MATCH or a code not
        // listed above.
        throw IllegalArgumentException("Unknown URI - getType" + uri)
    }

    /**
     * Applies the operations in order inside one transaction on the main connection. Each
     * ContentProviderOperation.apply calls back into this provider's insert, update, delete or
     * query and receives the results filled so far, so later operations can use back-references to
     * earlier results. If an operation throws, setTransactionSuccessful is skipped, endTransaction
     * rolls back the work not yet committed, and the exception reaches the caller. Operations on
     * debt URIs write through the debt helper's own connection, which this transaction does not
     * cover.
     */
    @Throws(OperationApplicationException::class)
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult?> {
        val firstTime = System.currentTimeMillis()

        val db = mOpenHelper!!.writableDatabase
        db.beginTransaction()
        try {
            val size = operations.size
            // One result slot per operation, all null until the matching operation has run.
            val results = arrayOfNulls<ContentProviderResult>(size)

            for (i in 0 until size) {
                // Passing i limits back-references in operations[i] to results already stored at
                // lower indexes.
                results[i] = operations[i].apply(this, results, i)
                // yieldIfContendedSafely may end the current transaction, which commits the
                // operations applied so far, let other threads use the database, and then begin a
                // new transaction. A later failure therefore rolls back only the work since the
                // last yield, not the whole batch.
                db.yieldIfContendedSafely()
            }
            db.setTransactionSuccessful()

            return results
        } finally {
            // Always ends the transaction, committing if it was marked successful and rolling back
            // otherwise, whether the loop finished or threw.
            db.endTransaction()

            val time = (System.currentTimeMillis() - firstTime).toString()
        }
    }

    /**
     * Batches like applyBatch, but the transaction is on debtsDb, the debt helper's writable
     * database reached through getInstance. Debt URIs in the operations are written through
     * getDbHelper(debtTable), which is that same helper. When this method runs on the instance
     * that getInstance returns, those writes fall inside this transaction. Operations on
     * main-database URIs are not covered by it.
     */
    @Throws(OperationApplicationException::class)
    fun applyBatchDebtsDb(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult?> {
        val start = System.currentTimeMillis()
        // Reading debtsDb requires onCreate to have run. Otherwise getInstance yields a provider
        // without helpers, and the getter throws NullPointerException.
        val db = debtsDb
        db.beginTransaction()
        try {
            val size = operations.size
            val results = arrayOfNulls<ContentProviderResult>(size)
            for (i in 0 until size) {
                results[i] = operations[i].apply(this, results, i)
                db.yieldIfContendedSafely()
            }
            db.setTransactionSuccessful()
            return results
        } finally {
            db.endTransaction()
            val delta = System.currentTimeMillis() - start
            delta.toString()
        }
    }

    /**
     * Holds the static state shared by every DataProvider: URI match codes, database settings, the
     * UriMatcher and the singleton. Its property initializers and its init block run in source
     * order when the companion is first used. The init block assigns the same values again, so a
     * changed code must be changed in both places, or the value in init wins.
     */
    companion object {
        private val TAG = DataProvider::class.java.simpleName

        /**
         * Code for the raw_query path. It is 0, not UriMatcher.NO_MATCH (-1), so a raw URI is told
         * apart from an unknown one.
         */
        private val rawTable = 0

        //
        // Table Uri stems.
        //
        /**
         * Each table follows the same pattern. The bare table path gets a base code, and
         * "table/<number>" gets that base plus 3. For example, customers are 0x40 for the whole
         * table and 0x43 for a single row. Every code in this block must be unique, because
         * match() hands back only the code.
         * match() returns NO_MATCH (-1) for any URI no registered pattern fits, so none of the
         * codes below may be -1.
         */
        private var customersTable = 0x40
        private var customersTable_id = 0x43

        private var contactsTable = 0x80
        private var contactsTable_id = 0x83

        private var activitiesTable = 0xc0
        private var activitiesTable_id = 0xc3

        private var productsTable = 0x100
        private var productsTable_id = 0x103

        private var documentsTable = 0x180
        private var documentsTable_id = 0x183
        /**
         * Join codes take the base plus 4, one above the item code: documents use 0x180, their
         * item code 0x183 and their join code 0x184.
         */
        private var documentsTable_join_relation = 0x184

        private var productsCategoryTable = 0x3e8
        private var productsCategoryTable_id = 0x3eb

        private var merchandisingTable = 0x44c
        private var merchandisingTable_id = 0x44f

        private var merchandisingProductsTable = 0x578
        private var merchandisingProductsTable_id = 0x57b

        private var merchandisingProductAnswersTable = 0x4b0
        private var merchandisingProductAnswersTable_id = 0x4b3

        private var questionnaireTable = 0x5dc
        private var questionnaireTable_id = 0x5df
        /**
         * The questionnaire join follows the same base-plus-4 rule: 0x5dc, 0x5df and 0x5e0.
         */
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

        private var customerInventoryTable = 0x992
        private var customerInventoryTable_id = 0x995

        private var autoCompleteTable = 0x9c4
        private var autoCompleteTable_id = 0x9c7

        private var customerRelationTable = 0xa8c
        private var customerRelationTable_id = 0xa8f

        /**
         * The only match code with a public getter, so code outside the class can read it; the
         * setter stays private.
         */
        var messageTable = 0xaf0
            private set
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

        //
        // Database view Uri stems.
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
         * Serves both as the main helper's file name through getMainDbPath and as the anchor for
         * finding the databases directory in listCreatedDbs.
         */
        var DATABASE_NAME = "mobilesalesman.db"
            private set
        var DATABASE_FILE_EXT = ".db"
            private set
        /**
         * Schema version shared by DatabaseHelper and every DatabaseHelperEx. The 0 here is
         * replaced in the init block before any helper reads it. Raising the value makes
         * SQLiteOpenHelper call onUpgrade the next time each database file is opened.
         */
        private var DATABASE_VERSION = 0

        // Constants found in Provider's URI.
        // path - interface to all DB tables / view / virtual tables
        private lateinit var TABLE_RAW: String
        // table / URI type / MIME type
        private lateinit var RAW_CONTENT_TYPE: String
        /**
         * Callers query this URI with the full SQL text in selection; see the raw branch of query.
         */
        val RAW_CONTENT_URI: Uri

        /**
         * Built once in the init block. match() returns the code registered for a URI's path, or
         * NO_MATCH.
         */
        private val sUriMatcher: UriMatcher

        /**
         * Set by onCreate to the provider the system created.
         */
        private var mDataProviderSingleton: DataProvider? = null
        /**
         * Returns that provider. If called before onCreate, it instead caches a bare
         * DataProvider() whose helper map is null. Every helper lookup on that object throws until
         * onCreate overwrites the field with the real provider.
         */
        fun getInstance(): DataProvider {
            if (mDataProviderSingleton == null) {
                mDataProviderSingleton = DataProvider()
            }

            return mDataProviderSingleton!!
        }

        /**
         * Each read goes through getInstance and the debt helper and returns that helper's
         * writable database. SQLiteOpenHelper hands back the same open object on repeated calls,
         * so callers need not cache it.
         */
        val debtsDb: SQLiteDatabase
            get() {
                val dbHelper = DataProvider.getInstance().getDbHelper(debtTable);
                return dbHelper!!.writableDatabase;
            }

        /**
         * Same as debtsDb, for the helper onCreate registers under customerInventoryTable.
         */
        val inventoryDb: SQLiteDatabase
            get() {
                val dbHelper = DataProvider.getInstance().getDbHelper(customerInventoryTable);
                return dbHelper!!.writableDatabase;
            }

        /**
         * Works only after a DatabaseHelperEx with dbType activitiesView has been passed to
         * addDbHelper. onCreate registers only the debt and inventory helpers, so otherwise the !!
         * throws NullPointerException. The same precondition holds for customerHistoryViewDb and
         * ordersViewDb below.
         */
        val activitiesViewDb: SQLiteDatabase
            get() {
                val dbHelper = DataProvider.getInstance().getDbHelper(activitiesView)
                return dbHelper!!.writableDatabase
            }

        val customerHistoryViewDb: SQLiteDatabase
            get() {
                val dbHelper = DataProvider.getInstance().getDbHelper(customerHistoryView);
                return dbHelper!!.writableDatabase;
            }

        val ordersViewDb: SQLiteDatabase
            get() {
                val dbHelper = DataProvider.getInstance().getDbHelper(ordersView);
                return dbHelper!!.writableDatabase;
            }

        /**
         * Returns the absolute path of the main database file in the app's databases directory.
         * SQLiteOpenHelper accepts an absolute path as its name, so DatabaseHelper opens exactly
         * this file.
         */
        fun getMainDbPath(ctx: Context): String {
            val dbFile = ctx.getDatabasePath(DATABASE_NAME)
            return dbFile.getAbsolutePath();
        }

        // Logs every database attached to the given connection and returns how many there are
        fun listAttachedDbs(db: SQLiteDatabase): Int {
            val attachedDbCursor = db.rawQuery("PRAGMA database_list;", null)
            var res = ""
            var ixx = 0
            while (attachedDbCursor.moveToNext()) {
                val ress = attachedDbCursor.getString(0) + " / " + attachedDbCursor.getString(1) + " / " + attachedDbCursor.getString(2)
                AppLog.fd(TAG, "ATTACHED DB? $ress")
                res = "$res\n $ress"
                ixx++
            }
            attachedDbCursor.close()
            res = "$res;"

            return ixx
        }

        // Logs the names of all files in the databases directory
        fun listCreatedDbs(ctx: Context) {
            val dbFile = ctx.getDatabasePath(DATABASE_NAME)
            val pp = dbFile.parentFile
            val parentPath = pp.path
            // Lists every entry in the directory holding the main database, so the debt helper's
            // file and any journal files present appear as well.
            val files = File(parentPath).listFiles()
            var res = ""
            for (ff in files) {
                AppLog.fd(TAG, "DB FILE? " + ff.name)
                res = "$res\n ${ff.name}"
            }
            res = "$res;"

        }

        /**
         * Needs the provider's onCreate to have registered the debt helper. Opening the main
         * database through getDataBaseAccess may itself run DatabaseHelper.onCreate or onUpgrade
         * first.
         */
        fun attachAllDbs(ctx: Context) {
            val dbHelper = DataProvider.getInstance().getDbHelper(debtTable);
            // Attaching runs through the debtTable helper, onto the connection of the shared
            // DatabaseHelper.
            dbHelper!!.onAttach(getDataBaseAccess(ctx));
        }

        fun getDataBaseAccess(_context: Context): SQLiteDatabase {
            // Uses the shared DatabaseHelper from getInstance, like recreateDatabase.
            val mDatabaseHelper = DatabaseHelper.getInstance(_context)
            val mDatabase = mDatabaseHelper.writableDatabase
            return mDatabase
        }

        /**
         * Wipes and rebuilds the main schema on the shared helper. dropDB2 drops the views and
         * tables, then onCreate(null) fetches the writable database itself and creates everything
         * again. All rows in those tables are lost, while the debt database file is untouched. The
         * stored schema version is not changed, so no onUpgrade follows.
         */
        fun recreateDatabase(context: Context) {
            AppLog.fd(TAG, "recreateDatabase+++")
            val h = DatabaseHelper.getInstance(context)
            h.dropDB2()
            h.onCreate(null)
            AppLog.fd(TAG, "recreateDatabase---")
        }

        /**
         * Repeats the initial values of the match codes and database settings, then registers
         * every path with the matcher. Each table gets its bare name and name/#, and the two join
         * paths put JOIN_RELATION before the number. Adding a table needs a code pair here plus
         * branches in query, insert, update, delete and getType.
         */
        init {
            DATABASE_NAME = "mobilesalesman.db"
            DATABASE_VERSION = 311
            TABLE_RAW = "raw_query"
            // MIME type for the raw URI, returned by getType. It uses the directory prefix because
            // a raw query can return many rows.
            RAW_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.${DbModel.AUTHORITY}.${TABLE_RAW}"
            RAW_CONTENT_URI = Uri.parse("content://${DbModel.AUTHORITY}/$TABLE_RAW")
            // NO_MATCH (-1) is what match() returns for a URI no pattern fits, and each method
            // here turns that into an exception.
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
            // '#' in a pattern matches one path segment made only of digits, so <table>/abc gives
            // NO_MATCH rather than an item code.
            sUriMatcher.addURI(DbModel.AUTHORITY, TABLE_RAW, rawTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, MSMCustomer.TABLE_NAME, customersTable)
            sUriMatcher.addURI(DbModel.AUTHORITY, "${MSMCustomer.TABLE_NAME}/#", customersTable_id)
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
            // Matches <documents table>/<JOIN_RELATION>/<digits>; query reads the digits as path
            // segment 2.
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

    /**
     * SQLiteOpenHelper for a separate database file per dbType, named by getDbName and versioned
     * with the shared DATABASE_VERSION. It keeps the match code as dbType, so the provider's map
     * and its own create, drop and attach steps can tell the debt database from the others. Only
     * the debt type gets tables, drops and an attach script here.
     */
    class DatabaseHelperEx(private val mContext: Context, dbType: Int) : SQLiteOpenHelper(mContext, getDbName(dbType), null, DATABASE_VERSION) {
        /**
         * The URI match code the helper was built for. It is both the helper's key in the
         * provider's map and the switch for its create, drop and attach steps.
         */
        val dbType: Int = dbType

        companion object {
            private val TAG = DatabaseHelperEx::class.java!!.getSimpleName()

            /**
             * Maps the debt, inventory and three view codes to their model's DB_NAME; any other
             * code leaves the initial value unchanged. getDbName runs while the superclass
             * constructor arguments are built, so it can use only its parameter, not instance
             * state.
             */
            fun getDbName(dbType: Int): String {
                var r_value = ""

                if (dbType == debtTable) {
                    r_value = MSMDebtItem.DB_NAME
                } else if (dbType == customerInventoryTable) {
                    r_value = MSMInventory.DB_NAME
                } else if (dbType == activitiesView) {
                    r_value = ActivitiesView.DB_NAME
                } else if (dbType == customerHistoryView) {
                    r_value = CustomerHistoryView.DB_NAME
                } else if (dbType == ordersView) {
                    r_value = OrdersView.DB_NAME
                }

                return r_value
            }
        }

        override fun onConfigure(db: SQLiteDatabase) {
        }

        /**
         * SQLiteOpenHelper calls this with the open database the first time a file without a
         * stored version is opened. A null argument makes it fetch writableDatabase itself. For
         * the debt type it creates the main and log tables; the other types create nothing here.
         * Any exception is logged and not rethrown, so the open still completes.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            AppLog.fd(TAG, "onCreate+++")
            var db = db
            try {
                db = if (db == null) this.writableDatabase else db

                if(dbType == debtTable) {
                    MSMDebtItem.getCreatedScriptMainTable(db!!)
                    MSMDebtItem.getCreatedScriptLogTable(db)
                } else if (dbType == activitiesView) {
                } else if (dbType == ordersView) {
                }
            }catch (e: Exception) {
                AppLog.fd(TAG, "onCreate Err: "+e.message)
            }

            AppLog.fd(TAG, "onCreate---")
        }

        /**
         * Runs the debt model's attach script on the given main-database connection, passing the
         * context this helper was built with; other dbTypes do nothing. Errors are logged and not
         * rethrown, so callers cannot tell from here whether the attach took effect.
         */
        fun onAttach(mainDB: SQLiteDatabase) {
            AppLog.fd(TAG, "onAttach+++")
            AppLog.d(TAG+">>onAttach+++")
            try {
                if(dbType == debtTable) {
                    MSMDebtItem.getAttachScript(mainDB, mContext)
                }
            }catch (e: Exception) {
                AppLog.fd(TAG, "onAttach Err: "+e.message)
                AppLog.d(TAG+">>onAttach Err: "+e.message)
            }

            AppLog.fd(TAG, "onAttach---")
            AppLog.d(TAG+">>onAttach---")
        }

        /**
         * On a version increase the debt tables are dropped and created again, so all stored debt
         * rows are lost. Other dbTypes have no tables to drop or create.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
            AppLog.fd(TAG, "onUpgrade+++")
            AppLog.d(TAG+">>onUpgrade+++")
            if (oldV < newV) {
                dropDB(db)
                onCreate(db)
            }

            AppLog.fd(TAG, "onUpgrade---")
            AppLog.d(TAG+">>onUpgrade---")
        }

        /**
         * Uses the given connection, or the helper's writable one when null. Drop errors are
         * logged and not rethrown, so onUpgrade still continues into onCreate.
         */
        private fun dropDB(db: SQLiteDatabase?) {
            AppLog.fd(TAG, "dropDB+++")
            var db = db
            db = if (db == null) this.writableDatabase else db
            try {
                if(dbType == debtTable) {
                    MSMDebtItem.getDropScriptMainTable(db!!)
                    MSMDebtItem.getDropScriptLogTable(db)
                }
            }catch (e: Exception) {
                AppLog.fd(TAG, "dropDB Err: "+e.message)
            }
            AppLog.fd(TAG, "dropDB---")
        }
    }

    /**
     * Helper for the main database file at getMainDbPath, using the shared version. getInstance
     * keeps one instance per process, and the provider, getDataBaseAccess and recreateDatabase all
     * use it.
     */
    class DatabaseHelper(private val mContext: Context) : SQLiteOpenHelper(mContext, getMainDbPath(mContext), null, DATABASE_VERSION) {

        init {
            AppLog.fd(TAG, "DatabaseHelper")
        }

        companion object {
            private val TAG = DatabaseHelper::class.java.getSimpleName()

            private var mInstance: DatabaseHelper? = null

            // Getting instance of Created SQLite3 Database
            fun getInstance(ctx: Context?): DatabaseHelper {
                // Use the application context, which will ensure that you
                // don't accidentally leak an Activity's context.
                if (mInstance == null) {
                    // Only the first call reads ctx, and ctx must not be null then, or the !!
                    // throws. Later calls return the cached helper and ignore their argument. The
                    // application context keeps the helper from holding on to an Activity.
                    mInstance = DatabaseHelper(ctx!!.getApplicationContext())
                }
                return mInstance!!
            }
        }

        /**
         * Builds the whole main schema in three passes: tables first, then indexes, then views,
         * because indexes and views refer to tables that must already exist. SQLiteOpenHelper
         * calls this for a new file; the drop-and-rebuild upgrade and recreateDatabase call it
         * directly.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            AppLog.fd(TAG, "onCreate+++")
            // A null argument, as passed by recreateDatabase, is replaced by the helper's writable
            // database.
            val db = if (db == null) this.writableDatabase else db
            MSMCustomer.getCreatedScript(db!!)
            MSMContact.getCreatedScript(db)
            MSMActivity.getCreatedScript(db)
            MSMProduct.getCreatedScript(db)
            MSMDocument.getCreatedScript(db)
            MSMProductCategory.getCreatedScript(db)
            MSMCompetitor.getCreatedScript(db)
            MSMProductTags.getCreatedScript(db)
            MSMMerchandising.getCreatedScript(db)
            MSMMerchandisingProduct.getCreatedScript(db)
            MSMMerchandisingAnswer.getCreatedScript(db)
            MSMQuestionnaire.getCreatedScript(db)
            MSMQuestionnaireQuestion.getCreatedScript(db)
            MSMQuestionnaireQuestionAnswer.getCreatedScript(db)
            MSMQuestionnaireReport.getCreatedScript(db)
            MSMQuestionnaireReportAnswer.getCreatedScript(db)
            MSMPricebook.getCreatedScript(db)
            MSMPricebookProduct.getCreatedScript(db)
            MSMCustomerPricebook.getCreatedScript(db)
            MSMReportResend.getCreatedScript(db)
            MSMEquipment.getCreatedScript(db)
            MSMInventory.getCreatedScript(db)
            MSMWarehouseProductInfo.getCreatedScript(db)
            MSMAutoComplete.getCreatedScript(db)
            MSMClassificators.getCreatedScript(db)
            MSMCustomerRelation.getCreatedScript(db)
            MSMMessage.getCreatedScript(db)
            MSMOrder.getCreatedScript(db)
            MSMOrderProduct.getCreatedScript(db)
            MSMDiscount.getCreatedScript(db)
            MSMLocationLog.getCreatedScript(db)
            MSMCustomerTurnovers.getCreatedScript(db)
            MSMUser.getCreatedScript(db)
            MSMSalesmanStatistics.getCreatedScript(db)

            // ActivityHistoryView is created here with the tables through getCreatedScript, not
            // with the other views through getViewScript; the drop methods remove it with DROP
            // TABLE.
            ActivityHistoryView.getCreatedScript(db)

            // Indexes are created only after every table exists.
            MSMActivity.getIndexScript(db)
            MSMCustomer.getIndexScript(db)
            MSMContact.getIndexScript(db)
            MSMProduct.getIndexScript(db)
            MSMProductTags.getIndexScript(db)
            MSMDocument.indexScript
            MSMProductCategory.getIndexScript(db)
            MSMMerchandising.getIndexScript(db)
            MSMMerchandisingProduct.getIndexScript(db)
            MSMQuestionnaire.getIndexScript()
            MSMQuestionnaireQuestion.getIndexScript(db)
            MSMQuestionnaireQuestionAnswer.getIndexScript(db)
            MSMQuestionnaireReport.getIndexScript(db)
            MSMQuestionnaireReportAnswer.getIndexScript()
            MSMPricebook.getIndexScript(db)
            MSMPricebookProduct.getIndexScript(db)
            MSMCustomerPricebook.getIndexScript(db)
            MSMReportResend.getIndexScript()
            MSMEquipment.getIndexScript(db)
            MSMInventory.getIndexScript(db)
            MSMWarehouseProductInfo.getIndexScript(db)
            MSMAutoComplete.getIndexScript()
            MSMClassificators.getIndexScript()
            MSMCustomerRelation.getIndexScript()
            MSMMessage.getIndexScript()
            MSMOrder.getIndexScript(db)
            MSMOrderProduct.getIndexScript(db)
            MSMDiscount.getIndexScript(db)
            MSMLocationLog.getIndexScript()
            MSMCustomerTurnovers.getIndexScript(db)
            MSMSalesmanStatistics.getIndexScript()

            // Views come last because they select from the tables created above.
            CustomersView.getViewScript(db)
            ActivitiesView.getViewScript(db)
            OrdersView.getViewScript(db)
            CustomerHistoryView.getViewScript(db)
            PricebookProductView.getViewScript(db)
            PricebooksCustomerView.getViewScript(db)

            AppLog.fd(TAG, "onCreate---")
        }

        /**
         * When the stored version is below the new one, every main table and view is dropped and
         * rebuilt, and their rows are discarded. Otherwise a chain of threshold blocks patches the
         * schema in place, each running when oldVersion is at or below its number. For example, a
         * database at 256 would run the blocks for 256, 257, 258 and every later threshold but
         * skip those for 244 and below. Either way, the debt database is attached to this
         * connection at the end.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            AppLog.fd(TAG, "onUpgrade+++")
            AppLog.d("upgrading from:" + oldVersion + " to:" + newVersion)
            if (oldVersion < newVersion) {
                dropDB(db)
                onCreate(db)
            } else {

                // Each statement sits in its own try, so one failure, such as an ALTER TABLE for a
                // column that already exists, is logged and the remaining steps still run.
                if (oldVersion <= 235) {
                    try {
                        // The index is dropped under the name held in the CUSTOMER_ID column
                        // constant before the customer table and index scripts run again.
                        db.execSQL("DROP INDEX " + MSMCustomer.Columns.CUSTOMER_ID)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        MSMCustomer.getCreatedScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        MSMCustomer.getIndexScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.FACTUAL_TURNOVER + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.REGISTRATION_NO + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 237) {
                    try {
                        MSMCustomerTurnovers.getCreatedScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        MSMCustomerTurnovers.getIndexScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.TURNOVER_DELTA_YY + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMQuestionnaireReportAnswer.TABLE_NAME + " ADD COLUMN " + MSMQuestionnaireReportAnswer.Columns.CUSTOMER_ID + " TEXT")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 239) {
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.LOCATION_LAT + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.LOCATION_LONG + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        db.execSQL("DROP INDEX " + MSMMerchandising.Columns.MERCHANDISING_ID)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        MSMMerchandising.getCreatedScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 243) {
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.WORK_TIME + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.POSTPONE + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.PAYMENT_METHOD + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.ORDER_SUBMIT_FORM + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                    }
                    try {
                        db.execSQL("ALTER TABLE ${MSMCustomer.TABLE_NAME} ADD COLUMN ${MSMCustomer.Columns.TYPE} TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {}
                }

                if (oldVersion <= 244) {
                    try {
                        MSMUser.getCreatedScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        MSMUser.getIndexScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 256) {
                    try {
                        // Existing order rows get 0 from the column default, so code reading
                        // IS_PAID never sees NULL for them.
                        db.execSQL("ALTER TABLE " + MSMOrder.TABLE_NAME.toString() + " ADD COLUMN " + MSMOrder.Columns.IS_PAID + " INTEGER DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        db.execSQL("ALTER TABLE " + MSMOrderProduct.TABLE_NAME.toString() + " ADD COLUMN " + MSMOrderProduct.Columns.DISCOUNT_EXCEEDED + " INTEGER DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.TURNOVER_MM + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.TURNOVER_YY + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMQuestionnaire.TABLE_NAME.toString() + " ADD COLUMN " + MSMQuestionnaire.Columns.SEQ_NO + " TEXT DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.OVERDUE_DEBT + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.TWO_WEEK_DEBT + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.MONTH_DEBT + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.MORE_THAN_MONTH_DEBT + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        MSMSalesmanStatistics.getCreatedScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        MSMSalesmanStatistics.getIndexScript()
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMPricebookProduct.TABLE_NAME.toString() + " ADD COLUMN " + MSMPricebookProduct.Columns.MAX_DISCOUNT + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 257) {
                    try {
                        db.execSQL("ALTER TABLE " + MSMSalesmanStatistics.TABLE_NAME.toString() + " ADD COLUMN " + MSMSalesmanStatistics.Columns.TURNOVER_DELTA_MM + " REAL DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMSalesmanStatistics.TABLE_NAME.toString() + " ADD COLUMN " + MSMSalesmanStatistics.Columns.TURNOVER_DELTA_YY + " REAL DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMSalesmanStatistics.TABLE_NAME.toString() + " ADD COLUMN " + MSMSalesmanStatistics.Columns.VISITS_DELTA_MM + " REAL DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMSalesmanStatistics.TABLE_NAME.toString() + " ADD COLUMN " + MSMSalesmanStatistics.Columns.VISITS_DELTA_YY + " REAL DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 258) {
                    try {
                        // Rows already present get USER_ID -1 from the column default.
                        db.execSQL("ALTER TABLE " + MSMSalesmanStatistics.TABLE_NAME.toString() + " ADD COLUMN " + MSMSalesmanStatistics.Columns.USER_ID + " INTEGER DEFAULT -1")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 260) {
                    try {
                        // Drops a table stored under either the literal activities_history_view
                        // name or the current ActivityHistoryView name, then recreates the latter.
                        db.execSQL("DROP TABLE IF EXISTS activities_history_view")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("DROP TABLE IF EXISTS ${ActivityHistoryView.TABLE_NAME}")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        ActivityHistoryView.getCreatedScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 261) {
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME.toString() + " ADD COLUMN " + MSMProduct.Columns.IS_PRODUCT_NEW + " INTEGER DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMPricebookProduct.TABLE_NAME.toString() + " ADD COLUMN " + MSMPricebookProduct.Columns.TAGS + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 262) {
                    try {
                        MSMContact.getIndexScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        MSMEquipment.getIndexScript(db)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME.toString() + " ADD COLUMN " + MSMCustomer.Columns.IS_SYSTEMIC + " INTEGER DEFAULT 0")
                    } catch (ignore: Exception) {
                        AppLog.e(ignore)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMOrder.TABLE_NAME.toString() + " ADD COLUMN " + MSMOrder.Columns.PAY_DUE_DATE + " TEXT DEFAULT NULL")
                    } catch (ignore: Exception) {
                        AppLog.e(ignore)
                    }
                }

                if (oldVersion <= 265) {
                    try {
                        db.execSQL("ALTER TABLE " + MSMPricebookProduct.TABLE_NAME.toString() + " ADD COLUMN " + MSMPricebookProduct.Columns.STOCK + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 266) {
                    try {
                        // Orders with an empty or NULL ORDER_TYPE are given the value of
                        // MSMOrder.Types.ORDER, which is pasted between single quotes as a
                        // literal.
                        db.execSQL("UPDATE " + MSMOrder.TABLE_NAME + " SET " + MSMOrder.Columns.ORDER_TYPE + " = '" + MSMOrder.Types.ORDER + "' WHERE " + MSMOrder.Columns.ORDER_TYPE + " =''" +
                                " OR " + MSMOrder.Columns.ORDER_TYPE + " IS NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 271) {
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME + " ADD COLUMN " + MSMCustomer.Columns.PAYMENT_DEFERRAL_TERM + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME + " ADD COLUMN " + MSMProduct.Columns.QUANTITY_BLOCK + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME + " ADD COLUMN " + MSMProduct.Columns.QUANTITY_BOX + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME + " ADD COLUMN " + MSMProduct.Columns.QUANTITY_ROW + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME + " ADD COLUMN " + MSMProduct.Columns.QUANTITY_PALLET + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME + " ADD COLUMN " + MSMProduct.Columns.COUNTRY_OF_ORIGIN + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME + " ADD COLUMN " + MSMProduct.Columns.SUPPLIER + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME + " ADD COLUMN " + MSMProduct.Columns.PRODUCT_MANAGER + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMCustomer.TABLE_NAME + " ADD COLUMN " + MSMCustomer.Columns.LAST_PAYMENT_AMOUNT + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE " + MSMProduct.TABLE_NAME + " ADD COLUMN " + MSMProduct.Columns.UNITS_IN_PACK + " TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 272) {
                    try {
                        db.execSQL("ALTER TABLE ${MSMDocument.TABLE_NAME} ADD COLUMN ${MSMDocument.Columns.HAS_CRM_ID} INTEGER DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 273) {
                    try {
                        db.execSQL("ALTER TABLE ${MSMOrderProduct.TABLE_NAME} ADD COLUMN ${MSMOrderProduct.Columns.CLOSEOUT_GOOD} INTEGER DEFAULT 0")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 275) {
                    try {
                        db.execSQL("ALTER TABLE ${MSMDiscount.TABLE_NAME} ADD COLUMN ${MSMDiscount.Columns.COMMENT} TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 277) {
                    try {
                        db.execSQL("ALTER TABLE ${MSMCustomer.TABLE_NAME} ADD COLUMN ${MSMCustomer.Columns.DEBT_AGE_DAYS} TEXT DEFAULT NULL")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE ${MSMOrderProduct.TABLE_NAME} ADD COLUMN ${MSMOrderProduct.Columns.PRICEBOOK_ID} INTEGER")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }


                // Tests newVersion rather than oldVersion, so these merchandising columns are
                // added only when the upgrade targets exactly 278.
                if (newVersion == 278) {
                    try {
                        db.execSQL("ALTER TABLE ${MSMMerchandisingAnswer.TABLE_NAME} ADD COLUMN ${MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID} TEXT")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE ${MSMMerchandisingProduct.TABLE_NAME} ADD COLUMN ${MSMMerchandisingProduct.Columns.MERCHANDISING_PRODUCT_ID} TEXT")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                    try {
                        db.execSQL("ALTER TABLE ${MSMMerchandisingProduct.TABLE_NAME} ADD COLUMN ${MSMMerchandisingProduct.Columns.MERCHANDISING_ID} TEXT")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                // Views are dropped and rebuilt on every in-place upgrade regardless of version,
                // so their definitions see the columns just added to the tables.
                db.execSQL("DROP VIEW IF EXISTS ${CustomersView.TABLE_NAME}")
                CustomersView.getViewScript(db)

                db.execSQL("DROP VIEW IF EXISTS ${ActivitiesView.TABLE_NAME}")
                ActivitiesView.getViewScript(db)

                db.execSQL("DROP VIEW IF EXISTS ${OrdersView.TABLE_NAME}")
                OrdersView.getViewScript(db)

                db.execSQL("DROP VIEW IF EXISTS ${CustomerHistoryView.TABLE_NAME}")
                CustomerHistoryView.getViewScript(db)

                db.execSQL("DROP VIEW IF EXISTS ${PricebookProductView.TABLE_NAME}")
                PricebookProductView.getViewScript(db)

                db.execSQL("DROP VIEW IF EXISTS ${PricebooksCustomerView.TABLE_NAME}")
                PricebooksCustomerView.getViewScript(db)
            }

            // Lists the created and attached databases before and after attaching, so the log
            // shows what the attach step changed.
            listCreatedDbs(mContext)
            listAttachedDbs(db)
            // Attaching needs the provider's helper map. If this upgrade runs before
            // DataProvider.onCreate has registered the debt helper, getInstance returns a provider
            // without it and the !! throws NullPointerException.
            DataProvider.getInstance().getDbHelper(debtTable)!!.onAttach(db)
            listCreatedDbs(mContext)
            listAttachedDbs(db)

            AppLog.fd(TAG, "onUpgrade---");
        }

        /**
         * Drops views before tables, using the given connection or the writable one when null.
         * Thanks to IF EXISTS, each statement does nothing for an object that is already gone.
         */
        fun dropDB(db: SQLiteDatabase?) {
            AppLog.fd(TAG, "dropDB+++")
            val database = db ?: writableDatabase!!

            database.execSQL("DROP VIEW IF EXISTS " + CustomersView.TABLE_NAME)
            database.execSQL("DROP VIEW IF EXISTS " + ActivitiesView.TABLE_NAME)
            database.execSQL("DROP VIEW IF EXISTS " + OrdersView.TABLE_NAME)
            database.execSQL("DROP VIEW IF EXISTS " + CustomerHistoryView.TABLE_NAME)
            database.execSQL("DROP VIEW IF EXISTS " + PricebookProductView.TABLE_NAME)
            database.execSQL("DROP VIEW IF EXISTS " + PricebooksCustomerView.TABLE_NAME)

            database.execSQL("DROP TABLE IF EXISTS " + MSMCustomer.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMContact.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMActivity.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMProduct.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMDocument.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMProductCategory.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMMerchandising.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMMerchandisingProduct.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMMerchandisingAnswer.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaire.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireQuestion.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireQuestionAnswer.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireReport.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireReportAnswer.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMPricebook.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMPricebookProduct.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMCustomerPricebook.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMReportResend.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMEquipment.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMInventory.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMWarehouseProductInfo.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMCustomerRelation.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMMessage.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMOrder.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMOrderProduct.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMDiscount.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMLocationLog.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMCustomerTurnovers.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMUser.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + ActivityHistoryView.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMCompetitor.TABLE_NAME)
            database.execSQL("DROP TABLE IF EXISTS " + MSMProductTags.TABLE_NAME)

            AppLog.fd(TAG, "dropDB---")
        }

        /**
         * Drops like dropDB but always on writableDatabase; recreateDatabase calls it just before
         * onCreate(null).
         */
        fun dropDB2() {
            AppLog.fd(TAG, "dropDB2+++")
            val db = writableDatabase

            db.execSQL("DROP VIEW IF EXISTS " + CustomersView.TABLE_NAME)
            db.execSQL("DROP VIEW IF EXISTS " + ActivitiesView.TABLE_NAME)
            db.execSQL("DROP VIEW IF EXISTS " + OrdersView.TABLE_NAME)
            db.execSQL("DROP VIEW IF EXISTS " + CustomerHistoryView.TABLE_NAME)
            db.execSQL("DROP VIEW IF EXISTS " + PricebookProductView.TABLE_NAME)
            db.execSQL("DROP VIEW IF EXISTS " + PricebooksCustomerView.TABLE_NAME)

            db.execSQL("DROP TABLE IF EXISTS " + MSMCustomer.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMContact.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMActivity.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMProduct.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMDocument.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMProductCategory.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMMerchandising.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMMerchandisingProduct.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMMerchandisingAnswer.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaire.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireQuestion.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireQuestionAnswer.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireReport.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireReportAnswer.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMPricebook.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMPricebookProduct.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMCustomerPricebook.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMReportResend.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMEquipment.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMInventory.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMWarehouseProductInfo.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMCustomerRelation.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMMessage.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMOrder.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMOrderProduct.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMDiscount.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMLocationLog.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMCustomerTurnovers.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + ActivityHistoryView.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMAutoComplete.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMCompetitor.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMProductTags.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMClassificators.TABLE_NAME)
            MSMUser.dropIndex(db)

            AppLog.fd(TAG, "dropDB2---")
        }

        // Runs a raw query; slot 0 holds the result cursor (if any rows), slot 1 a status message cursor
        fun getData(Query: String): ArrayList<Cursor?> {
            AppLog.fd(TAG, "getData+++")
            val db = writableDatabase

            // Slot 1 uses a one-column MatrixCursor holding either the text Success or the
            // exception message.
            val er = arrayOf("mesage")
            val alc = ArrayList<Cursor?>(2)
            val c2 = MatrixCursor(er)

            // Both slots are filled with null first, so the indexed assignments below have
            // positions to replace.
            alc.add(null)
            alc.add(null)
            try {
                // The query text is run as given, with no bound arguments.
                val c1 = db.rawQuery(Query, null)
                val rw =arrayOf<Any>("Success")
                c2.addRow(rw)
                alc[1] = c2
                // A non-empty result is returned positioned on its first row, and the caller must
                // close it. An empty result is closed here and slot 0 stays null.
                if (c1 != null && c1.count > 0) {
                    alc[0] = c1
                    c1.moveToFirst()

                    AppLog.fd(TAG, "getData1---")

                    return alc
                }

                c1?.close()
                AppLog.fd(TAG, "getData2---")

                return alc
            } catch (sqlEx: SQLException) {
                AppLog.d("printing exception: " + sqlEx.message)

                val rw =arrayOf<Any>("" + sqlEx.message)
                c2.addRow(rw)
                alc[1] = c2

                AppLog.fd(TAG, "getData3--- er[" + sqlEx.message + "]")

                return alc
            } catch (ex: Exception) {
                AppLog.d("printing exception: " + ex.message)

                val rw =arrayOf<Any>("" + ex.message)
                c2.addRow(rw)
                if (alc.size > 1) {
                    alc[1] = c2
                    AppLog.fd(TAG, "getData4--- er[" + ex.message + "]")
                }

                return alc
            }
        } // getData

        override fun onConfigure(db: SQLiteDatabase) {
        } // onconf
    }
}// end DataProvider class
