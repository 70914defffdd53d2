/*
 * Loads the classificator rows of one type from the content provider into memory and hands them to
 * a KeyValueArrayAdapter as key/value pairs. The companion init sets the context and type and runs
 * the query at once. The list is filled once per instance, before loadAdapterValues can use it.
 */
package lt.cyvania.mobilesalesman.helpers

import android.content.Context

import lt.cyvania.mobilesalesman.data.models.MSMClassificators

class ClassificatorsHelper private constructor() {

    private val list = arrayListOf<MSMClassificators>()

    //
    // Internal values
    //

    private var classificatorType = 0
    private var context: Context? = null

    companion object {
        fun init(context: Context, classifType: Int): ClassificatorsHelper {
            val obj = ClassificatorsHelper()
            obj.context = context
            obj.classificatorType = classifType
            obj.populateList()
            return obj
        }
    }

    //
    // Private methods
    //

    private fun populateList() {
        // Build the WHERE statement
        val selection = " (${MSMClassificators.Columns.TYPE} = $classificatorType ) "
        // Query for data with the selection statement
        val cursor = context!!.contentResolver.query(MSMClassificators.CONTENT_URI, arrayOf("*"), selection, null, MSMClassificators.Columns.SORT + "")
        // Move to first and add
        if (cursor!!.moveToFirst()) {
            // Rows arrive ordered by the SORT column, and an empty result never enters this loop.
            do {
                list.add(MSMClassificators.newInstance(cursor))
            } while (cursor.moveToNext())

        }
        // Close the cursor
        cursor.close()
    }

    //
    // Public methods
    //

    fun loadAdapterValues(_adapter: KeyValueArrayAdapter) {
        // A blank entry goes ahead of the rows, so with no rows the adapter gets only this entry;
        // each call appends again without clearing the adapter.
        _adapter.add(_adapter.KeyValue("", ""))
        for (clasificator in list) {
            // A row with a null key or value throws here.
            val key = clasificator.key!!
            val value = clasificator.value!!
            _adapter.add(_adapter.KeyValue(key, value))
        }
    }
}
