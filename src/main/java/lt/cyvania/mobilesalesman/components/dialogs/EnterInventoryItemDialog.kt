/*
 * Collects one inventory item's barcode, type, name, serial number, quantity and comment under a
 * parent subcategory, and passes them to an OnSaveInventoryItemListener. showDialog builds the
 * fragment, stores the host's views, parent items and callback in its fields, then shows it under
 * a fixed tag. onCreateView reads those fields to prefill the name, fills the type spinner from
 * ClassificatorsHelper and wires the buttons. The scan button starts an external scanner, and
 * onActivityResult writes the result into the barcode field. Save and cancel each call the
 * listener, hide the keyboard, then dismiss the dialog by its tag.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.Activity
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveInventoryItemListener
import lt.cyvania.mobilesalesman.components.treeview.InventoryItems
import lt.cyvania.mobilesalesman.data.models.MSMClassificators
import lt.cyvania.mobilesalesman.helpers.ClassificatorsHelper
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppKeyboard

class EnterInventoryItemDialog : DialogFragment() {
    //UI
    private var mItemName: EditText? = null
    private var mSerialNo: EditText? = null
    private var mQuantity: EditText? = null
    private var mComment: EditText? = null
    private var mBarcode: EditText? = null

    private var mInventoryTypeSpinner: Spinner? = null
    private var mClassificatorsHelper: ClassificatorsHelper? = null
    /**
     * Holds the value, not the key, of the spinner's selected KeyValue; it is empty while nothing
     * is selected and is passed unchanged to the save callback.
     */
    private var mSelectedInventoryType: String = ""

    /**
     * showDialog stores its arguments here before the dialog is shown, and onCreateView and the
     * save handler read them with !!. They belong to this dialog alone, so the host's views go
     * with it.
     */
    private var mCallback: OnSaveInventoryItemListener? = null
    private var mTopParentTextView: TextView? = null
    private var mTopParentItem: InventoryItems? = null
    private var mSecondParentTextView: TextView? = null
    private var mParentNode: InventoryItems.SubCategory? = null
    private var mParentLayout: LinearLayout? = null
    private var mParentArrow: ImageView? = null

    /**
     * Returns null, so no view is built, when the parent node is missing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A dialog that Android builds anew has none of them, nor the old screen's views to add
        // to, so it closes.
        if (mParentNode == null) {
            // This variant commits even if the host's state was already saved, which a plain
            // commit would reject with an exception.
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            return null
        }
        val view = inflater.inflate(R.layout.dialog_enter_inventory, container, false)
        // Pins the window to the top edge, centred horizontally, instead of the default centre
        // position.
        dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        //UI components

        mBarcode = view.findViewById(R.id.inventory_item_barcode) as EditText


        mItemName = view.findViewById(R.id.inventory_item_name) as EditText
        // Prefills the name with the parent subcategory's name; the user may still edit it before
        // saving.
        mItemName!!.setText(mParentNode!!.subCatName)

        mSerialNo = view.findViewById(R.id.inventory_item_serial_no) as EditText
        mQuantity = view.findViewById(R.id.inventory_item_quantity) as EditText
        mComment = view.findViewById(R.id.inventory_item_comments) as EditText
        mInventoryTypeSpinner = view.findViewById(R.id.inventory_item_type) as Spinner
        // The helper is built once per dialog instance and reused if the view is created again.
        if (mClassificatorsHelper == null) {
            mClassificatorsHelper = ClassificatorsHelper.init(activity, MSMClassificators.Type.TYPE_INVENTORY_TYPES)
        }
        val adapter = KeyValueArrayAdapter(activity.baseContext, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mClassificatorsHelper!!.loadAdapterValues(adapter)


        mInventoryTypeSpinner!!.adapter = adapter
        mInventoryTypeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            // A Spinner usually reports its first entry once laid out, so the type defaults to
            // that entry unless the adapter is empty.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val selectedClassificator = parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue
                mSelectedInventoryType = selectedClassificator.value
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                mSelectedInventoryType = ""
            }
        }

        val cancel = view.findViewById(R.id.button_cancel) as Button
        val save = view.findViewById(R.id.button_save) as Button
        val scanButton = view.findViewById(R.id.button_scan_barcode) as ImageButton

        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancel tells the listener before the dialog closes, so the host reacts while the
                // dialog is still showing.
                mCallback!!.onNegativeSaveSubmitted()
                AppKeyboard.hideSoftKeyboard(activity)
                dismissDialog(fragmentManager)
            }

        })

        save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Every field goes out as raw text with no checks here, so quantity may be empty
                // or non-numeric and the listener must handle that.
                mCallback!!.onPositiveSaveSubmitted(
                        mParentLayout!!,
                        mParentArrow!!,
                        mTopParentTextView!!,
                        mTopParentItem!!,
                        mSecondParentTextView!!,
                        mParentNode!!,
                        mBarcode!!.text.toString(),
                        mSelectedInventoryType,
                        mItemName!!.text.toString(),
                        mSerialNo!!.text.toString(),
                        mQuantity!!.text.toString(),
                        mComment!!.text.toString()
                )
                AppKeyboard.hideSoftKeyboard(activity, true)
                // Dismissal goes through the tag lookup rather than dismiss() on this instance, so
                // it closes whatever dialog is registered under that tag.
                dismissDialog(fragmentManager)
            }

        })

        scanButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    // An implicit intent identified only by its action string; SAVE_HISTORY false
                    // asks the scanner not to record this scan. Starting it from the fragment
                    // routes the result to this fragment's onActivityResult.
                    val sa = Intent("com.google.zxing.client.android.SCAN")
                    sa.putExtra("SAVE_HISTORY", false)
                    startActivityForResult(sa, Globals.REQUEST_CODE_SCAN_BARCODE)
                } catch (exp: Exception) {
                    Toast.makeText(activity.baseContext, "BARCODE Scan app ZXING must be installed!", Toast.LENGTH_LONG).show()
                }
            }
        })

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans and other request codes are ignored, leaving the barcode field as it
        // was.
        if (requestCode == Globals.REQUEST_CODE_SCAN_BARCODE && resultCode == Activity.RESULT_OK) {
            val barcodes = data?.getStringExtra("SCAN_RESULT")
            // A missing or empty result keeps the current text; a non-empty one replaces anything
            // typed by hand.
            if (barcodes != null && !barcodes.isEmpty()) {
                mBarcode!!.setText(barcodes)
            }
        }
    }

    companion object {
        /**
         * show and dismiss share this one tag, so only the dialog most recently found under it can
         * be dismissed through dismissDialog.
         */
        private val dialogTag = "enter_inventory_item_dialog"
        fun showDialog(
                fm: FragmentManager,
                parentLayout: LinearLayout,
                parentArrow: ImageView,
                topParentTv: TextView,
                topParentItm: InventoryItems,
                secondParentTv: TextView,
                parentNode: InventoryItems.SubCategory,
                callback: OnSaveInventoryItemListener
        ) {
            // Fields are assigned before show(), so they are already set when onCreateView runs.
            val dialog = newInstance()
            dialog.mTopParentTextView = topParentTv
            dialog.mTopParentItem = topParentItm
            dialog.mSecondParentTextView = secondParentTv
            dialog.mParentNode = parentNode
            dialog.mCallback = callback
            dialog.mParentLayout = parentLayout
            dialog.mParentArrow = parentArrow
            dialog.show(fm, dialogTag)
        }

        fun dismissDialog(fm: FragmentManager) {
            val savedInstance = fm.findFragmentByTag(dialogTag)
            // Does nothing when no fragment carries the tag, for example after the dialog has
            // already been removed.
            if (null != savedInstance) {
                (savedInstance as DialogFragment).dismiss()
            }
        }

        protected fun newInstance(): EnterInventoryItemDialog {
            val dialog = EnterInventoryItemDialog()
            // Theme 0 keeps the default dialog theme; only the title bar is removed.
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            return dialog
        }
    }

}
