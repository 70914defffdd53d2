/*
 * Holds one product's price-list fields as plain strings and renders them as a single HTML row.
 * getHtmlFormatedString fills the dataHtmlRow template by swapping each bracketed placeholder for
 * the matching field, giving one "mycell" div per field inside a "myrow" div.
 */
package lt.cyvania.mobilesalesman.data.models

class ProductInfoDocPrices {
    /**
     * Every field defaults to an empty string, so any field left unset renders as an empty cell.
     */
    var eanCode = ""
    var code = ""
    var name = ""
    var netWeight = ""
    var baseUnit = ""
    var unitPrice = ""
    var unitPriceWithVat = ""
    var type = ""

    fun getHtmlFormatedString(): String {
        // Each replace swaps every occurrence of its placeholder. The closing bracket keeps "[Unit
        // Price]" from matching inside "[Unit Price vat]".
        return dataHtmlRow
                .replace("[EAN kodas]", eanCode)
                .replace("[No_]", code)
                .replace("[Description]", name)
                .replace("[Net Weight]", netWeight)
                .replace("[Base Unit of Measure]", baseUnit)
                .replace("[Unit Price]", unitPrice)
                .replace("[Unit Price vat]", unitPriceWithVat)
                .replace("[Produkto tipas]", type)
    }

    // html data row template
    val dataHtmlRow = "<div class=\"myrow\">\n" +
            "        <div class=\"mycell\">[EAN kodas]</div>\n" +
            "        <div class=\"mycell\">[No_]</div>\n" +
            "        <div class=\"mycell\">[Description]</div>\n" +
            "        <div class=\"mycell\">[Net Weight]</div>\n" +
            "        <div class=\"mycell\">[Base Unit of Measure]</div>\n" +
            "        <div class=\"mycell\">[Unit Price]</div>\n" +
            "        <div class=\"mycell\">[Unit Price vat]</div>\n" +
            "        <div class=\"mycell\">[Produkto tipas]</div>\n" +
            "      </div>"
}
