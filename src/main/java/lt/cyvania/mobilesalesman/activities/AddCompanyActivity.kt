/*
 * Collects a new company's details from a form and sends them to the web API. Save runs
 * validateValues and, if the network is up, opens AddCustomerDialog. Its callback,
 * onAddCustomerSaveSendSubmitted, builds an MSMCustomer from every field and posts it through
 * api.setCustomer. On success, the returned customer and the optional pricebook are inserted
 * through the content resolver. Home, cancel, back and a successful save all leave through
 * onUpPressed, which starts MainActivity and finishes this screen. The lateinit view fields are
 * bound only by findViews in onCreate, so nothing may read them before that call.
 */
package lt.cyvania.mobilesalesman.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner

import com.android.volley.Response

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.classes.listeners.OnAddCustomerListener
import lt.cyvania.mobilesalesman.components.dialogs.AddCustomerDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.MSMContact
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMCustomerPricebook
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.models.SetCustomerResponse
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork
import lt.cyvania.utils.AppString

/**
 * Implementing OnAddCustomerListener lets this screen receive the dialog's email and comment in
 * onAddCustomerSaveSendSubmitted, or its cancel in onAddCustomerCancelSubmitted.
 */
class AddCompanyActivity : BaseActivity(), OnAddCustomerListener {

    /**
     * Form inputs, all bound in findViews; vCountry and vShippingCountry are spinners, so their
     * values come from the selected item rather than typed text.
     */
    private lateinit var vCompanyName: EditText
    private lateinit var vNameSurname: EditText
    private lateinit var vPhone: EditText
    private lateinit var vEmail: EditText
    private lateinit var vWorkTime: EditText
    private lateinit var vType: EditText
    private lateinit var vOrderSubmitForm: EditText
    private lateinit var vPaymentMethod: EditText
    private lateinit var vPostpone: AutoCompleteTextView
    private lateinit var vAddress: EditText
    private lateinit var vCity: EditText
    private lateinit var vCountry: Spinner
    private lateinit var vZipCode: EditText
    private lateinit var vLegalEntityCode: EditText
    private lateinit var vLegalEntityVatCode: EditText
    private lateinit var vShippingAddress: EditText
    private lateinit var vShippingCity: EditText
    private lateinit var vShippingCountry: Spinner
    private lateinit var vShippingZipCode: EditText
    private lateinit var vSupplyScheduleFrozen: EditText
    private lateinit var vSupplyScheduleCool: EditText
    private lateinit var vOtherPhone: EditText
    private lateinit var vFaxNoEdit: EditText
    private lateinit var vAccountNoEdit: EditText
    private lateinit var vBankNameEdit: EditText
    private lateinit var vBankCodeEdit: EditText

    override fun getCompanyContentView(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_company)

        title = resources.getString(R.string.ui_add_company_title)

        // This must follow setContentView, because findViewById only searches the inflated layout;
        // called earlier, the lateinit assignments would receive null views.
        findViews()
    }

    //-------------------------------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------------------------------
    private fun findViews() {
        vCompanyName = findViewById(R.id.company_name)
        vNameSurname = findViewById(R.id.name_surname)
        vPhone = findViewById(R.id.phone)
        vEmail = findViewById(R.id.email)
        vWorkTime = findViewById(R.id.work_time)
        vType = findViewById(R.id.type)
        vOrderSubmitForm = findViewById(R.id.order_submit_form)
        vPaymentMethod = findViewById(R.id.payment_method)

        vPostpone = findViewById(R.id.ac_postpone)
        // The suggestions come from a string array, but an AutoCompleteTextView still accepts free
        // text, so postpone is not limited to these entries.
        val autoCompleteAdapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, resources.getStringArray(R.array.postpone_suggestions))
        vPostpone.setAdapter(autoCompleteAdapter)

        vAddress = findViewById(R.id.address)
        vCity = findViewById(R.id.city)
        vCountry = findViewById(R.id.country)
        vZipCode = findViewById(R.id.zip_code)
        vLegalEntityCode = findViewById(R.id.legal_entity_code)
        vLegalEntityVatCode = findViewById(R.id.legal_entity_vat_code)

        vShippingAddress = findViewById(R.id.shipping_street)
        vShippingCity = findViewById(R.id.shipping_city)
        vShippingCountry = findViewById(R.id.shipping_country)
        vShippingZipCode = findViewById(R.id.shipping_zipCode)
        vSupplyScheduleFrozen = findViewById(R.id.supply_schedule_frozen_rq)
        vSupplyScheduleCool = findViewById(R.id.supply_schedule_cool_rq)
        vOtherPhone = findViewById(R.id.other_phone)
        vFaxNoEdit = findViewById(R.id.fax)
        vAccountNoEdit = findViewById(R.id.account_no)
        vBankNameEdit = findViewById(R.id.bank)
        vBankCodeEdit = findViewById(R.id.bank_code)

    }

    /**
     * Each required field is checked without stopping at the first failure, so every missing field
     * shows its error at once. For example, a filled name with an empty legal entity code returns
     * false and marks only the code field.
     */
    private fun validateValues(): Boolean {

        var isValid = true

        if (AppString.isEmpty(vCompanyName.text.toString())) {
            vCompanyName.error = resources.getString(R.string.ui_input_required_field)
            isValid = false
        } else {
            // Clearing the error removes a marker left by an earlier failed attempt once the field
            // is filled.
            vCompanyName.error = null
        }

        if (AppString.isEmpty(vLegalEntityCode.text.toString())) {
            vLegalEntityCode.error = resources.getString(R.string.ui_input_required_field)
            isValid = false
        } else {
            vLegalEntityCode.error = null
        }

        return isValid
    }

    //-------------------------------------------------------------------------------------------------
    // SaveValues to customer
    //-------------------------------------------------------------------------------------------------
    private fun saveValues(email: String, comment: String) {

        // A fresh customer is built on each submission and flagged as needing sync before any
        // server call.
        val customer = MSMCustomer()
        customer.setSyncRequired(true)
        saveValues(customer)
        // These are set after the form copy, so the dialog's values are the only source for these
        // two properties.
        customer.appEmailForward = email
        customer.appComment = comment
        // The network is checked again because it can drop between pressing Save and submitting
        // the dialog. When offline, only an alert is shown, and nothing is sent or stored locally.
        if (AppNetwork.isNetworkAvailable(baseContext)) {
            val dialog = DialogFactory.getProgressBarDialog(this, R.string.ui_progress_adding_company)
            dialog.show()
            Log.d("showProgressDialog", "this should be removed")

            // An empty MSMContact is sent alongside the customer.
            api.setCustomer(customer, MSMContact(), Response.Listener<SetCustomerResponse> { response ->
                contentResolver.insert(MSMCustomer.CONTENT_URI, response.customer.contentValues)
                val pricebook = response.pricebook
                // The pricebook is optional in the response and is inserted only when present.
                if (pricebook != null) contentResolver.insert(MSMCustomerPricebook.CONTENT_URI, pricebook.contentValues)
                dialog.dismiss()
                // Navigation happens only after both inserts and the dismiss, so the progress
                // dialog is not left attached to a finishing activity.
                onUpPressed()

            }, Response.ErrorListener { error ->
                AppLog.e(error)
                // On failure the dialog is dismissed and the user stays on the filled form, so
                // Save can be retried without retyping.
                dialog.dismiss()
                ApiError.onError(aContext, error)
            })
        } else {
            val title = getString(R.string.ui_alert_no_internet_title)
            val messages = getString(R.string.ui_alert_no_internet_message)
            DialogFactory.getSimpleAlert(this, title, messages).show()
        }
    }

    /**
     * Copies every form input into the given customer as plain strings, with empty inputs stored
     * as empty strings. The network path and the document-preview path both use it.
     */
    private fun saveValues(customer: MSMCustomer) {
        customer.customerName = vCompanyName.text.toString()
        customer.customerContactName = vNameSurname.text.toString()
        customer.customerPhone = vPhone.text.toString()
        customer.customerEmail = vEmail.text.toString()
        customer.workTime = vWorkTime.text.toString()
        customer.type = vType.text.toString()
        customer.orderSubmitForm = vOrderSubmitForm.text.toString()
        customer.paymentMethod = vPaymentMethod.text.toString()
        customer.postpone = vPostpone.text.toString()

        customer.customerStreet = vAddress.text.toString()
        customer.customerCity = vCity.text.toString()
        // The country string is the spinner's selected item converted with toString, not a typed
        // value.
        customer.customerCountry = vCountry.selectedItem.toString()
        customer.customerZipCode = vZipCode.text.toString()

        customer.legalEntityCode = vLegalEntityCode.text.toString()
        customer.legalEntityVatCode = vLegalEntityVatCode.text.toString()

        customer.shippingStreet = vShippingAddress.text.toString()
        customer.shippingCity = vShippingCity.text.toString()
        customer.shippingCountry = vShippingCountry.selectedItem.toString()
        customer.shippingZipCode = vShippingZipCode.text.toString()
        customer.supplyScheduleFrozenRq = vSupplyScheduleFrozen.text.toString()
        customer.supplyScheduleCoolRq = vSupplyScheduleCool.text.toString()
        customer.otherPhone = vOtherPhone.text.toString()

        customer.faxNo = vFaxNoEdit.text.toString()
        customer.bankAccountNumber = vAccountNoEdit.text.toString()
        customer.bankName = vBankNameEdit.text.toString()
        customer.bankCode = vBankCodeEdit.text.toString()
    }

    //-------------------------------------------------------------------------------------------------
    // Overrides
    //-------------------------------------------------------------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.save_cancel_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Every branch falls through to the super call below, so the result returned is always the
        // superclass's.
        when (id) {
        // Back/Home Button
            android.R.id.home -> onUpPressed()

        // Save-Menu button
            R.id.menu_save -> if (validateValues()) {
                // Checking here avoids opening the dialog when the request could not be sent
                // anyway.
                if (AppNetwork.isNetworkAvailable(baseContext)) {
                    // The dialog's result arrives later through onAddCustomerSaveSendSubmitted,
                    // not as a return value here.
                    AddCustomerDialog.showDialog(fragmentManager)
                } else {
                    val title = getString(R.string.ui_alert_no_internet_title)
                    val messages = getString(R.string.ui_alert_no_internet_message)
                    DialogFactory.getSimpleAlert(this, title, messages).show()
                }
            }

        // Cancel-Menu button
            R.id.menu_cancel -> onUpPressed()

        // Document creation --> Preview
            MENU_CREATE_DOCUMENT -> {
                saveValues(MSMCustomer())
                startActivity(Intent(this, DocumentPreviewActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back is routed through onUpPressed, so it always opens MainActivity instead of returning
        // to whatever screen lies beneath this one.
        onUpPressed()
    }

    fun onUpPressed() {
        // MainActivity is started before finish, so this form is removed from the back stack and
        // entered data is discarded.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onAddCustomerSaveSendSubmitted(email: String, comment: String) {
        // Passes the dialog's email and comment into the network save path.
        saveValues(email, comment)
    }

    /**
     * A cancelled dialog leaves the form open with its entered values.
     */
    override fun onAddCustomerCancelSubmitted() {

    }

    companion object {
        /**
         * Item id compared in onOptionsItemSelected to open DocumentPreviewActivity.
         */
        private var MENU_CREATE_DOCUMENT = 3333
    }
}
