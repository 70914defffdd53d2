package lt.cyvania.mobilesalesman

/**
 * Being a Kotlin object, this has exactly one instance, created on first access to any member.
 * Every field below is shared by all callers in the process, so assigning one changes it for every
 * later reader.
 */
object DocumentStrings {
    /**
     * Because this is lateinit, reading it before assignment throws
     * UninitializedPropertyAccessException instead of yielding null. Its non-null String type also
     * means it can never be set back to null.
     */
    private lateinit var SP_FIRST_NAME: String
    /**
     * This and SP_EMPLOYEE_POSITION start as null. Readers need a null check or a safe call until
     * a value is assigned.
     */
    private var SP_LAST_NAME: String? = null
    private var SP_EMPLOYEE_POSITION: String? = null

    /**
     * This is a const val, so every piece joined with + must be a string literal. Bringing in a
     * runtime value such as SP_FIRST_NAME would stop it compiling as a constant.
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
     * Like the other nullable fields below it, this starts as null and stays null until assigned.
     * Code that reads it must handle the null case.
     */
    private var specialiojiDalisHtmlKarantinui: String? = null

    private var bendrojiDalisHtml: String? = null

    private var priedas_juridinis: String? = null
    /**
     * Unlike the nullable fields around it, this one is lateinit. Reading it before assignment
     * throws instead of returning null, so callers cannot null-check their way around an unset
     * value.
     */
    private lateinit var priedas_fizinis: String

    private var panaudos_sutartis: String? = null

    private var kainynas_html: String? = null


}
