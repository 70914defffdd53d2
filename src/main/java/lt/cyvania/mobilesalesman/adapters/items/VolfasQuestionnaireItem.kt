/*
 * Holds one product's discount and shelf price, both starting at 0.0.
 */
package lt.cyvania.mobilesalesman.adapters.items

class VolfasQuestionnaireItem {
    var discount: Double = 0.0
    var shelfPrice: Double = 0.0
    var product: String? = null
}
