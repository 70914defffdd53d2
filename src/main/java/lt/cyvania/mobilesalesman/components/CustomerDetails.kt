/*
 * Builds the rows of a customer detail screen by looking up one customer in AppDB and appending
 * section headers and DetailsItem rows to a list that the caller supplies. Contact rows carry
 * click handlers for the map, phone calls, email and an external analytics link. The client info,
 * debt and supply schedule sections each add their header first, track whether any row followed,
 * and remove the header if none did. The debt and supply sections also depend on config flags and
 * on the order type. The same list object is returned, so any rows it already held stay ahead of
 * the new ones.
 */
package lt.cyvania.mobilesalesman.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.net.URLEncoder

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.adapters.items.DetailsItem
import lt.cyvania.mobilesalesman.adapters.sections.DetailsSection
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.fragments.CustomerMapFragment
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppString

/**
 * A stateless singleton: every call takes its context and target list as arguments, and nothing is
 * kept between calls.
 */
object CustomerDetails {
    /**
     * Suppresses the lint check that compares format arguments with string resources, which
     * applies to the formatted getString calls for the yearly turnover label and the blocked
     * status.
     */
    @SuppressLint("StringFormatMatches")
    fun getCustomerDetails(
        context: Context,
        navigationInterface: FragmentManagerNavigationInterface?,
        detailsList: MutableList<DetailsItemInterface>,
        customerID: String,
        orderType: String
    ): MutableList<DetailsItemInterface> {
        // If no customer matches the ID, the whole let block is skipped and detailsList is
        // returned without any new entries.
        val customer = AppDB.getCustomerById(context, customerID)
        customer?.let { customerById ->
            detailsList.add(DetailsSection.create(context.getString(R.string.content_client_details_section_title)))
            // The customer name is the first row under the header and has no label.
            detailsList.add(
                DetailsItem.create(
                    context, 101, null, customerById.customerName, null, null, null
                )
            )
            // Each optional field follows the same rule: a row is added only when
            // AppString.isEmpty reports the value as non-empty. The VAT code and the legal address
            // both use type 102.
            if (!AppString.isEmpty(customerById.customerRegistrationNo)) {
                detailsList.add(
                    DetailsItem.create(
                        context, 105, context.getString(R.string.content_client_details_registration_no), customerById.customerRegistrationNo, null, null, null
                    )
                )
            }
            if (!AppString.isEmpty(customerById.customerLegalEntityVatCode)) {
                detailsList.add(
                    DetailsItem.create(
                        context, 102, context.getString(R.string.content_client_details_legal_entity_vat_code), customerById.customerLegalEntityVatCode, null, null, null
                    )
                )
            }
            if (!AppString.isEmpty(customerById.customerLegalEntityAddress)) {
                detailsList.add(
                    DetailsItem.create(
                        context, 102, context.getString(R.string.content_client_details_legal_entity_address), customerById.customerLegalEntityAddress, null, null, null
                    )
                )
            }
            // The address is shown as a plain row unless a latitude is present, in which case it
            // gets a map icon and a click handler.
            if (!AppString.isEmpty(customerById.address)) {
                var icon: String? = null
                var addressClickListener: View.OnClickListener? = null
                // The map shortcut is left off while the current activity is an OrderActivity. A
                // latitude with no longitude still enables it, because only customerLocationLat is
                // checked.
                if (!AppString.isEmpty(customerById.customerLocationLat) && Manager.currentActivity !is OrderActivity) {
                    icon = "ic_location_place_light"
                    addressClickListener = object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val fragment = CustomerMapFragment()
                            val args = Bundle()
                            args.putString(Globals.KEY_CUSTOMER_ID, customerById.customerId.toString())
                            // Inside MainActivity the map fragment is swapped in through the
                            // navigation interface, and a null interface makes the click do
                            // nothing. From any other activity, MainActivity is started with the
                            // fragment class name and its argument bundle as extras, and the
                            // fragment instance here is used only for its class name.
                            if (Manager.currentActivity is MainActivity) {
                                fragment.arguments = args
                                navigationInterface?.switchContent(fragment)
                            } else {
                                val intent = Intent()
                                intent.setClass(context, MainActivity::class.java)
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context
                                // passed in is not itself an Activity.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra(Globals.KEY_FRAGMENT_CLASS_NAME, fragment.javaClass.name)
                                intent.putExtra(Globals.KEY_FRAGMENT_BUNDLE, args)
                                context.startActivity(intent)
                            }
                        }
                    }
                }
                // The address is passed as the title with a null value, unlike the labelled rows
                // above it.
                detailsList.add(DetailsItem.create(context, 110, customerById.address, null, null, icon, addressClickListener))
            }
            // The call handler is created first and then set to null when there is no phone, so a
            // call icon and handler are attached only when a number exists.
            var clickListener: View.OnClickListener? = object : View.OnClickListener {
                override fun onClick(v: View) {
                    context.startActivity(IntentFactory.makePhoneCall(customerById.customerPhone!!, context.getString(R.string.ui_intent_call_client_text)))
                }
            }
            if (AppString.isEmpty(customerById.customerPhone)) {
                clickListener = null
            }
            // clickListener is null exactly when the phone is empty, so both halves of this test
            // agree: the row appears only when a customer phone is present.
            if (!AppString.isEmpty(customerById.customerPhone) || clickListener != null) {
                detailsList.add(
                    DetailsItem.create(
                        context, 115, context.getString(R.string.content_client_details_phone), customerById.customerPhone, null, if (clickListener != null) "ic_device_access_call_light" else null, clickListener
                    )
                )
            }
            // The email handler is always built but is attached only inside the non-empty check
            // below, so the !! in onClick only runs when an address was present.
            val emailClickListener: View.OnClickListener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    context.startActivity(IntentFactory.sendMail(arrayOf<String>(customerById.customerEmail!!), "", "", context.getString(R.string.ui_intent_email_client_text)))
                }
            }
            if (!AppString.isEmpty(customerById.customerEmail)) {
                detailsList.add(DetailsItem.create(context, 120, context.getString(R.string.content_client_details_email), customerById.customerEmail, null, "ic_content_new_email_light", emailClickListener)
                )
            }

            // The same variable is reused for the contact person's mobile phone, following the
            // null-when-empty pattern used for the customer phone.
            clickListener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    context.startActivity(IntentFactory.makePhoneCall(customerById.contactMobilePhone!!, context.getString(R.string.ui_intent_call_client_text)))
                }
            }
            if (AppString.isEmpty(customerById.contactMobilePhone)) {
                clickListener = null
            }
            // The contact row shows the contact's name as the title and the mobile number as the
            // value. It appears if either is present, so a name with no number gets no call icon,
            // and a number with no name gets a null title.
            if (!AppString.isEmpty(customerById.customerContactNameSurname) || clickListener != null) {
                detailsList.add(
                    DetailsItem.create(
                        context, 125, customerById.customerContactNameSurname, customerById.contactMobilePhone, null, if (clickListener != null) "ic_device_access_call_light" else null, clickListener
                    )
                )
            }
            if (!AppString.isEmpty(customerById.contactEmail)) {
                val mailClickListener: View.OnClickListener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        context.startActivity(IntentFactory.sendMail(arrayOf<String>(customerById.contactEmail!!), "", "", context.getString(R.string.ui_intent_email_client_text)))
                    }
                }
                detailsList.add(DetailsItem.create(context, 130, context.getString(R.string.content_client_details_email), customerById.contactEmail, null, "ic_content_new_email_light", mailClickListener)
                )
            }
            // The section header is kept in a local so it can be removed by identity if no client
            // info row follows it.
            val clientInfoSection = DetailsSection.create(context.getString(R.string.content_client_section_label_client_info))
            detailsList.add(clientInfoSection)
            var addedClientInfo = false
            // lastActivityDate is asserted non-null here, so the customer record must always carry
            // at least an empty string for it.
            if (customerById.lastActivityDate!!.isNotEmpty()) {
                detailsList.add(DetailsItem.create(context, 205, context.getString(R.string.content_client_item_label_last_visit), customerById.lastActivityDate, null, null, null))
                addedClientInfo = true
            }
            // currCode is reused to hold each turnover amount after CurrencyHelper formats it with
            // the user's currency code and the detailed-prices setting from CRMConfig. A row is
            // added only when the formatted result is non-empty.
            var currCode = customerById.customerFactualTurnover
            currCode = CurrencyHelper.getString(currCode!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
            if (!AppString.isEmpty(currCode)) {
                detailsList.add(DetailsItem.create(context, 220, context.getString(R.string.content_client_details_factual_turnover), currCode, null, null, null))
                addedClientInfo = true
            }
            currCode = customerById.customerTurnover
            currCode = CurrencyHelper.getString(currCode!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
            if (!AppString.isEmpty(currCode)) {
                detailsList.add(DetailsItem.create(context, 221, context.getString(R.string.content_client_details_predictable_turnover), currCode, null, null, null))
                addedClientInfo = true
            }
            currCode = customerById.customerTurnoverMM
            currCode = CurrencyHelper.getString(currCode!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
            if (!AppString.isEmpty(currCode)) {
                detailsList.add(DetailsItem.create(context, 222, context.getString(R.string.content_client_details_turnover_mm), currCode, null, null, null))
                addedClientInfo = true
            }
            currCode = customerById.customerTurnoverYY
            currCode = CurrencyHelper.getString(currCode!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
            if (!AppString.isEmpty(currCode)) {
                // The label reference is built from TimeHelper's year offset by -1 and the current
                // month padded to two digits. For example, a month string of "3" becomes "03", so
                // the reference ends in "-03".
                val reference = TimeHelper.getYear(-1) + "-" + String.format("%02d", TimeHelper.getMonth().toInt())
                detailsList.add(DetailsItem.create(context, 223, context.getString(R.string.content_client_details_turnover_yy, reference), currCode, null, null, null))
                addedClientInfo = true
            }
            if (!AppString.isEmpty(customerById.predictableTurnoverDelta)) {
                // This row shows the predictable turnover delta with its icon, and the inflated
                // custom view next to it shows the yearly delta with its own arrow.
                val item = DetailsItem.create(context, 225, context.getString(R.string.content_client_details_predictable_turnover_delta), customerById.predictableTurnoverDelta, customerById.predictableTurnoverDeltaIcon, null, null)
                val view = LayoutInflater.from(context).inflate(R.layout.view_item_turnover, null)
                val text = view.findViewById<View>(R.id.text_percentage) as TextView
                val imageView = view.findViewById<View>(R.id.image_arrow) as ImageView
                // The arrow drawable is looked up by resource name at runtime, so the name stored
                // on the customer must match a drawable in this app package.
                if (customerById.predictableTurnoverDeltaYYIcon != null) {
                    val resID = context.resources.getIdentifier(customerById.predictableTurnoverDeltaYYIcon, "drawable", context.packageName)
                    imageView.setImageResource(resID)
                }
                // The leading " / " makes the custom text read as the second half of a pair after
                // the row's own delta value.
                text.text = " / " + customerById.predictableTurnoverDeltaYY
                // setTextAppearance is applied before the bold typeface and the color, because the
                // appearance style would otherwise overwrite them.
                text.setTextAppearance(context, android.R.style.TextAppearance)
                text.setTypeface(null, Typeface.BOLD)
                text.setTextColor(context.resources.getColor(R.color.ms_black))
                item.customView = view
                detailsList.add(item)
                addedClientInfo = true
            }
            // Both monthly and yearly delta amounts are formatted here, and one row shows them as
            // "monthly / yearly".
            val delta1 = CurrencyHelper.getString(customerById.customerTurnoverDeltaAmountMM!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
            val delta2 = CurrencyHelper.getString(customerById.customerTurnoverDeltaAmountYY!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
            // The row appears if either amount is non-empty, so one side can be blank. For
            // example, with an empty monthly value it reads " / " followed by the yearly amount.
            if (!AppString.isEmpty(delta1) || !AppString.isEmpty(delta2)) {
                detailsList.add(DetailsItem.create(context, 226,
                        context.getString(R.string.content_client_details_predictable_turnover_delta), "$delta1 / $delta2", null, null, null))
                addedClientInfo = true
            }
            // Drop the section header when nothing was listed under it
            if (!addedClientInfo) detailsList.remove(clientInfoSection)
            // Debt information needs the SHOW_DEBT_INFORMATION flag and is never shown for
            // RECORD_PRICES or BLIND_INVENTORY_CHECK orders. The supply schedule section below
            // uses the same order-type filter.
            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.SHOW_DEBT_INFORMATION) &&
                orderType != MSMOrder.Types.RECORD_PRICES && orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                val debtSection = DetailsSection.create(context.getString(R.string.content_client_section_label_debt_information))
                detailsList.add(debtSection)
                var addedDebtInfo = false
                // A blocked customer gets an untitled row whose text is formatted from a string
                // resource with the customerBlocked value.
                if (customerById.isBlocked()) {
                    detailsList.add(
                        DetailsItem.create(
                            context, 405, null, context.getString(R.string.customer_status_blocked_value, customerById.customerBlocked), null, null, null
                        )
                    )
                    addedDebtInfo = true
                }
                // From here on, the debt fields are asserted non-null before the emptiness checks,
                // so the customer record is expected to provide them all.
                if (!AppString.isEmpty(customerById.paymentDeferralTerm!!)) {
                    detailsList.add(
                        DetailsItem.create(
                            context, 406, context.getString(R.string.content_client_details_payment_deferral_term), customerById.paymentDeferralTerm, null, null, null
                        )
                    )
                    addedDebtInfo = true
                }
                val outDebt = CurrencyHelper.getString(
                    customerById.customerOutdatedDebt!!,
                    Auth.getInstance(context).currCode!!,
                    CRMConfig.getInstance(context).isDetailedPricesEnabled
                )
                val debt = CurrencyHelper.getString(customerById.customerDebt!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
                // The outdated debt is wrapped in a red font tag and followed by the total debt in
                // plain text. The row is added if either amount is non-empty.
                if (!AppString.isEmpty(debt) || !AppString.isEmpty(outDebt)) {
                    detailsList.add(DetailsItem.create(context, 410, context.getString(R.string.content_client_details_debt), "<font color='#FF0000'>$outDebt</font> / $debt", null, null, null))
                    addedDebtInfo = true
                }
                // The debt turnover row passes debtIcon in the same argument position where the
                // turnover delta row passes its icon.
                if (!AppString.isEmpty(customerById.debtDelta)) {
                    detailsList.add(DetailsItem.create(context, 415, context.getString(R.string.content_client_details_debt_turnover), customerById.debtDelta, customerById.debtIcon, null, null))
                    addedDebtInfo = true
                }
                currCode = CurrencyHelper.getString(customerById.overdueDebt!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
                if (!AppString.isEmpty(currCode)) {
                    detailsList.add(DetailsItem.create(context, 420, context.getString(R.string.content_client_details_debt_information_overdue), currCode, null, null, null))
                    addedDebtInfo = true
                }
                // The two-week, one-month and over-one-month buckets each get their own row in red
                // markup, and each is skipped when its formatted amount is empty.
                currCode = CurrencyHelper.getString(customerById.twoWeekDebt!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
                if (!AppString.isEmpty(currCode)) {
                    detailsList.add(DetailsItem.create(context, 425, context.getString(R.string.content_client_details_debt_information_two_week), "<font color='#FF0000'>$currCode</font>", null, null, null))
                    addedDebtInfo = true
                }
                currCode = CurrencyHelper.getString(customerById.monthDebt!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
                if (!AppString.isEmpty(currCode)) {
                    detailsList.add(DetailsItem.create(context, 430, context.getString(R.string.content_client_details_debt_information_month), "<font color='#FF0000'>$currCode</font>", null, null, null))
                    addedDebtInfo = true
                }
                currCode = CurrencyHelper.getString(customerById.moreThanMonthDebt!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
                if (!AppString.isEmpty(currCode)) {
                    detailsList.add(DetailsItem.create(context, 435, context.getString(R.string.content_client_details_debt_information_more_than_month), "<font color='#FF0000'>$currCode</font>", null, null, null))
                    addedDebtInfo = true
                }
                // The debt age in days is shown as stored, without currency formatting, wrapped in
                // the same red markup.
                if (!AppString.isEmpty(customerById.debtAgeDays!!)) {
                    detailsList.add(DetailsItem.create(context, 440, context.getString(R.string.content_client_details_debt_information_debt_age_days), "<font color='#FF0000'>" + customerById.debtAgeDays + "</font>", null, null, null))
                    addedDebtInfo = true
                }
                // The terms code row needs both the MANTINGA_SHOW_TERMS_CODE flag and a non-empty
                // code, and it counts toward keeping the debt header.
                if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MANTINGA_SHOW_TERMS_CODE) && !AppString.isEmpty(customerById.customerTermsCode!!)) {
                    detailsList.add(DetailsItem.create(context, 530, context.getString(R.string.content_client_details_payment_terms_code), customerById.customerTermsCode, null, null, null))
                    addedDebtInfo = true
                }
                if (!addedDebtInfo) detailsList.remove(debtSection)
            }
            // Supply schedule rows follow the same header-then-remove pattern as the debt section,
            // under their own config flag.
            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.SHOW_SUPPLY_SCHEDULE) &&
                orderType != MSMOrder.Types.RECORD_PRICES && orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                val supplySection = DetailsSection.create(context.getString(R.string.content_client_section_label_supply_schedule))
                detailsList.add(supplySection)
                var addedSupplySchedule = false
                // The four schedule fields (frozen and cool, confirmed and requested) are
                // independent, so any subset of them may appear.
                if (!AppString.isEmpty(customerById.supplyScheduleFrozenComfirmed!!)) {
                    detailsList.add(DetailsItem.create(context, 505, context.getString(R.string.content_client_details_supply_schedule_frozen_comfirmed), customerById.supplyScheduleFrozenComfirmed, null, null, null))
                    addedSupplySchedule = true
                }
                if (!AppString.isEmpty(customerById.supplyScheduleCoolComfirmed!!)) {
                    detailsList.add(DetailsItem.create(context, 510, context.getString(R.string.content_client_details_supply_schedule_cool_comfirmed), customerById.supplyScheduleCoolComfirmed, null, null, null))
                    addedSupplySchedule = true
                }

                if (!AppString.isEmpty(customerById.supplyScheduleFrozenRq!!)) {
                    detailsList.add(DetailsItem.create(context, 515, context.getString(R.string.content_client_details_supply_schedule_frozen_rq), customerById.supplyScheduleFrozenRq, null, null, null))
                    addedSupplySchedule = true
                }

                if (!AppString.isEmpty(customerById.supplyScheduleCoolRq!!)) {
                    detailsList.add(DetailsItem.create(context, 520, context.getString(R.string.content_client_details_supply_schedule_cool_rq), customerById.supplyScheduleCoolRq, null, null, null))
                    addedSupplySchedule = true
                }

                if (!addedSupplySchedule) detailsList.remove(supplySection)
            }
            // The extra information header is added only if at least one entry has a non-empty
            // title. That check comes first so no empty section is ever added and then removed.
            val extra = customerById.extraInfoItems
            if (extra.size > 0) {
                val any = extra.any{ !AppString.isEmpty(it.title)}
                if(any){
                    detailsList.add(DetailsSection.create(context.getString(R.string.content_client_section_label_extra_information)))
                    // Entries with empty titles are skipped even after the header is added, while
                    // empty values are still shown under their titles.
                    for (entry in extra) {
                        if (!AppString.isEmpty(entry.title)) detailsList.add(
                            DetailsItem.create(
                                context,
                                550,
                                entry.title,
                                entry.value,
                                null,
                                null,
                                null
                            )
                        )
                    }
                }
            }

            // The link setting is checked once here when building the list. The click handler
            // reads it again, so the URL uses whatever value the config holds at click time.
            val link: String = CRMConfig.getInstance(context).getQlinkUrl
            if (link.isNotEmpty()) {
                val linkClickListener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // customerIdEx is URL-encoded with the UTF-8 form encoding, which turns
                        // spaces into "+" and escapes reserved characters before it is appended to
                        // the configured base link.
                        val url =
                            (CRMConfig.getInstance(context).getQlinkUrl + URLEncoder.encode(customerById.customerIdEx, "UTF-8"))
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        context.startActivity(intent)
                    }
                }
                // The title is uppercased with the default locale and the value is an empty
                // string, so this row is just a labelled button with a forward icon.
                detailsList.add(DetailsItem.create(context, 560, context.getString(R.string.link_to_client_analytics).toUpperCase(), "", null, "ic_social_forward_light", linkClickListener))
            }
        }
        // The caller's list is returned. Callers can use either the return value or their own
        // reference, because both point to the same object.
        return detailsList
    }
}
