/*
 * Builds one list row per questionnaire item, each showing a 1-based numbered label, a product
 * spinner and two number fields. Edits flow back into the item object: a spinner listener stores
 * the chosen option text, and text watchers store parsed shelf price and discount. dataObjects
 * holds the same list the base ArrayAdapter received, so row count and row content stay in step.
 * Every getView call inflates a new row and attaches new listeners to it.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.items.VolfasQuestionnaireItem

class VolfasQuestionnaireAdapter(
  private val _context: Context,
  objects: ArrayList<VolfasQuestionnaireItem>,
  autoCompleteData: ArrayList<String>?
) : ArrayAdapter<VolfasQuestionnaireItem>(_context, 0, objects) {

  var dataObjects = ArrayList<VolfasQuestionnaireItem>()
  private val mAutoCompleteData = ArrayList<String>()
  private val inflater: LayoutInflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

  init {
    this.dataObjects = objects
    // The placeholder sits at index 0, so setSelection(0) below shows it when an item has no
    // product.
    mAutoCompleteData.add("Pasirinkti")
    if (autoCompleteData != null) {
      mAutoCompleteData.addAll(autoCompleteData)
    }
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view: View
    val holder: VolfasViewHolder
    // convertView is ignored, so the listeners added below only ever belong to this freshly
    // inflated row.
    view = inflater.inflate(R.layout.volfas_list_view_item, parent, false)
    holder = VolfasViewHolder()
    holder.productText = view.findViewById(R.id.volfas_item_product) as TextView
    holder.product = view.findViewById(R.id.vlf_auto_product) as Spinner
    holder.shelfPrice = view.findViewById(R.id.vlf_item_shelf_edit) as EditText
    holder.discount = view.findViewById(R.id.vlf_item_discount_edit) as EditText

    // Rows alternate shading: positions 0, 2, 4 are white and 1, 3, 5 are grey.
    if (position % 2 == 0) {
      view.setBackgroundColor(_context.resources.getColor(R.color.white))
    } else {
      view.setBackgroundColor(_context.resources.getColor(R.color.ms_grey_selector))
    }

    val item = dataObjects[position]

    // Numbering is 1-based; position 2 is labelled "3" followed by the product string.
    holder.productText!!.text = (position + 1).toString() + " " + _context.getString(R.string.vlf_product)

    holder.product!!.adapter = ArrayAdapter(
      _context,
      R.layout.spinner_dropdown_item,
      mAutoCompleteData
    )
    if (item.product != null) {
      // Preselect the first spinner option contained in the stored product name
      var i = 0
      val size = mAutoCompleteData.size
      // Selects the first option whose text occurs inside the stored product, with the placeholder
      // included in the check. A stored "Milk 1L" selects an option "Milk". With no match the
      // spinner keeps its default selection.
      while (i < size) {
        if (dataObjects[position].product!!.length > 0 && item.product!!.contains(holder.product!!.getItemAtPosition(i).toString())) {
          holder.product!!.setSelection(i)
          break;
        }
        i++
      }
    } else {
      holder.product!!.setSelection(0)
    }
    // Both fields are filled before the watchers are attached, so this initial text does not write
    // back into the item.
    holder.shelfPrice!!.setText("" + dataObjects[position].shelfPrice)
    holder.discount!!.setText("" + dataObjects[position].discount)

    holder.product!!.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
      override fun onItemSelected(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
      ) {
        // Stores the option text, and the placeholder is stored too if it is the one selected.
        item.product = holder.product!!.selectedItem.toString()
      }

      override fun onNothingSelected(parent: AdapterView<*>) {

      }
    }

    holder.shelfPrice!!.addTextChangedListener(object : TextWatcher {
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun afterTextChanged(s: Editable) {
        try {
          // Empty text keeps the previous value. Text that fails to parse is caught, and the item
          // keeps its last valid number.
          if (s.toString().length > 0) {
            val value = s.toString().toDouble()
            item.shelfPrice = value
          }
        } catch (nfe: NumberFormatException) {
          nfe.printStackTrace()
        }

      }
    })

    holder.discount!!.addTextChangedListener(object : TextWatcher {
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun afterTextChanged(s: Editable) {
        try {
          if (s.toString().length > 0) {
            val value = s.toString().toDouble()
            item.discount = value
          }
        } catch (nfe: NumberFormatException) {
          nfe.printStackTrace()
        }

      }
    })

    // item came from this index, so this stores the same object back in place.
    dataObjects[position] = item

    return view
  }

  override fun getCount(): Int {
    return dataObjects.size
  }

  class VolfasViewHolder {
    var productText: TextView? = null
    var product: Spinner? = null
    var shelfPrice: EditText? = null
    var discount: EditText? = null
  }
}
