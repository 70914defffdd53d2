package lt.cyvania.mobilesalesman

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import lt.cyvania.mobilesalesman.data.models.MSMContract
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMOpportunityInfo
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.models.ProductInfoDocPrices
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.TimeHelper

@SuppressLint("StaticFieldLeak")
object DocumentStrings {

    @SuppressLint("StaticFieldLeak")
    private var oppInfo: MSMOpportunityInfo? = null
    /**
     * These lateinit values must be assigned before any document method reads them. Reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var SP_FIRST_NAME: String
    private lateinit var SP_LAST_NAME: String
    private lateinit var SP_EMPLOYEE_POSITION: String


    var priedas_fizinis = ""
        private set

    private lateinit var specialiojiDalisHtmlKarantinui: String
    private lateinit var bendrojiDalisHtml: String
    private lateinit var priedas_juridinis: String
    lateinit var retexLandInsuranceHTML: String
        private set
    lateinit var mapfreLandInsuranceHTML: String
        private set
    lateinit var mapfreBusinessInsuranceHTML: String
        private set
    private lateinit var productsOfOppInfo_html: String
    private lateinit var panaudos_sutartis: String
    private var TPName = ""

    private lateinit var kainynas_html: String

    private enum class KainynasTypes {
        Unknown, KainuIsvedimoParaiska_PriceBookName, Kainynas_PriceBookName
    }

    fun setOpportunityInfo(_oppInfo: MSMOpportunityInfo) {
        oppInfo = _oppInfo
    }

    fun isOpportunityInfoInitialized(): Boolean{
        return oppInfo != null
    }

    /**
     * Reads items[0] through items[4] without checks, so items needs at least five entries.
     * items[6] is optional. paymentTermsDescription must be non-null, or the !! further down
     * throws.
     */
    fun specialiojiDalis (customer: MSMCustomer, items: ArrayList<MSMQuestionnaireQuestion>, sharedPref: SharedPreferences): String {
        var fvardas: String? = sharedPref.getString(SP_FIRST_NAME, "")
        val pavardė: String? = sharedPref.getString(SP_LAST_NAME, "")
        // When both name keys are missing this is a single space. The position, when set, is added
        // after a comma.
        var employee: String = fvardas + " " + pavardė
        val position: String = sharedPref.getString(SP_EMPLOYEE_POSITION, "")!!
        if(position.isNotEmpty()) employee += ", " + sharedPref.getString(SP_EMPLOYEE_POSITION, "")

        // Order matters here: "20[ ]" has to be filled with the year before the bare "[ ]" is
        // stripped. Otherwise the year slot would collapse to "20" and never get the year.
        var result = specialiojiDalisHtmlKarantinui
            .replace("20[ ]", TimeHelper.getYear())
            .replace("[ ]", "")
            .replace("[menesis]", TimeHelper.getMonthName())
            .replace("[dd]", TimeHelper.getDay())
            .replace("[accountname]", customer.custName)
            .replace("[legal_entity_code]", customer.legalEntityCode?:"") //org kodo ir asmens kodo
            .replace("[legal_entity_vat_code]", customer.legalEntityVatCode?:"")
            .replace("[?????]", "")

            .replace("[bill_street]", customer.customerStreet?:"")
            .replace("[bill_city]", customer.customerCity?:"")
            .replace("[bill_state]-[bill_code]", customer.customerZipCode?:"")
            .replace("[bill_country]", customer.customerCountry?:"")

            .replace("[phone]", customer.customerPhone?:"")
            .replace("[otherphone]",  customer.otherPhone?:"")
            .replace("[fax]", customer.faxNo?:"")
            .replace("[email1]", customer.customerEmail?:"")
            .replace("[email2]", if (customer.appEmailForward.isNullOrEmpty()) "" else ", " + customer.appEmailForward?:"")
            .replace("[emergency_email]", if (customer.emergencyEmail.isNullOrEmpty()) "" else ", " + customer.emergencyEmail?:"")
            .replace("[website]", "")
            .replace("[contact_person]", customer.customerContactName?:"")

            .replace("[_kl_Pareigos]", items[1].answerComment?:"")
            .replace("[_kl_Atstovas]", items[0].answerComment?:"")
            .replace("[vadybininkas]", employee)
            .replace("[_kl_Pristatymo_adresas]", items[3].answerComment?:"")
            .replace("[_kl_Atstovavimo_pagrindas]", items[2].answerTitle?:"")


            .replace("[supply_schedule_frozen_rq]", customer.supplyScheduleFrozenRq?:"")
            .replace("[supply_schedule_cool_rq]", customer.supplyScheduleCoolRq?:"")
            .replace("[payment_description]", customer.paymentTermsDescription!!.let {
                // Only one of the two day phrasings is rewritten into the accusative form
                if (it.contains("kalendorinė diena")) it.replace("kalendorinė diena", "kalendorinę dieną")
                else if (it.contains("kalendorinės dienos")) it.replace("kalendorinės dienos", "kalendorines dienas")
                else it
            })

        // A radio option is marked by putting "checked" in front of its value attribute. Every
        // matching occurrence in the template gets marked. An unrecognised title leaves all
        // options unchecked.
        when (items[2].answerTitle.orEmpty()) {
            "Įgaliojimas" -> result = result.replace("value=\"igaliojimas\"", "checked value=\"igaliojimas\"")
            "Įstatai" -> result = result.replace("value=\"įstatai\"", "checked value=\"įstatai\"")
            "Kita" -> result = result.replace("value=\"kita\"", "checked value=\"kita\"")
        }
        when (items[4].answerTitle.orEmpty()) {
            "Grynais" -> result = result.replace("value=\"grynais\"", "checked value=\"grynais\"")
            "Pavedimu" -> result = result.replace("value=\"pavedimu\"", "checked value=\"pavedimu\"")
        }


            // Stays empty when there are fewer than seven answers, so "[kl_prekes]" becomes blank.
            var isReikiaKasos_aparatai = ""
            var priedaiTemp = ""
            if (items.size>=7){
                isReikiaKasos_aparatai = "${items[6].answerTitle}"
            }

            // Goods that need freezing or chilling refer to enclosure Nr.1
            if(isReikiaKasos_aparatai == "Atvėsinti" || isReikiaKasos_aparatai == "Šaldyti ir atvėsinti" ||isReikiaKasos_aparatai == "Šaldyti"){
                priedaiTemp = "Nr.1"
            } else {
                priedaiTemp = ""
            }

        result = result.replace("[kl_prekes]", isReikiaKasos_aparatai)
        // With "Nr.1" this gives "priede Nr.1". Otherwise it gives "priede " followed by nothing.
        result = result.replace("[kl_priedas]", if(priedaiTemp.length>10) "prieduose " +priedaiTemp else "priede " + priedaiTemp)

        return result
    }

    fun kainynas (context:Context, answer: String, customerId: String?):String{
        var html = kainynas_html
        var finalProductsData = ""
        var result = ""
        val year = TimeHelper.getYear()
        val month = TimeHelper.getMonthName()
        val day = TimeHelper.getDay()
        var pricesData = ArrayList<ProductInfoDocPrices>()

        // Any answer other than the two known titles maps to Unknown, so no database lookup runs
        // and the price list stays empty.
        val kainynasType : KainynasTypes = when(answer){
            "Kainų įvedimo paraiška" -> {
                KainynasTypes.KainuIsvedimoParaiska_PriceBookName
            }
            "Kainynas" -> {
                KainynasTypes.Kainynas_PriceBookName
            }
            else -> {
                KainynasTypes.Unknown
            }
        }
        when(kainynasType){
            KainynasTypes.Unknown -> {

            }
            KainynasTypes.Kainynas_PriceBookName -> {
                val items = AppDB.getItemsFromDefaultPriceBook(context, customerId)
                pricesData.addAll(items)

            }
            KainynasTypes.KainuIsvedimoParaiska_PriceBookName -> {

                val items = AppDB.getLastPriceChangeProductsByCustomerId(context, customerId)
                pricesData.addAll(items)

            }
        }
        // sortedWith is stable, so KainynasCompareBy2 sets the final order and KainynasCompareBy1
        // only decides between items that compare equal under it.
        pricesData = ArrayList(pricesData.sortedWith(KainynasCompareBy1()).sortedWith(KainynasCompareBy2()))
        val sd = ArrayList<ProductInfoDocPrices>()
        sd.addAll(pricesData)
        pricesData.clear()
        pricesData = sd
        if (pricesData.size > 0)
        for (i in 0 until pricesData.size){
            result += pricesData[i].getHtmlFormatedString()
        }

        finalProductsData += result
        // With no prices the "[PRICES_DATA]" marker is left in the returned HTML unchanged.
        if(pricesData.size > 0) html = html.replace("[PRICES_DATA]", finalProductsData)

        html = html
            .replace("[metai]", year)
            .replace("[menesis]", month)
            .replace("[dd]", day)

        return html
    }

    fun panaudosSutartis (customer: MSMCustomer, items: ArrayList<MSMQuestionnaireQuestion>): String {
        var result = ""
        result = panaudos_sutartis

        val day = TimeHelper.getDay()
        val month = TimeHelper.getMonthName()
        val year = TimeHelper.getYear()
        val diena = day
        // Builds a date as year + " m. " + month name + " " + day + " d.", the same shape used by
        // bendrojiDalis and rangovasRetex.
        val date = year + " m. " + month + " " + diena + " d."

        result = result.replace("[data]", date)
            .replace("[accountname]", customer.custName)
        result = result.replace("[legal_entity_code]", customer.legalEntityCode?:"")
            .replace("[bill_street]", customer.customerStreet?:"")
            .replace("[bill_city]", customer.customerCity?:"")
            .replace("[bill_state]-[bill_code]", customer.customerZipCode?:"")
            .replace("[bill_country]", customer.customerCountry?:"")
            .replace("[_kl_Atstovas]", items[0].answerComment?:"")
            .replace("[_kl_Atstovavimo_pagrindas]", items[2].answerTitle?:"")
            .replace("[_kl_Pareigos]", items[1].answerComment?:"")
            .replace("[legal_entity_vat_code]", customer.legalEntityVatCode?:"")



        return result
    }

    fun bendrojiDalis (customer: MSMCustomer): String {
        val day = TimeHelper.getDay()
        val month = TimeHelper.getMonthName()
        val year = TimeHelper.getYear()
        val diena = day
        val date = year + " m. " + month + " " + diena + " d."

        return bendrojiDalisHtml
            .replace("[data]", date)
            .replace("[ ]", "")
            .replace("__________[Name]__________", customer.custName)

    }

    fun priedasAtsaukimas (contract: MSMContract?): String {
        var htmlPriedasCancel = ""
        return htmlPriedasCancel
            .replace("__________[Name]__________", contract?.custName?:"")
            .replace("[KETVIRTAS_ATSAUKIMO_PUNKTAS_HTML]", "")
    }

    fun priedas (answer: String, customer: MSMCustomer): String {
        var result = ""

        // Any other answer selects an empty template, so every replacement below has nothing to
        // act on and "" is returned.
        result = if (answer == "Juridinė įmonė") {
            priedas_juridinis
        } else if (answer == "Fizinis asmuo") {
            priedas_fizinis
        } else {
            ""
        }
        // "[Name]" is the only name marker filled in this enclosure. The remaining markers take
        // customer fields, with missing values becoming "".
        result = result.replace("[Name]", customer.custName)

        result = result.replace("[legal_entity_code]", customer.legalEntityCode?:"")
            .replace("[bill_street]", customer.customerStreet?:"")
            .replace("[bill_city]", customer.customerCity?:"")
            .replace("[bill_state]-[bill_code]", customer.customerZipCode?:"")
            .replace("[bill_country]", customer.customerCountry?:"")
            .replace("[phone]", customer.customerPhone?:"")
            .replace("[otherphone]", customer.otherPhone?:"")
            .replace("[email1]", customer.customerEmail?:"")
            .replace("[email2]", if (customer.appEmailForward.isNullOrEmpty()) "" else ", " + customer.appEmailForward)

        return result
    }

    /**
     * Reads enclosure[0], [1], [2] and [4], so enclosure needs at least five entries. A null
     * customer only blanks the customer fields.
     */
    fun rangovasRetex (customer: MSMCustomer?, enclosure: ArrayList<MSMQuestionnaireQuestion>, insuranceNr: String?):String {
        var result = ""
        result = retexLandInsuranceHTML

        val day = TimeHelper.getDay()
        val month = TimeHelper.getMonthName()
        val year = TimeHelper.getYear()
        val diena = day
        val date = year + " m. " + month + " " + diena + " d."

        // "[nltime]" becomes an empty paragraph. The quantity line is replaced whole, so its
        // "quantity:" label does not appear in the output.
        result = result.replace("[vnsr]", insuranceNr.orEmpty())
            .replace("[nltime]", "<p>&nbsp;</p>")
            .replace("[Name]", enclosure[1].answerTitle?:"")
            .replace("[date]", date)
            .replace("[accountname]", customer?.custName?:"")
            .replace("[address]", customer?.customerAddress?:"")
            .replace("[legal_entity_code]", customer?.legalEntityCode?:"")
            .replace("[vat_code]", customer?.legalEntityVatCode?:"")
            .replace("[phone]", customer?.customerPhone?:"")
            .replace("[email]", customer?.customerEmail?:"")
            .replace("<p>quantity: [npill]</p>", "<p>${enclosure[0].answerTitle}</p>")
            .replace("agent_code: [agent]", "agent_code: ${enclosure[2].answerTitle?:""}")
            .replace("ninsr", "")
            .replace("[nsr]", enclosure[4].answerTitle?:"")

        return result
    }

    /**
     * Only the day and the name are filled, so enclosure needs at least two entries. The customer,
     * insuranceNr, month and year are not used.
     */
    fun rangovasMapfreLand (customer: MSMCustomer?, enclosure: ArrayList<MSMQuestionnaireQuestion>, insuranceNr: String?):String {
        var result = ""
        result = mapfreLandInsuranceHTML

        val day = TimeHelper.getDay()
        val month = TimeHelper.getMonthName()
        val year = TimeHelper.getYear()
        val diena = day

        result = result.replace("[d]", diena)
            .replace("[Name]", enclosure[1].answerTitle?:"")


        return result
    }

    /**
     * Fills the same two markers as rangovasMapfreLand, on the business insurance template.
     */
    fun rangovasMapfreSKA (customer: MSMCustomer?, enclosure: ArrayList<MSMQuestionnaireQuestion>, insuranceNr: String?):String {
        var result = ""
        result = mapfreBusinessInsuranceHTML

        val day = TimeHelper.getDay()
        val month = TimeHelper.getMonthName()
        val year = TimeHelper.getYear()
        val diena = day

        result = result.replace("[d]", diena)
            .replace("[Name]", enclosure[1].answerTitle?:"")


        return result
    }

}
