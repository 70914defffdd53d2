package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.widget.TextView
import android.widget.Toast

import java.math.BigDecimal

import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppKeyboard

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface,
        ListPriceCalculatorListener {

    private var mCustomerId: String? = null
    private var mOProduct: MSMOrderProduct? = null
    private var vBarcodeInput: TextView? = null
    private var vQuantity: NumberPickerView? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for any other request code are ignored.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                smScannedBarcode = data.getStringExtra("SCAN_RESULT")
                // Stored barcodes are joined with ",\n"; a null or empty stored value means the
                // first scan gets no separator.
                var bc = mOProduct!!.getInventoryBarcode() ?: ""
                if (bc.isNotEmpty()) {
                    bc += ",\n"
                }
                bc += smScannedBarcode
                // quantity equals the number of scanned barcodes
                if (bc.replace(",", "").isEmpty()) {
                    // Reached only when the joined text has nothing but commas.
                    vQuantity!!.setValue(BigDecimal(0))
                    mOProduct!!.setQuantity(0.toString())
                    (activity as ProductsActivity)
                            .updateQuantityOfListItem(mOProduct!!.getProductID(), 0.toString(),
                                    0.toString())
                } else {
                    // Quantity is the comma count plus one, so "A,\nB,\nC" holds two commas and
                    // gives quantity 3.
                    val count = bc.count { it == ',' }
                    vQuantity!!.setValue(BigDecimal(count + 1))
                    mOProduct!!.setQuantity((count + 1).toString())
                    (activity as ProductsActivity)
                            .updateQuantityOfListItem(mOProduct!!.getProductID(), (count + 1).toString(),
                                    (count + 1).toString())
                }
                mOProduct!!.setInventoryBarcode(bc)
                mOProduct!!.setDataChange()

                updateOrderUI(false, false)


            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activity.baseContext, "BARCODE scan canceled!", Toast.LENGTH_LONG).show()
                vBarcodeInput!!.requestFocus()
                // Clearing the pending scan lets the next onResume reload the product.
                smProductId = 0
                smScannedBarcode = "" // resets scanned barcode
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            mCustomerId = arguments!!.getString(Globals.KEY_CUSTOMER_ID)
        }

        if (arguments!!.containsKey(Globals.KEY_PRODUCT_ID) && arguments!!.containsKey(
                        Globals.KEY_PRICEBOOK_ID)) {
            // onActivityResult runs before onResume, so a pending scan skips reloading the
            // product, keeping the quantity just set from barcodes.
            if (smScannedBarcode.isNotEmpty()) return
            if (activity != null && isAdded) {
                ShowProductTask(
                        activity,
                        arguments!!.getLong(
                                Globals.KEY_PRODUCT_ID
                        ),
                        arguments!!.getLong(
                                Globals.KEY_PRICEBOOK_ID
                        ),
                        arguments!!.getString(
                                Globals.KEY_ORDER_ID, ""
                        ),
                        mOProduct
                ).execute()
                activity!!.invalidateOptionsMenu()
            }
        }
    }

    // this is overriden to set softkeyboard not visible when the fragment is in the background
    override fun onPause() {
        // The product is saved before the UI refresh and before the base pause.
        UpdateProductOrderTask(activity, mOProduct, false).execute()

        try {
            // Failures are only logged so super.onPause and hiding the keyboard still run.
            updateOrderUI(false, false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onPause()
        AppKeyboard.hideSoftKeyboard(activity!!)
    }

    companion object {

        /**
         * Companion fields are shared by every instance of this fragment and outlive a single
         * instance.
         */
        private var smProductId: Long = 0
        private var smScannedBarcode: String = ""
    }

}
