package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.math.BigDecimal

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.dialogs.ProductPhotosListDialogFragment
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig

/**
 * Suppresses the lint check that fragments be recreatable by the system from a public no-argument
 * constructor.
 */
@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    /**
     * Companion fields are shared by every instance of this fragment and outlive any one instance
     * for the life of the process.
     */
    companion object {
        var smProductId: Long = 0
        /**
         * The barcode buttons reset this to empty, so a later reader sees no pending scan once the
         * barcodes are cleared.
         */
        var smScannedBarcode: String = ""
    }

    private var vPriceAfterAutomaticDiscount: TextView? = null
    private var vProductOrderInfoLabel: TextView? = null
    private var vLabelUnitPriceNoVat: TextView? = null
    private var vQuantityLabel: TextView? = null
    private var vQuantityTotalText: TextView? = null
    private var vQuantityByBoxText: TextView? = null
    private var vQuantity: NumberPickerView? = null
    private var vTotalWithVat: TextView? = null
    private var vTotalNoVat: TextView? = null
    private var vQuantityOnShelf: EditText? = null
    private var vDiscountSpinner: Spinner? = null
    private var vUnitPriceNoVat: TextView? = null
    private var vUnitPriceWithVat: TextView? = null
    private var vUnitPriceWithDiscountNoVat: TextView? = null
    private var vUnitPriceWithDiscountWithVat: TextView? = null
    private var vUnitPriceWithVatInput: EditText? = null
    private var vDiscountInput: EditText? = null
    private var vInstantDiscountPercent: TextView? = null
    private var vInstantDiscountPriceWithVat: TextView? = null
    private var vInstantDiscountPriceNoVat: TextView? = null
    private var vAvailableDiscountPercent: TextView? = null
    private var vAvailableDiscountPriceNoVat: TextView? = null
    private var vAvailableDiscountPriceWithVat: TextView? = null
    private var vDiscountPercent: EditText? = null
    private var vComment: TextView? = null
    private var vCloseotGoodCheckbox: CheckBox? = null
    private var vUserComment: TextView? = null
    private var vUserReasonSpinner: Spinner? = null
    private var vAvailableDiscountContainer: LinearLayout? = null
    private var vAvailableDiscountPriceNoVatContainer: LinearLayout? = null
    private var vAvailableDiscountPriceWithVatContainer: LinearLayout? = null
    private var vInstantDiscountPriceNoVatContainer: LinearLayout? = null
    private var vInstantDiscountPriceWithVatContainer: LinearLayout? = null
    private var vDepositTaxContainer: LinearLayout? = null
    private var vCloseotGoodContainer: LinearLayout? = null
    private var vQuantityOnShelfContainer: LinearLayout? = null
    private var vDiscountPercentContainer: LinearLayout? = null
    private var vUnitPriceWithDiscountNoVatContainer: LinearLayout? = null
    private var vUnitPriceWithDiscountWithVatContainer: LinearLayout? = null
    private var vUnitPriceNoVatContainer: LinearLayout? = null
    private var vUnitPriceWithVatContainer: LinearLayout? = null
    private var vTotalNoVatContainer: LinearLayout? = null
    private var vTotalWithVatContainer: LinearLayout? = null
    private var vInstantDiscountContainer: LinearLayout? = null
    private var vDiscountPercentage: TextView? = null
    private var vDiscountInputContainer: LinearLayout? = null
    private var vUnitPriceWithVatInputContainer: LinearLayout? = null
    private var vCommentContainer: LinearLayout? = null
    private var vQuantityContainer: LinearLayout? = null
    private var vQuantityByBoxContainer: LinearLayout? = null
    private var vQuantityTotalContainer: LinearLayout? = null
    private var vDetailsContainer: LinearLayout? = null
    private var vOrderContainer: LinearLayout? = null
    private var vWarehouseInfoContainer: LinearLayout? = null
    private var vDiscountLable: TextView? = null
    private var vWarehouseInfo: TextView? = null
    private var vUnitPriceWithVatLabel: TextView? = null
    private var vQuantityByBoxCheckbox: CheckBox? = null
    private var vDecidedPriceContainer: LinearLayout? = null
    private var vDecidedPriceLabel: TextView? = null
    private var vDecidedPrice: EditText? = null
    private var vDummyEditText: EditText? = null
    private var vAvailableMinPriceLabel: TextView? = null
    private var vAvailablePriceContainer: LinearLayout? = null
    private var vClientPrice: TextView? = null
    private var vClientPriceContainer: LinearLayout? = null
    private var mCustomerId: String? = null
    private var mProductDetailsPhotosAction: ImageButton? = null
    private var mPBProduct: PricebookProductView? = null
    private var mOProduct: MSMOrderProduct? = null
    private var vScanBarcodeButton: ImageButton? = null
    private var vBarcodeContainer: LinearLayout? = null
    private var vBarcodeInput: TextView? = null
    private var vInventoryTypeContainer: LinearLayout? = null
    private var vInventoryTypeInput: TextView? = null
    private var vInventoryTypeSpinner: Spinner? = null
    private var vListPriceCalculator: ImageButton? = null
    private var vClearLastBarcodeButton: ImageButton? = null
    private var vClearBarcodeButton: ImageButton? = null
    private var vDiscountLabel: TextView? = null
    private var lAutomaticDiscount: LinearLayout? = null
    private var lPriceAfterAutomaticDiscount: LinearLayout? = null
    private var vAutomaticDiscount: TextView? = null
    private var lPriceCalc: View? = null
    private var vProductLinkButton: Button? = null

    // Looks up the fragment's views by id, stores them in their fields and wires their click listeners.
    private fun findViews(parent: View?) {
        var v: View? = parent
        // With no parent given, the views are looked up in the fragment's own root view, which
        // must already exist or the !! below throws.
        if (parent == null) v = view
        // The details container, order container and photos button are looked up only once; every
        // other view is looked up again on each call.
        if (vDetailsContainer == null) vDetailsContainer = v!!.findViewById(R.id.container_details) as LinearLayout
        if (mProductDetailsPhotosAction == null) {
            mProductDetailsPhotosAction = v!!.findViewById(R.id.product_details_photos_action) as ImageButton
            // The photos button starts hidden; the listener below dereferences mPBProduct, so it
            // must be set before the button is shown.
            mProductDetailsPhotosAction!!.visibility = View.GONE
            mProductDetailsPhotosAction!!.setOnClickListener { _ ->
                ProductPhotosListDialogFragment.showDialog(this, fragmentManager, mPBProduct!!.productId)
            }
        }

        if (vOrderContainer == null) vOrderContainer = v!!.findViewById(R.id.container_order) as LinearLayout
        vProductOrderInfoLabel = v!!.findViewById(R.id.label_content_product_order_information) as TextView

        // prices
        vUnitPriceNoVatContainer = v.findViewById(R.id.container_unit_price_no_vat) as LinearLayout
        vLabelUnitPriceNoVat = v.findViewById(R.id.label_unit_price_no_vat) as TextView
        vUnitPriceNoVat = v.findViewById(R.id.text_unit_price_no_vat) as TextView
        vUnitPriceWithVatContainer = v.findViewById(R.id.container_unit_price_with_vat) as LinearLayout
        vUnitPriceWithVat = v.findViewById(R.id.text_unit_price_with_vat) as TextView
        vListPriceCalculator = v.findViewById(R.id.button_list_price_calculator) as ImageButton

        vUnitPriceWithVatInputContainer = v.findViewById(R.id.container_unit_price_with_vat_input) as LinearLayout
        vUnitPriceWithVatLabel = v.findViewById(R.id.text_unit_price_with_vat_label) as TextView
        vUnitPriceWithVatInput = v.findViewById(R.id.text_unit_price_with_vat_input) as EditText
        vDiscountInputContainer = v.findViewById(R.id.container_unit_price_discount_input) as LinearLayout
        vDiscountLabel = v.findViewById(R.id.text_unit_price_discount_label) as TextView
        vDiscountInput = v.findViewById(R.id.text_unit_price_discount_input) as EditText

        vCommentContainer = v.findViewById(R.id.container_comment) as LinearLayout
        vComment = v.findViewById(R.id.text_comment) as TextView

        vQuantityContainer = v.findViewById(R.id.container_quantity) as LinearLayout
        vQuantityLabel = v.findViewById(R.id.text_quantity_label) as TextView
        vQuantity = v.findViewById(R.id.text_quantity) as NumberPickerView
        vQuantityOnShelfContainer = v.findViewById(R.id.container_quantity_on_shelf) as LinearLayout
        vQuantityOnShelf = v.findViewById(R.id.text_quantity_on_shelf) as EditText

        vInstantDiscountContainer = v.findViewById(R.id.container_instant_discount) as LinearLayout
        vInstantDiscountPercent = v.findViewById(R.id.text_instant_discount) as TextView
        vInstantDiscountPriceNoVatContainer = v.findViewById(R.id.container_instant_discount_price_no_vat) as LinearLayout
        vInstantDiscountPriceNoVat = v.findViewById(R.id.text_instant_discount_price_no_vat) as TextView
        vInstantDiscountPriceWithVatContainer = v.findViewById(R.id.container_instant_discount_price_with_vat) as LinearLayout
        vInstantDiscountPriceWithVat = v.findViewById(R.id.text_instant_discount_price_with_vat) as TextView

        vAvailableDiscountContainer = v.findViewById(R.id.container_available_discount) as LinearLayout
        vAvailableDiscountPercent = v.findViewById(R.id.text_allowed_discount) as TextView
        vAvailableDiscountPriceNoVatContainer = v.findViewById(R.id.container_available_discount_price_after_no_vat) as LinearLayout
        vAvailableDiscountPriceNoVat = v.findViewById(R.id.text_available_discount_price_after_no_vat) as TextView
        vAvailableDiscountPriceWithVatContainer = v.findViewById(R.id.container_available_discount_price_after_with_vat) as LinearLayout
        vAvailableDiscountPriceWithVat = v.findViewById(R.id.text_available_discount_price_after_with_vat) as TextView

        vDiscountPercentContainer = v.findViewById(R.id.container_discount_percent) as LinearLayout
        vDiscountLable = v.findViewById(R.id.lable_discount_percent) as TextView
        vDiscountPercent = v.findViewById(R.id.text_discount_percent) as EditText
        vDiscountSpinner = v.findViewById(R.id.spinner_discount_percent) as Spinner
        vUnitPriceWithDiscountNoVatContainer = v.findViewById(R.id.container_unit_price_with_discount_no_vat) as LinearLayout
        vUnitPriceWithDiscountNoVat = v.findViewById(R.id.text_unit_price_with_discount_no_vat) as TextView
        vUnitPriceWithDiscountWithVatContainer = v.findViewById(R.id.container_unit_price_with_discount_with_vat) as LinearLayout
        vUnitPriceWithDiscountWithVat = v.findViewById(R.id.text_unit_price_with_discount_with_vat) as TextView

        vDepositTaxContainer = v.findViewById(R.id.container_deposit_tax) as LinearLayout

        vTotalNoVatContainer = v.findViewById(R.id.container_total_no_vat) as LinearLayout
        vTotalNoVat = v.findViewById(R.id.text_total_no_vat) as TextView
        vTotalWithVatContainer = v.findViewById(R.id.container_total_with_vat) as LinearLayout
        vTotalWithVat = v.findViewById(R.id.text_total_with_vat) as TextView

        vCloseotGoodContainer = v.findViewById(R.id.container_closeout_good) as LinearLayout
        vCloseotGoodCheckbox = v.findViewById(R.id.checkbox_closeout_good) as CheckBox

        vUserComment = v.findViewById(R.id.text_user_comment) as EditText
        vUserReasonSpinner = v.findViewById(R.id.spinner_user_reason) as Spinner

        // Captured once here, so the listeners below cast activity to ProductsActivity, or else to
        // OrderActivity, based on the activity at lookup time.
        val isProductsActivity = activity is ProductsActivity
        vBarcodeContainer = v.findViewById(R.id.container_barcode_input) as LinearLayout
        vBarcodeInput = v.findViewById(R.id.text_barcode_input) as EditText
        vScanBarcodeButton = v.findViewById(R.id.button_scan_inventory_barcode) as ImageButton
        vScanBarcodeButton!!.setOnClickListener(View.OnClickListener { _ ->
            try {
                // Asks an external scanner app to scan; request code 0 identifies the result in
                // onActivityResult.
                val intent = Intent("com.google.zxing.client.android.SCAN")
                // Asks the scanner not to keep its own scan history.
                intent.putExtra("SAVE_HISTORY", false)
                startActivityForResult(intent, 0)
            } catch (e: Exception) {
                Toast.makeText(this@ProductDetailsFragment.getActivity().baseContext, "BARCODE Scan app ZXING must be installed!", Toast.LENGTH_LONG).show()
            }
        })

        vClearLastBarcodeButton = v.findViewById(R.id.button_clear_last_inventory_barcode) as ImageButton
        vClearLastBarcodeButton!!.setOnClickListener(View.OnClickListener { _ ->
            smScannedBarcode = ""
            // inventoryBarcode holds the scanned codes joined by commas; this drops the last one.
            // "A,B,C" has its last comma at 3, leaving "A,B".
            var barcode: String = mOProduct!!.inventoryBarcode!!
            if (barcode.contains(",")) {
                val pos = barcode.lastIndexOf(",")
                if (pos > 0) {
                    barcode = barcode.substring(0, pos)
                } else if (pos == 0) {
                    barcode = ""
                }
            } else {
                // A single code with no comma is the last one, so removing it empties the list.
                barcode = ""
            }


            // With no codes left, quantity and barcode are reset to zero and empty and the list
            // row is updated to match.
            if (barcode.isEmpty()) {
                vQuantity!!.setValue(BigDecimal("0"))
                if (mOProduct != null) {
                    mOProduct!!.quantity = "0"
                    mOProduct!!.inventoryBarcode = ""
                    if (isProductsActivity) {
                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.getProductID(), "0", "0")
                    } else {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.getProductID(), mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                }
            } else {
                // One item per code: the number of commas plus one. "A,B" has one comma, so the
                // quantity is 2.
                val itemQty = (barcode.length - barcode.replace(",", "").length + 1).toString()
                // A value made only of commas holds no codes and counts as 0. "A,,B" becomes "A,",
                // and "," with commas removed is empty, giving "0" rather than 2.
                val modified = if (barcode.replace(",", "").length == 0) "0" else itemQty

                vQuantity!!.setValue(BigDecimal(modified))
                if (mOProduct != null) {
                    // The quantity is kept as the same decimal string shown in the picker.
                    mOProduct!!.quantity = modified
                    mOProduct!!.inventoryBarcode = barcode
                    if (isProductsActivity) {
                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.getProductID(),
                                modified,
                                modified)
                    } else {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.getProductID(), mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                }
            }

            // Marks the product as changed, then redraws the order section so it shows the new
            // quantity and barcode.
            mOProduct!!.setDataChange()
            this@ProductDetailsFragment.updateOrderUI(false, false)
        })

        vClearBarcodeButton = v.findViewById(R.id.button_clear_inventory_barcode) as ImageButton
        vClearBarcodeButton!!.setOnClickListener(View.OnClickListener { _ ->
            smScannedBarcode = ""
            vQuantity!!.setValue(BigDecimal("0"))
            mOProduct!!.quantity = "0"
            mOProduct!!.inventoryBarcode = ""
            if (isProductsActivity) {
                (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.getProductID(), "0", "0")
            } else {
                (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.getProductID(), mOProduct!!)
                (activity as OrderActivity).updateOrderTotals()
            }

            // Same follow-up as clearing the last code: mark the product changed, then refresh the
            // order section.
            mOProduct!!.setDataChange()
            this@ProductDetailsFragment.updateOrderUI(false, false)
        })

        vInventoryTypeContainer = v.findViewById(R.id.container_inventory_type_input) as LinearLayout
        vInventoryTypeInput = v.findViewById(R.id.text_inventory_type_input) as EditText
        vInventoryTypeSpinner = v.findViewById(R.id.spinner_inventory_type) as Spinner

        vQuantityTotalContainer = v.findViewById(R.id.container_quantity_total) as LinearLayout
        vQuantityTotalText = v.findViewById(R.id.text_view_quatity_total) as TextView
        vQuantityByBoxContainer = v.findViewById(R.id.container_quantity_by_box) as LinearLayout
        vQuantityByBoxCheckbox = v.findViewById(R.id.checkbox_quantity_box) as CheckBox
        vWarehouseInfoContainer = v.findViewById(R.id.container_warehouse_info) as LinearLayout
        vWarehouseInfo = v.findViewById(R.id.text_warehouse_info) as TextView

        vDecidedPriceContainer = v.findViewById(R.id.container_decided_price) as LinearLayout
        vDecidedPriceLabel = v.findViewById(R.id.label_decided_price) as TextView
        vDecidedPrice = v.findViewById(R.id.text_decided_price) as EditText
        vQuantityByBoxText = v.findViewById(R.id.text_view_quatity_by_box) as TextView
        vAvailableMinPriceLabel = v.findViewById(R.id.available_min_price_label) as TextView
        // Both this container and vClientPriceContainer are only looked up here. Their fields are
        // kept for other code to show or hide.
        vAvailablePriceContainer = v.findViewById(R.id.container_available_price_mantinga) as LinearLayout
        vDummyEditText = v.findViewById(R.id.dummy_edit_text) as EditText
        vClientPriceContainer = v.findViewById(R.id.container_client_price) as LinearLayout

        lAutomaticDiscount = v.findViewById(R.id.container_automatic_discount) as LinearLayout
        // Looked up as a plain View, without a cast to a concrete layout type.
        lPriceCalc = v.findViewById(R.id.button_list_price_calculator_container)
        lPriceAfterAutomaticDiscount = v.findViewById(R.id.container_after_automatic_discount) as LinearLayout
        vAutomaticDiscount = v.findViewById(R.id.automatic_discount_percent) as TextView
        vPriceAfterAutomaticDiscount = v.findViewById(R.id.after_automatic_discount_price) as TextView

        vClientPrice = v.findViewById(R.id.text_client_price) as TextView
        // Uses the inferred generic findViewById instead of a cast.
        vDiscountPercentage = v.findViewById(R.id.discount)
        vProductLinkButton = v.findViewById(R.id.btn_link_to_product_info) as Button

        val crmConfig: CRMConfig = CRMConfig.getInstance(activity)
        // The product link button is shown only when the configuration enables it, and its
        // listener is attached only then.
        if (crmConfig.isProductLinkEnabled()) {
            vProductLinkButton!!.visibility = View.VISIBLE
            vProductLinkButton!!.setOnClickListener({ _ ->
                if (mPBProduct != null) {
                    // A link is opened only when the pricebook product has a non-empty info URL;
                    // otherwise the toast below is shown.
                    if (mPBProduct!!.productInfoUrl.isNullOrEmpty().not()) {
                        val instance = Auth.getInstance(activity)

                        // The signed-in user's email always goes in "from". The customer's email
                        // goes in "to" only when a customer id is set.
                        val urlWithParam = if (mCustomerId.isNullOrEmpty().not()) {
                            val customer = AppDB.getCustomerById(activity, mCustomerId)
                            "${mPBProduct!!.productInfoUrl}?token=YOUR_PRODUCT_INFO_TOKEN&from=${instance.email}&to=${customer?.customerEmail}"
                        } else {
                            "${mPBProduct!!.productInfoUrl}?token=YOUR_PRODUCT_INFO_TOKEN&from=${instance.email}"
                        }

                        // ACTION_VIEW hands the URL to whichever installed app handles it, usually
                        // a browser.
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(urlWithParam))
                        startActivity(i)
                        // Returning here skips the error toast, which is reached only when there
                        // is no product or no URL.
                        return@setOnClickListener
                    }
                }
                Toast.makeText(activity, R.string.error_no_product_info_url, Toast.LENGTH_LONG).show()
            })
        } else {
            vProductLinkButton!!.visibility = View.GONE
        }
    }

}
