package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.SQLException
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
import lt.cyvania.mobilesalesman.data.models.MSMUser
import lt.cyvania.mobilesalesman.data.models.MSMWarehouseProductInfo
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.models.PricebooksCustomerView
import lt.cyvania.utils.AppLog

private val TAG: String = DataProvider::class.java.simpleName

class DataProvider : ContentProvider() {

    /**
     * Passing null as the name gives an in-memory database, so every table lives only as long as
     * this helper's connection and is gone after the process dies. Only the single instance from
     * getInstance shares one database; a second helper would see an empty one.
     */
    class DatabaseHelper(mContext: Context) :
        SQLiteOpenHelper(
            mContext,
            null,
            null,
            1
        ) {

        /**
         * When db is null the helper's own writable database is used, which opens it if needed.
         * Every statement uses IF EXISTS, so running this on a schema where some objects were
         * never created does not throw.
         */
        fun dropDB(db: SQLiteDatabase?) {
            AppLog.fd(TAG, "dropDB+++")
            val database = db ?: writableDatabase!!

            // The views are dropped before the tables they read from, so no view is left pointing
            // at a missing table between statements.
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
         * This always works on the helper's own writable database. Unlike dropDB it also drops the
         * MSMAutoComplete and MSMClassificators tables, keeps the MSMUser table and only drops its
         * index through MSMUser.dropIndex.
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
            // This runs after all the drops, with the same connection passed in.
            MSMUser.dropIndex(db)

            AppLog.fd(TAG, "dropDB2---")
        }

        // Runs a raw query; slot 0 holds the result cursor (if any rows), slot 1 a status message cursor
        fun getData(Query: String): ArrayList<Cursor?> {
            AppLog.fd(TAG, "getData+++")
            // The database is opened outside the try, so a failure to open goes to the caller
            // instead of into the status cursor.
            val db = writableDatabase

            val er = arrayOf("mesage")
            val alc = ArrayList<Cursor?>(2)
            val c2 = MatrixCursor(er)

            // The capacity of 2 does not create slots, so both nulls must be added first, or the
            // later alc[0] and alc[1] assignments throw IndexOutOfBoundsException.
            alc.add(null)
            alc.add(null)
            try {
                val c1 = db.rawQuery(Query, null)
                val rw =arrayOf<Any>("Success")
                c2.addRow(rw)
                alc[1] = c2
                if (c1 != null && c1.count > 0) {
                    alc[0] = c1
                    // The returned cursor is already on its first row, so callers can read it
                    // without moving first.
                    c1.moveToFirst()

                    AppLog.fd(TAG, "getData1---")

                    return alc
                }

                AppLog.fd(TAG, "getData2---")

                return alc
            } catch (sqlEx: SQLException) {
                AppLog.d("printing exception: " + sqlEx.message)

                // Concatenating with "" turns a null message into the text "null" rather than
                // failing addRow.
                val rw =arrayOf<Any>("" + sqlEx.message)
                c2.addRow(rw)
                alc[1] = c2

                AppLog.fd(TAG, "getData3--- er[" + sqlEx.message + "]")

                return alc
            } catch (ex: Exception) {
                AppLog.d("printing exception: " + ex.message)

                val rw =arrayOf<Any>("" + ex.message)
                c2.addRow(rw)
                // Both slots exist by this point, so this check always passes and slot 1 always
                // gets the message.
                if (alc.size > 1) {
                    alc[1] = c2
                    AppLog.fd(TAG, "getData4--- er[" + ex.message + "]")
                }

                return alc
            }
        } // getData

        override fun onConfigure(db: SQLiteDatabase) {
        } // onconf

        companion object {
            /**
             * Inside DatabaseHelper this TAG hides the file-level one, so its log lines are tagged
             * with the helper's class name, not DataProvider.
             */
            protected val TAG = DatabaseHelper::class.java.simpleName
            private var mInstance: DatabaseHelper? = null

            // Getting instance of Created SQLite3 Database
            fun getInstance(ctx: Context?): DatabaseHelper {
                // The application context is kept, so the helper holds no Activity. Only the first
                // call needs a non-null ctx: a null there throws, and later calls ignore ctx
                // entirely.
                if (mInstance == null) mInstance = DatabaseHelper(ctx!!.applicationContext)

                return mInstance!!
            }
        } // companion
    } // helper
}
