package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {
    private var mOProduct: MSMOrderProduct? = null
    private var mOrder: MSMOrder? = null

    private var vQuantity: NumberPickerView? = null
    private var vQuantityByBoxCheckbox: CheckBox? = null
    private var vQuantityOnShelf: EditText? = null

    private var vUserComment: TextView? = null

    companion object {
        /**
         * Companion values are shared by every instance of this fragment.
         */
        var smProductId: Long = 0

        var smScannedBarcode: String = ""
    }

    /**
     * Loads and shows the given product in a background task, saving the currently shown product's changes.
     */
    fun showProduct(productId: Long?, pricebookId: Long?, orderId: String) {
        if (activity == null || !isAdded) return

        // The current mOProduct is captured before the task runs, so the product on screen now is
        // the one saved after the new one is shown.
        ShowProductTask(activity, productId, pricebookId, orderId, mOProduct).execute()

        activity.invalidateOptionsMenu()
    }

    private inner class ShowProductTask(
        private val mActivity: Activity,
        private val mProductId: Long?,
        private var mPricebookId: Long?,
        private val mOrderId: String,
        private val mOProductToUpdate: MSMOrderProduct?
    ) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void): Void? {
            // A finishing activity skips the load, but the UI refresh and the save below still
            // run.
            if (mActivity != null && !mActivity.isFinishing) {
                loadNewProductDetails()
            }
            // Refresh the UI before saving the previously shown product
            publishProgress(null)
            if (mOProductToUpdate != null && mOProductToUpdate.isDataChanged) {
                // The fragment may have been detached while the load ran, so this checks again
                // before writing to the database.
                if (activity == null || !isAdded) return null
                AppDB.updateProductOrder(activity!!, mOProductToUpdate)
            }
            return null
        }

        override fun onProgressUpdate(vararg values: Void) {
            updateUI()
            try {
                if (mOProduct != null) {
                    // A null quantity clears the picker instead of showing a number.
                    if (mOProduct!!.quantity == null) {
                        vQuantity!!.cleanValues()
                    } else {
                        vQuantity!!.value = productOrderInputQty
                    }
                    vUserComment!!.text = mOProduct!!.description
                    // A null shelf quantity empties the field.
                    vQuantityOnShelf!!.setText(if (mOProduct!!.quantityOnShelf == null) null else mOProduct!!.quantityOnShelf!!.toString())
                    vQuantityByBoxCheckbox!!.isChecked = mOProduct!!.quantityByBox
                }
                // Only applied when an order is loaded and the config flag is on.
                if (mOrder != null && CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    changeViewByMantingaSystem()
                }
            } catch (e: Exception) {
                AppLog.e("ShowProductTask onPostExecute exception: $e")
            }

        }
    }

    private inner class UpdateProductOrderTask(
        private val mActivity: Activity,
        private val mOrderProduct: MSMOrderProduct?,
        private val mLaunchActivity: Boolean
    ) : AsyncTask<Void, Void, Int>() {
        /**
         * Only a NullPointerException is caught, and 1 is always returned, so navigation in
         * onPostExecute happens whether or not the save ran.
         */
        override fun doInBackground(vararg params: Void): Int? {
            try {
                if (mOrderProduct != null && mOrderProduct.isDataChanged) {
                    AppDB.updateProductOrder(mActivity, mOrderProduct)
                }
            } catch (e: NullPointerException) {
                AppLog.e("doInBackground NullPointerException: $e")
            }
            return 1
        }

        /**
         * Navigation happens only when mLaunchActivity is set. It switches between the products
         * and order screens and finishes the current one.
         */
        override fun onPostExecute(result: Int?) {
            if (mActivity is ProductsActivity && mLaunchActivity) {
                val intent = Intent(mActivity, OrderActivity::class.java)
                // mOProduct must be non-null here.
                intent.putExtra(Globals.KEY_ORDER_ID, mOProduct!!.orderID)
                startActivity(intent)
                mActivity.finish()
            } else if (mActivity is OrderActivity && mLaunchActivity) {
                val intent = Intent(mActivity, ProductsActivity::class.java)
                // mOrder and mOProduct must both be non-null here.
                intent.putExtra(Globals.KEY_CUSTOMER_ID, mOrder!!.customerId)
                intent.putExtra(Globals.KEY_ORDER_ID, mOProduct!!.orderID)
                intent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                startActivity(intent)
                mActivity.finish()
            }
        }
    }
}
