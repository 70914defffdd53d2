package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.Context
import android.content.OperationApplicationException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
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
import lt.cyvania.utils.AppLog

class DataProvider : ContentProvider() {

    @Throws(OperationApplicationException::class)
    fun applyBatchDebtsDb(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult?> {
        val start = System.currentTimeMillis()
        val db = debtsDb
        db.beginTransaction()
        try {
            val size = operations.size
            val results = arrayOfNulls<ContentProviderResult>(size)
            for (i in 0 until size) {
                // Passing results and i lets an operation resolve back-references to the results
                // of earlier operations in this same batch.
                results[i] = operations[i].apply(this, results, i)
                // When another thread is waiting, this commits the operations applied so far and
                // opens a new transaction, so a later failure rolls back only the work done after
                // the last yield.
                db.yieldIfContendedSafely()
            }
            // This is reached only if every operation applied. An exception skips it, so
            // endTransaction rolls back.
            db.setTransactionSuccessful()
            return results
        } finally {
            // This runs on success and failure alike, so the transaction is never left open.
            db.endTransaction()
            val delta = System.currentTimeMillis() - start
            delta.toString()
        }
    }

    /**
     * Each instance serves one dbType. Its file name comes from getDbName, and every type shares
     * DATABASE_VERSION.
     */
    class DatabaseHelperEx(private val mContext: Context, dbType: Int) : SQLiteOpenHelper(mContext, getDbName(dbType), null, DATABASE_VERSION) {
        val dbType: Int = dbType

        companion object {
            private val TAG = DatabaseHelperEx::class.java!!.getSimpleName()

            /**
             * Types not listed here keep the initial value of r_value.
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

        override fun onCreate(db: SQLiteDatabase?) {
            AppLog.fd(TAG, "onCreate+++")
            var db = db
            try {
                // A null argument falls back to this helper's writable database.
                db = if (db == null) this.writableDatabase else db

                // Only debtTable creates tables here. The activitiesView and ordersView branches
                // create nothing.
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
         * For debtTable, runs MSMDebtItem's attach script against mainDB. Other types do nothing.
         * Failures are logged, not rethrown.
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

        override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
            AppLog.fd(TAG, "onUpgrade+++")
            AppLog.d(TAG+">>onUpgrade+++")
            // Any version increase drops the debt tables and recreates them, so existing rows are
            // discarded. A lower newV is not handled here; SQLiteOpenHelper's default onDowngrade
            // throws.
            if (oldV < newV) {
                // The drop comes first so the create scripts run against a schema without the old
                // tables.
                dropDB(db)
                onCreate(db)
            }

            AppLog.fd(TAG, "onUpgrade---")
            AppLog.d(TAG+">>onUpgrade---")
        }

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

    class DatabaseHelper(private val mContext: Context) : SQLiteOpenHelper(mContext, getMainDbPath(mContext), null, DATABASE_VERSION) {

        init {
            AppLog.fd(TAG, "DatabaseHelper")
        }

        companion object {

            private val TAG = DatabaseHelper::class.java.getSimpleName()

            private var mInstance: DatabaseHelper? = null

            /**
             * This is a lazy singleton held on the application context. ctx must be non-null on
             * the first call, or !! throws. Later calls ignore ctx.
             */
            fun getInstance(ctx: Context?): DatabaseHelper {
                if (mInstance == null) {
                    mInstance = DatabaseHelper(ctx!!.getApplicationContext())
                }
                return mInstance!!
            }
        }

        /**
         * There is no try/catch here, so a failing script makes the open fail. SQLiteOpenHelper
         * then rolls back and leaves the version unset, so onCreate runs again on the next open.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            AppLog.fd(TAG, "onCreate+++")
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

            ActivityHistoryView.getCreatedScript(db)

            // Indexes are built only after every table exists, because an index needs its table.
            MSMActivity.getIndexScript(db)
            MSMCustomer.getIndexScript(db)
            MSMContact.getIndexScript(db)
            MSMProduct.getIndexScript(db)
            MSMProductTags.getIndexScript(db)
            MSMDocument.getIndexScript()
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

            // Views come last, after all tables and indexes. New scripts should go in the matching
            // group.
            CustomersView.getViewScript(db)
            ActivitiesView.getViewScript(db)
            OrdersView.getViewScript(db)
            CustomerHistoryView.getViewScript(db)
            PricebookProductView.getViewScript(db)
            PricebooksCustomerView.getViewScript(db)

            AppLog.fd(TAG, "onCreate---")
        }
    }
}
