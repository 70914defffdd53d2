package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.os.AsyncTask
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

	companion object {
		var smProductId: Long = 0
		var smScannedBarcode: String = ""
	}

	private var mPBProduct: PricebookProductView? = null  // product pricebook entry
	private var mOProduct: MSMOrderProduct? = null
	private var mOrder: MSMOrder? = null  // current order
	private var mDiscounts: DiscountHelper? = null


	// Loads the product, its pricebook entry, the order progress and the discounts for the screen.
	private inner class ShowProductTask(
		private val mActivity: Activity, private val mProductId: Long?, private var mPricebookId: Long?, private val mOrderId: String
	) : AsyncTask<Void, Void, Void>() {
		override fun onPreExecute() {

		}

		private fun loadNewProductDetails() {
			// The order is kept in the fragment and read from the database only while it is still
			// unset.
			if (mOrder == null) {
				mOrder = AppDB.getOrderById(mActivity, mOrderId)
			}

			if (mOrder != null) {
				AppLog.d("LoadNewProductDetails-1: orderCustomerId: " + mOrder!!.customerId!!)
			} else {
				AppLog.d("LoadNewProductDetails-1: orderCustomerId: NO ORDER !")
			}
			// A pricebook id of 0 means none was given, so the customer's default pricebook is
			// used. This only happens once an order is loaded.
			if (mPricebookId == 0L && mOrder != null) {
				mPricebookId = AppDB.getDefaultCustomerPricebookId(mActivity, mOrder!!.customerId!!)
			} // FILTER BY CUSTOMER PRICEBOOK
			AppLog.d("LoadNewProductDetails-1: pricebookId: " + mPricebookId)
			mPBProduct = AppDB.getPricebookProduct(mActivity, mProductId, mPricebookId)  // reload pricebook details

			var productFullDetails = AppDB.getProductById(mActivity, if (mPBProduct != null) mPBProduct!!.productId!! else 0)


			// The configured default pricebook is tried only when the first lookup found no entry
			// for this product.
			if (mPBProduct == null && CRMConfig.getInstance(mActivity).getBoolean(CRMConfig.Params.ENABLE_DEFAULT_PRICEBOOK_FOR_ALL)) {
				mPBProduct = AppDB.getPricebookProduct(
					mActivity, mProductId, CRMConfig.getInstance(mActivity).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)
				)
			} // FALL BACK TO THE DEFAULT PRICEBOOK

			if (mPBProduct != null) {
				if (mOrder != null) {
                    // A saved line for this product keeps its earlier values. A new line is built
                    // from the pricebook entry only when none is saved.
                    mOProduct = AppDB.getProductOrderProgress(mActivity, mProductId, mOrder!!.orderId!!) // IF EXISTS SHOW OLD VALUES

                    // For these two company codes, SALE orders start the discounts with the extra
                    // true flag. The code is lower-cased before comparing.
                    if ((Auth.getInstance(mActivity).companyCode!!.toLowerCase() == "daisena" || Auth.getInstance(mActivity).companyCode!!.toLowerCase() == "dsn") && mOrder!!.orderType == MSMOrder.Types.SALE) {
                        mDiscounts = DiscountHelper.init(mActivity, mOrder!!.customerId, mProductId, true)
                    } else {
                        mDiscounts = DiscountHelper.init(mActivity, mOrder!!.customerId, mProductId)
                    }

					if (mOProduct == null) {
						mOProduct = MSMOrderProduct()
						mOProduct!!.orderID = mOrder!!.orderId
						mOProduct!!.pricebookID = mPBProduct!!.pricebookId
						mOProduct!!.productID = mPBProduct!!.productId!!
						mOProduct!!.productIDExternal = mPBProduct!!.productExId
						mOProduct!!.productName = mPBProduct!!.productName
						mOProduct!!.productEan = mPBProduct!!.productBarcode
						mOProduct!!.listPriceNoVat = mPBProduct!!.pricebookProductListPrice
						mOProduct!!.vat = mPBProduct!!.vatTaxRate
						mOProduct!!.deposit = productFullDetails!!.deposit
					}
					// Return orders always reset quantities to zero. Sale-type orders fill in zero
					// only when unset. Price-only types clear quantities.
					when (mOrder!!.orderType) {
						MSMOrder.Types.PRODUCTS_RETURN -> {
							mOProduct!!.quantity = "0"
							mOProduct!!.quantityPacks = "0"
						}
						MSMOrder.Types.SALE, MSMOrder.Types.ORDER, MSMOrder.Types.EXCHANGE, MSMOrder.Types.REVALUATION -> if (mOProduct!!.quantity == null) {
							mOProduct!!.quantity = "0"
							mOProduct!!.quantityPacks = "0"
						}
						MSMOrder.Types.PRICES_CHANGE, MSMOrder.Types.PRICE_OFFER, MSMOrder.Types.SALES_REQUEST -> {
							mOProduct!!.quantity = null
							mOProduct!!.quantity = null
							mOProduct!!.quantityPacks = null
						}
					}

                    // The first list entry's maxDiscount is used. If the list is empty or the
                    // value is null, the caught exception leaves the discount unset.
                    if (mOProduct!!.productDiscountPercent == null) {
						if (mDiscounts!!.getDefaultDiscount(mOrder!!.orderType!!) != null) {
							if (!CRMConfig.getInstance(mActivity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
								// set default discount
								try {
									mOProduct!!.discountPercent = mDiscounts!!.list[0].maxDiscount!!
										.toString()
								} catch (e: Exception) {
									e.printStackTrace()
								}

							}
						}
					}
				} else {
					// With no order there is no customer, so discounts load by product alone.
					mDiscounts = DiscountHelper.init(mActivity, null, mPBProduct!!.productId)
				}
			}
		}


	}

}
