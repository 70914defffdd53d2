package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.location.Location
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMLocationLog
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppString

class AppDB {

    fun cleanAllProductCheck(context: Context, customerID: String, productID: Long?) {
        val cursor = context.contentResolver
                .query(MSMMerchandisingProduct.CONTENT_URI,
                        arrayOf("*"),
                        MSMMerchandisingProduct.Columns.PRODUCT_ID + "=" + productID + " AND " +
                                MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " +
                                MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
                        arrayOf(customerID), null)

        // The !! throws NullPointerException if the provider returns no cursor; the same holds for
        // every query below.
        if (cursor!!.moveToFirst()) {
            do {
                val taskProduct = MSMMerchandisingProduct.newInstance(cursor)
                // Answers are removed by merchandisingProductId, while the product row itself is
                // removed by its local auto-increment _ID.
                context.contentResolver
                        .delete(MSMMerchandisingAnswer.CONTENT_URI,
                                MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "=?",
                                arrayOf(taskProduct.merchandisingProductId.toString()))

                context.contentResolver
                        .delete(MSMMerchandisingProduct.CONTENT_URI,
                                MSMMerchandisingProduct.Columns._ID + "=" + taskProduct.autoIncrementId,
                                null)

            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    fun cleanProductQuestionaireCheck(context: Context, customerID: String, productID: Long?, questionnaireID: String?) {
        val delCount = context.contentResolver
                .delete(MSMMerchandisingProduct.CONTENT_URI,
                        MSMMerchandisingProduct.Columns.PRODUCT_ID + "=? AND " +
                                MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " +
                                MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL AND " +
                                MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + " IS NULL",
                        arrayOf(productID!!.toString(), customerID))

        // The questionnaire-bound row is only looked for when no questionnaire-free row was
        // deleted and a questionnaireID was given.
        if (delCount == 0 && questionnaireID != null) {
            val cursor = context.contentResolver
                    .query(MSMMerchandisingProduct.CONTENT_URI,
                            arrayOf("*"),
                            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=? AND " +
                                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " +
                                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL AND " +
                                    MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + "=? ",
                            arrayOf(productID.toString(), customerID, questionnaireID),
                            null)

            // Only the first matching row and its answers for this questionnaire are removed.
            if (cursor!!.moveToFirst()) {
                val taskProduct = MSMMerchandisingProduct.newInstance(cursor)
                context.contentResolver
                        .delete(MSMMerchandisingAnswer.CONTENT_URI,
                                MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "=? AND " +
                                        MSMMerchandisingAnswer.Columns.QUSTIONNAIRE_ID + "=?",
                                arrayOf(taskProduct.merchandisingProductId, questionnaireID))

                context.contentResolver
                        .delete(MSMMerchandisingProduct.CONTENT_URI,
                                MSMMerchandisingProduct.Columns._ID + "=" + taskProduct.autoIncrementId,
                                null)
            }
            cursor.close()
        }
    }

    fun getDocuments(context: Context, relaitionID: String, type: Int): ArrayList<MSMDocument> {
        val documents = ArrayList<MSMDocument>()

        // three empty slots, filled by image place
        for (i in 0..2) {
            documents.add(MSMDocument())
        }

        // Only type -1 adds a FILE_TYPE filter, and it compares against -1. Every other value
        // queries by relation alone, so that value never narrows the rows.
        val cursor = if (type == -1)
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=? AND " +
                                    MSMDocument.Columns.FILE_TYPE + "=" + type,
                            arrayOf(relaitionID), null)
        else
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=?",
                            arrayOf(relaitionID), null)

        if (cursor!!.moveToFirst()) {
            do {
                val document = MSMDocument.newInstance(cursor)
                if (document.imagePlace > 0)
                    // imagePlace is 1-based, so place 1 fills slot 0. Documents with place 0 or
                    // below are skipped. A place above 3 throws IndexOutOfBoundsException because
                    // the list holds exactly three slots.
                    documents[document.imagePlace - 1] = document

            } while (cursor.moveToNext())
        }
        cursor.close()
        return documents
    }

    fun getProductImage(context: Context, relationID: String, type: Int): ArrayList<MSMDocument> {
        val documents = ArrayList<MSMDocument>()

        val cursor = if (type == -1)
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=? AND " +
                                    MSMDocument.Columns.FILE_TYPE + "=" + type,
                            arrayOf(relationID), null)
        else
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=?",
                            arrayOf(relationID), null)

        if (cursor!!.moveToFirst()) {
            do {
                val document = MSMDocument.newInstance(cursor)
                // ArrayList.add(index, …) shifts later items and needs an index from 0 to the
                // current size. Rows arriving with places 0, 1, 2 fill in order, but a first row
                // with place 2 throws.
                documents.add(document.imagePlace, document)

            } while (cursor.moveToNext())
        }
        cursor.close()
        return documents
    }

    fun getPlacementImages(context: Context, relationID: String, type: Int): ArrayList<MSMDocument> {
        val documents = ArrayList<MSMDocument>()

        // three empty slots; found documents are inserted before them
        var i = 0
        for (j in 0..2) {
            documents.add(MSMDocument())
        }

        val cursor = if (type == -1)
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=? AND " +
                                    MSMDocument.Columns.FILE_TYPE + "=" + type,
                            arrayOf(relationID), null)
        else
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=?",
                            arrayOf(relationID), null)

        if (cursor!!.moveToFirst()) {
            do {
                // Each found document goes in before the blanks, in cursor order. With two rows
                // the list holds 5 items, and the blanks sit at indexes 2 to 4.
                documents.add(i, MSMDocument.newInstance(cursor))
                i++
            } while (cursor.moveToNext())
        }
        cursor.close()
        return documents
    }

    fun deleteDocument(context: Context, relaitionID: String, type: Int, place: Int, fileLocation: String?) {

        val cursor = if (type == -1)
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=? AND " +
                                    MSMDocument.Columns.FILE_TYPE + "=" + type,
                            arrayOf(relaitionID), null)
        else
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=?",
                            arrayOf(relaitionID), null)

        if (cursor!!.moveToFirst()) {
            do {
                // This delete matches on place and local file only, not on the relation, so it
                // also removes matching rows under other relations. It runs once per row of the
                // relation and once more, and not at all when the relation has no documents. A
                // null fileLocation is sent as the text "null".
                context.contentResolver.delete(MSMDocument.CONTENT_URI,
                        MSMDocument.Columns.IMAGE_PLACE + "=? AND " +
                                MSMDocument.Columns.FILE_LOCAL + "=?",
                        arrayOf(place.toString(), fileLocation.toString()))
            } while (cursor.moveToNext())
            context.contentResolver.delete(MSMDocument.CONTENT_URI,
                    MSMDocument.Columns.IMAGE_PLACE + "=? AND " +
                            MSMDocument.Columns.FILE_LOCAL + "=?",
                    arrayOf(place.toString(), fileLocation.toString()))
        }
        cursor.close()
    }

    fun productHasPhotos(context: Context, relaitionID: String): Boolean {
        val cursor = context.contentResolver
                .query(MSMDocument.CONTENT_URI,
                        arrayOf("count(*) as cnt"),
                        MSMDocument.Columns.RELATION_ID + "=? AND " +
                                MSMDocument.Columns.FILE_TYPE + "=" + MSMDocument.Types.IMAGE,
                        arrayOf(relaitionID), null)

        // count(*) always yields one row, so this is true only when at least one image row exists
        // for the relation.
        val has = cursor!!.moveToFirst() && AppCursor.getInt(cursor, "cnt") > 0
        cursor.close()
        return has
    }

    fun getDocument(context: Context, autoIncrementID: Long?): MSMDocument? {
        var document: MSMDocument? = null

        val cursor = context.contentResolver
                .query(MSMDocument.CONTENT_URI,
                        arrayOf("*"),
                        MSMDocument.Columns._ID + "=" + autoIncrementID,
                        null, null)

        if (cursor!!.moveToFirst()) {
            document = MSMDocument.newInstance(cursor)
        }
        cursor.close()
        return document
    }

    /**
     * KEY is used only for questionnaire answers
     */
    fun updateAutoCompleteData(context: Context, type: Int, key: String, value: String) {
        // An empty value stores nothing. Types other than EMAIL, ACTIVITY_SUBJECT and
        // QUESTIONNAIRE_ANSWER are ignored.
        if (!AppString.isEmpty(value)) {
            if (type == MSMAutoComplete.Type.EMAIL) {
                // Spaces become commas, so "a@x b@y,c@z" yields three addresses. Trailing empty
                // pieces are dropped here, and inner ones are skipped below.
                val emails = value.replace(" ", ",").split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
                for (email in emails) {
                    if (!AppString.isEmpty(email)) {
                        val cursor = context.contentResolver
                                .query(MSMAutoComplete.CONTENT_URI,
                                        arrayOf("*"),
                                        MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                                MSMAutoComplete.Columns.VALUE + "=?",
                                        arrayOf(email.trim { it <= ' ' }), null)
                        // An address is inserted only when no row with this type and trimmed value
                        // exists yet, which keeps entries unique per type.
                        if (cursor!!.count == 0) {
                            context.contentResolver
                                    .insert(MSMAutoComplete.CONTENT_URI,
                                            MSMAutoComplete(type, null, email.trim { it <= ' ' }).contentValues)
                        }
                        cursor.close()
                    }
                }
            } else if (type == MSMAutoComplete.Type.ACTIVITY_SUBJECT) {
                val cursor = context.contentResolver
                        .query(MSMAutoComplete.CONTENT_URI,
                                arrayOf("*"),
                                MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                        MSMAutoComplete.Columns.VALUE + "=?",
                                arrayOf(value), null)
                if (cursor!!.count == 0) {
                    context.contentResolver
                            .insert(MSMAutoComplete.CONTENT_URI,
                                    MSMAutoComplete(type, null, value).contentValues)
                }
                cursor.close()
            } else if (type == MSMAutoComplete.Type.QUESTIONNAIRE_ANSWER) {
                // Answers are kept unique per key and value pair, so the same text may appear
                // under several keys.
                val cursor = context.contentResolver
                        .query(MSMAutoComplete.CONTENT_URI,
                                arrayOf("*"),
                                MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                        MSMAutoComplete.Columns.KEY + "=?  AND " +
                                        MSMAutoComplete.Columns.VALUE + "=?",
                                arrayOf(key, value), null)
                if (cursor!!.count == 0) {
                    context.contentResolver
                            .insert(MSMAutoComplete.CONTENT_URI,
                                    MSMAutoComplete(type, key, value).contentValues)
                }
                cursor.close()
            }
        }
    }

    /**
     * Substring match on the value; any % or _ inside value also acts as a LIKE wildcard. The
     * caller must close the returned cursor.
     */
    fun getAutoCompleteCursor(context: Context, type: Int, value: String): Cursor? {
        return context.contentResolver
                .query(MSMAutoComplete.CONTENT_URI,
                        arrayOf("*"),
                        MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                MSMAutoComplete.Columns.VALUE + " LIKE ?",
                        arrayOf("%" + value + "%"), null)
    }

    /**
     * Same substring match, restricted to one exact key.
     */
    fun getAutoCompleteCursor(context: Context, type: Int, key: String, value: String): Cursor? {
        return context.contentResolver
                .query(MSMAutoComplete.CONTENT_URI,
                        arrayOf("*"),
                        MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                MSMAutoComplete.Columns.KEY + "=?  AND " +
                                MSMAutoComplete.Columns.VALUE + " LIKE ?",
                        arrayOf(key, "%" + value + "%"), null)
    }

    fun insertLocationToLog(context: Context, location: Location) {
        val newLog = ContentValues()
        // The entry number comes from the helper's running counter rather than from the table.
        newLog.put(MSMLocationLog.Columns.ENTRY_NUM, LocationUpdatesHelper.logEntryCount)
        // The timestamp is taken at insert time, not from location.time.
        newLog.put(MSMLocationLog.Columns.DATE_AND_TIME, TimeHelper.nowDate)
        newLog.put(MSMLocationLog.Columns.LATITUDE, location.latitude)
        newLog.put(MSMLocationLog.Columns.LONGITUDE, location.longitude)
        newLog.put(MSMLocationLog.Columns.ALTITUDE, location.altitude)
        newLog.put(MSMLocationLog.Columns.ACCURACY, location.accuracy)
        newLog.put(MSMLocationLog.Columns.BEARING, location.bearing)
        newLog.put(MSMLocationLog.Columns.SPEED, location.speed)
        newLog.put(MSMLocationLog.Columns.PROVIDER, location.provider)

        context.contentResolver
                .insert(MSMLocationLog.CONTENT_URI, newLog)
    }

    fun getLocationLogDatabseTableEntryCount(context: Context): Int {
        val logDB = context.contentResolver
                .query(MSMLocationLog.CONTENT_URI,
                        arrayOf("*"),
                        null, null,
                        MSMLocationLog.Columns.DATE_AND_TIME + " ASC")
        // This counts every row in the log; the sort order has no effect on the count.
        val count = logDB!!.count
        logDB.close()

        return count
    }

}
