/*
 * An ArrayAdapter of key/value pairs that shows each value, parsed as HTML, in both the closed
 * view and the drop-down list, while the key stays readable by position. Items come in through the
 * inherited add or through setKeyValue, and getKey reads keys back.
 */
package lt.cyvania.mobilesalesman.helpers

import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class KeyValueArrayAdapter : ArrayAdapter<KeyValueArrayAdapter.KeyValue> {

    /**
     * Being inner, a KeyValue can only be created through an adapter instance, as in
     * adapter.KeyValue(key, value).
     */
    inner class KeyValue(var key: String, var value: String)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<out KeyValueArrayAdapter.KeyValue>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: MutableList<KeyValueArrayAdapter.KeyValue>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, textViewResourceId: Int, objects: Array<out KeyValueArrayAdapter.KeyValue>) : super(context, textViewResourceId, objects)

    constructor(context: Context, textViewResourceId: Int, objects: MutableList<KeyValueArrayAdapter.KeyValue>) : super(context, textViewResourceId, objects)

    constructor(context: Context, textViewResourceId: Int) : super(context, textViewResourceId)

    //
    // Public methods
    //

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        /**
         * The cast needs the row layout or the given text view id to be a TextView; the text the
         * superclass set is then replaced by the value.
         */
        val v = super.getView(position, convertView, parent) as TextView
        val keyValue = getItem(position)
        v.text = Html.fromHtml(keyValue!!.value)
        return v
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getDropDownView(position, convertView, parent) as TextView
        val keyValue = getItem(position)
        v.text = Html.fromHtml(keyValue!!.value)
        return v
    }

    fun setKeyValue(keys: Array<String>, values: Array<String>) {
        // The check runs before any add, so a length mismatch leaves the adapter unchanged;
        // duplicate keys are added as they come.
        if (keys.size != values.size) throw RuntimeException("The length of keys and values is not in agreement.")
        for (i in keys.indices) {
            this.add(KeyValue(keys[i], values[i]))
        }
    }

    fun getKey(position: Int): String {
        return this.getItem(position)!!.key
    }

    /**
     * Returns the key of the item, not its value.
     */
    fun getEntryValue(position: Int): String {
        return this.getKey(position)
    }
}
