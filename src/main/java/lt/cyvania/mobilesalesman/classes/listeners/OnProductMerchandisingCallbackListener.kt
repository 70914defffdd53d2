package lt.cyvania.mobilesalesman.classes.listeners

/**
 * Asks the host to open the merchandising report form of a product.
 */
interface OnProductMerchandisingCallbackListener {

    fun onProductFillReport(productId: Long)
}
