package lt.cyvania.mobilesalesman.data.models

/**
 * Contract data for the withdrawal annex document (DocumentStrings.priedasAtsaukimas).
 */
class MSMContract {
    var custName: String? = null
}
