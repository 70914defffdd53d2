package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.ActivityHistoryView
import lt.cyvania.mobilesalesman.data.models.CustomerHistoryView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMContact
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMCustomerTurnovers
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.data.models.MSMSalesmanStatistics
import lt.cyvania.mobilesalesman.data.models.MSMUser
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.models.PricebooksCustomerView
import lt.cyvania.utils.AppLog

// This file holds one part of the DataProvider class: its nested DatabaseHelper,
// with the helper's companion lookup and the upgrade routine for the database schema.
// Members used here, declared in other parts of the class:
//   override fun onCreate(db: SQLiteDatabase?)
//   fun dropDB(db: SQLiteDatabase?)
//   companion object (DataProvider)
class DataProvider: ContentProvider() {

    class DatabaseHelper constructor(private val mContext: Context) : SQLiteOpenHelper(mContext, null, null, DB_VERSION) {

        /**
         * Runs both migration paths, then re-attaches the other database files through mContext.
         * Those steps run whichever branch was taken, so every upgrade ends with the attach step.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            AppLog.fd(TAG, "onUpgrade+++")
            AppLog.d("upgrading from:" + oldVersion + " to:" + newVersion)
            // Whenever the stored version is lower than the target, local data is wiped and
            // rebuilt from onCreate. The stepwise blocks below run only when oldVersion is not
            // below newVersion.
            if (oldVersion < newVersion) {
                dropDB(db)
                onCreate(db)
            } else {

                // The blocks are separate ifs, not else-ifs, so they add up. A database at 240
                // runs every block from 243 onward, in source order. New steps go at the bottom
                // under a higher threshold.
                if (oldVersion <= 235) {
                    // Every statement has its own try so one failure does not skip the rest. For
                    // example, SQLite rejects ADD COLUMN for a column that already exists; that
                    // error is logged and the next step still runs.
                    try {
                        // The index is dropped by the name held in CUSTOMER_ID, before
                        // getIndexScript builds it again. DROP INDEX without IF EXISTS throws when
                        // no such index exists, and that case is caught.
                        db.execSQL("DROP INDEX " + MSMCustomer.Columns.CUSTOMER_ID)
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }

                    try {
                        // Table creation comes before the ALTERs that follow. If it fails, the
                        // error is logged and the ALTERs still run against whatever table exists.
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
                        // From here to the end of this block, failures are caught but not logged.
                        // A column that already exists leaves no trace in the log.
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
                        // Existing orders get 0 here, not NULL, so reads of IS_PAID see an integer
                        // on old rows.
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
                        // The column is TEXT with a numeric default. Under SQLite's TEXT affinity,
                        // existing rows hold the text '0'.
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
                        // Creates the statistics table that the 257 and 258 blocks alter. Those
                        // blocks depend on this one running first when the database is older than
                        // 257.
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
                        // Rows that already exist get USER_ID -1 rather than NULL.
                        db.execSQL("ALTER TABLE " + MSMSalesmanStatistics.TABLE_NAME.toString() + " ADD COLUMN " + MSMSalesmanStatistics.Columns.USER_ID + " INTEGER DEFAULT -1")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }

                if (oldVersion <= 260) {
                    try {
                        // The first drop uses a literal table name not held in any model constant.
                        // The second drops the current ActivityHistoryView table, so its rows are
                        // lost before it is created again.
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
                        // Backfills ORDER_TYPE. Rows holding '' or NULL become
                        // MSMOrder.Types.ORDER; rows with any other value are left alone. The
                        // value is spliced between single quotes, so it must not itself contain a
                        // quote.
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
                        // No default is given, so every order product that already exists has NULL
                        // in PRICEBOOK_ID.
                        db.execSQL("ALTER TABLE ${MSMOrderProduct.TABLE_NAME} ADD COLUMN ${MSMOrderProduct.Columns.PRICEBOOK_ID} INTEGER")
                    } catch (ignored: Exception) {
                        AppLog.e(ignored)
                    }
                }


                // This block depends on the target version, not the stored one. It runs on every
                // migration whose newVersion is exactly 278, whatever oldVersion is, and on no
                // migration to any other version.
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

                // Views are dropped and recreated on every stepwise migration, after all table
                // changes, so each view is built against the altered tables. Each drop must come
                // first: CREATE VIEW fails on a name that is already in use.
                db.execSQL("DROP VIEW IF EXISTS ${CustomersView.TABLE_NAME}")
                // Unlike the table steps, the view steps have no catch. A failure here propagates
                // out of onUpgrade, and SQLiteOpenHelper rolls back its upgrade transaction.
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

            // Lists the created and attached databases before and after attachAllDbs, so the log
            // shows what the attach step changed.
            listCreatedDbs(mContext)
            listAttachedDbs(db)
            attachAllDbs(mContext)
            listCreatedDbs(mContext)
            listAttachedDbs(db)

            AppLog.fd(TAG, "onUpgrade---");
        }

        /**
         * Holds one process-wide helper, shared by every caller of getInstance.
         */
        companion object {
            // This TAG can be used for debugging purposes
            protected val TAG = DatabaseHelper::class.java.simpleName

            private var mInstance: DatabaseHelper? = null

            /**
             * Only the first call's ctx is used; later calls return the same instance and ignore
             * ctx. A null ctx throws on the first call only.
             */
            fun getInstance(ctx: Context?): DatabaseHelper {
                // Use the application context, which will ensure that you
                // don't accidentally leak an Activity's context.
                if (mInstance == null) {
                    mInstance = DatabaseHelper(ctx!!.applicationContext)
                }
                return mInstance!!
            }
        }
    }
}
