/*
 * Each dashboard widget is itself the row view, so getView returns the item directly and ignores
 * convertView.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import lt.cyvania.mobilesalesman.components.widgets.abstracts.BaseWidget

class DashboardAdapter(context: Context, textViewResourceId: Int, objects: List<BaseWidget>) : ArrayAdapter<BaseWidget>(context, textViewResourceId, objects) {

    init {
        LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // Throws ClassCastException if a widget in the list is not a View.
        return item as View
    }
}
