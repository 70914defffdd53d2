/*
 * Builds Android list adapters of order types, where each entry pairs an order type key with its
 * localized label and is added only when the matching CRM config flag is true. One shared instance
 * keeps the context and the most recently built adapter. getAdapterInMode swaps in a fresh adapter
 * whose layouts depend on the mode, then fills it. The public addBasicTypes fills an adapter the
 * caller supplies, using the same checks in the same order. Flags are read on every fill, so a new
 * adapter reflects the config as it stands at that moment.
 */
package lt.cyvania.mobilesalesman.components

import android.content.Context
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig

/**
 * The constructor is private, so callers go through getInstance, and the whole process shares one
 * context and one mAdapter slot.
 */
class OrderTypes private constructor(private val mContext: Context) {

    /**
     * Callers pass these values as the mode argument: 0 builds dialog-style rows, 1 builds spinner
     * rows with a leading filter entry, and 2 builds plain spinner rows.
     */
    object Mode {
        val DIALOG_TYPES_ONLY = 0
        var FILTER            = 1
            private set
        var SELECTION         = 2
            private set
    }

    companion object {
        /**
         * Created on the first getInstance call and kept after that. A context passed on any later
         * call is ignored, and the first one is kept.
         */
        private var instance: OrderTypes? = null

        fun getInstance(context: Context): OrderTypes {
            if(instance == null) {
                instance = OrderTypes(context)
            }
            return instance as OrderTypes
        }
    }

    /**
     * Replaced by a new adapter object on each call with a recognized mode. Adapters handed out
     * earlier are not cleared or refilled.
     */
    private var mAdapter: KeyValueArrayAdapter? = null


    /**
     * Example: with only the ORDER and SALE flags true, FILTER mode returns three entries in this
     * order: the empty-key filter label, ORDER, then SALE. SELECTION mode returns just ORDER and
     * SALE. For any other mode value no branch runs, and the call returns the previous adapter, or
     * null if none was built yet.
     */
    fun getAdapterInMode(mode: Int): KeyValueArrayAdapter? {

        if(mode == Mode.DIALOG_TYPES_ONLY) {
            initAdapterDialog()
            addBasicTypes()
        }
        else if(mode == Mode.FILTER) {
            initAdapterSelection()
            // The entry with an empty key is added before the config-driven types, so it sits at
            // position 0 of the filter list.
            mAdapter!!.add(mAdapter!!.KeyValue("", mContext.resources.getString(R.string.order_type_filter)))
            addBasicTypes()
        }
        else if(mode == Mode.SELECTION) {
            initAdapterSelection()
            addBasicTypes()
        }

        return mAdapter
    }


    /**
     * Dialog mode uses simple_list_item_1 for both the collapsed view and the dropdown rows.
     */
    private fun initAdapterDialog() {
        mAdapter = KeyValueArrayAdapter(mContext, android.R.layout.simple_list_item_1)
        mAdapter!!.setDropDownViewResource(android.R.layout.simple_list_item_1)
    }

    /**
     * Spinner modes use the standard spinner item layout for the selected view and the dropdown
     * item layout for the open list.
     */
    private fun initAdapterSelection() {
        mAdapter = KeyValueArrayAdapter(mContext, android.R.layout.simple_spinner_item)
        mAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /** Adds the order types enabled in the config to the given adapter */
    fun addBasicTypes(adapter: KeyValueArrayAdapter): KeyValueArrayAdapter {
        // The order of these checks sets the order of entries in the adapter. The private
        // addBasicTypes repeats the same sequence, so a type added or reordered here must be
        // changed there too, or the two paths will diverge.
        val config = CRMConfig.getInstance(mContext)
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_ORDER)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.ORDER, mContext.resources.getString(R.string.order_type_order)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_PRICES_CHANGE)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.PRICES_CHANGE, mContext.resources.getString(R.string.order_type_prices_change)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_SALES_REQUEST)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.SALES_REQUEST, mContext.resources.getString(R.string.order_type_sales_request)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_TARE_LENDING)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.TARE_LENDING, mContext.resources.getString(R.string.order_type_tare_lending)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_TARE_RETURN)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.TARE_RETURN, mContext.resources.getString(R.string.order_type_tare_return)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_PRODUCTS_RETURN)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.PRODUCTS_RETURN, mContext.resources.getString(R.string.order_type_products_return)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_DEGUSTATION)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.DEGUSTATION, mContext.resources.getString(R.string.order_type_degustation)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_PRICE_OFFER)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.PRICE_OFFER, mContext.resources.getString(R.string.order_type_price_offer)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_REVALUATION)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.REVALUATION, mContext.resources.getString(R.string.order_type_revaluation)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_EXCHANGE)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.EXCHANGE, mContext.resources.getString(R.string.order_type_exchange)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_SALE)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.SALE, mContext.resources.getString(R.string.order_type_sale)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_CREDIT)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.CREDIT, mContext.resources.getString(R.string.order_type_credit)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_POS)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.POS, mContext.resources.getString(R.string.order_type_pos)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_RECORD_PRICES)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.RECORD_PRICES, mContext.resources.getString(R.string.order_type_record_prices)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_BLIND_INVENTORY_CHECK)) {
            adapter.add(adapter.KeyValue(MSMOrder.Types.BLIND_INVENTORY_CHECK, mContext.resources.getString(R.string.order_type_blind_inventory_check)))
        }
        // Returns the same adapter that was passed in, so a call can be chained or used inline.
        // Any entries the adapter already held stay ahead of the new ones.
        return adapter
    }
    /**
     * Writes into mAdapter, so one of the init methods must run first. If mAdapter is still null,
     * the first enabled flag makes the non-null assertion throw. If every flag is false, nothing
     * is touched and no exception occurs.
     */
    private fun addBasicTypes() {
        val config = CRMConfig.getInstance(mContext)
        // Each flag maps to exactly one key and string resource pair. The pairing must match the
        // public overload above.
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_ORDER)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.ORDER, mContext.resources.getString(R.string.order_type_order)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_PRICES_CHANGE)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.PRICES_CHANGE, mContext.resources.getString(R.string.order_type_prices_change)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_SALES_REQUEST)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.SALES_REQUEST, mContext.resources.getString(R.string.order_type_sales_request)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_TARE_LENDING)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.TARE_LENDING, mContext.resources.getString(R.string.order_type_tare_lending)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_TARE_RETURN)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.TARE_RETURN, mContext.resources.getString(R.string.order_type_tare_return)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_PRODUCTS_RETURN)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.PRODUCTS_RETURN, mContext.resources.getString(R.string.order_type_products_return)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_DEGUSTATION)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.DEGUSTATION, mContext.resources.getString(R.string.order_type_degustation)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_PRICE_OFFER)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.PRICE_OFFER, mContext.resources.getString(R.string.order_type_price_offer)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_REVALUATION)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.REVALUATION, mContext.resources.getString(R.string.order_type_revaluation)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_EXCHANGE)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.EXCHANGE, mContext.resources.getString(R.string.order_type_exchange)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_SALE)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.SALE, mContext.resources.getString(R.string.order_type_sale)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_CREDIT)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.CREDIT, mContext.resources.getString(R.string.order_type_credit)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_POS)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.POS, mContext.resources.getString(R.string.order_type_pos)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_RECORD_PRICES)) {
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.RECORD_PRICES, mContext.resources.getString(R.string.order_type_record_prices)))
        }
        if(config.getBoolean(CRMConfig.Params.SHOW_ORDER_TYPE_BLIND_INVENTORY_CHECK)) {
            // Last of the fifteen checks. Any new order type flag appended after it will appear at
            // the end of every list built here.
            mAdapter!!.add(mAdapter!!.KeyValue(MSMOrder.Types.BLIND_INVENTORY_CHECK, mContext.resources.getString(R.string.order_type_blind_inventory_check)))
        }
    }
}
