package lt.cyvania.mobilesalesman.adapters

import android.app.Dialog
import android.content.Context
import android.view.View

import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.TimeHelper

class ProductEditClickListener(private val adapter: ProductsAdapter, private val item: PricebookProductView, private val context: Context,
                               private val productHolder: ProductsAdapter.ProductEditItemHolder) : View.OnClickListener {
    private var confirmDialog: Dialog? = null

    override fun onClick(v: View) {
        //check if any merchandising (for given product-customer pair) exist in db with no merchandising_id
        //(it is a sign that merchandising product is not sync to remote DB yet)
        //in some situations merchandising answers should be removed from db)
        val selection = MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + " IN( SELECT " + MSMMerchandisingProduct.Columns.MERCHANDISING_PRODUCT_ID +
                " FROM " + MSMMerchandisingProduct.TABLE_NAME + " WHERE " + MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL AND " +
                MSMMerchandisingProduct.Columns.PRODUCT_ID + " = ? AND " +
                MSMMerchandisingProduct.Columns.CUSTOMER_ID + " = ?)"
        val selectionArgs = arrayOf(item.productId.toString(), adapter.customerID.toString())

        //if there are answers for product with null merchandising_id (which means that they are not synced)
        val cursor = context.contentResolver.query(MSMMerchandisingAnswer.CONTENT_URI, arrayOf("*"), selection, selectionArgs, null)!!

        val result = cursor.count > 0
        cursor.close()
        if (result) {
            //ask for delete
            this.confirmDialog = DialogFactory.getMerchandisingConfirmChangeDialog(adapter.parent) { markMerchandisingGood() }
            this.confirmDialog!!.show()
        } else {
            //mark merchandising good
            markMerchandisingGood()
        }
    }

    fun markMerchandisingGood() {
        if (confirmDialog != null) {
            if (confirmDialog!!.isShowing) {
                confirmDialog!!.dismiss()
            }
        }

        if (!(adapter.fragment!!.activity as ProductsActivity).checkMerchandisingProgress()) {
            //delete all answers and records for given product and given customer
            AppDB.cleanAllProductCheck(context, adapter.customerID, item.productId)

            val mp = MSMMerchandisingProduct()
            mp.setSyncRequired(true)
            mp.isCheckOK = true
            mp.customerId = adapter.customerID
            mp.productId = item.productId!!
            mp.date = TimeHelper.getNowDate()

            context.contentResolver.insert(MSMMerchandisingProduct.CONTENT_URI, mp.getContentValues())

            adapter.fragment!!.updateListView()

            productHolder.doesProductComply = true
            productHolder.wasProductChecked = true
            (adapter.fragment!!.activity as ProductsActivity).hideMerchandisingGroups()
            ProductsAdapter.changeButtonStates(productHolder)
        }
    }
}
