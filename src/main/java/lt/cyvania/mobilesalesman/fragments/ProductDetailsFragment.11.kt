package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import java.math.BigDecimal
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber

/**
 * Details pane for one order line. The listeners below write user edits into mOProduct, mark it
 * changed with setDataChange, and refresh the screen and the host activity's list. Lint's
 * ValidFragment check is suppressed for this class.
 */
@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    private var mPBProduct: PricebookProductView? = null
    private var mOProduct: MSMOrderProduct? = null
    private var mOrder: MSMOrder? = null
    private var mDiscounts: DiscountHelper? = null
    private var appliedDiscount: BigDecimal? = null
    private var _showJungentDiscount:Boolean = false

    private var vBarcodeInput: TextView? = null
    private var vCloseotGoodCheckbox: CheckBox? = null
    private var vDecidedPrice: EditText? = null
    private var vDiscountInput: EditText? = null
    private var vDiscountPercent: EditText? = null
    private var vDiscountPercentage: TextView? = null
    private var vDiscountSpinner: Spinner? = null
    private var vInventoryTypeInput: TextView? = null
    private var vInventoryTypeSpinner: Spinner? = null
    private var vQuantity: NumberPickerView? = null
    private var vQuantityByBoxCheckbox: CheckBox? = null
    private var vQuantityOnShelf: EditText? = null
    private var vQuantityTotalText: TextView? = null
    private var vUnitPriceWithVatInput: EditText? = null
    private var vUserComment: TextView? = null
    private var vUserReasonSpinner: Spinner? = null

    companion object {
        var smProductId: Long = 0
        var smScannedBarcode: String = ""
    }


    /**
     * Needs all view fields, mOProduct, mOrder and mPBProduct set before it runs, since every
     * access uses !!. Most watchers act only while their own view has focus, so text filled in by
     * code does not write back into the model or mark it changed.
     */
    private fun addInputListeners() {

        // 2.  Iveding kaina su PVM, be nuolaidu
        vUnitPriceWithVatInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (vUnitPriceWithVatInput!!.isFocused) {
                    if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_WITH_VAT)) {
                        if (CRMConfig.getInstance(activity).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)) {
                            if (AppNumber.isNumeric(AppNumber.validateDot(s.toString()))) {
                                // Turns a VAT-inclusive entry into the price without VAT: 12.10 /
                                // 1.21 gives 10.0000, kept at four decimals with HALF_UP.
                                mOProduct!!.listPriceNoVat = (BigDecimal(AppNumber.validateDot(s.toString())).divide(BigDecimal(1.21), 4, RoundingMode.HALF_UP))
                                mOProduct!!.setVat(mOProduct!!.taxVat!!)
                            } else {
                                // Text that is not numeric falls back to the pricebook list price
                                // divided by 1.21, at two decimals rather than four.
                                mOProduct!!.listPriceNoVat = (mPBProduct!!.pricebookProductListPrice!!.divide(BigDecimal(1.21),2, RoundingMode.HALF_UP))
                                mOProduct!!.setVat(mOProduct!!.taxVat!!)
                            }
                        } else {
                            if (AppNumber.isNumeric(AppNumber.validateDot(s.toString()))) {
                                mOProduct!!.listPriceNoVat = (BigDecimal((AppNumber.validateDot(s.toString()))))
                                mOProduct!!.setVat(mOProduct!!.taxVat!!)
                            } else {
                                mOProduct!!.listPriceNoVat = (mPBProduct!!.pricebookProductListPrice)
                                mOProduct!!.setVat(mOProduct!!.taxVat!!)
                            }
                        }
                    } else {
                        if (AppNumber.isNumeric(AppNumber.validateDot(s.toString()))) {
                            mOProduct!!.listPriceNoVat = (BigDecimal((AppNumber.validateDot(s.toString()))))
                            mOProduct!!.setVat(mOProduct!!.taxVat!!)
                        } else {
                            mOProduct!!.listPriceNoVat = (mPBProduct!!.pricebookProductListPrice)
                            mOProduct!!.setVat(mOProduct!!.taxVat!!)
                        }
                    }

                    mOProduct!!.setDataChange()
                    updateOrderUI(false,false)

                    // Price recording orders always carry a quantity of exactly 1, so every price
                    // edit resets the quantity and the host list.
                    if (mOrder!!.orderType!!.equals(MSMOrder.Types.RECORD_PRICES,true)) {
                        vQuantity!!.setValue(BigDecimal("1"))

                        mOProduct!!.setQuantity("1")
                        if (activity is ProductsActivity) {
                            (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.productID,"1","1")

                        } else if (activity is OrderActivity) {

                            (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                            (activity as OrderActivity).updateOrderTotals()
                        }
                    }
                }

                // The discount label is computed even when the price field is not focused. The
                // base is the pricebook list price, which in the Boslita system is first raised by
                // 21% VAT and rounded to cents. Example: base 10.00 and entry 8.50 give (10 - 8.5)
                // / 10 * 100 = 15.
                if (_showJungentDiscount) {
                    try {

                        val priceBasedInDiscount: BigDecimal
                        if (CRMConfig.getInstance(activity).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)) {
                            priceBasedInDiscount = mPBProduct!!.pricebookProductListPrice!!.multiply(BigDecimal(1.21)).setScale(2,RoundingMode.HALF_UP)
                        } else {
                            priceBasedInDiscount = mPBProduct!!.pricebookProductListPrice!!
                        }
                        val pfloat = priceBasedInDiscount.toFloat()
                        val floatNuolaida = ((pfloat - java.lang.Float.parseFloat(s.toString())) / pfloat) * 100
                        // Float arithmetic leaves noise such as 14.999999. A zero base gives
                        // Infinity or NaN, which BigDecimal rejects, so the outer catch shows
                        // "---". Text parseFloat cannot read ends up the same way.
                        appliedDiscount = BigDecimal(floatNuolaida.toString())
                        // Rounds to five decimals: round(15.0000004 * 100000) / 100000 = 15.0.
                        var rTest = Math.round((appliedDiscount!!.toDouble() * 100000))
                        var dTest: Double = rTest.toDouble()
                        dTest = (dTest / 100000).toDouble()

                        try {
                            appliedDiscount = BigDecimal(dTest.toString())
                            if (appliedDiscount.toString() == "-Infinity" || appliedDiscount.toString() == "NaN") {
                                vDiscountPercentage!!.text =getString(R.string.content_product_discount_inapplicable)
                            } else {
                                vDiscountPercentage!!.setText(appliedDiscount.toString() + " %")
                                mOProduct!!.productDiscountPercentForJungent = (appliedDiscount)
                            }
                        } catch (e: Exception) {
                            vDiscountPercentage!!.text = "---"
                        }

                    } catch (e: Exception) {
                        vDiscountPercentage!!.setText("---")
                    }

                }


            }
        })

        vDiscountInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                val input =vDiscountInput!!.text.toString()
                if (vDiscountInput!!.isFocused) {
                    // set discount
                    if (input.toDoubleOrNull() != null && input.toDouble() > 0 && input.toDouble() < 100) {
                        mOProduct!!.productDiscountPercent = (BigDecimal(vDiscountInput!!.text.toString()))
                    } else {
                        mOProduct!!.productDiscountPercent =(BigDecimal.ZERO)

                    }
                    mOProduct!!.setDataChange()

                    // update UI
                    if (activity is OrderActivity) {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                    updateOrderUI(false,false)

                }
            }
        })

        // 12. produkto barkodas
        vBarcodeInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (vBarcodeInput!!.isFocused) {
                    // The scanned barcode held in the companion is cleared as soon as the field is
                    // edited by hand.
                    smScannedBarcode = ""
                    val value: String
                    val barcodeValue = s.toString()
                    // Quantity is the number of comma-separated codes, that is commas + 1. "A,B,C"
                    // gives 3 and "A," gives 2. Text made only of commas, or empty text, gives 0.
                    val count = barcodeValue.length - barcodeValue.replace(",", "").length
                    value = (if (barcodeValue.replace(",", "").length == 0) 0 else count + 1).toString()

                    // nustatom kiekius
                    vQuantity!!.setValue(BigDecimal(value))
                    mOProduct!!.setQuantity(value)

                    // atnaujinam posta
                    if (activity is ProductsActivity) {
                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.productID,value,value)
                    } else if (activity is OrderActivity) {

                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }

                    // atnaujinam irasa
                    mOProduct!!.inventoryBarcode  = (barcodeValue)
                    mOProduct!!.setDataChange()
                    updateOrderUI(true,false)
                }
            }
        })

        // 7. Atsargu zyminiu tipo imetimas
        vInventoryTypeInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (vInventoryTypeInput!!.isFocused) {
                    mOProduct!!.inventoryType = (s.toString())
                    mOProduct!!.setDataChange()

                    // update UI
                    updateOrderUI(false,false)
                }
            }
        })

        // 4. Kiekis
        vQuantity!!.addValueChangedListener(object : NumberPickerView.ValueWatcher {
            override fun onValueChanged(value: String) {
                var iteratedValue = BigDecimal(value)
                // A "0" from the picker does not create a quantity on a line that has none yet.
                if (value.equals("0", ignoreCase = true)) {
                    if (mOProduct!!.quantity == null) {
                        return
                    }
                }
                // BigDecimal equality includes scale, so 1 and 1.0 count as different and are
                // written again.
                if (iteratedValue == mOProduct!!.quantity) {
                    return
                }

                val qtyPack: BigDecimal = getProductQtyInPack()
                val countedQty: BigDecimal
                // Example with 12 per pack: counting by packs, 2 stores quantity 24 and packs 2.
                // Counting by units, 30 stores quantity 30 and packs 30 / 12 = 2.500, at three
                // decimals with HALF_EVEN. A pack size of zero makes the division throw.
                if (isOrderInputQtyByPacks()) {
                    countedQty = iteratedValue.times(qtyPack)
                } else {
                    // entered value is the quantity itself, packs are derived from it
                    countedQty = iteratedValue
                    iteratedValue = iteratedValue.divide(qtyPack,3, BigDecimal.ROUND_HALF_EVEN)
                }

                // update model
                mOProduct!!.setQuantity(countedQty.toString())
                mOProduct!!.setQuantityPacks(iteratedValue.toString())
                mOProduct!!.setDataChange()

                if (mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK,true)) {
                    // Blind inventory checks carry no price, so each quantity change zeroes it.
                    mOProduct!!.setUnitPriceWithVat("0", BigDecimal.ZERO)
                }

                if (activity is ProductsActivity) {

                    try {
                        // 24.000 is sent as "24" and 2.500 as "2.5". toPlainString keeps a value
                        // like 100 from showing as 1E+2. A null quantity or pack count is logged
                        // and the list update is skipped.
                        val quantity = mOProduct!!.quantity!!.stripTrailingZeros().toPlainString()
                        val quantityPacks = mOProduct!!.quantityPacks!!.stripTrailingZeros().toPlainString()


                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.productID,quantity,quantityPacks)
                    } catch (e: NullPointerException) {
                        AppLog.e(e)
                    }

                } else if (activity is OrderActivity) {

                    (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                    (activity as OrderActivity).updateOrderTotals()
                }

                // The no-VAT total and Mantinga are recalculated only for edits typed into the
                // picker, not for values set by code.
                if (vQuantity!!.isFocused) {
                    updateTotalNoVat()
                    // atnaujinam mantinga, jei reikia
                    if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                        updateMantinga()
                    }
                }

                // This view may be absent, so the unit total is written only when it exists.
                if (vQuantityTotalText != null) {
                    vQuantityTotalText!!.text = (countedQty.toString())
                }
                // Unlike the other inputs, quantity changes refresh the UI with both flags set.
                updateOrderUI(true,true)

            }
        })

        // 4. Kiekis parduotuveje
        vQuantityOnShelf!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Empty text on a line with no shelf quantity changes nothing. Otherwise empty
                // text counts as zero.
                if (s.toString().isEmpty()) {
                    if (mOProduct!!.quantityOnShelf == null) {
                        return
                    }
                }

                var value: BigDecimal?

                value =
                        if (s.toString().isEmpty()) {
                            BigDecimal.ZERO
                        } else {
                            BigDecimal(AppNumber.validateDot(s.toString()))
                        }

                // jei tas pats kiekis, tai niekur neisidedam
                if (value == mOProduct!!.quantityOnShelf) {
                    return
                }

                // Formuojam modeli
                if (vQuantityOnShelf!!.isFocused) {
                    mOProduct!!.quantityOnShelf = (value)
                    mOProduct!!.setDataChange()

                    updateOrderUI(false,false)

                    // atnaujinam mantinga, jei reikia
                    if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                        updateMantinga()
                    }
                }
            }

        })

        vDiscountPercent!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // When the field is not focused, or no discount data is loaded, the watcher only
                // clears the field's error.
                if (vDiscountPercent!!.isFocused && mDiscounts != null) {
                    // Text that is not numeric stores an empty discount and leaves the exceeded
                    // flag as it was.
                    if (AppNumber.isNumeric(s.toString())) {
                        //  Pardavimas
                        if (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
                            mOProduct!!.discountPercent = (s.toString())
                            mOProduct!!.isDiscountExceeded = (false)
                        }  // Pasiulymai
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, true)) {
                            // For price offers, price changes and sales requests the value is
                            // always stored. It is flagged as exceeded only when it is above the
                            // AVAILABLE_FOR_REQUEST discount. Order, return, revaluation, exchange
                            // and sale types are never flagged. Any other order type keeps its
                            // previous discount.
                            if (BigDecimal(s.toString()).compareTo(mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) <= 0) {
                                mOProduct!!.discountPercent = (s.toString())
                                mOProduct!!.isDiscountExceeded = (false)
                            } else {
                                mOProduct!!.discountPercent = (s.toString())
                                mOProduct!!.isDiscountExceeded = (true)
                            }
                        }  //    Klientu kainos keitimu
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, true)) {
                            if (BigDecimal(s.toString()).compareTo(mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) <= 0) {
                                mOProduct!!.discountPercent = (s.toString())
                                mOProduct!!.isDiscountExceeded = (false)
                            } else {
                                mOProduct!!.discountPercent = (s.toString())
                                mOProduct!!.isDiscountExceeded = (true)
                            }
                        }  //    Prekes aisles (nuoleidos)
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.SALES_REQUEST, true)) {
                            if (BigDecimal(s.toString()).compareTo(mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) <= 0) {
                                mOProduct!!.discountPercent = (s.toString())
                                mOProduct!!.isDiscountExceeded = (false)
                            } else {
                                mOProduct!!.discountPercent = (s.toString())
                                mOProduct!!.isDiscountExceeded = (true)
                            }
                        }  //    Prekes grazinimas
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRODUCTS_RETURN, true)) {
                            mOProduct!!.discountPercent = (s.toString())
                            mOProduct!!.isDiscountExceeded = (false)
                        }  //    Perkainojimas
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.REVALUATION, true)) {
                            mOProduct!!.discountPercent =(s.toString())
                            mOProduct!!.isDiscountExceeded =(false)
                        }  //    Komplektu keitimas
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.EXCHANGE, true)) {
                            mOProduct!!.discountPercent =(s.toString())
                            mOProduct!!.isDiscountExceeded =(false)
                        }  //    Pardavimas
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.SALE, true)) {
                            mOProduct!!.discountPercent =(s.toString())
                            mOProduct!!.isDiscountExceeded =(false)
                        }
                    } else {
                        mOProduct!!.discountPercent =("")
                    }
                    updateOrderUI(false,false)
                    // atnaujinam mantinga, jei reikia
                    if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                        updateMantinga()
                    }
                } else {
                    vDiscountPercent!!.setError(null)
                }
            }
        })

        // The decided price field is wired only in the Mantinga price system. Otherwise, for price
        // recording orders, it feeds finalPrice.
        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            // Ivesta kaina
            vDecidedPrice!!.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    // Text validateDot cannot read counts as a price of 0.
                    val finalPrice = if (AppNumber.validateDot(s.toString()) == null) "0" else s.toString()
                    mOProduct!!.setDataChange()

                    // In ORDER type orders this field never sets the user price.
                    if (vDecidedPrice!!.isFocused && !mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
                        mOProduct!!.userPrice =(BigDecimal(finalPrice))

                        // Within limits means no higher than the list price without VAT and no
                        // lower than pricebookProductMaxDiscount, when that is set. A price under
                        // the general sale price is also not flagged. Any other price marks the
                        // line as exceeding.
                        if (mOProduct!!.userPrice!!.compareTo(mOProduct!!.listPriceNoVat) <= 0
                                && (mPBProduct!!.pricebookProductMaxDiscount == null || mOProduct!!.userPrice!!.compareTo(mPBProduct!!.pricebookProductMaxDiscount) >= 0)) {
                            mOProduct!!.isDiscountExceeded =(false)
                        }  // Virsija leistina
                        else if (mPBProduct!!.pricebookProductGeneralSale != null && mOProduct!!.userPrice!!.compareTo(mPBProduct!!.pricebookProductGeneralSale) < 0) {
                            mOProduct!!.isDiscountExceeded = (false)
                        } else {
                            mOProduct!!.isDiscountExceeded = (true)
                        }

                        // atnaujinam ekrano UI
                        updateOrderUI(false,false)

                        // atnaujinam mantinga, jei reikia
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                            updateMantinga()
                        }
                    } else if (!mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
                        if (AppNumber.validateDot(s.toString()) != null) {
                            mOProduct!!.userPrice = (BigDecimal(AppNumber.validateDot(s.toString())))
                        }
                    }

                    if (activity is ProductsActivity) {
                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.productID,mOProduct!!.userPrice!!.toString(),"")
                    } else if (activity is OrderActivity) {

                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                    }
                }
            })
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.RECORD_PRICES,true)) {
            vDecidedPrice!!.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    val finalPrice = if (AppNumber.validateDot(s.toString()) == null) "0" else s.toString()
                    mOProduct!!.setDataChange()
                    mOProduct!!.finalPrice = (BigDecimal(finalPrice))
                }
            })
        }

        // Preselects the spinner entry whose key equals the stored discount. compareTo ignores
        // scale, so 5 matches "5.00". The stored discount string then takes the key's form.
        if (vDiscountSpinner!!.adapter != null) {
            if (mOProduct!!.productDiscountPercent != null) {

                run {
                    var i = 0
                    val size = vDiscountSpinner!!.adapter.count
                    while (i < size) {
                        val pair = vDiscountSpinner!!.adapter.getItem(i) as KeyValueArrayAdapter.KeyValue
                        val value = BigDecimal(pair.key)
                        if (mOProduct!!.productDiscountPercent!!.compareTo(value) == 0) {
                            vDiscountSpinner!!.setSelection(i)
                            mOProduct!!.discountPercent = (value.toString())
                            break
                        }
                        i++
                    }
                }
            }
            // The tag is cleared on the first selection event. That event, which comes from
            // setting up the spinner, therefore skips the Mantinga update.
            vDiscountSpinner!!.tag = "discount_spinner"
            vDiscountSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Skips the "0.00" entry at position 1 while the line has no discount yet, so
                    // the default selection does not write a zero.
                    if (mOProduct!!.productDiscountPercent == null && position == 1
                            && (parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).key == "0.00") {
                        return
                    } else if (mOProduct!!.productDiscountPercent != null && (parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).key == mOProduct!!.productDiscountPercent!!.toString()) {
                        return
                    }
                    mOProduct!!.discountPercent = ((parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).key)
                    // The manual part is the line discount minus the automatic discount, for
                    // example 15 - 10 = 5.
                    mOProduct!!.productManualDiscountPercent = (mOProduct!!.productDiscountPercent!!.subtract(mDiscounts!!.automaticDiscount))
                    mOProduct!!.setDataChange()
                    // the tag marks the initial selection made while setting up the spinner
                    if (vDiscountSpinner!!.tag == null) {
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                            updateMantinga()
                        }
                    } else {
                        vDiscountSpinner!!.tag = null
                    }
                    updateOrderUI(false,false)
                    if (activity is OrderActivity) {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }


        // Reason entries are matched by their display value with an exact, case-sensitive string
        // compare. Both this spinner and the comment field write to description.
        if (vUserReasonSpinner!!.adapter != null) {
            if (mOProduct!!.description != null) {
                var i = 0
                val size = vUserReasonSpinner!!.adapter.count
                while (i < size) {
                    val entry = vUserReasonSpinner!!.adapter.getItem(i) as KeyValueArrayAdapter.KeyValue
                    val value = entry.value
                    if (mOProduct!!.description!!.compareTo(value) == 0) {
                        vUserReasonSpinner!!.setSelection(i)
                        mOProduct!!.description = (value)
                        break
                    }
                    i++
                }
            }
            vUserReasonSpinner!!.tag = "reason_spinner"
            vUserReasonSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    mOProduct!!.description =((parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).value)
                    mOProduct!!.setDataChange()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        if (vInventoryTypeSpinner!!.adapter != null) {
            if (mOProduct!!.inventoryType != null) {
                for (i in 0 until vInventoryTypeSpinner!!.adapter.count) {
                    val pair = vInventoryTypeSpinner!!.adapter.getItem(i) as KeyValueArrayAdapter.KeyValue
                    val value = pair.value
                    if (mOProduct!!.inventoryType!!.compareTo(value) == 0) {
                        vInventoryTypeSpinner!!.setSelection(i)
                        mOProduct!!.inventoryType = (value)
                        break
                    }
                }
            }
            vInventoryTypeSpinner!!.tag = "inventory_type_spinner"
            vInventoryTypeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    mOProduct!!.inventoryType = ((parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).value)
                    mOProduct!!.setDataChange()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        // 14. User comment
        vUserComment!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    try {
                        // An edit that only changes letter case is ignored and does not mark the
                        // line changed.
                        if (mOProduct!!.description != null && mOProduct!!.description!!.equals(s.toString(),true)) {
                            return
                        }
                        mOProduct!!.description = s.toString()
                        mOProduct!!.setDataChange()
                        // atnaujinam mantinga, jei reikia
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                            updateMantinga()
                        }
                        updateOrderUI(false,false)
                    } catch (e: Exception) {
                        // Failures are logged so that typing in the comment never crashes the
                        // screen.
                        AppLog.e("COMMENT_DEBUG vUserComment afterTextChanged Exception: " + e)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        vCloseotGoodCheckbox!!.setOnCheckedChangeListener { compoundButton, isChecked ->
            mOProduct!!.closeoutGood = (isChecked)
            // atnaujinam UI
            updateOrderUI(false,false)
            // atnaujinam mantinga, jei reikia
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                updateMantinga()
            }
        }

        vQuantityByBoxCheckbox!!.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // For CREDIT orders, checking the box leaves the picker step as it was. Unchecking
                // always restores the per-unit step.
                if (!mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, true)) {
                    vQuantity!!.step = (mPBProduct!!.getOrderStep(true))
                }
                mOProduct!!.isQuantityByBox = (true)
            } else {
                vQuantity!!.step = (mPBProduct!!.getOrderStep(false))
                mOProduct!!.isQuantityByBox = (false)
            }
            mOProduct!!.isQuantityByBox = (isChecked)
            // This toggle is saved to the database at once, while the other inputs only mark the
            // line as changed.
            AppDB.updateSingleOrderProduct(getActivity().baseContext, mOProduct!!)
        }

    }

}
