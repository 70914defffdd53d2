/*
 * Sends the app's web-service calls and replays locally stored sync data for the "F" fetch
 * methods. Most outgoing calls are built the same way: a makeRequest variant wraps the caller's
 * fields in an envelope of the form {"method": name, "params": {...}} and adds the key, account,
 * token and device-state fields. The envelope then goes into a typed ApiRequest or a plain Volley
 * JsonObjectRequest, gets a retry policy, and is added to the one shared RequestQueue. The methods
 * whose names end in F send nothing over the network; they build the same kind of request object
 * and hand it to ProcessLocalJson, which reads numbered JSON files from the sync folder on a
 * background thread. All of these share the singleton instance from getInstance, its context and
 * its queue, and they read Auth and Settings through that context, so the context must be set
 * before any call.
 */
package lt.cyvania.mobilesalesman.webservices

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMContact
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMLocationLog
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.data.providers.UserDB
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.mobilesalesman.webservices.models.AuthRequest
import lt.cyvania.mobilesalesman.webservices.models.GetActivitiesRequest
import lt.cyvania.mobilesalesman.webservices.models.GetActivitiesResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCompetitorsRequest
import lt.cyvania.mobilesalesman.webservices.models.GetCompetitorsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerEquipmentRequest
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerEquipmentResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerRelationsRequest
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerRelationsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerTurnoversByCategoryRequest
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerTurnoversByCategoryResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerTurnoversByProductRequest
import lt.cyvania.mobilesalesman.webservices.models.GetCustomerTurnoversByProductResponse
import lt.cyvania.mobilesalesman.webservices.models.GetCustomersRequest
import lt.cyvania.mobilesalesman.webservices.models.GetCustomersResponse
import lt.cyvania.mobilesalesman.webservices.models.GetDiscountsRequest
import lt.cyvania.mobilesalesman.webservices.models.GetDiscountsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetDocumentsRequest
import lt.cyvania.mobilesalesman.webservices.models.GetDocumentsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetMerchandisingHistoryRequest
import lt.cyvania.mobilesalesman.webservices.models.GetMerchandisingHistoryResponse
import lt.cyvania.mobilesalesman.webservices.models.GetMessagesRequest
import lt.cyvania.mobilesalesman.webservices.models.GetMessagesResponse
import lt.cyvania.mobilesalesman.webservices.models.GetOrdersRequest
import lt.cyvania.mobilesalesman.webservices.models.GetOrdersResponse
import lt.cyvania.mobilesalesman.webservices.models.GetPricebooksRequest
import lt.cyvania.mobilesalesman.webservices.models.GetPricebooksResponse
import lt.cyvania.mobilesalesman.webservices.models.GetProductTagsRequest
import lt.cyvania.mobilesalesman.webservices.models.GetProductTagsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetProductsCategoriesRequest
import lt.cyvania.mobilesalesman.webservices.models.GetProductsCategoriesResponse
import lt.cyvania.mobilesalesman.webservices.models.GetProductsRequest
import lt.cyvania.mobilesalesman.webservices.models.GetProductsResponse
import lt.cyvania.mobilesalesman.webservices.models.GetQuestionnairesHistoryRequest
import lt.cyvania.mobilesalesman.webservices.models.GetQuestionnairesHistoryResponse
import lt.cyvania.mobilesalesman.webservices.models.GetQuestionnairesRequest
import lt.cyvania.mobilesalesman.webservices.models.GetQuestionnairesResponse
import lt.cyvania.mobilesalesman.webservices.models.GetUserDetailsRequest
import lt.cyvania.mobilesalesman.webservices.models.GetWarehouseProductInfoRequest
import lt.cyvania.mobilesalesman.webservices.models.GetWarehouseProductInfoResponse
import lt.cyvania.mobilesalesman.webservices.models.RegisterPushTokenRequest
import lt.cyvania.mobilesalesman.webservices.models.SaaSRequest
import lt.cyvania.mobilesalesman.webservices.models.SendLocationLogRequest
import lt.cyvania.mobilesalesman.webservices.models.SetActivityRequest
import lt.cyvania.mobilesalesman.webservices.models.SetCustomerRequest
import lt.cyvania.mobilesalesman.webservices.models.SetCustomerResponse
import lt.cyvania.mobilesalesman.webservices.models.SetDocumentRequest
import lt.cyvania.mobilesalesman.webservices.models.SetMerchandisingReportRequest
import lt.cyvania.mobilesalesman.webservices.models.SetOrderRequest
import lt.cyvania.mobilesalesman.webservices.models.SetQuestionnaireRequest
import lt.cyvania.mobilesalesman.webservices.models.SetReportResendRequest
import lt.cyvania.mobilesalesman.webservices.models.SetShelfDatesRequest
import lt.cyvania.mobilesalesman.webservices.models.SyncMainUserDetailsRequest
import lt.cyvania.mobilesalesman.webservices.models.UpdateActivityRequest
import lt.cyvania.utils.AppActivity
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork
import lt.cyvania.utils.DeviceInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the companion's getInstance; mContext is
 * nullable, but nearly every method force-unwraps it, so a null context makes those calls throw
 * instead of silently doing nothing.
 */
class Api private constructor(var mContext: Context?) {
    /**
     * Recomputed on every read from mContext; it yields null while mContext is null.
     */
    val applicationContext: Context?
        get() = mContext?.applicationContext
    /**
     * Created once, when the singleton is built, so every request from this class goes through the
     * same Volley queue and its dispatcher threads; the add2queue helpers and the cash-register
     * methods all post here.
     */
    private val queue: RequestQueue = Volley.newRequestQueue(mContext)

    /**
     * Looked up through Settings.getInstance on every access rather than cached; mContext!! makes
     * any access throw while the context is null.
     */
    val settings: Settings
        get() = Settings.getInstance(mContext!!)
    /**
     * Also resolved on each access, so the key, token, account and wsUrl used by makeRequest
     * always come from the current Auth singleton; the auth parameters of authorization,
     * getUserDetails, syncMainUserDetails and the two auth-taking fetchers bypass this.
     */
    val auth: Auth
        get() = Auth.getInstance(mContext!!)

    /**
     * Each read builds a new DefaultRetryPolicy: a 600000 ms socket timeout, 0 retries and a
     * back-off multiplier of 1.0, so a request is attempted exactly once and may wait up to ten
     * minutes before the error listener fires.
     */
    protected val retryPolicy: RetryPolicy
        get() = DefaultRetryPolicy(600000, 0, 1.0f)

    /**
     * Returns the Volley handle so callers can keep it, for example to cancel it later; Volley's
     * add returns the same request it was given.
     */
    private fun add2queue(request: ApiRequest<*>): Request<*>{
        return queue.add(request)
    }

    /**
     * Overload for plain JsonObjectRequest callers such as getSyncData, getPartialData and
     * sendLog, which have no typed ApiRequest wrapper.
     */
    private fun add2queue(request: JsonObjectRequest): Request<*>{
        return queue.add(request)
    }

    /**
     * Overloads exist only because ApiRequest and JsonObjectRequest are passed as separate static
     * types here; both just assign the Volley retryPolicy property.
     */
    private fun setRetryPolicy(request: ApiRequest<*>, plc: RetryPolicy) {
        request.retryPolicy = plc
    }
    private fun setRetryPolicy(request: JsonObjectRequest, plc: RetryPolicy) {
        request.retryPolicy = plc
    }

    /**
     * Sends a bare params object, with no method envelope, to settings.saaSUrl: username, company
     * code, device manufacturer, device id and the app's versionCode. It returns the queued
     * request, or null when building the request throws; the error listener is not called in that
     * case, so callers must treat null as failure.
     */
    fun authorizationSaaS(auth: Auth, successListener: Response.Listener<Auth>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "authorizationSaaS+++ auth[" + auth.toString() + "]")
        try {
            val params = JSONObject()
            params.put("username", auth.userName)
            params.put("company_code", auth.companyCode)
            params.put("manufacturer", Build.MANUFACTURER)
            params.put("deviceId", Manager.deviceId)
            // A local copy shadows the property so that the force-unwrap happens once; if mContext
            // is null, the NullPointerException is caught by the generic handler below and the
            // method returns null.
            val mContext = this.mContext!!
            val packageManager = mContext.packageManager
            // versionCode is sent as a string; getPackageInfo can throw NameNotFoundException,
            // which also lands in the generic catch and leads to a null return.
            params.put("version", packageManager.getPackageInfo(mContext.packageName, 0).versionCode.toString())
            val url = settings.saaSUrl
            val request = SaaSRequest(auth, mContext, url, params, successListener, errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "authorizationSaaS(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "authorizationSaaS(2)---")
        return null
    }

    /**
     * Builds the envelope from the Auth object passed in, not from the singleton, so its key,
     * token and account go into params together with username and password; the request is posted
     * to that object's wsUrl. Only JSONException is caught here, so a null wsUrl or mContext
     * throws out to the caller instead of returning null.
     */
    fun authorization(auth: Auth, successListener: Response.Listener<Auth>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "authorization+++ auth[" + auth.toString() + "]")
        try {
            val data = JSONObject()
            data.put("username", auth.userName)
            data.put("password", auth.password)
            val json = makeRequestWithCustomAuth(auth, WS_AUTHORIZATION, data)
            val request = AuthRequest(
                auth,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "authorization(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "authorization(2)---")
        return null
    }

    /**
     * Sends the get_user_details3 method with no fields of its own beyond what
     * makeRequestWithCustomAuth adds; any exception, including a null wsUrl, is logged and turned
     * into a null return.
     */
    fun getUserDetails(auth: Auth, successListener: Response.Listener<Auth>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "getUserDetails+++ auth[" + auth.toString() + "]")
        try {
            val data = JSONObject()
            val json = makeRequestWithCustomAuth(auth, WS_GET_USER_DETAILS, data)
            val request = GetUserDetailsRequest(
                auth,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "getUserDetails(1)---")
            return add2queue(request)
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "getUserDetails(2)---")
        return null
    }

    /**
     * Sends the same get_user_details3 method as getUserDetails with identical params; the two
     * differ only in the request class, so how the response is applied is decided by
     * SyncMainUserDetailsRequest, not here.
     */
    fun syncMainUserDetails(auth: Auth, successListener: Response.Listener<Auth>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "syncMainUserDetails+++ auth[" + auth.toString() + "]")
        try {
            val data = JSONObject()
            val json = makeRequestWithCustomAuth(auth, WS_GET_USER_DETAILS, data)
            val request = SyncMainUserDetailsRequest(
                auth,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "syncMainUserDetails(1)---")
            return add2queue(request)
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "syncMainUserDetails(2)---")
        return null
    }

    /**
     * Despite building a full request, nothing is sent: ProcessLocalJson reads the local sync
     * files named after the request's web-service method and passes each page to the request's
     * background handler. The method returns nothing and has no log lines, so failures while
     * building are visible only in AppLog.e.
     */
    fun getCompetitorsF(isPartial: Boolean, auth: Auth, successListener: Response.Listener<GetCompetitorsResponse>,
                        errorListener: Response.ErrorListener) {
        try {
            val data = JSONObject()
            val json = makeRequestWithCustomAuth(auth, WS_GET_COMPETTITORS_2_F, data)
            val request = GetCompetitorsRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            // execute starts the AsyncTask; the listeners are called later on the main thread from
            // onPostExecute, not before this method returns.
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
        }
    }

    /**
     * Same local-file flow as getCompetitorsF; the envelope uses the passed Auth through
     * makeRequestWithCustomAuth, and the method is the customer-tags method, although the request
     * and response types are the product-tag ones.
     */
    fun getProductTagsF(isPartial: Boolean, auth: Auth, successListener: Response.Listener<GetProductTagsResponse>,
                        errorListener: Response.ErrorListener) {
        try {
            val data = JSONObject()
            val json = makeRequestWithCustomAuth(auth, WS_GET_CUSTOMER_TAGS_F, data)
            val request = GetProductTagsRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
        }
    }

    /**
     * isGetCall is false, so no worker id is added. When expirationTimestamp is null,
     * JSONObject.put with a null value removes the key, so the server receives no
     * token_expiration_timestamp field at all rather than a JSON null.
     */
    fun registerPushToken(pushToken: String, expirationTimestamp: Long?, successListener: Response.Listener<String>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "registerPushToken+++")
        try {
            val data = JSONObject()
            data.put("push_token", pushToken)
            data.put("token_expiration_timestamp", expirationTimestamp)
            val json = makeRequest(WS_REGISTER_PUSH_TOKEN, data, false)
            val request = RegisterPushTokenRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "registerPushToken(1)---")
            return add2queue(request)
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "registerPushToken(2)---")
        return null
    }

    /**
     * isGetCall is true, so the envelope gets the active worker id, but the envelope is not sent
     * over the network; ProcessLocalJson reads the stored get_customers3 files for the active
     * worker instead.
     */
    fun getCustomersF(isPartial: Boolean, successListener: Response.Listener<GetCustomersResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getCustomersF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_CUSTOMERS_F, data, true)
            val request = GetCustomersRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            // Success is reported once after all local pages have been read; with a typed request
            // object the listener receives null, and the parsed data goes through the request's
            // doInBackgroundF for each page.
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getCustomersF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getCustomersF(2)---")
    }

    /**
     * The contact is nested inside the customer object, so params look like {"customer":
     * {...customer fields..., "contact": {...}}}. Both the model objects and the JSON are handed
     * to SetCustomerRequest, which receives the server response. Only JSONException is caught.
     */
    fun setCustomer(customer: MSMCustomer, contact: MSMContact, successListener: Response.Listener<SetCustomerResponse>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "setCustomer+++")
        try {
            val data = JSONObject()
            val customerJson = customer.toJSON()
            customerJson.put("contact", contact.toJSON())
            data.put("customer", customerJson)
            val json = makeRequest(WS_SET_CUSTOMER, data, false)
            val request = SetCustomerRequest(
                customer,
                contact,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "setCustomer(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "setCustomer(2)---")
        return null
    }

    /**
     * Local-file fetch for user activities; isPartial is passed through unchanged to the request's
     * doInBackgroundF for every page file.
     */
    fun getActivitiesF(isPartial: Boolean, successListener: Response.Listener<GetActivitiesResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getActivitiesF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_USER_ACTIVITIES_F, data, true)
            val request = GetActivitiesRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getActivitiesF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getActivitiesF(2)---")
    }

    /**
     * Sends the activity under the key "activity" with the update_activity_status method;
     * setActivity below uses "user_activities" and a different method, so the two are not
     * interchangeable.
     */
    fun updateActivity(activity: MSMActivity, successListener: Response.Listener<MSMActivity>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "updateActivity+++")
        try {
            val data = JSONObject()
            data.put("activity", activity.toJSON())
            val json = makeRequest(WS_UPDATE_ACTIVITY_STATUS, data, false)
            val request = UpdateActivityRequest(
                activity,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "updateActivity(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "updateActivity(2)---")
        return null
    }

    /**
     * The activity is sent under "user_activities" even though it is a single object, not an
     * array.
     */
    fun setActivity(activity: MSMActivity, successListener: Response.Listener<MSMActivity>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "setActivity+++")
        try {
            val data = JSONObject()
            data.put("user_activities", activity.toJSON())
            val json = makeRequest(WS_SET_ACTIVITY, data, false)
            val request = SetActivityRequest(
                activity,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "setActivity(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "setActivity(2)---")
        return null
    }

    /**
     * Local-file fetch for documents; the same two-phase flow: build the request object, then let
     * ProcessLocalJson replay the get_documents2 pages.
     */
    fun getDocumentsF(isPartial: Boolean, successListener: Response.Listener<GetDocumentsResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getDocumentsF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_DOCUMENTS_F, data, true)
            val request = GetDocumentsRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getDocumentsF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getDocumentsF(2)---")
    }

    /**
     * Serialises the document with its own toJSON under "document" and keeps the model in the
     * request so the response handler can relate the reply to this document.
     */
    fun setDocument(document: MSMDocument, successListener: Response.Listener<MSMDocument>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "setDocument+++")
        try {
            val data = JSONObject()
            data.put("document", document.toJSON())
            val json = makeRequest(WS_SET_DOCUMENT, data, false)
            val request = SetDocumentRequest(
                document,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "setDocument(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "setDocument(2)---")
        return null
    }

    /**
     * Local-file fetch for product categories; pages are replayed from file index 0 upward until
     * the first missing file.
     */
    fun getProductsCategoriesF(isPartial: Boolean, successListener: Response.Listener<GetProductsCategoriesResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getProductsCategoriesF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_PRODUCTS_CATEGORIES_F, data, true)
            val request = GetProductsCategoriesRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getProductsCategoriesF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getProductsCategoriesF(2)---")
    }

    /**
     * Local-file fetch for products using the get_products2 file prefix.
     */
    fun getProductsF(isPartial: Boolean, successListener: Response.Listener<GetProductsResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getProductsF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_PRODUCTS_F, data, true)
            val request = GetProductsRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getProductsF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getProductsF(2)---")
    }

    /**
     * Local-file fetch for price books using the get_pricebooks3 file prefix.
     */
    fun getPricebooksF(isPartial: Boolean, successListener: Response.Listener<GetPricebooksResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getPricebooksF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_PRICEBOOKS_F, data, true)
            val request = GetPricebooksRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getPricebooksF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getPricebooksF(2)---")
    }

    /**
     * Posts a merchandising report under the "merchandising" key; only JSONException leads to the
     * null return, and other exceptions reach the caller.
     */
    fun setMerchandisingReport(report: MSMMerchandising, successListener: Response.Listener<MSMMerchandising>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "setMerchandisingReport+++")
        try {
            val data = JSONObject()
            data.put("merchandising", report.toJSON())
            val json = makeRequest(WS_SET_MERCHANDISING_REPORT, data, false)
            val request = SetMerchandisingReportRequest(
                report,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "setMerchandisingReport(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "setMerchandisingReport(2)---")
        return null
    }

    /**
     * Local-file fetch for merchandising history using the get_merchandising_history3 prefix.
     */
    fun getMerchandisingHistoryF(isPartial: Boolean, successListener: Response.Listener<GetMerchandisingHistoryResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getMerchandisingHistoryF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_MERCHANDISING_HISTORY_F, data, true)
            val request = GetMerchandisingHistoryRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getMerchandisingHistoryF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getMerchandisingHistoryF(2)---")
    }

    /**
     * Local-file fetch for questionnaire definitions.
     */
    fun getQuestionnairesF(isPartial: Boolean, successListener: Response.Listener<GetQuestionnairesResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getQuestionnairesF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_QUESTIONNAIRES_F, data, true)
            val request = GetQuestionnairesRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getQuestionnairesF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getQuestionnairesF(2)---")
    }

    /**
     * Posts questionnaire answers under "questionnaire" using the set_questionnaire_answers
     * method.
     */
    fun setQuestionnaire(report: MSMQuestionnaireReport, successListener: Response.Listener<MSMQuestionnaireReport>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "setQuestionnaire+++")
        try {
            val data = JSONObject()
            data.put("questionnaire", report.toJSON())
            val json = makeRequest(WS_SET_QUESTIONNAIRE, data, false)
            val request = SetQuestionnaireRequest(
                report,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "setQuestionnaire(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "setQuestionnaire(2)---")
        return null
    }

    /**
     * Local-file fetch for questionnaire history.
     */
    fun getQuestionnairesHistoryF(isPartial: Boolean, successListener: Response.Listener<GetQuestionnairesHistoryResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getQuestionnairesHistoryF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_QUESTIONNAIRES_HISTORY_F, data, true)
            val request = GetQuestionnairesHistoryRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getQuestionnairesHistoryF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getQuestionnairesHistoryF(2)---")
    }

    /**
     * Posts a report-resend record under "report"; the same envelope rules as the other set calls
     * apply, with no worker field.
     */
    fun setReportResend(report: MSMReportResend, successListener: Response.Listener<MSMReportResend>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "setReportResend+++")
        try {
            val data = JSONObject()
            data.put("report", report.toJSON())
            val json = makeRequest(WS_SET_REPORT_RESEND, data, false)
            val request = SetReportResendRequest(
                report,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "setReportResend(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "setReportResend(2)---")
        return null
    }

    /**
     * Uses makeShelfDatesRequest instead of makeRequest, so the envelope carries only the key,
     * account and token plus the answer's comment, shelf date and answer id, with none of the
     * device-state fields the other calls add.
     */
    fun setShelfDates(report: MSMMerchandisingAnswer, successListener: Response.Listener<MSMMerchandisingAnswer>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "setReportResend+++")
        try {
            val data = JSONObject()
            val json = makeShelfDatesRequest(WS_SET_SHELVES_DATE, data, report)
            val request = SetShelfDatesRequest(
                report,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "setReportResend(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "setReportResend(2)---")
        return null
    }

    /**
     * Local-file fetch for customer equipment.
     */
    fun getCustomerEquipmentF(isPartial: Boolean, successListener: Response.Listener<GetCustomerEquipmentResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getCustomerEquipmentF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_CUSTOMER_EQUIPMENT_F, data, true)
            val request = GetCustomerEquipmentRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getCustomerEquipmentF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getCustomerEquipmentF(2)---")
    }

    /**
     * Wraps the caller's array under "cash_register" and posts it as a raw JsonObjectRequest;
     * because a body is supplied, Volley's constructor uses POST. Nothing is returned, so the
     * caller cannot cancel it, and a JSONException is only logged without calling the error
     * listener.
     */
    fun setCashRegister(objects: JSONArray, listener: Response.Listener<JSONObject>, error: Response.ErrorListener) {
        try {
            val data = JSONObject()
            data.put("cash_register", objects)
            val json = makeRequest(WS_SET_CASH_REGISTER, data, false)
            val jsonObjectRequest = JsonObjectRequest(
                auth.wsUrl,
                json,
                listener,
                error)
            // Sets the property directly rather than through the setRetryPolicy helper; the effect
            // is the same single-attempt, 600000 ms policy.
            jsonObjectRequest.retryPolicy = retryPolicy
            queue.add(jsonObjectRequest)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }

    /**
     * Sends a fixed "cash_reset" value of the string "1"; the response reaches the listener as an
     * unparsed JSONObject.
     */
    fun setCashRegisterReset(listener: Response.Listener<JSONObject>, error: Response.ErrorListener) {
        try {
            val data = JSONObject()
            data.put("cash_reset", "1")
            val json = makeRequest(WS_SET_CASH_REGISTER_RESET, data, false)
            val jsonObjectRequest = JsonObjectRequest(
                auth.wsUrl,
                json,
                listener,
                error)
            jsonObjectRequest.retryPolicy = retryPolicy
            queue.add(jsonObjectRequest)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }

    /**
     * Local-file fetch for warehouse product info using the get_customer_warehouse2 prefix.
     */
    fun getWarehouseProductInfoF(isPartial: Boolean, successListener: Response.Listener<GetWarehouseProductInfoResponse>,
                                 errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getWarehouseProductInfoF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_WAREHOUSE_PRODUCT_INFO_F, data, true)
            val request = GetWarehouseProductInfoRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getWarehouseProductInfoF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getWarehouseProductInfoF(2)---")
    }

    /**
     * Uses the second ProcessLocalJson constructor because a plain JsonObjectRequest carries no
     * method name or context; the file prefix and the context are passed explicitly. The JSON
     * listener receives the full response of the last page file read, or null if not even page 0
     * exists.
     */
    fun getAutoCompleteDataF(isPartial: Boolean, ctx: Context, successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getAutoCompleteDataF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_EMAIL_LIST_F, data, true)
            val jsonObjectRequest = JsonObjectRequest(
                auth.wsUrl,
                json, successListener, errorListener)
            // The type argument Any only satisfies the generic class; in this mode the typed
            // request and typed listener are both null.
            ProcessLocalJson<Any>(this, jsonObjectRequest, isPartial,
                WS_GET_EMAIL_LIST_F, ctx, successListener, errorListener).execute()
            AppLog.fd(TAG, "getAutoCompleteDataF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getAutoCompleteDataF(2)---")
    }

    /**
     * The force-sync value is passed through as given in the "force_sync" field; isGetCall adds
     * the worker id, and the raw JSON response goes straight to the listener with no typed
     * parsing.
     */
    fun getSyncData(forceSyncParamVal: String, successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "getSyncData+++")
        try {
            val data = JSONObject()
            data.put("force_sync", forceSyncParamVal)
            val json = makeRequest(WS_GET_SYNC_DATA, data, true)
            val jsonObjectRequest = JsonObjectRequest(
                auth.wsUrl,
                json,
                successListener,
                errorListener)
            setRetryPolicy(jsonObjectRequest, retryPolicy)
            AppLog.fd(TAG, "getSyncData(1)---")
            return add2queue(jsonObjectRequest)
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "getSyncData(2)---")
        return null
    }

    /**
     * Same as getSyncData but with the web-service method get_partial_data and force_sync fixed to
     * "0".
     */
    fun getPartialData(successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "getPartialData+++")
        try {
            val data = JSONObject()
            data.put("force_sync", "0")
            val json = makeRequest(WS_GET_PARTIAL_DATA, data, true)
            val jsonObjectRequest = JsonObjectRequest(
                auth.wsUrl,
                json,
                successListener,
                errorListener)
            setRetryPolicy(jsonObjectRequest, retryPolicy)
            AppLog.fd(TAG, "getPartialData(1)---")
            return add2queue(jsonObjectRequest)
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "getPartialData(2)---")
        return null
    }

    fun getCustomerRelationsF(isPartial: Boolean, successListener: Response.Listener<GetCustomerRelationsResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getCustomerRelationsF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_CUSTOMER_RELATIONS_F, data, true)
            val request = GetCustomerRelationsRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getCustomerRelationsF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getCustomerRelationsF(2)---")
    }

    /**
     * Asks for messages starting 60 days before the stored messages timestamp. For a stored day D,
     * the date sent under MSMMessage.jTimeStamp is D minus 60 days, formatted back as yyyy-MM-dd.
     * A timestamp that does not parse with that pattern, or a null one, throws; the exception is
     * caught and the method returns null.
     */
    fun getMessages(successListener: Response.Listener<GetMessagesResponse>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "getMessages+++")
        try {
            val data = JSONObject()
            // [start] older messages sync removal
            val lastSyncDate = Manager.getInstance()!!.messagesTimestamp
            val calendar = Calendar.getInstance()
            // Only the date part is read and written, so any time of day in the stored value is
            // dropped; the formatter uses the device's default locale and time zone.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            calendar.time = simpleDateFormat.parse(lastSyncDate)
            // Calendar.add handles month and year rollover, so subtracting 60 days across a year
            // boundary yields a valid earlier date.
            calendar.add(Calendar.DATE, -60)
            val limitedDate = simpleDateFormat.format(calendar.time)
            data.put(MSMMessage.jTimeStamp, limitedDate)
            // [end] older messages sync removal
            val json = makeRequest(WS_GET_MESSAGES, data, true)
            val request = GetMessagesRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "getMessages(1)---")
            return add2queue(request)
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "getMessages(2)---")
        return null
    }

    /**
     * Local-file fetch for customer orders using the get_customer_orders3 prefix.
     */
    fun getOrdersF(isPartial: Boolean, successListener: Response.Listener<GetOrdersResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getOrdersF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_ORDERS_F, data, true)
            val request = GetOrdersRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getOrdersF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "getOrdersF(2)---")
    }

    /**
     * Before serialising, the order's totalDeposit is overwritten with the deposit tax that AppDB
     * computes for this orderId, so the sent JSON reflects the local database, not whatever value
     * the model held. A null orderId or mContext throws a NullPointerException, which is not
     * caught here.
     */
    fun setOrder(order: MSMOrder, successListener: Response.Listener<MSMOrder>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "setOrder+++")
        try {
            val data = JSONObject()
            order.totalDeposit = AppDB.getOrderDepositTax(mContext!!, order.orderId!!)
            val orderJson = order.toJSON()
            // The order JSON goes under the key MSMOrder.jOrders, and the envelope uses
            // WS_SET_ORDER, the one web-service name that is public outside this class.
            data.put(MSMOrder.jOrders, orderJson)
            val json = makeRequest(WS_SET_ORDER, data, false)
            val request = SetOrderRequest(
                order,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "setOrder(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "setOrder(2)---")
        return null
    }

    /**
     * Local-file fetch for customer discounts.
     */
    fun getDiscountsF(isPartial: Boolean, successListener: Response.Listener<GetDiscountsResponse>, errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getDiscountsF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_DISCOUNTS_F, data, true)
            val request = GetDiscountsRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getDiscountsF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getDiscountsF(2)---")
    }

    /**
     * Local-file fetch for turnovers grouped by category.
     */
    fun getCustomerTurnoversByCategoryF(isPartial: Boolean, successListener: Response.Listener<GetCustomerTurnoversByCategoryResponse>,
                                        errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getCustomerTurnoversByCategoryF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_CUSTOMER_TURNOVERS_BY_CATEGORY_F, data, true)
            val request = GetCustomerTurnoversByCategoryRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getCustomerTurnoversByCategoryF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getCustomerTurnoversByCategoryF(2)---")
    }

    /**
     * Local-file fetch for turnovers grouped by product; it uses the by-product method and file
     * prefix with its own request and response types.
     */
    fun getCustomerTurnoversByProductF(isPartial: Boolean, successListener: Response.Listener<GetCustomerTurnoversByProductResponse>,
                                       errorListener: Response.ErrorListener) {
        AppLog.fd(TAG, "getCustomerTurnoversByCategoryF+++")
        try {
            val data = JSONObject()
            val json = makeRequest(WS_GET_CUSTOMER_TURNOVERS_BY_PRODUCT_F, data, true)
            val request = GetCustomerTurnoversByProductRequest(
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            ProcessLocalJson(this, request, isPartial, successListener, errorListener).execute()
            AppLog.fd(TAG, "getCustomerTurnoversByCategoryF(1)---")
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "getCustomerTurnoversByCategoryF(2)---")
    }

    /**
     * Serialises every entry in list order into one JSONArray under
     * MSMLocationLog.jLocationLogArray; an empty list still sends an empty array. The original
     * list is kept in SendLocationLogRequest so that the success listener can be given the entries
     * that were sent.
     */
    fun sendLocationLog(locationLogEntryList: List<MSMLocationLog>,
                        successListener: Response.Listener<List<MSMLocationLog>>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "sendLocationLog+++")
        try {
            val data = JSONObject()
            val list = JSONArray()
            for (locationEntry in locationLogEntryList) {
                val entryJson = locationEntry.toJSON()
                list.put(entryJson)
            }
            data.put(MSMLocationLog.jLocationLogArray, list)
            val json = makeRequest(WS_SEND_LOCATION_LOG, data, false)
            val request = SendLocationLogRequest(
                locationLogEntryList,
                mContext!!,
                auth.wsUrl!!,
                json,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "sendLocationLog(1)---")
            return add2queue(request)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }

        AppLog.fd(TAG, "sendLocationLog(2)---")
        return null
    }

    /**
     * Mutates the caller's params in place and returns a new envelope {"method", "params"}.
     * "params" is attached last, so if a JSONException interrupts filling it, the returned object
     * holds only "method" and the send still goes ahead.
     */
    private fun makeRequestWithCustomAuth(auth: Auth, method: String, params: JSONObject): JSONObject {
        AppLog.fd(TAG, "makeRequestWithCustomAuth+++")
        val data = JSONObject()
        try {
            data.put("method", method)
            params.put("api_key", auth.apiKey)

            // Unlike makeRequest, a null account becomes an empty string, so the key is always
            // present for the calls that use a caller-supplied Auth.
            if (auth.userInfoField != null) {
                params.put("account", auth.userInfoField)
            } else {
                params.put("account", "")
            }
            params.put("token", auth.token)
            params.put("os", DeviceInfo.androidVersion)
            params.put("device", DeviceInfo.device)
            params.put("app", DeviceInfo.getAppVersion(mContext))
            // The device-state fields (OS, device, app version, mobile data, wifi, GPS and
            // orientation) are read live at request time, so they describe the device at the
            // moment the request is built, not at login.
            params.put("mobile_data", DeviceInfo.isMobileDataEnabled(mContext))
            params.put("wifi", AppNetwork.isWifi(mContext))
            params.put("gps", DeviceInfo.isGPSEnabled(mContext))
            // orientation is the integer constant from Android's Configuration, sent as a number.
            params.put("screen_orientation", mContext!!.resources.configuration.orientation)
            data.put("params", params)
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "makeRequestWithCustomAuth---")
        return data
    }

    /**
     * Public envelope builder that uses the singleton auth. For example, method "get_customers3"
     * with empty params and isGetCall true becomes
     * {"method":"get_customers3","params":{"api_key":…,"token":…,"worker":…,"os":…,…}}. Like the
     * custom-auth variant, it mutates the params object it is given.
     */
    fun makeRequest(method: String, params: JSONObject, isGetCall: Boolean): JSONObject {
        AppLog.fd(TAG, "makeRequest+++ m[" + method + "] json[" + params.toString() + "]")
        val data = JSONObject()
        try {
            data.put("method", method)
            params.put("api_key", auth.apiKey)
            // A null userInfoField is passed to put, which removes the key, so the account field
            // is simply absent rather than empty; makeRequestWithCustomAuth behaves differently.
            params.put("account", auth.userInfoField)
            params.put("token", auth.token)
            // Only fetch-type calls carry the worker id; when there is no active user, an empty
            // string is sent so that the key is still present.
            if (isGetCall)
                params.put("worker", UserDB.getActiveUserId(mContext)?:"")
            params.put("os", DeviceInfo.androidVersion)
            params.put("device", DeviceInfo.device)
            params.put("app", DeviceInfo.getAppVersion(mContext))
            params.put("mobile_data", DeviceInfo.isMobileDataEnabled(mContext))
            params.put("wifi", AppNetwork.isWifi(mContext))
            params.put("gps", DeviceInfo.isGPSEnabled(mContext))
            params.put("screen_orientation", mContext!!.resources.configuration.orientation)
            data.put("params", params)
            // Logs through paramsToString, which works on a copy with the key and token masked, so
            // the live params sent to the server keep their real values.
            AppLog.fd(TAG, "makeRequest params[" + paramsToString(params) + "]")
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "makeRequest---")
        return data
    }

    /**
     * Builds the shelf-date envelope from the singleton auth plus the three answer fields; a null
     * comment, date or id is dropped by put rather than sent as JSON null.
     */
    private fun makeShelfDatesRequest(method: String, params: JSONObject, report: MSMMerchandisingAnswer): JSONObject {
        AppLog.fd(TAG, "makeRequest+++ m[" + method + "] json[" + params.toString() + "]")
        val data = JSONObject()
        try {
            data.put("method", method)
            params.put("api_key", auth.apiKey)
            params.put("account", auth.userInfoField)
            params.put("token", auth.token)

            params.put("answer_comment", report.comment)
            params.put("shelves_date", report.shelfDate)
            params.put("answer_id", report.answerId)

            data.put("params", params)
            AppLog.fd(TAG, "makeRequest params[" + paramsToString(params) + "]")
        } catch (e: JSONException) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "makeRequest---")
        return data
    }

    /**
     * Uploads a log text with the client's company code. "id" is put as null, which removes it, so
     * the server sees no id field; isGetCall true adds the worker id.
     */
    fun sendLog(backup: String, successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): Request<*>? {
        AppLog.fd(TAG, "SendLog+++")
        try {
            val params = JSONObject()
            params.put("log", backup)
            params.put("id", null)
            params.put("client", auth.companyCode)
            val data = makeRequest(WS_SEND_LOG, params, true)
            // getRequest sets a 120000 ms policy and writes the call to the file log; the
            // setRetryPolicy call right after replaces that policy with the 600000 ms one, so the
            // longer timeout is the one in effect.
            val request = getRequest(
                auth.wsUrl!!,
                data,
                successListener,
                errorListener)
            setRetryPolicy(request, retryPolicy)
            AppLog.fd(TAG, "SendLog(1)")
            return add2queue(request)
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
            AppLog.fd(TAG, e.message ?: "")
        }
        AppLog.fd(TAG, "SendLog(2)")
        return null
    }

    /**
     * Runs the local-file side of the F fetchers off the main thread. It has two modes: with a
     * typed ApiRequest, each page's result object is fed to doInBackgroundF and the typed listener
     * later gets null; with a plain JsonObjectRequest, only the response of the last page read is
     * kept and passed to the JSON listener. Errors are collected in the background and reported
     * once from onPostExecute.
     */
    class ProcessLocalJson<T> : AsyncTask<Void, String, Void> {

        /**
         * Exactly one of mRequestObject and mJsonRequestObject is set, depending on which
         * constructor ran; the plain request object is stored but not read in this class.
         */
        private var mRequestObject: ApiRequest<T>? = null
        private var mJsonRequestObject: JsonObjectRequest? = null
        private var mWSname: String? = null
        private var mContext: Context? = null
        private var mJsonObjResult: JSONObject? = null
        /**
         * Likewise only one success listener is non-null, and onSuccess picks the listener by
         * testing the typed one first.
         */
        private var mOnSuccessListener: Response.Listener<T>? = null
        private var mOnJsonSuccessListener: Response.Listener<JSONObject>? = null
        private var mOnErrorListener: Response.ErrorListener? = null
        private val api: Api
        /**
         * Passed unchanged to doInBackgroundF so the request can tell a partial sync from a full
         * one.
         */
        private var mIsPartial: Boolean = false
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute on the main
         * thread; AsyncTask orders those two steps.
         */
        private var isError: Boolean = false
        private var mErrorText: String? = null

        /**
         * Typed mode: the context and the file-name prefix both come from the request object,
         * whose context must be non-null or construction throws.
         */
        constructor(api: Api, reqObj: ApiRequest<T>, isPartial: Boolean,
                    successListener: Response.Listener<T>, errorListener: Response.ErrorListener) {
            this.api = api
            mRequestObject = reqObj
            setContext(reqObj.context!!)
            mWSname = reqObj.webServiceMethod
            mOnSuccessListener = successListener
            mOnErrorListener = errorListener
            mIsPartial = isPartial
        }

        /**
         * Raw-JSON mode: the caller supplies the prefix and the context because a
         * JsonObjectRequest has neither.
         */
        constructor(api: Api, request: JsonObjectRequest, isPartial: Boolean, wsName: String, ctx: Context,
                    successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
            this.api = api
            mRequestObject = null
            mJsonRequestObject = request
            setContext(ctx)
            mWSname = wsName
            mOnSuccessListener = null
            mOnJsonSuccessListener = successListener
            mOnErrorListener = errorListener
            mIsPartial = isPartial
        }

        private fun setError(isError: Boolean) {
            this.isError = isError
        }

        fun isError(): Boolean {
            return isError
        }

        fun getContext(): Context? {
            return mContext
        }

        /**
         * Returns this so that the call can be chained, though both constructors call it only for
         * its side effect.
         */
        fun setContext(ctx: Context): ProcessLocalJson<T> {
            mContext = ctx
            return this
        }

        /**
         * In typed mode the listener is deliberately given null, since the data was already handed
         * over page by page; in JSON mode it gets the last page's full response, which is null
         * when not even page 0 existed.
         */
        fun onSuccess(jsonResult: JSONObject?) {
            if (mOnSuccessListener != null)
                mOnSuccessListener!!.onResponse(null)
            else
                mOnJsonSuccessListener!!.onResponse(jsonResult)
        }

        /**
         * Wraps the collected message in a VolleyError so that the same error listeners used for
         * network calls can handle local read failures; the message is empty when the exception
         * had none.
         */
        fun onError() {
            val volleyError: VolleyError
            volleyError = VolleyError(mErrorText)
            mOnErrorListener!!.onErrorResponse(volleyError)
        }

        /**
         * Runs on the main thread before doInBackground and clears any previous result so that a
         * missing page 0 reports null instead of stale data.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            mJsonObjResult = null
            AppLog.fd(TAG + "::ProcessLocalJson", "onPreExecute")
        }

        /**
         * Reads page files in order until one is missing. With prefix get_customers3 and worker
         * 42, it tries get_customers3_0_42.json, then get_customers3_1_42.json, and so on. If only
         * pages 0 and 1 exist, both are processed and the loop stops at index 2 without raising an
         * error; no files at all is a success with a null result.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            AppLog.fd(TAG + "::ProcessLocalJson", "doInBackground+++")
            setError(false)
            mErrorText = ""
            try {
                var fName: String
                val syncDataFilePath = Globals.SYNC_DATA_FILE_PATH
                // A null userInfoField becomes the literal string "null" through toString, and
                // that text would then appear in the file name if no active worker id exists.
                var userInfo = Auth.getInstance(mContext!!).userInfoField.toString()
                // sync files are split by the active worker id when there is one
                val workerId = UserDB.getActiveUserId(mContext)?.toString() ?: userInfo
                if (workerId.isNotEmpty()) {
                    userInfo = workerId
                }
                var i = 0
                do {
                    // i is incremented straight after the name is built, so i - 1 is the index of
                    // the file being read throughout the rest of the loop body.
                    fName = mWSname + "_" + Integer.toString(i) + "_" + userInfo + ".json"
                    i++
                    val jsonFile = File(syncDataFilePath.absolutePath + File.separator + fName)
                    AppLog.fd(TAG + "::ProcessLocalJson", "JSON file: $fName")
                    if (jsonFile.exists()) {
                        val inputStream = BufferedInputStream(FileInputStream(jsonFile))
                        // The buffer is sized from available() and filled by a single read call;
                        // for a local file this is its remaining length.
                        val size = inputStream.available()
                        AppLog.fd(TAG + "::ProcessLocalJson", "JSON file: $fName size: " + Integer.toString(size))
                        val buffer = ByteArray(size)
                        inputStream.read(buffer)
                        inputStream.close()
                        val jsonEncoding = "UTF-8"
                        // Files are decoded as UTF-8 before parsing; a file that is not valid JSON
                        // throws here and ends the loop with an error.
                        val jsonString = String(buffer, Charset.forName(jsonEncoding))

                        val response = JSONObject(jsonString)

                        // getJSONObject throws when "result" is missing or is not an object, so
                        // such a file stops processing and is reported through onError, while
                        // earlier pages stay applied.
                        val result = response.getJSONObject("result")
                        if (result != null) {
                            // Stamps the zero-based page index into the result as a string under
                            // "page", so the request handler can tell which file a page came from.
                            result.put(jPAGE, Integer.toString(i - 1))
                        }

                        // Each page replaces the previous one, so after the loop only the last
                        // file's response remains for the JSON listener.
                        mJsonObjResult = response
                        if (result != null && mRequestObject != null) {
                            // The request object's page handler runs here on the background
                            // thread, once per file and in index order.
                            mRequestObject!!.doInBackgroundF(result, mIsPartial)
                        }
                    } else {
                        AppLog.fd(TAG + "::ProcessLocalJson", "NOT FOUND: JSON file: $fName")
                        break
                    }
                } while (true)
            } catch (e: Exception) {
                setError(true)
                mErrorText = e.message ?: ""
                AppLog.fd(TAG + "::ProcessLocalJson", e.message ?: "")
            }

            AppLog.fd(TAG + "::ProcessLocalJson", "doInBackground---")
            return null
        }

        override fun onProgressUpdate(vararg progress: String) {
            AppLog.fd(TAG + "::ProcessLocalJson", "onProgressUpdate")
        }

        /**
         * Runs on the main thread after doInBackground, so the listeners are always invoked on the
         * main thread, and exactly one of them is called.
         */
        override fun onPostExecute(voids: Void?) {
            AppLog.fd(TAG + "::ProcessLocalJson", "onPostExecute")
            if (isError) {
                onError()
            } else {
                onSuccess(mJsonObjResult)
            }
        }
    }

    companion object {

        /**
         * Used only by getRequest: a 120000 ms timeout, no retries and a back-off multiplier of 1.
         */
        private const val DEFAULT_TIMEOUT = 120000
        private const val DEFAULT_RETRY = 0
        private const val DEFAULT_BACK_OFF_MULTIPLIER = 1f

        /**
         * The single shared Api; getInstance fills it on first use.
         */
        protected var instance: Api? = null

        protected val TAG = Api::class.java.simpleName

        val WS_API_VERSION = "v2"
        val LOG_TAG = "WS_debug: "

        /**
         * These strings are sent as the envelope's "method". For the F fetchers they are also the
         * prefixes of the local sync file names, so renaming one changes which files
         * ProcessLocalJson looks for.
         */
        private const val WS_AUTHORIZATION = "authorization"
        private const val WS_GET_USER_DETAILS = "get_user_details3"

        private const val WS_REGISTER_PUSH_TOKEN = "register_push_token"

        private const val WS_GET_CUSTOMERS_F = "get_customers3"
        private const val WS_SET_CUSTOMER = "set_customers"

        private const val WS_GET_USER_ACTIVITIES_F = "get_user_activities3"
        private const val WS_UPDATE_ACTIVITY_STATUS = "update_activity_status"
        private const val WS_SET_ACTIVITY = "set_user_activities"

        private const val WS_GET_DOCUMENTS_F = "get_documents2"
        private const val WS_SET_DOCUMENT = "set_documents"

        private const val WS_SET_MERCHANDISING_REPORT = "set_merchandising_report"
        private const val WS_GET_MERCHANDISING_HISTORY_F = "get_merchandising_history3"

        private const val WS_GET_PRODUCTS_CATEGORIES_F = "get_products_categories2"
        private const val WS_GET_PRODUCTS_F = "get_products2"
        private const val WS_GET_PRICEBOOKS_F = "get_pricebooks3"

        private const val WS_GET_CUSTOMER_TAGS_F = "get_customer_tags3"

        private const val WS_GET_QUESTIONNAIRES_F = "get_questionnaires2"
        private const val WS_SET_QUESTIONNAIRE = "set_questionnaire_answers"
        private const val WS_GET_QUESTIONNAIRES_HISTORY_F = "get_questionnaires_history3"

        private const val WS_SET_REPORT_RESEND = "set_report_sent"
        private const val WS_SET_SHELVES_DATE = "set_shelves_date"

        private const val WS_GET_CUSTOMER_EQUIPMENT_F = "get_customer_equipment2"

        private const val WS_GET_WAREHOUSE_PRODUCT_INFO_F = "get_customer_warehouse2"

        private const val WS_GET_EMAIL_LIST_F = "get_email_list2"

        private const val WS_GET_CUSTOMER_RELATIONS_F = "get_customer_relations2"

        private const val WS_GET_COMPETTITORS_2_F = "get_competitors2"

        private const val WS_GET_MESSAGES = "get_messages2"

        private const val WS_GET_ORDERS_F = "get_customer_orders3"
        val WS_SET_ORDER = "set_customer_order"

        private const val WS_GET_DISCOUNTS_F = "get_customer_discounts3"

        private const val WS_GET_CUSTOMER_TURNOVERS_BY_CATEGORY_F = "get_customer_turnovers_by_category3"
        private const val WS_GET_CUSTOMER_TURNOVERS_BY_PRODUCT_F = "get_customer_turnovers_by_product3"

        private const val WS_SET_CASH_REGISTER = "set_cash_register"
        private const val WS_SET_CASH_REGISTER_RESET = "set_cash_register_reset"


        private const val WS_GET_SYNC_DATA = "get_sync_data"
        private const val WS_GET_PARTIAL_DATA = "get_partial_data"

        private const val WS_SEND_LOCATION_LOG = "send_location_log"

        private const val WS_SEND_LOG = "send_msa_log"

        val ERROR_UNAUTHORIZED = "UNAUTHORIZED"
        val ERROR_BAD_PARAMS = "BAD_PARAMS"
        val ERROR_BAD_TOKEN = "BAD_TOKEN"
        val ERROR_AUTHENTICATION_FAILED = "AUTHENTIFICATION_FAILED"
        val ERROR_TOKEN_IS_EMPTY = "TOKEN_IS_EMPTY"
        val ERROR_DB_ERROR = "DB_ERROR"
        val ERROR_RESPONSE_FALSE = "RESPONSE_FALSE"
        val ERROR_COMPANY_NOT_FOUND = "COMPANY_NOT_FOUND"

        /**
         * Key under which ProcessLocalJson writes each page's zero-based index into the result
         * object.
         */
        val jPAGE = "page"
        val jHAS_NEXT = "has_next"

        /**
         * Created with the first context passed in; later calls return that same instance and
         * ignore their ctx argument, so the first caller's context is the one kept for good.
         */
        fun getInstance(ctx: Context): Api {
            if (instance == null) {
                instance = Api(ctx)
            }
            return instance!!
        }

        /**
         * Logs the URL and the masked params to the debug log and to the file log, then builds a
         * POST JsonObjectRequest with the shorter default policy; callers may override that policy
         * afterwards, as sendLog does.
         */
        protected fun getRequest(url: String, params: JSONObject, listener: Response.Listener<JSONObject>,
                                 error: Response.ErrorListener): JsonObjectRequest {
            AppLog.d("Url: $url")
            AppLog.d("Params: " + paramsToString(params))

            AppActivity.log2file("webservice1 call URL[" + url + "] params[" + paramsToString(params) + "]")
            val request = JsonObjectRequest(url, params, listener, error)
            request.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT, DEFAULT_RETRY, DEFAULT_BACK_OFF_MULTIPLIER)
            return request
        }

        /**
         * Returns a loggable string without touching the real request: the params are deep-copied
         * by a toString and parse round trip, the copy is masked, and then the top-level "Log" and
         * "Images" values are cut to their first 200 characters. For example, a 5000-character
         * "Log" value is logged as its first 200 characters; shorter values are left unchanged.
         */
        protected fun paramsToString(params: JSONObject): String {
            val json: JSONObject? = try {
                JSONObject(params.toString())
            } catch (e: Exception) {
                AppActivity.log2file(e.message ?: "")
                null
            }

            try {
                maskSecrets(json!!)
                // Remove and put on the same key keep only the shortened value; take(200) returns
                // the whole string when it is shorter than 200 characters.
                if (json.has("Log")) {
                    val logValue = json.getString("Log")
                    json.remove("Log")
                    json.put("Log", logValue.take(200))
                }
                if (json.has("Images")) {
                    val imgValue = json.getString("Images")
                    json.remove("Images")
                    json.put("Images", imgValue.take(200))
                }
            } catch (e: Exception) {
                AppActivity.log2file(e.message ?: "")
            }

            return json!!.toString()
        }

        // hides credentials so they do not end up in logs
        private fun maskSecrets(json: JSONObject?) {
            // Replaces the key and token values with "***" at the current level and then recurses
            // into a nested "params" object, so both a bare params object and a full
            // {"method","params"} envelope are masked; the recursion stops when there is no nested
            // "params" object.
            if (json == null) return
            if (json.has("api_key")) json.put("api_key", "***")
            if (json.has("token")) json.put("token", "***")
            maskSecrets(json.optJSONObject("params"))
        }
    }
}
