package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import lt.cyvania.utils.AppLog
import java.io.File

class DataProvider : ContentProvider() {

    companion object {
        protected val TAG = "e." + DataProvider::class.java.simpleName

        // path - interface to all DB tables / view / virtual tables
        var TABLE_RAW = "table_crushnews"
            private set

        // table / URI type / MIME type
        var RAW_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lt.cyvania.raw"
            private set

        /**
         * Built once when the companion initializes, so the path segment is fixed to the TABLE_RAW
         * value at that moment, e.g. "path_table_crushnews".
         */
        val RAW_CONTENT_URI = Uri.parse("content://lt.cyvania.mobilesalesman.datacontentprovider/path_$TABLE_RAW")

        private var customerInventoryTable = 6

        var messageTable = 10
            private set

        var debtTable = 20
            private set

        var debtTable_id = 30
            private set

        var activitiesView = 50
            private set

        private var ordersView = 204

        private var customerHistoryView = 105

        var DATABASE_NAME = "mobilesalesman.db"
            private set
        var DATABASE_FILE_EXT = ".db"
            private set
        var DATABASE_VERSION = 1
            private set

        private var mDataProviderSingleton: DataProvider? = null
        /**
         * Lazily creates one instance on first call and returns that same object afterwards.
         */
        fun getInstance(): DataProvider {
            if (mDataProviderSingleton == null) {
                mDataProviderSingleton = DataProvider()
            }

            return mDataProviderSingleton!!
        }

        /**
         * Each of these getters throws NullPointerException if getDbHelper returns null for its
         * code, and asks for the writable database on every access.
         */
        val debtsDb: SQLiteDatabase
            get() {
                val dbHelper = DataProvider.getInstance().getDbHelper(debtTable);
                return dbHelper!!.writableDatabase;
            }

        val inventoryDb: SQLiteDatabase
            get() {
                val dbHelper = DataProvider.getInstance().getDbHelper(customerInventoryTable);
                return dbHelper!!.writableDatabase;
            }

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
            res = "$res;"

            return ixx
        }

        // Logs the names of all files in the databases directory
        fun listCreatedDbs(ctx: Context) {
            val dbFile = ctx.getDatabasePath(DATABASE_NAME)
            val pp = dbFile.parentFile
            val parentPath = pp.path
            // listFiles() returns null when the databases directory does not exist, and iterating
            // that null throws.
            val files = File(parentPath).listFiles()
            var res = ""
            for (ff in files) {
                AppLog.fd(TAG, "DB FILE? " + ff.name)
                res = "$res\n ${ff.name}"
            }
            res = "$res;"

        }

        fun attachAllDbs(ctx: Context) {
            val dbHelper = DataProvider.getInstance().getDbHelper(debtTable);
            // Attaching runs through the debtTable helper, onto a connection from a newly built
            // DatabaseHelper.
            dbHelper!!.onAttach(getDataBaseAccess(ctx));
        }

        fun getDataBaseAccess(_context: Context): SQLiteDatabase {
            // Builds a new DatabaseHelper on each call, unlike recreateDatabase, which uses
            // getInstance.
            val mDatabaseHelper = DatabaseHelper(_context)
            val mDatabase = mDatabaseHelper.writableDatabase
            return mDatabase
        }

        fun recreateDatabase(context: Context) {
            AppLog.fd(TAG, "recreateDatabase+++")
            val h = DatabaseHelper.getInstance(context)
            // Dropping must come first so onCreate starts from an empty schema.
            h.dropDB2()
            h.onCreate(null)
            AppLog.fd(TAG, "recreateDatabase---")
        }
    }


}
