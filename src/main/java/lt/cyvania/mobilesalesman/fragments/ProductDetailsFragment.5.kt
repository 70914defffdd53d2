package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.DetailsAdapter
import lt.cyvania.mobilesalesman.adapters.items.DetailsItem
import lt.cyvania.mobilesalesman.adapters.sections.DetailsSection
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.dialogs.ListPriceCalculatorDialog
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Silences the lint check that flags fragments the framework may not be able to re-create on its
 * own.
 */
@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    /**
     * These live on the class, not the instance, so every ProductDetailsFragment shares them and
     * they outlive any single fragment.
     */
    companion object {
        var smProductId: Long = 0
        var smScannedBarcode = ""
    }

    private var mContainerMainContent: View? = null
    private var mNoData: View? = null

    private var vDetailsContainer: LinearLayout? = null
    private var vInstantDiscountContainer: LinearLayout? = null

    private var vProductOrderInfoLabel: TextView? = null
    private var vListPriceCalculator: ImageButton? = null

    private var mProductDetailsPhotosAction: ImageButton? = null

    private var mPBProduct: PricebookProductView? = null
    private var mOrder: MSMOrder? = null

    private var mDiscounts: DiscountHelper? = null

    /**
     * Re-read from PRODUCT_DETAILS_SHOW_DISCOUNT_PERCENTAGE on every updateUI call, so it reflects
     * the config at the last rebuild.
     */
    private var _showJungentDiscount = false

    /**
     * Rebuilds the whole details list from mPBProduct, mOrder and the config flags. The old rows
     * are removed only at the very end, so an exception at any earlier step leaves the previous
     * rows on screen. The outer catch then only logs it.
     */
    private fun updateUI() {
        try {
            AppLog.e("updateUI-1: mOrder==null? :" + (mOrder == null).toString())
            mContainerMainContent!!.visibility = View.VISIBLE
            // With no product, the no-data view is shown and nothing else is built or touched.
            // This includes the instant discount container and the photos button.
            if (mPBProduct == null) {
                mContainerMainContent!!.visibility = View.GONE
                mNoData!!.visibility = View.VISIBLE
                return
            }
            mContainerMainContent!!.visibility = View.VISIBLE
            mNoData!!.visibility = View.GONE

            // Each flag needs its config switch and a non-null order whose type is neither
            // BLIND_INVENTORY_CHECK nor RECORD_PRICES. Both unit price flags also exclude CREDIT.
            // With no order, every flag here is false.
            val mShowLastOrdersQuantities = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_LAST_ORDERS_QUANTITIES) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val mShowUnitPriceNoVat = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_NO_VAT) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val mShowUnitPriceWithVat = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val mShowDiscountsSection = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_DISCOUNTS_SECTION) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val mShowExtraInfo = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_EXTRA_INFO) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            // && binds tighter than ||, so PRODUCT_SHOW_PICTURES alone turns this on, whatever the
            // order type or the section's own switch. The same holds for the next two flags.
            val mShowTechnologicalInfo = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TECHNOLOGICAL_INFO) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES || CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_SHOW_PICTURES)
            val mShowQuantitiesInfo = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_QUANTITIES) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES || CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_SHOW_PICTURES)
            // Unlike the flags above, only RECORD_PRICES is excluded here, so blind inventory
            // checks can still show photos.
            val mShowPhotosInfo = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_PICTURES) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES || CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_SHOW_PICTURES)
            _showJungentDiscount = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_DISCOUNT_PERCENTAGE)

            // Driven by config alone, with no dependence on whether an order is open or its type.
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_INSTANT_DISCOUNT_SECTION)) {
                vInstantDiscountContainer!!.visibility = View.VISIBLE
            } else {
                vInstantDiscountContainer!!.visibility = View.GONE
            }

            // Holds DetailsSection headers, each followed by its DetailsItem rows. The adapter
            // renders them in list order, so the order of add calls is the on-screen order.
            val details = ArrayList<Any>()

            var orderInfoTitle = getString(R.string.content_product_order_information)
            if (mOrder != null) {
                if (mOrder!!.orderType == MSMOrder.Types.RECORD_PRICES) {
                    orderInfoTitle = getString(R.string.content_product_order_information_record_prices)
                } else if (mOrder!!.orderType == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                    orderInfoTitle = getString(R.string.content_product_order_information_blind_inventory_check)
                }
            }
            vProductOrderInfoLabel!!.text = orderInfoTitle


            // With no order, a price information section is built. With an order, the last orders
            // section is built instead.
            if (mOrder == null) {

                var section = DetailsSection.create(getString(R.string.content_product_price_information))
                details.add(section)

                // The lambda runs on click, outside the try block. A null list price or currency
                // code at that moment therefore throws on tap, not during updateUI. The dialog
                // opens as a PRICES_CHANGE with a starting discount of 0.
                var itemOpenPriceCalculator: View.OnClickListener? = View.OnClickListener { ListPriceCalculatorDialog.showDialog(this@ProductDetailsFragment, this@ProductDetailsFragment.fragmentManager, "", mPBProduct!!.productId, MSMOrder.Types.PRICES_CHANGE, mPBProduct!!.pricebookProductListPrice!!, Auth.getInstance(activity.baseContext).currCode!!, BigDecimal("0")) }

                var sectionHasItems = false

                if (mShowUnitPriceNoVat) {
                    var title = if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM))
                        getString(R.string.content_product_order_unit_price_no_vat_mantinga)
                    else
                        getString(R.string.content_product_order_unit_price_no_vat)
                    // When MANTINGA_SHOW_DISCOUNT_CALCULATOR is off, this row is replaced below.
                    // The replacement shows the list price instead of the pricebook price and has
                    // no icon or click action.
                    var item = DetailsItem.create(activity, 1, title, CurrencyHelper.getString(mPBProduct !!.pricebookPrice, Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, "ic_custom_calculator_light", itemOpenPriceCalculator)
                    if(!CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR))
                        item = DetailsItem.create(activity, 1, title, CurrencyHelper.getString(mPBProduct !!.pricebookProductListPrice, Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, null, null);
                    details.add(item)
                    // The row above already holds its own reference to the listener. Clearing it
                    // here means the with-VAT row gets the calculator only when the no-VAT row was
                    // not shown.
                    itemOpenPriceCalculator = null
                    sectionHasItems = true
                }
                if (mShowUnitPriceWithVat) {
                    details.add(DetailsItem.create(activity, 2, getString(R.string.content_product_order_unit_price_with_vat), CurrencyHelper.getString(mPBProduct !!.unitPriceWithVat, Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, "ic_custom_calculator_light", itemOpenPriceCalculator))
                }

                if (mShowDiscountsSection) {
                    if (mDiscounts!!.hasType(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {
                        details.add(DetailsItem.create(activity, 3, getString(R.string.content_product_order_available_discount), mPBProduct !!.pricebookProductMaxDiscount!!.toString() + " EUR", null, null, null))
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_NO_VAT)) {
                            // This row is built in every case but added only outside the MANTINGA
                            // prices system.
                            var item = DetailsItem.create(activity, 4, getString(R.string.content_product_order_price_after_available_discount_no_vat), CurrencyHelper.getString(DiscountHelper.getPriceWithDiscount(mPBProduct !!.pricebookProductListPrice!!, mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!), Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, null, null)
                            if(!CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM))
                                details.add(item)
                        }
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_WITH_VAT)) {
                            details.add(DetailsItem.create(activity, 5, getString(R.string.content_product_order_price_after_available_discount_with_vat), CurrencyHelper.getString(DiscountHelper.getPriceWithDiscount(mPBProduct !!.unitPriceWithVat!!, mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!), Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, null, null))
                        }
                        sectionHasItems = true
                    }
                }

                // The standalone calculator button needs both switches on. This is set only when
                // there is no order.
                if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_PRICE_CALCULATOR) && CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR)) {
                    vListPriceCalculator!!.visibility = View.VISIBLE
                }
                else{
                    vListPriceCalculator!!.visibility = View.GONE
                }

                // Drops the header when no row in it set the flag, so an empty section title is
                // never rendered. remove() matches the same header object that was added.
                if (!sectionHasItems) {
                    details.remove(section)
                }

            } else {

                // Runs before the order-specific rows are built.
                initOrderUI()

                var sectionHasItems: Boolean

                // An order without a customer id throws here. The exception is caught by the outer
                // catch, and the rows from the previous build stay visible.
                val orderCustomerId = mOrder !!.customerId!!
                // Queried whenever an order is open, even if the last orders section is switched
                // off.
                val lastOrders = AppDB.getProductLastOrders(activity.baseContext, orderCustomerId, mPBProduct !!.productId)


                /*
                 * PRODUCT LAST ORDERS QUANTITIES
                */
                if (mShowLastOrdersQuantities) {

                    var section = DetailsSection.create(getString(R.string.content_product_last_orders_quantities))
                    details.add(section)

                    sectionHasItems = false

                    // Each past order gives one row, built only from orderProducts[0]. An order
                    // with an empty product list throws and aborts the whole rebuild.
                    if (lastOrders.size > 0) {
                        var item: DetailsItem
                        for (lastOrder in lastOrders) {
                            // A missing discount is shown as 0 rather than left blank.
                            val discountPrc = if (lastOrder.orderProducts[0].productDiscountPercent == null) BigDecimal.ZERO else lastOrder.orderProducts[0].productDiscountPercent
                            val quantity = lastOrder.orderProducts[0].quantity!!

                            // Row format is date / quantity / discount / total with VAT. The date
                            // passes through AppString.removeAtEnd(…, 9). The quantity is rounded
                            // half-up to a whole number, e.g. 12.5 gives "13" and 12.49 gives
                            // "12".
                            item = DetailsItem.create(activity, 151, null, AppString.removeAtEnd(lastOrder.orderCreateDate!!, 9) + " / " + quantity.setScale(0, RoundingMode.HALF_UP).toString() + " / " + DiscountHelper.getString(discountPrc, "%", 2) + " / " + CurrencyHelper.getString(lastOrder.orderProducts[0].totalPrice, lastOrder.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled) + " " + getString(R.string.content_with_vat), null, null, null)
                            // Under the BOSLITA prices system, the row above is discarded. It is
                            // rebuilt with the list price and labelled without VAT.
                            if (CRMConfig.getInstance(activity).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)) {
                                val price = lastOrder.orderProducts[0].listPrice
                                val quantity = lastOrder.orderProducts[0].quantity!!
                                item = DetailsItem.create(activity, 151, null, AppString.removeAtEnd(lastOrder.orderCreateDate!!, 9) + " / " + quantity.setScale(0, RoundingMode.HALF_UP).toString() + " / " + DiscountHelper.getString(discountPrc, "%", 2) + " / " + CurrencyHelper.getString(price, lastOrder.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled) + " " + getString(R.string.content_without_vat), null, null, null)
                            }
                            details.add(item)
                        }
                        sectionHasItems = true
                    } else {
                        // With no previous orders, a single placeholder row of dashes and zeroes
                        // is shown. Both branches therefore add a row, and the header is always
                        // kept.
                        details.add(DetailsItem.create(activity, 151, null, "- / 0  / " + DiscountHelper.getString(BigDecimal.ZERO, "%", 2) + " / " + CurrencyHelper.getString(BigDecimal.ZERO, Auth.getInstance(activity).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, null, null))
                        sectionHasItems = true
                    }

                    if (!sectionHasItems) {
                        details.remove(section)
                    }
                }
            }


            /*
			 * GENERAL INFORMATION
			*/
            var generalInfoTitle = getString(R.string.content_product_general_information)
            if (mOrder != null) {
                if (mOrder!!.orderType == MSMOrder.Types.RECORD_PRICES) {
                    generalInfoTitle = getString(R.string.content_product_general_information_record_prices)
                } else if (mOrder!!.orderType == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                    generalInfoTitle = getString(R.string.content_product_general_information_blind_inventory_check)
                }
            }
            // The title depends on order type in the same way as the order information label
            // above.
            val section = DetailsSection.create(generalInfoTitle)

            details.add(section)

            var sectionHasItems = false
            // Each general field is shown only when non-empty. The header survives only if at
            // least one row was added.
            if (!AppString.isEmpty(mPBProduct !!.productName)) {
                details.add(DetailsItem.create(activity, 101, getString(R.string.content_product_name), mPBProduct !!.productName, null, null, null))
                sectionHasItems = true
            }
            if (!AppString.isEmpty(mPBProduct !!.productWeight)) {
                details.add(DetailsItem.create(activity, 102, getString(R.string.content_product_weight), mPBProduct !!.productWeight, null, null, null))
                sectionHasItems = true
            }

            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_EXTERNAL_ID)) {
                if (!AppString.isEmpty(mPBProduct !!.productExId)) {
                    details.add(DetailsItem.create(activity, 103, getString(R.string.content_product_code), mPBProduct !!.productExId, null, null, null))
                    sectionHasItems = true
                }
            }
            if (!AppString.isEmpty(mPBProduct !!.productBarcode)) {
                details.add(DetailsItem.create(activity, 104, getString(R.string.content_product_barcode), mPBProduct !!.productBarcode, null, null, null))
                sectionHasItems = true
            }
            if (!AppString.isEmpty(mPBProduct!!.productExpiryTerm)) {
                details.add(DetailsItem.create(activity, 105, getString(R.string.content_product_expiry_term), mPBProduct!!.productExpiryTerm, null, null, null))
                sectionHasItems = true
            }
            if (!AppString.isEmpty(mPBProduct !!.productDescription)) {
                details.add(DetailsItem.create(activity, 106, getString(R.string.content_product_description), mPBProduct !!.productDescription, null, null, null))
                sectionHasItems = true
            }

            if (mPBProduct !!.extraInfoItems.size > 0) {
                for (extraInfoItem in mPBProduct !!.extraInfoItems) {
                    // Entries with an empty title are skipped even when they carry a value.
                    if (!AppString.isEmpty(extraInfoItem.title)) {
                        details.add(DetailsItem.create(activity, 106, extraInfoItem.title, extraInfoItem.value, null, null, null))
                        sectionHasItems = true
                    }
                }
            }

            if (!sectionHasItems) {
                details.remove(section)
            }


            /*
             * ADDITIONAL INFO
            */
            if (mShowExtraInfo) {

                val showCountryOfOrigin = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_COUNTRY_OF_ORIGIN)
                val showSupplier = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_SUPPLIER_INFORMATION)
                val showProductManager = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_PRODUCT_MANAGER)

                // The header is added only if one of the three rows will follow. These rows are
                // always added, using "-" when the product field is empty, so no removal step is
                // needed.
                if (showCountryOfOrigin || showSupplier || showProductManager)
                    details.add(DetailsSection.create(getString(R.string.content_product_additional_information)))

                if (showCountryOfOrigin) {
                    var value = if (AppString.isEmpty(mPBProduct !!.productCountryOfOrigin)) "-" else mPBProduct !!.productCountryOfOrigin
                    details.add(DetailsItem.create(activity, 201, getString(R.string.content_product_country_of_origin), value, null, null, null))
                }

                if (showSupplier) {
                    var value = if (AppString.isEmpty(mPBProduct !!.productSupplier)) "-" else mPBProduct !!.productSupplier
                    details.add(DetailsItem.create(activity, 202, getString(R.string.content_product_supplier), value, null, null, null))
                }

                if (showProductManager) {
                    var value = "-"
                    if (!AppString.isEmpty(mPBProduct !!.productManager)) {
                        value = mPBProduct !!.productManager
                    }
                    details.add(DetailsItem.create(activity, 203, getString(R.string.content_product_manager), value, null, null, null))
                }

            }


            /*
             * TECHNOLOGICAL INFO
            */
            if (mShowTechnologicalInfo && !(
                            AppString.isEmpty(mPBProduct!!.productDefrostingTime)
                                    && AppString.isEmpty(mPBProduct!!.productDefrostingTemp)
                                    && AppString.isEmpty(mPBProduct!!.productRisingTime)
                                    && AppString.isEmpty(mPBProduct!!.productRisingTemp)
                                    && AppString.isEmpty(mPBProduct!!.productCookingTime)
                                    && AppString.isEmpty(mPBProduct!!.productCookingTemp)
                                    && AppString.isEmpty(mPBProduct!!.productSteamTime)
                                    && AppString.isEmpty(mPBProduct!!.productSteamTemp)
                                    && AppString.isEmpty(mPBProduct!!.productTermsAfterDefrosting_6)
                                    && AppString.isEmpty(mPBProduct!!.productTermsAfterDefrosting_25))) {

                // The condition above already requires at least one non-empty field before this
                // header is added.
                var section = DetailsSection.create(getString(R.string.content_product_technological_information))
                details.add(section)

                sectionHasItems = false

                if (!AppString.isEmpty(mPBProduct!!.productDefrostingTime)) {
                    details.add(DetailsItem.create(activity, 301, getString(R.string.content_product_defrosting_time), mPBProduct!!.productDefrostingTime, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productDefrostingTemp)) {
                    details.add(DetailsItem.create(activity, 302, getString(R.string.content_product_defrosting_temp), mPBProduct!!.productDefrostingTemp, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productRisingTime)) {
                    details.add(DetailsItem.create(activity, 303, getString(R.string.content_product_rising_time), mPBProduct!!.productRisingTime, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productRisingTemp)) {
                    details.add(DetailsItem.create(activity, 304, getString(R.string.content_product_rising_temp), mPBProduct!!.productRisingTemp, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productCookingTime)) {
                    details.add(DetailsItem.create(activity, 305, getString(R.string.content_product_cooking_time), mPBProduct!!.productCookingTime, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productCookingTemp)) {
                    details.add(DetailsItem.create(activity, 306, getString(R.string.content_product_cooking_temp), mPBProduct!!.productCookingTemp, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productSteamTime)) {
                    details.add(DetailsItem.create(activity, 307, getString(R.string.content_product_steam_time), mPBProduct!!.productSteamTime, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productSteamTemp)) {
                    details.add(DetailsItem.create(activity, 308, getString(R.string.content_product_steam_temp), mPBProduct!!.productSteamTemp, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productTermsAfterDefrosting_6)) {
                    details.add(DetailsItem.create(activity, 309, getString(R.string.content_product_terms_after_defrosting_6), mPBProduct!!.productTermsAfterDefrosting_6, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productTermsAfterDefrosting_25)) {
                    details.add(DetailsItem.create(activity, 310, getString(R.string.content_product_terms_after_defrosting_25), mPBProduct!!.productTermsAfterDefrosting_25, null, null, null))
                    sectionHasItems = true
                }

                if (!sectionHasItems) {
                    details.remove(section)
                }

            }


            /*
             * QUANTITIES
            */
            if (mShowQuantitiesInfo) {

                var section = DetailsSection.create(getString(R.string.content_product_quantities_information))
                details.add(section)

                sectionHasItems = false

                // Same pattern as the general section: only non-empty quantities get a row, and
                // the header is dropped otherwise.
                var value = mPBProduct !!.productUnitsInPack
                if (!AppString.isEmpty(value)) {
                    details.add(DetailsItem.create(activity, 401, getString(R.string.content_product_units_in_pack), value, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct !!.productQuantityBlock)) {
                    details.add(DetailsItem.create(activity, 402, getString(R.string.content_product_quantity_block), mPBProduct !!.productQuantityBlock, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct !!.productQuantityBox)) {
                    details.add(DetailsItem.create(activity, 403, getString(R.string.content_product_quantity_box), mPBProduct !!.productQuantityBox, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct !!.productQuantityRow)) {
                    details.add(DetailsItem.create(activity, 404, getString(R.string.content_product_quantity_row), mPBProduct !!.productQuantityRow, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct !!.productQuantityPallet)) {
                    details.add(DetailsItem.create(activity, 405, getString(R.string.content_product_quantity_pallet), mPBProduct !!.productQuantityPallet, null, null, null))
                    sectionHasItems = true
                }

                if (!sectionHasItems) {
                    details.remove(section)
                }

            }


            /*
             * PHOTOS
            */
            if (mShowPhotosInfo) {
                // The product id is passed as a string.
                val hasPhotos = AppDB.productHasPhotos(activity.baseContext, mPBProduct !!.productId.toString() + "")
                // The photos action is shown only when the database holds photos for this product,
                // even when the section is enabled.
                mProductDetailsPhotosAction!!.visibility = if (hasPhotos) View.VISIBLE else View.GONE
            } else {
                mProductDetailsPhotosAction!!.visibility = View.GONE
            }

            // The adapter serves only as a row factory. Its views are added straight into a
            // LinearLayout, so every row is inflated at once and none is recycled.
            val adapter = DetailsAdapter(activity, 0, details)

            // Clears the rows from any earlier call, so that repeated updateUI calls do not stack
            // duplicates.
            vDetailsContainer!!.removeAllViews()
            val count = adapter.count
            for (i in 0 until count) {
                val view: View? = adapter.getView(i, null, null)
                vDetailsContainer !!.addView(view)
            }

        } catch (e: Exception) {
            // Any exception in the rebuild is only logged, and the screen keeps its prior state.
            AppLog.e("Testas $e")
        }

    }

    /**
     * Adds this screen's own menu entries after those from the base class.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.product_details_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId

        // Any menu selection clears the shared scanned barcode, for every instance, before the
        // base class handles the item.
        smScannedBarcode = ""

        return super.onOptionsItemSelected(item)
    }
}
