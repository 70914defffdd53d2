/*
 * Orders items by their code field using compareValues, so a null code sorts before any non-null
 * code.
 */
package lt.cyvania.mobilesalesman

import java.util.Comparator

import lt.cyvania.mobilesalesman.data.models.ProductInfoDocPrices

/**
 * Every element must be a ProductInfoDocPrices, or compare throws ClassCastException.
 */
class KainynasCodeComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues((o as ProductInfoDocPrices).code, (o1 as ProductInfoDocPrices).code)
    }
}
