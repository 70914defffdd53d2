/*
 * Builds the HTML text of sales contract parts, a price list, customer annexes and insurance
 * forms. Each builder copies one of the template strings held in this object and fills its
 * bracketed placeholders through chained String.replace calls. The data comes from an MSMCustomer,
 * from questionnaire answers read at fixed list positions, from SharedPreferences for the
 * employee's name and position, and from TimeHelper for the current year, month name and day. The
 * templates are never modified, so every call starts again from the unfilled text. Only kainynas
 * reads the database, through AppDB, and it orders the rows before rendering them.
 */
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

/**
 * The suppression covers the whole object. The only Context seen here, the one passed to kainynas,
 * is used as a parameter and is not kept in any field.
 */
@SuppressLint("StaticFieldLeak")
object DocumentStrings {

    /**
     * Holds null until setOpportunityInfo is called, and isOpportunityInfoInitialized reports on
     * that null check. None of the document builders in this object read it.
     */
    @SuppressLint("StaticFieldLeak")
    private var oppInfo: MSMOpportunityInfo? = null
    /**
     * These lateinit values must be assigned before any document method reads them. Reading one
     * earlier throws UninitializedPropertyAccessException. Their non-null String type also
     * means they can never be set back to null.
     */
    private lateinit var SP_FIRST_NAME: String
    private lateinit var SP_LAST_NAME: String
    private lateinit var SP_EMPLOYEE_POSITION: String

    /**
     * This is the special-part contract template, and only specialiojiDalis fills it. Some
     * placeholders, such as [bill_street], [phone] and [_kl_Atstovas], appear more than once, and
     * String.replace fills every occurrence. The two radio groups have different name attributes
     * ("pasirinkimas" for the representation basis, "pasrinkimas" for the payment method), so a
     * browser treats them as independent groups and each can show its own checked input. The
     * "checked" markers are added later by editing the value attributes, which must stay exactly
     * as written here for those replacements to match.
     */
    private const val specialiojiDalisHtml: String = "<!DOCTYPE html>\n" +
            "<html lang=\"lt\">\n" +
            "\n" +
            "<head>\n" +
            "  <meta charset=\"UTF-8\">\n" +
            "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "  <meta http-equiv=\"X-UA-Compatible\" content=\"ie=edge\">\n" +
            "    <style>\n" +
            "    body, html{\n" +
            "  padding: 10px 0;\n" +
            "  margin: 0;\n" +
            "  font-family: \"Times New Roman\", Times, serif;\n" +
            "}\n" +
            "\n" +
            ".container{\n" +
            "  width: 1000px;\n" +
            "  padding: 25px;\n" +
            "  margin: 0 auto;\n" +
            "  border: 1px solid black;\n" +
            "}\n" +
            ".sutartis{\n" +
            "  text-align: center;\n" +
            "}\n" +
            ".mytable {\n" +
            "  display: table;\n" +
            "  width: 1000px;\n" +
            "  border-collapse: collapse;\n" +
            "  font-size: 14px;\n" +
            "}\n" +
            ".myrow {\n" +
            "  display: table-row;\n" +
            "}\n" +
            ".mycell {\n" +
            "  display: table-cell;\n" +
            "  padding: 3px;\n" +
            "  border: 1px solid black;\n" +
            "}\n" +
            ".column1_1 {\n" +
            "  display: table-column;\n" +
            "  width: 100%;\n" +
            "  background-color: #F5F5F5;\n" +
            "}\n" +
            ".column1_2, .column1_3 {\n" +
            "  display: table-column;\n" +
            "  width: 30%;\n" +
            "}\n" +
            ".column2_2 {\n" +
            "  display: table-column;\n" +
            "  width: 70%;\n" +
            "}\n" +
            ".column2_3, .column3_3 {\n" +
            "  display: table-column;\n" +
            "  width: 35%;\n" +
            "}\n" +
            ".column{\n" +
            "  display: table-column;\n" +
            "  width: 50%;\n" +
            "}\n" +
            ".parasas{\n" +
            "  padding: 50px 0 60px 0;\n" +
            "  margin: 0;\n" +
            "}\n" +
            "span{\n" +
            "  background:yellow;\n" +
            "}\n" +
            ".kontaktai{\n" +
            "  display:flex;\n" +
            "  justify-content:space-between;\n" +
            "}\n" +
            "\n" +
            ".pardavejas, .pirkejas{\n" +
            "  width: 30%;\n" +
            "  text-align: center;\n" +
            "}\n" +
            "\n" +
            ".pardavejas p, .pirkejas p{\n" +
            "  margin: 0;\n" +
            "}\n" +
            "\n" +
            ".kontaktai span{\n" +
            "  background-color: white;\n" +
            "  font-weight: normal;\n" +
            "  font-family: \"Courier New\", Courier;\n" +
            "  font-size: 14px;\n" +
            "  margin: 0;\n" +
            "}\n" +
            "\n" +
            ".noborder{\n" +
            "    border-top:hidden;\n" +
            "}\n" +
            "    </style>\n" +
            "  <title>SUTARTIS(Specialioji dalis)</title>\n" +
            "</head>\n" +
            "\n" +
            "<body>\n" +
            "  <div class=\"container\">\n" +
            "    <div class=\"sutartis\">\n" +
            "      <p><b>PREKIŲ PIRKIMO-PARDAVIMO SUTARTIS NR. </b></p>\n" +
            "      <p><b>SPECIALIOJI DALIS (SD)</b></p>\n" +
            "    </div>\n" +
            "    <!-- PIRMAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>1. SUTARTIES SUDARYMO DATA IR VIETA</b></div>\n" +
            "        <div class=\"mycell\">20[ ] m. [menesis] [dd] d., Pavyzdžių miestas</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- ANTRAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>2. ŠALYS:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_3\"></div>\n" +
            "      <div class=\"column2_3\"></div>\n" +
            "      <div class=\"column3_3\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">2.1. Pirkėjas</div>\n" +
            "        <div class=\"mycell\">2.1.1. Pavadinimas</div>\n" +
            "        <div class=\"mycell\">[accountname]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder \"></div>\n" +
            "        <div class=\"mycell\">2.1.2. Juridinio asmens kodas</div>\n" +
            "        <div class=\"mycell\">[legal_entity_code]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.1.3. PVM mokėtojo kodas</div>\n" +
            "        <div class=\"mycell\">[legal_entity_vat_code]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.1.4. Banko sąskaita</div>\n" +
            "        <div class=\"mycell\">[?????]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.1.5. Registruotos buveinės adresas</div>\n" +
            "        <div class=\"mycell\">[bill_street], [bill_city],\n" +
            "          [bill_state]-[bill_code], [bill_country]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.1.6. Duomenys korespondencijai ir komunikacijai</div>\n" +
            "        <div class=\"mycell\">[bill_street], [bill_city] <br>\n" +
            "          [bill_state]-[bill_code], [bill_country] <br>\n" +
            "          Tel. [phone], [otherphone] Fax. [fax] <br>\n" +
            "          El.paštas: [email1][email2][website]\n" +
            "        </div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.1.7. Kiti kontaktiniai asmenys</div>\n" +
            "        <div class=\"mycell\">[contact_person]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.1.8. Pasirašančio atstovo vardas, pavardė ir pareigos</div>\n" +
            "        <div class=\"mycell\">[_kl_Atstovas] [_kl_Pareigos]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.1.9. Atstovavimo pagrindas</div>\n" +
            "        <div class=\"mycell\">\n" +
            "          <input type=\"radio\" name=\"pasirinkimas\" value=\"igaliojimas\"> Įgaliojimas<br>\n" +
            "          <input type=\"radio\" name=\"pasirinkimas\" value=\"įstatai\"> Įstatai<br>\n" +
            "          <input type=\"radio\" name=\"pasirinkimas\" value=\"kita\"> Kita\n" +
            "        </div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_3\"></div>\n" +
            "      <div class=\"column2_3\"></div>\n" +
            "      <div class=\"column3_3\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\">2.2. Pardavėjas</div>\n" +
            "        <div class=\"mycell noborder\">2.2.1. Pavadinimas</div>\n" +
            "        <div class=\"mycell noborder\"><b>Uždaroji akcinė bendrovė „PAVYZDYS“</b></div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.2.2. Juridinio asmens kodas</div>\n" +
            "        <div class=\"mycell\">000000000</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell \"></div>\n" +
            "        <div class=\"mycell\">2.2.3. PVM mokėtojo kodas</div>\n" +
            "        <div class=\"mycell\">LT000000000</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.2.4. Banko sąskaita</div>\n" +
            "        <div class=\"mycell\">LT 000000000000000000</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.2.5. Registruotos buveinės adresas</div>\n" +
            "        <div class=\"mycell\">Pavyzdžio g. 1, LT-00000 Pavyzdžių miestas</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.2.6. Duomenys korespondencijai ir komunikacijai</div>\n" +
            "        <div class=\"mycell\">Adresas: Pavyzdžio g. 1, LT-00000 <br>\n" +
            "          Tel. +370 300 00 001 <br>\n" +
            "          Mob. tel. +370 600 00 002 <br>\n" +
            "          Faks.: +370 300 00 003 <br>\n" +
            "          El. paštas: info@pardavejas.example\n" +
            "        </div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.2.7. Kiti kontaktiniai asmenys</div>\n" +
            "        <div class=\"mycell\">[vadybininkas]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.2.8. Pasirašančio atstovo vardas, pavardė ir pareigos</div>\n" +
            "        <div class=\"mycell\">Komercijos direktorė <br>\n" +
            "          Vardenė Pavardenė\n" +
            "        </div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell noborder\"></div>\n" +
            "        <div class=\"mycell\">2.2.9. Atstovavimo pagrindas</div>\n" +
            "        <div class=\"mycell\">Įgaliojimas</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- TRECIAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>3. PREKĖS:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">3.1. [kl_prekes]</div>\n" +
            "        <div class=\"mycell\">Prekių Asortimentas ir kiti jų duomenys pateikti šios Sutarties [kl_priedas]</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- KETVIRTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>4. PREKIŲ PRISTATYMO SĄLYGOS IR VIETA:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">4.1. SD 3.1. punkte nurodytos Prekės</div>\n" +
            "        <div class=\"mycell\">Pardavėjas Prekes pristato Pirkėjui savo transportu. Prekės pristatomos ir perduodamos Pirkėjui šiuo adresu (-ais): [_kl_Pristatymo_adresas] <br>\n" +
            "        </div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- PENKTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>5. PREKIŲ UŽSAKYMŲ PATEIKIMO GRAFIKAS:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">5.1. SD 3.1. punkte nurodytos Prekės</div>\n" +
            "        <div class=\"mycell\">Užsakymai Pirkėjui pateikiami šiomis dienomis: Diena prieš nustatytą tiekimo grafiką. Užsakymai pateikiami tik darbo dienomis šaldytai produkcijai iki 14 val.; atvėsintai produkcijai iki 11 val.</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- SESTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>6. PREKIŲ PRISTATYMO PIRKĖJUI GRAFIKAS / TERMINAI:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">6.1. SD 3.1. punkte nurodytos Prekės</div>\n" +
            "        <div class=\"mycell\">\n" +
            "          Prekės tiekiamos pagal atskirai suderintą grafiką, kurį Šalys suderina/pasitvirtina elektroniniu paštu.</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>7. PREKIŲ UŽSAKYMŲ PATEIKIMO BŪDAS:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- SEPTINTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">7.1. SD 3.1. punkte nurodytos Prekės</div>\n" +
            "        <div class=\"mycell\">\n" +
            "          Prekių užsakymai Pardavėjui pateikiami telefonu +370 300 00004 arba elektroniniu paštu uzsakymai@pardavejas.example , arba sistemoje Edisoft.</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- ASTUNTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>8. PREKIŲ KAINA / ĮKAINIAI:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">8.1. SD 3.1. punkte nurodytos Prekės</div>\n" +
            "        <div class=\"mycell\">\n" +
            "          Kainos nurodytos Sutarties [kl_priedas]</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- DEVINTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>9. ATSISKAITYMO TVARKA:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">9.1. SD 3.1. punkte nurodytos Prekės</div>\n" +
            "        <div class=\"mycell\">Pirkėjas apmoka Pardavėjo pateiktas PVM sąskaitas faktūras ne vėliau kaip per [payment_description]. Atsiskaitoma šiuo būdu: <br>\n" +
            "          <input type=\"radio\" name=\"pasrinkimas\" value=\"grynais\"> grynais\n" +
            "          <input type=\"radio\" name=\"pasrinkimas\" value=\"pavedimu\"> pavedimu\n" +
            "        </div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- DESIMTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>10. KONTAKTINIAI DUOMENYS IR PRANEŠIMŲ SIUNTIMAS, ESANT KRITINEI SITUACIJAI:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">10.1. Pardavėjo kontaktiniai duomenys</div>\n" +
            "        <div class=\"mycell\">tel. nr. +370 600 00005<br>\n" +
            "          el. paštas: emergency@pardavejas.example.\n" +
            "        </div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">10.2. Pirkėjo kontaktiniai duomenys</div>\n" +
            "        <div class=\"mycell\">[bill_street], [bill_city], [bill_country], [bill_state]-[bill_code] <br>\n" +
            "          Tel. [phone], [otherphone] Fax. [fax] <br>\n" +
            "          el.paštas [email1][email2][emergency_email]\n" +
            "        </div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- VIENUOLIKTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>11. BENDROSIOS DALIES PAKEITIMAI:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">Nėra</div>\n" +
            "        <div class=\"mycell\"></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- DVYLIKTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>12. KITOS SPECIALIOSIOS SĄLYGOS:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">Nėra</div>\n" +
            "        <div class=\"mycell\"></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <!-- TRYLIKTAS SKYRIUS -->\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>13. SUTARTIES PRIEDAI:</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_2\"></div>\n" +
            "      <div class=\"column2_2\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">Priedas Nr. 1</div>\n" +
            "        <div class=\"mycell\">Prekių kainos</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow noborder\">\n" +
            "        <div class=\"mycell\">Priedas Nr. 2</div>\n" +
            "        <div class=\"mycell\">Panaudos sutartis</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow noborder\">\n" +
            "        <div class=\"mycell\">Priedas Nr. 3</div>\n" +
            "        <div class=\"mycell\">Asmens duomenų tvarkymo priedas</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column1_1\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>14. Prekių pirkimo-pardavimo sutartį Nr. [________] sudaro ši Specialioji dalis ir Bendroji dalis.</b></div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "    <div class=\"sutartis\">\n" +
            "      <p><b>ŠALIŲ PARAŠAI:</b></p>\n" +
            "    </div>\n" +
            "\n" +
            "    <div class=\"mytable\">\n" +
            "      <div class=\"column\"></div>\n" +
            "      <div class=\"column\"></div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\"><b>Pardavėjo vardu:</b></div>\n" +
            "        <div class=\"mycell\"><b>Pirkėjo vardu:</b></div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow\">\n" +
            "        <div class=\"mycell\">Komercijos direktorė</div>\n" +
            "        <div class=\"mycell\">[_kl_Pareigos]</div>\n" +
            "      </div>\n" +
            "      <div class=\"myrow noborder\">\n" +
            "        <div class=\"mycell\">Vardenė Pavardenė</div>\n" +
            "        <div class=\"mycell\">[_kl_Atstovas]</div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "\n" +
            "    <div class=\"parasas\">\n" +
            "      <p>Vadybininko, sudariusio Sutartį,</p>\n" +
            "      <p>vardas, pavardė ir parašas </p>\n" +
            "    </div>\n" +
            "    <div class=\"kontaktai\">\n" +
            "      <div class=\"pardavejas\">\n" +
            "        <hr>\n" +
            "        <p><span>Pardavėjas</span></p>\n" +
            "      </div>\n" +
            "\n" +
            "      <div class=\"pirkejas\">\n" +
            "        <hr>\n" +
            "        <p><span>Pirkėjas</span></p>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "  </div>\n" +
            "</body>\n" +
            "\n" +
            "</html>"


    /**
     * The "" initializer runs first. The init block further down then overwrites it, because
     * property initializers and init blocks run in textual order. Outside callers can read the
     * template but only this object can assign it.
     */
    var priedas_fizinis = ""
        private set

    private lateinit var specialiojiDalisHtmlKarantinui: String
    private lateinit var bendrojiDalisHtml: String
    private lateinit var priedas_juridinis: String
    /**
     * These three insurance templates get their text in init. They are readable from outside, but
     * only this object assigns them, so the builders below always start from the init text.
     */
    lateinit var retexLandInsuranceHTML: String
        private set
    lateinit var mapfreLandInsuranceHTML: String
        private set
    lateinit var mapfreBusinessInsuranceHTML: String
        private set
    private lateinit var productsOfOppInfo_html: String
    private lateinit var panaudos_sutartis: String
    private var TPName = ""

    /**
     * The [PRICES_DATA] slot receives the concatenated HTML of every price row that kainynas
     * loads. [metai], [menesis] and [dd] receive the current date.
     */
    private lateinit var kainynas_html: String

    /**
     * The auth.xml keys Auth writes the user's name and position under, and the plainest forms of
     * the contract templates: their labels and the placeholders the methods below replace.
     */
    init {
        // specialiojiDalis uses these keys to read the employee's first name, last name and
        // position from the SharedPreferences instance the caller passes in.
        SP_FIRST_NAME = "sp_first_name"
        SP_LAST_NAME = "sp_last_name"
        SP_EMPLOYEE_POSITION = "sp_employee_position"
        // bendrojiDalis replaces the whole "__________[Name]__________" token, underscores
        // included, so the printed name stands without the underline. [data] receives the
        // formatted date.
        bendrojiDalisHtml = "<html><body><h3>BENDROJI DALIS</h3><p>[data]</p><p>__________[Name]__________</p></body></html>"
        // panaudosSutartis fills every placeholder in this template. [bill_state]-[bill_code] is
        // one token and receives only the zip code.
        panaudos_sutartis = "<html><body><h3>PANAUDOS SUTARTIS</h3><p>[data]</p>" +
                "<p>[accountname], [legal_entity_code], [legal_entity_vat_code]</p>" +
                "<p>[bill_street], [bill_city], [bill_state]-[bill_code], [bill_country]</p>" +
                "<p>[_kl_Atstovas], [_kl_Pareigos], [_kl_Atstovavimo_pagrindas]</p></body></html>"
        // The price rows are placed inside a div with the "mytable" class. The surrounding date is
        // written as year, month name and day.
        kainynas_html = "<html><body><h3>KAINYNAS</h3><p>[metai] m. [menesis] [dd] d.</p>" +
                "<div class=\"mytable\">[PRICES_DATA]</div></body></html>"
        // priedas picks this legal-entity template or the natural-person one below, depending on
        // the answer text. Only this one carries [legal_entity_code].
        priedas_juridinis = "<html><body><h3>PRIEDAS</h3><p>[Name], [legal_entity_code]</p>" +
                "<p>[bill_street], [bill_city], [bill_state]-[bill_code], [bill_country]</p>" +
                "<p>[phone], [otherphone], [email1][email2]</p></body></html>"
        priedas_fizinis = "<html><body><h3>PRIEDAS</h3><p>[Name]</p>" +
                "<p>[bill_street], [bill_city], [bill_state]-[bill_code], [bill_country]</p>" +
                "<p>[phone], [otherphone], [email1][email2]</p></body></html>"
        // rangovasRetex edits this text in steps. The literal "ninsr" prefix is deleted. [nltime]
        // becomes an empty paragraph. The whole "<p>quantity: [npill]</p>" paragraph is swapped
        // out, so its label disappears. The "agent_code:" label stays and only [agent] is filled.
        retexLandInsuranceHTML = "<html><body><h3>DRAUDIMAS</h3><p>ninsr[nsr] [vnsr]</p>[nltime]<p>[date]</p><p>[Name]</p>" +
                "<p>[accountname], [legal_entity_code], [vat_code]</p><p>[address]</p><p>[phone], [email]</p>" +
                "<p>quantity: [npill]</p><p>agent_code: [agent]</p></body></html>"
        // Only [d], which receives the current day, and [Name] are filled in this template and the
        // one on the next line.
        mapfreLandInsuranceHTML = "<html><body><h3>DRAUDIMAS</h3><p>[d]</p><p>[Name]</p></body></html>"
        mapfreBusinessInsuranceHTML = "<html><body><h3>VERSLO DRAUDIMAS</h3><p>[d]</p><p>[Name]</p></body></html>"
    }

    /**
     * kainynas maps its answer text onto these values. Unknown loads no rows, which leaves the
     * price area empty.
     */
    private enum class KainynasTypes {
        Unknown, KainuIsvedimoParaiska_PriceBookName, Kainynas_PriceBookName
    }

    /**
     * Each call replaces the previous value. No method here sets it back to null.
     */
    fun setOpportunityInfo(_oppInfo: MSMOpportunityInfo) {
        oppInfo = _oppInfo
    }

    /**
     * Returns true from the first setOpportunityInfo call onward, because nothing in this object
     * clears the field.
     */
    fun isOpportunityInfoInitialized(): Boolean{
        return oppInfo != null
    }

    /**
     * Fills the special-part template. The items list is read by position: 0 is the
     * representative's name (comment), 1 is the position (comment), 2 is the representation basis
     * (title), 3 is the delivery address (comment), and 4 is the payment method (title). So at
     * least five items are required, or an IndexOutOfBoundsException is thrown. Item 6, the goods
     * type, is read only when the list has seven or more entries. customer.paymentTermsDescription
     * must be non-null, or the !! throws a NullPointerException.
     */
    fun specialiojiDalis (customer: MSMCustomer, items: ArrayList<MSMQuestionnaireQuestion>, sharedPref: SharedPreferences): String {
        // A missing key yields the "" default. With both names missing, employee becomes a single
        // space. With first name "Ana", surname "Kim" and position "Vadybininkas", it becomes "Ana
        // Kim, Vadybininkas". The position part and its comma are added only when the position is
        // non-empty.
        var fvardas: String? = sharedPref.getString(SP_FIRST_NAME, "")
        val pavardė: String? = sharedPref.getString(SP_LAST_NAME, "")
        var employee: String = fvardas + " " + pavardė
        val position: String = sharedPref.getString(SP_EMPLOYEE_POSITION, "")!!
        if(position.isNotEmpty()) employee += ", " + sharedPref.getString(SP_EMPLOYEE_POSITION, "")

        // The order of the steps matters. "20[ ]" is replaced before "[ ]", so the year value
        // takes the place of the literal "20" prefix too, and the generic "[ ]" step then clears
        // only the brackets left over. The combined "[bill_state]-[bill_code]" token receives the
        // zip code alone. "[?????]" and "[website]" are blanked. The ", " separator before
        // [email2] and [emergency_email] is added only when the forwarded or emergency e-mail is
        // non-empty, so a lone main e-mail has no trailing comma. A null customer field becomes
        // "". In the payment terms text, a phrase containing "kalendorinė diena" has that phrase
        // rewritten and the other phrasing is not checked.
        var result = specialiojiDalisHtml
            .replace("20[ ]", TimeHelper.getYear())
            .replace("[ ]", "")
            .replace("[menesis]", TimeHelper.monthName)
            .replace("[dd]", TimeHelper.getDay())
            .replace("[accountname]", customer.getCustName())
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

        // Matches item 2's title exactly, including case and the leading "Į". It inserts "checked"
        // before the matching input's value attribute. The value strings are distinct, so only one
        // input is marked. A null title, or a title that matches no branch, leaves all three
        // inputs unchecked.
        when (items[2].answerTitle.orEmpty()) {
            "Įgaliojimas" -> result = result.replace("value=\"igaliojimas\"", "checked value=\"igaliojimas\"")
            "Įstatai" -> result = result.replace("value=\"įstatai\"", "checked value=\"įstatai\"")
            "Kita" -> result = result.replace("value=\"kita\"", "checked value=\"kita\"")
        }
        // Works the same way for the payment method held in item 4. Only the exact titles
        // "Grynais" and "Pavedimu" mark an input.
        when (items[4].answerTitle.orEmpty()) {
            "Grynais" -> result = result.replace("value=\"grynais\"", "checked value=\"grynais\"")
            "Pavedimu" -> result = result.replace("value=\"pavedimu\"", "checked value=\"pavedimu\"")
        }


            // Holds item 6's title, which is the goods-type answer. It stays "" when the list has
            // fewer than seven items or the title is null. That "" then blanks the goods cell in
            // section 3.1.
            var isReikiaKasos_aparatai = ""
            var priedaiTemp = ""
            if (items.size>=7){
                isReikiaKasos_aparatai = items[6].answerTitle ?: ""
            }

            // Goods that need freezing or chilling refer to enclosure Nr.1
            if(isReikiaKasos_aparatai == "Atvėsinti" || isReikiaKasos_aparatai == "Šaldyti ir atvėsinti" ||isReikiaKasos_aparatai == "Šaldyti"){
                priedaiTemp = "Nr.1"
            } else {
                priedaiTemp = ""
            }

        // The goods-type answer text goes into the section 3.1 label as it is, so the cell shows
        // whatever wording the questionnaire stored.
        result = result.replace("[kl_prekes]", isReikiaKasos_aparatai)
        result = result.replace("[kl_priedas]", if(priedaiTemp.length>10) "prieduose " +priedaiTemp else "priede " + priedaiTemp)

        return result
    }

    /**
     * Builds the price list HTML. The answer text selects which rows to load, and customerId is
     * passed unchanged to AppDB. Any other answer text still returns the template with the date
     * filled and an empty price area.
     */
    fun kainynas (context:Context, answer: String, customerId: String?):String{
        var html = kainynas_html
        var finalProductsData = ""
        var result = ""
        val year = TimeHelper.getYear()
        val month = TimeHelper.monthName
        val day = TimeHelper.getDay()
        var pricesData = ArrayList<ProductInfoDocPrices>()

        // Only the exact strings "Kainų įvedimo paraiška" and "Kainynas" select a database query.
        // Any other text, including different case or spacing, maps to Unknown.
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
            // No rows are loaded, so pricesData stays empty and [PRICES_DATA] becomes "".
            KainynasTypes.Unknown -> {

            }
            KainynasTypes.Kainynas_PriceBookName -> {
                // Loads the items of the default price book for this customer.
                val items = AppDB.getItemsFromDefaultPriceBook(context, customerId)
                pricesData.addAll(items)

            }
            KainynasTypes.KainuIsvedimoParaiska_PriceBookName -> {

                // Loads the products from the customer's last price change request.
                val items = AppDB.getLastPriceChangeProductsByCustomerId(context, customerId)
                pricesData.addAll(items)

            }
        }
        // sortedWith is stable, so KainynasTypeComparator sets the final order and KainynasCodeComparator
        // only decides between items that compare equal under it.
        pricesData = ArrayList(pricesData.sortedWith(KainynasCodeComparator<ProductInfoDocPrices>()).sortedWith(KainynasTypeComparator<ProductInfoDocPrices>()))
        val sd = ArrayList<ProductInfoDocPrices>()
        sd.addAll(pricesData)
        pricesData.clear()
        pricesData = sd
        if (pricesData.size > 0)
        // Appends each row's getHtmlFormatedString output in sorted order, with no separator
        // between rows. Any spacing or markup between rows has to come from that method.
        for (i in 0 until pricesData.size){
            result += pricesData[i].getHtmlFormatedString()
        }

        finalProductsData += result
        // With no prices the "[PRICES_DATA]" marker is replaced with an empty string.
        html = html.replace("[PRICES_DATA]", finalProductsData)

        // The date tokens are filled after the rows are inserted. So any "[metai]", "[menesis]" or
        // "[dd]" text inside a row's HTML would also be replaced with the date.
        html = html
            .replace("[metai]", year)
            .replace("[menesis]", month)
            .replace("[dd]", day)

        return html
    }

    /**
     * Fills the loan agreement template. It reads items 0 and 1 for the representative's name and
     * position (comments) and item 2 for the representation basis (title), so the list needs at
     * least three entries. A null customer field or answer becomes "".
     */
    fun panaudosSutartis (customer: MSMCustomer, items: ArrayList<MSMQuestionnaireQuestion>): String {
        var result = ""
        result = panaudos_sutartis

        val day = TimeHelper.getDay()
        val month = TimeHelper.monthName
        val year = TimeHelper.getYear()
        val diena = day
        // The date is assembled as "<year> m. <month name> <day> d.". This is the same layout the
        // special-part template uses in section 1.
        val date = year + " m. " + month + " " + diena + " d."

        result = result.replace("[data]", date)
            .replace("[accountname]", customer.getCustName())
        // The combined "[bill_state]-[bill_code]" token is replaced in one step with only the zip
        // code. The state is therefore not printed, and no dash is left behind.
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

    /**
     * Fills the general-part template with the formatted date and the customer's name. The
     * underscored name token is replaced as a whole.
     */
    fun bendrojiDalis (customer: MSMCustomer): String {
        val day = TimeHelper.getDay()
        val month = TimeHelper.monthName
        val year = TimeHelper.getYear()
        val diena = day
        val date = year + " m. " + month + " " + diena + " d."

        return bendrojiDalisHtml
            .replace("[data]", date)
            .replace("[ ]", "")
            .replace("__________[Name]__________", customer.getCustName())

    }

    fun priedasAtsaukimas (contract: MSMContract?): String {
        var htmlPriedasCancel = ""
        return htmlPriedasCancel
            .replace("__________[Name]__________", contract?.custName?:"")
            .replace("[KETVIRTAS_ATSAUKIMO_PUNKTAS_HTML]", "")
    }

    /**
     * Picks a template by exact answer text: "Juridinė įmonė" or "Fizinis asmuo". Any other answer
     * gives "", and every following replace on an empty string returns "" again. The
     * natural-person template has no [legal_entity_code], so that replace changes nothing there.
     */
    fun priedas (answer: String, customer: MSMCustomer): String {
        var result = ""

        result = if (answer == "Juridinė įmonė") {
            priedas_juridinis
        } else if (answer == "Fizinis asmuo") {
            priedas_fizinis
        } else {
            ""
        }
        // Both annex templates carry [Name] once, and it receives the customer's display name from
        // getCustName.
        result = result.replace("[Name]", customer.getCustName())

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
     * Fills the first insurance form. The enclosure list is read at positions 0, 1, 2 and 4
     * (titles), so it needs at least five entries. A null customer makes every customer field "",
     * and a null insuranceNr becomes "".
     */
    fun rangovasRetex (customer: MSMCustomer?, enclosure: ArrayList<MSMQuestionnaireQuestion>, insuranceNr: String?):String {
        var result = ""
        result = retexLandInsuranceHTML

        val day = TimeHelper.getDay()
        val month = TimeHelper.monthName
        val year = TimeHelper.getYear()
        val diena = day
        val date = year + " m. " + month + " " + diena + " d."

        // [vnsr] is filled before "ninsr" is deleted and [nsr] is filled last. So "ninsr[nsr]
        // [vnsr]" ends up as "<enclosure 4 title> <insuranceNr>".
        result = result.replace("[vnsr]", insuranceNr.orEmpty())
            .replace("[nltime]", "<p>&nbsp;</p>")
            .replace("[Name]", enclosure[1].answerTitle?:"")
            .replace("[date]", date)
            .replace("[accountname]", customer?.getCustName()?:"")
            .replace("[address]", customer?.getFormatedAddress()?:"")
            .replace("[legal_entity_code]", customer?.legalEntityCode?:"")
            .replace("[vat_code]", customer?.legalEntityVatCode?:"")
            .replace("[phone]", customer?.customerPhone?:"")
            .replace("[email]", customer?.customerEmail?:"")
            .replace("<p>quantity: [npill]</p>", "<p>${enclosure[0].answerTitle?:""}</p>")
            .replace("agent_code: [agent]", "agent_code: ${enclosure[2].answerTitle?:""}")
            .replace("ninsr", "")
            .replace("[nsr]", enclosure[4].answerTitle?:"")

        return result
    }

    /**
     * Fills only the current day and enclosure item 1's title into the template, so the enclosure
     * list needs at least two entries. The year and month are computed but not placed in the text.
     */
    fun rangovasMapfreLand (customer: MSMCustomer?, enclosure: ArrayList<MSMQuestionnaireQuestion>, insuranceNr: String?):String {
        var result = ""
        result = mapfreLandInsuranceHTML

        val day = TimeHelper.getDay()
        val month = TimeHelper.monthName
        val year = TimeHelper.getYear()
        val diena = day

        result = result.replace("[d]", diena)
            .replace("[Name]", enclosure[1].answerTitle?:"")


        return result
    }

    /**
     * Fills the business insurance template the same way: the day goes into [d] and enclosure item
     * 1's title into [Name]. The list again needs at least two entries.
     */
    fun rangovasMapfreSKA (customer: MSMCustomer?, enclosure: ArrayList<MSMQuestionnaireQuestion>, insuranceNr: String?):String {
        var result = ""
        result = mapfreBusinessInsuranceHTML

        val day = TimeHelper.getDay()
        val month = TimeHelper.monthName
        val year = TimeHelper.getYear()
        val diena = day

        result = result.replace("[d]", diena)
            .replace("[Name]", enclosure[1].answerTitle?:"")


        return result
    }

}
