package lt.cyvania.mobilesalesman.classes.listeners

import java.math.BigDecimal

/**
 * Callbacks of ListPriceCalculatorDialog to the activity or target fragment that opened it.
 */
interface ListPriceCalculatorListener {

    fun onSaveListPriceSubmitted(discountPercent: BigDecimal)

    fun onCancelListPriceSubmitted()
}
