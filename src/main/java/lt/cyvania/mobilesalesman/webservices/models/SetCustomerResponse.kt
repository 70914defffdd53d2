/*
 * Builds the result of a customer save from the server's JSON reply. The server's customer id is
 * written onto the customer and contact that were sent, and both are marked as no longer needing
 * sync. A customer–pricebook link is then created from the reply's pricebook id and flagged as the
 * default.
 */
package lt.cyvania.mobilesalesman.webservices.models

import lt.cyvania.mobilesalesman.data.models.MSMContact
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMCustomerPricebook
import lt.cyvania.utils.AppJson
import org.json.JSONException
import org.json.JSONObject

class SetCustomerResponse {
    var customer: MSMCustomer = MSMCustomer()
    var pricebook: MSMCustomerPricebook? = null
    var contact: MSMContact = MSMContact()
    companion object {
        @Throws(JSONException::class)
        fun newInstance(customer: MSMCustomer, contact:MSMContact, json: JSONObject): SetCustomerResponse {
            val self = SetCustomerResponse()
            val cid = json.getString("customer_id")
            self.customer = customer
            self.contact = contact
            self.customer.customerId = cid
            self.contact.contactCustomerId = cid
            self.customer.setSyncRequired(false)
            self.contact.setSyncRequired(false)

            val cpid = AppJson.getLong(json,MSMCustomerPricebook.jPricebookID)
            self.pricebook = MSMCustomerPricebook()
            self.pricebook!!.customerId = cid
            self.pricebook!!.pricebookId = cpid
            self.pricebook!!.setDefault(true)
            return self;
        }
    }
}
