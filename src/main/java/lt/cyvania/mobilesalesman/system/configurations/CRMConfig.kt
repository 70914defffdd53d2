/*
 * Keeps a process-wide table of text-valued switches and settings. They are stored in a private
 * SharedPreferences file and mirrored in an in-memory list for lookups. setValues writes a server
 * JSON array by wiping the file, storing each key/value pair, committing and reloading the list;
 * updateValue changes one key the same way without the wipe. Every typed getter goes through
 * getValue, which scans the cached list by key, ignoring case, and falls back to the default
 * carried by the Params constant when the key is absent. getInstance must first be called with a
 * usable Context, because the preferences are opened through that Context on every access.
 */
package lt.cyvania.mobilesalesman.system.configurations

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.math.BigDecimal

import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork

import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances come only from getInstance. The constructor itself leaves context null and the cache
 * empty, so nothing works until getInstance has attached the Context and loaded the values.
 */
class CRMConfig protected constructor() {
    /**
     * In-memory copy of every stored entry, rebuilt wholesale by readValues. Lookups read only
     * this list, so a value written to preferences is invisible to the getters until readValues
     * runs.
     */
    protected var mConfiguration: ArrayList<CRMConfigHolder> = ArrayList<CRMConfigHolder>()
    /**
     * Set once by getInstance when the instance is first created; later calls to getInstance with
     * another Context do not replace it. A null here makes every preferences access throw.
     */
    private var context: Context? = null

    /**
     * Parses the stored or default text as a decimal long, so "2000" gives 2000. Blank or
     * non-numeric text throws NumberFormatException rather than returning null.
     */
    fun getLong(_configToGet: CRMConfigHolder): Long? {
        return java.lang.Long.parseLong(getValue(_configToGet))
    }

    /**
     * Builds the BigDecimal straight from the text, so the scale is kept as written: "30" gives 30
     * and "30.50" keeps two decimals. Non-numeric text throws NumberFormatException.
     */
    fun getBigDecimal(_configToGet: CRMConfigHolder): BigDecimal {
        return BigDecimal(getValue(_configToGet))
    }

    /**
     * Backed by SaveDataWhenTesting, which defaults to "0", so this is off unless a stored value
     * of 1 says otherwise.
     */
    val isSavingDuringTestsEnabled: Boolean
        get() = getBoolean(Params.ENABLE_SAVING_WHILE_TESTING)

    // The chain config is a ';'-separated list; both sides are wrapped in ';' to match whole entries only
    fun customerChainId_In_OrderSendChainConfig(`val`: String): Boolean {
        // Example: with the setting "12;34" the searched text is ";12;34;", so "34" matches
        // through ";34;" while "3" does not, because ";3;" never appears.
        return (";" + getString(Params.ORDER_SEND_CHAIN_CONFIG) + ";").contains(";"+`val`+";")
    }

    /**
     * Replaces the whole stored configuration with the entries in the array. Afterwards, any key
     * missing from the array falls back to its Params default.
     */
    fun setValues(jArr: JSONArray?) {
        // Wiping first means settings dropped from the incoming array disappear locally instead of
        // lingering from an earlier call. The clear is committed on its own, before the new values
        // are written.
        clearSharedPreferences()

        // One editor collects all the puts so they land in a single commit.
        val editor = sharedPreferences.edit()
        var configHolder: CRMConfigHolder
        var key: String?
        var value: String?
        var jObj: JSONObject
        // A null array leaves the file empty after the clear, so every getter then returns its
        // default.
        if (jArr != null) {
            val len = jArr.length()
            for (i in 0 until len) {
                try {
                    jObj = jArr.getJSONObject(i)
                    // Each element is turned into a holder by CRMConfigHolder's JSON constructor.
                    // An element that fails there or in getJSONObject is logged and skipped, and
                    // the loop carries on with the next element.
                    configHolder = CRMConfigHolder(jObj)
                    key = configHolder.key
                    value = configHolder.value
                    // Duplicate keys in the array collapse to one entry, because a later put on
                    // the same editor overwrites the earlier one.
                    editor.putString(key, value)
                } catch (e: Exception) {
                    AppLog.e(e)
                }

            }
        }

        // commit writes synchronously, so the file is complete before readValues reloads from it.
        editor.commit()

        // Refreshes the in-memory list; without this the getters would keep answering from the
        // previous configuration.
        readValues()
    }


    /**
     * Writes or overwrites one key and keeps every other stored entry, unlike setValues.
     */
    fun updateValue(key: String?, value: String?) {
        val editor = sharedPreferences.edit()
        // A null key or value writes nothing, yet the empty edit is still committed and the cache
        // is still reloaded.
        if (key != null && value != null) {
            try {
                Log.v("UpdateCRMConfig", "$key $value")

                editor.putString(key, value)
            } catch (e: Exception) {
                AppLog.e(e)
            }

        }

        editor.commit()

        // Reloads so that getValue sees the new value at once.
        readValues()
    }

    /**
     * A setting counts as on only when its text parses to exactly 1: "1" gives true, while "0" or
     * "2" gives false. Text that is not an integer, such as "true", makes toInt throw
     * NumberFormatException.
     */
    fun getBoolean(_configToGet: CRMConfigHolder): Boolean {
        val integer = getValue(_configToGet).toInt()
        return integer != null && integer.toInt() == 1
    }

    /**
     * Returns the text as stored, with no trimming or case change, or the Params default when the
     * key is absent.
     */
    fun getString(_configToGet: CRMConfigHolder): String {
        return getValue(_configToGet)
    }

    /**
     * Signed values parse normally, so the default "-65" of NETWORK_STRENGTH_BOUNDARY_WIFI gives
     * -65. Non-integer text throws NumberFormatException.
     */
    fun getInt(_configToGet: CRMConfigHolder): Int {
        return Integer.parseInt(getValue(_configToGet))
    }

    /**
     * Auto-sync is allowed when DataSyncAuto is on and either Wi-Fi-only is off, or Wi-Fi-only is
     * on and AppNetwork reports Wi-Fi. With the defaults auto=1 and wifiOnly=0, the first branch
     * fails on wifiOnly and the second returns true. With auto=1, wifiOnly=1 and no Wi-Fi, the
     * first two branches fail and the result is false. With auto=0 the result is false whatever
     * the other flags say.
     */
    fun canAutoSyncData(): Boolean {
        // The Wi-Fi check comes last in the condition, so AppNetwork is asked only when both flags
        // are on. It receives the Context stored when the instance was created.
        return if (getBoolean(Params.DATA_SYNC_AUTO) && getBoolean(Params.DATA_SYNC_WIFI_ONLY) && AppNetwork.isWifi(
                context
            )
        ) {
            true
        } else if (getBoolean(Params.DATA_SYNC_AUTO) && !getBoolean(Params.DATA_SYNC_WIFI_ONLY)) {
            true
        } else if (!getBoolean(Params.DATA_SYNC_AUTO)) {
            false
        } else {
            false
        }
    }

    /**
     * Linear scan over the cached list, so each getter call costs one pass over all stored
     * entries.
     */
    private fun getValue(_configToGet: CRMConfigHolder): String {
        for (configHolder in mConfiguration) {
            // Keys match ignoring case, so a stored "datasyncauto" answers DATA_SYNC_AUTO. If two
            // stored keys differ only in case, whichever comes first in the list wins, and that
            // order follows the map returned by getAll.
            if (configHolder.key.equals(_configToGet.key, ignoreCase = true)) {
                return configHolder.value
            }
        }
        // When nothing is stored, the Params constant serves as its own default, and its value is
        // returned unchanged.
        return _configToGet.value
    }

    /**
     * Removes every key from the preferences file and commits at once. The cached list keeps its
     * old contents until readValues runs.
     */
    private fun clearSharedPreferences() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.commit()
    }

    /**
     * Rebuilds the cache from scratch, so keys removed from storage also disappear from lookups.
     */
    private fun readValues() {
        mConfiguration.clear()
        for (entry in sharedPreferences.getAll().entries) {
            // One holder per stored entry, built by CRMConfigHolder's map-entry constructor.
            mConfiguration.add(CRMConfigHolder(entry))
        }
    }

    fun canMenuShowDbCounts(): Boolean {
        return getBoolean(Params.MENU_SHOW_DB_COUNTS)
    }

    /**
     * Catalogue of known settings: each constant pairs the stored key with the default text
     * returned when that key is absent. The private constructor leaves the companion constants as
     * the only way to use this class.
     */
    class Params private constructor() {

        companion object {

            /**
             * Flag defaults are "0" or "1" because getBoolean treats only the integer 1 as on.
             */
            val SHOW_SUPPLY_SCHEDULE = CRMConfigHolder("CustomerDetails_ShowSupplySchedule", "0")
            val SHOW_QUANTITY_ON_SHELF = CRMConfigHolder("OrderProduct_ShowQuantityOnShelf", "0")
            val SHOW_DEBT_INFORMATION = CRMConfigHolder("CustomerDetails_ShowDebtInformation", "0")
            val SHOW_ORDER_TYPE_ORDER = CRMConfigHolder("OrderTypeAvailable_Order", "1")
            val SHOW_ORDER_TYPE_PRICES_CHANGE =
                CRMConfigHolder("OrderTypeAvailable_PricesChange", "1")
            val SHOW_ORDER_TYPE_SALES_REQUEST =
                CRMConfigHolder("OrderTypeAvailable_SalesRequest", "1")
            val SHOW_ORDER_TYPE_TARE_LENDING =
                CRMConfigHolder("OrderTypeAvailable_TareLending", "0")
            val SHOW_ORDER_TYPE_TARE_RETURN = CRMConfigHolder("OrderTypeAvailable_TareReturn", "0")
            val SHOW_ORDER_TYPE_PRODUCTS_RETURN =
                CRMConfigHolder("OrderTypeAvailable_ProductsReturn", "0")
            val SHOW_ORDER_TYPE_DEGUSTATION =
                CRMConfigHolder("OrderTypeAvailable_Degustation", "1")
            val SHOW_ORDER_TYPE_PRICE_OFFER =
                CRMConfigHolder("OrderTypeAvailable_PriceOffer", "1")
            val SHOW_ORDER_TYPE_REVALUATION =
                CRMConfigHolder("OrderTypeAvailable_Revaluation", "0")
            val SHOW_ORDER_TYPE_EXCHANGE =
                CRMConfigHolder("OrderTypeAvailable_Exchange", "0")
            val SHOW_ORDER_TYPE_SALE =
                CRMConfigHolder("OrderTypeAvailable_SalesOffer", "0")
            val SHOW_ORDER_TYPE_RECORD_PRICES =
                CRMConfigHolder("OrderTypeAvailable_RecordPrices", "0")
            val SHOW_ORDER_TYPE_BLIND_INVENTORY_CHECK =
                CRMConfigHolder("OrderTypeAvailable_BlindInventoryCheck", "0")
            val CUSTOMER_DETAILS_SHOW_ACTIVITIES_TAB =
                CRMConfigHolder("CustomerDetails_ShowActivitiesTab", "1")
            val CUSTOMER_DETAILS_SHOW_DISCOUNTS_TAB =
                CRMConfigHolder("CustomerDetails_ShowDiscountsTab", "1")
            val CUSTOMER_DETAILS_SHOW_ORDER_HISTORY_TAB =
                CRMConfigHolder("CustomerDetails_ShowOrderHistoryTab", "1")
            val CUSTOMER_DETAILS_SHOW_PRODUCT_TURNOVER_TAB =
                CRMConfigHolder("CustomerDetails_ShowProductTurnoverTab", "1")
            val CUSTOMER_DETAILS_SHOW_CATEGORY_TURNOVER_TAB =
                CRMConfigHolder("CustomerDetails_ShowCategoryTurnoverTab", "1")
            val CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB =
                CRMConfigHolder("CustomerDetails_ShowEquipmentTab", "1")
            val CUSTOMER_DETAILS_SHOW_DOCUMENTS_TAB =
                CRMConfigHolder("CustomerDetails_ShowDocumentsTab", "1")
            val EQUIPMENT_ACTIONS_QUESTIONNAIRE_TYPE =
                CRMConfigHolder("Equipment_Actions_Quationnaire_Type", "EQUIPMENT_RETURN")
            val CUSTOMER_EQUIPMENT_LAST_ACTION_DAYS =
                CRMConfigHolder("Customer_Equipment_Last_Action_Days", "4")
            val DASHBOARD_SHOW_SALESMAN_STATS_WIDGET =
                CRMConfigHolder("Dashboard_ShowSalesmanStatsWidget", "1")
            val DASHBOARD_SHOW_BIGGEST_DEBTORS_WIDGET =
                CRMConfigHolder("Dashboard_ShowBiggestDebtorsWidget", "1")
            val DASHBOARD_SHOW_NEW_ORDERS_WIDGET =
                CRMConfigHolder("Dashboard_ShowNewOrdersWidget", "1")
            val DASHBOARD_SHOW_WORST_TURNOVER_WIDGET =
                CRMConfigHolder("Dashboard_ShowWorstTurnoverWidget", "1")
            val DASHBOARD_SHOW_WORST_TURNOVER_WIDGET_PERCENTAGE_VALUE = CRMConfigHolder(
                "Dashboard_ShowWorstTurnoverWidgetPercentageValue",
                "0"
            )
            val DASHBOARD_SHOW_PENDING_VISITS_WIDGET =
                CRMConfigHolder("Dashboard_ShowPendingVisitsWidget", "1")
            val DASHBOARD_SHOW_MOST_FORGOTTEN_CUSTOMERS_WIDGET =
                CRMConfigHolder("Dashboard_ShowMostForgottenCustomersWidget", "1")
            val DASHBOARD_SHOW_ACTIVE_REMINDERS_WIDGET =
                CRMConfigHolder("Dashboard_ShowActiveRemindersWidget", "1")
            val DASHBOARD_SHOW_COLLECTED_MONEY_WIDGET =
                CRMConfigHolder("Dashboard_ShowCollectedMoneyWidget", "0")
            val CUSTOMER_DETAILS_SHOW_MENU_NEW_ORDER =
                CRMConfigHolder("CustomerDetails_ShowMenuNewOrder", "1")
            val CUSTOMER_DETAILS_SHOW_MENU_PRODUCTS =
                CRMConfigHolder("CustomerDetails_ShowMenuProducts", "1")
            val CUSTOMER_DETAILS_SHOW_MENU_REGISTER_INFORMATION =
                CRMConfigHolder("CustomerDetails_ShowMenuRegisterInformation", "1")
            val CUSTOMER_DETAILS_SHOW_MENU_NEW_ACTIVITY =
                CRMConfigHolder("CustomerDetails_ShowMenuNewActivity", "1")
            val CUSTOMER_SHOW_TURNOVER = CRMConfigHolder("Customer_ShowTurnover", "1")
            val CUSTOMER_SHOW_NEW_CLIENT_FORM =
                CRMConfigHolder("Customer_ShowNewClientForm", "1")
            val CUSTOMER_SHOW_NEW_ORDER_FORM =
                CRMConfigHolder("Customer_ShowNewOrderForm", "1")
            val MENU_SHOW_MESSAGES_ITEM = CRMConfigHolder("Menu_ShowMessagesItem", "1")
            val MENU_SHOW_DASHBOARD_ITEM = CRMConfigHolder("Menu_ShowDashboardItem", "1")
            val MENU_SHOW_ACTIVITIES_ITEM = CRMConfigHolder("Menu_ShowActivitiesItem", "1")
            val MENU_SHOW_CUSTOMERS_ITEM = CRMConfigHolder("Menu_ShowCustomersItem", "1")
            val MENU_SHOW_ORDERS_ITEM = CRMConfigHolder("Menu_ShowOrdersItem", "1")
            val MENU_SHOW_PRODUCTS_ITEM = CRMConfigHolder("Menu_ShowProductsItem", "1")
            val MENU_SHOW_DB_COUNTS = CRMConfigHolder("Menu_ShowDbCounts", "1")
            /**
             * The default is the menu item ID concatenated into a string, so reading this setting
             * with getInt gives that ID back as a number.
             */
            val NAVIGATION_STARTUP_FRAGMENT_ID =
                CRMConfigHolder("Navigation_StartupFragmentId", "" + NavDrawerMenuItemConfig.NavDrawerMenuItemIDs.NAV_ITEM_DASHBOARD)
            val GENERAL_BOSS_MODE_STATE = CRMConfigHolder("General_BossModeState", "1")
            val GENERAL_RECEIVE_GCM = CRMConfigHolder("General_ReceiveGCM", "1")
            /**
             * Numeric defaults such as this one are plain decimal text, so getInt turns "2000"
             * into 2000.
             */
            val LOCATION_RADIUS = CRMConfigHolder("Location_Radius", "2000")
            val DIALOG_SHOW_GPS_PROVIDER_DISABLED =
                CRMConfigHolder("Dialog_showGPSProviderDisabled", "1")
            val CRASHLYTICS_LOGGING_STATUS = CRMConfigHolder("Crashlytics_Logging_On", "1")
            val CRASHLYTICS_CAUGHT_EXCEPTION_STATUS =
                CRMConfigHolder("Crashlytics_Caught_Exceptions_ON", "1")
            val CRASHLYTICS_USER_INFORMATION_STATUS =
                CRMConfigHolder("Crashlytics_User_Information_ON", "1")
            val CRASHLYTICS_CUSTOM_INFORMATION_STATUS =
                CRMConfigHolder("Crashlytics_Custom_Information_ON", "1")
            val ORDER_TYPE_PRICES_CHANGE_DISCOUNT_EXCEEDED =
                CRMConfigHolder("Order_PricesChange_Email_DiscountExceeded", null)
            val ORDER_TYPE_PRICES_CHANGE_DISCOUNT_NOT_EXCEEDED =
                CRMConfigHolder("Order_PricesChange_Email_DiscountNotExceeded", null)
            val ORDER_TYPE_DEGUSTATION = CRMConfigHolder("Order_Degustation_Email", null)
            val ORDER_TYPE_ORDER = CRMConfigHolder("Order_Email", null)
            val UNSENT_ORDERS_RECIPIENT_EMAIL =
                CRMConfigHolder("Unsent_Orders_Recipient_Email", "info@vendor.example")
            val DEFAULT_PRICEBOOK_ID = CRMConfigHolder("DefaulPricebookID", "-1")
            val ENABLE_DEFAULT_PRICEBOOK_FOR_ALL =
                CRMConfigHolder("EnableDefaulPricebookForAll", "0")
            /**
             * Tag defaults are ';'-separated text with four fields. getString hands them back
             * verbatim, and this class does not split them.
             */
            val PRODUCT_TAG1 = CRMConfigHolder("Product_TAG1", "TAG1;N/A;#848484;N/A")
            val PRODUCT_TAG2 = CRMConfigHolder("Product_TAG2", "TAG2;N/A;#848484;N/A")
            val PRODUCT_TAG3 = CRMConfigHolder("Product_TAG3", "TAG3;N/A;#848484;N/A")
            val PRODUCT_TAG4 = CRMConfigHolder("Product_TAG4", "TAG4;N/A;#848484;N/A")
            val PRODUCT_TAG5 = CRMConfigHolder("Product_TAG5", "TAG5;N/A;#848484;N/A")
            val PRODUCT_TAG6 = CRMConfigHolder("Product_TAG6", "TAG6;N/A;#848484;N/A")
            val PRODUCT_TAG7 = CRMConfigHolder("Product_TAG7", "TAG7;N/A;#848484;N/A")
            val PRODUCT_TAG8 = CRMConfigHolder("Product_TAG8", "TAG8;N/A;#848484;N/A")
            val PRODUCT_TAG9 = CRMConfigHolder("Product_TAG9", "TAG9;N/A;#848484;N/A")
            val PRODUCT_TAGS_FROM_PRICEBOOK = CRMConfigHolder("Product_Tags_From_Pricebook", "1")
            val ENABLE_PRICEBOOK_HISTORY = CRMConfigHolder("Enable_Pricebook_History", "0")
            val PRODUCT_LIST_JOIN_ORDER = CRMConfigHolder("Product_List_Join_Order", "0")
            val PRODUCT_LEVEL_MATCHING_METHOD =
                CRMConfigHolder("Product_Level_Matching_method", "2")
            val PRODUCT_SEARCH_MATCHING_METHOD =
                CRMConfigHolder("Product_Search_Matching_method", "0")
            val DATA_SYNC_AUTO = CRMConfigHolder("DataSyncAuto", "1")
            val DATA_SYNC_WIFI_ONLY = CRMConfigHolder("DataSyncWifiOnly", "0")
            val DATA_SYNC_LARGE_DATA_WIFI_ONLY =
                CRMConfigHolder("DataSyncLargeDataWifiOnly", "0")
            val DATA_SYNC_PARTIAL_ENABLE = CRMConfigHolder("DataSyncPartialEnable", "0")
            val DATA_SYNC_DOC_DNLD_ENABLE =
                CRMConfigHolder("DataSyncDocumentDownloadEnable", "1")
            /**
             * Percent defaults are plain decimal text: "30" reads as 30 through getInt or as
             * BigDecimal 30 through getBigDecimal.
             */
            val DEFAULT_PRODUCT_MARK_UP_PERCENT =
                CRMConfigHolder("DefaultProductMarkUpPercent", "30")
            val PRODUCT_DETAILS_SHOW_PICTURES =
                CRMConfigHolder("ProductDetails_ShowProductPictures", "1")
            val PRODUCT_DETAILS_SHOW_DISCOUNT_PERCENTAGE =
                CRMConfigHolder("ProductDetails_ShowJungentDiscount", "1")
            val PRODUCT_SHOW_PICTURES =
                CRMConfigHolder("ProductDetails_ShowAdditionalInfo", "0")
            val PRODUCT_DETAILS_SHOW_UNIT_PRICE_NO_VAT =
                CRMConfigHolder("ProductDetails_ShowUnitPriceNoVat", "1")
            val PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT =
                CRMConfigHolder("ProductDetails_ShowUnitPriceWithVat", "1")
            val PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT_INPUT =
                CRMConfigHolder("ProductDetails_ShowUnitPriceWithVatInput", "0")
            val PRODUCT_DETAILS_SHOW_EXTRA_INFO =
                CRMConfigHolder("ProductDetails_ShowExtraInfo", "0")
            val PRODUCT_DETAILS_SHOW_TECHNOLOGICAL_INFO =
                CRMConfigHolder("ProductDetails_ShowTechnologicalInfo", "0")
            val PRODUCT_DETAILS_SHOW_AUTOMATIC_DISCOUNT =
                CRMConfigHolder("ProductDetails_ShowInstantDiscount", "1")
            val PRODUCT_DETAILS_SHOW_INSTANT_DISCOUNT_PRICE_NO_VAT =
                CRMConfigHolder("ProductDetails_ShowInstantDiscountPriceNoVat", "1")
            val PRODUCT_DETAILS_SHOW_INSTANT_DISCOUNT_PRICE_WITH_VAT =
                CRMConfigHolder("ProductDetails_ShowInstantDiscountPriceWithVat", "0")
            val PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_NO_VAT =
                CRMConfigHolder("ProductDetails_ShowAvailableDiscountPriceNoVat", "1")
            val PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_WITH_VAT =
                CRMConfigHolder("ProductDetails_ShowAvailableDiscountPriceWithVat", "0")
            val PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_NO_VAT =
                CRMConfigHolder("ProductDetails_ShowUnitPriceWithDiscountNoVat", "1")
            val PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_WITH_VAT =
                CRMConfigHolder("ProductDetails_ShowUnitPriceWithDiscountWithVat", "0")
            val PRODUCT_DETAILS_SHOW_TOTAL_NO_VAT =
                CRMConfigHolder("ProductDetails_ShowTotalNoVat", "1")
            val PRODUCT_DETAILS_SHOW_TOTAL_WITH_VAT =
                CRMConfigHolder("ProductDetails_ShowTotalWithVat", "0")
            val PRODUCT_DETAILS_SHOW_CLOSEOUT_GOOD_CHECKBOX =
                CRMConfigHolder("ProductDetails_ShowCloseoutGoodCheckBox", "0")
            val PRODUCT_DETAILS_SHOW_LAST_ORDERS_QUANTITIES =
                CRMConfigHolder("ProductDetails_ShowLastOrdersQuantities", "0")
            val PRODUCT_DETAILS_SHOW_DISCOUNTS_SECTION =
                CRMConfigHolder("ProductDetails_ShowDiscountSection", "0")
            val PRODUCT_DETAILS_SHOW_PRICE_CALCULATOR =
                CRMConfigHolder("ProductDetails_ShowPriceCalculator", "0")
            val PRODUCT_DETAILS_SHOW_INSTANT_DISCOUNT_SECTION =
                CRMConfigHolder("ProductDetails_ShowInstantDiscountSection", "0")
            val PRODUCT_DETAILS_SHOW_QUANTITIES =
                CRMConfigHolder("ProductDetails_ShowQuantities", "1")
            val PRODUCT_DETAILS_SHOW_PRODUCT_MANAGER =
                CRMConfigHolder("ProductDetails_ShowProductManager", "1")
            val PRODUCT_DETAILS_SHOW_COUNTRY_OF_ORIGIN =
                CRMConfigHolder("ProductDetails_ShowCountryOfOrigin", "1")
            val PRODUCT_DETAILS_SHOW_SUPPLIER_INFORMATION =
                CRMConfigHolder("ProductDetails_ShowSupplierInformation", "1")
            val PRODUCT_DETAILS_IS_ORDER_STEP_STRICT =
                CRMConfigHolder("ProductDetails_IsOrderStepStrict", "1")
            val PRODUCTS_SHOW_MENU_DOCUMENTS =
                CRMConfigHolder("Products_ShowMenuDocuments", "1")
            val PRODUCT_SHOW_STOCK_INFO = CRMConfigHolder("Products_ShowStockInfo", "0")
            val PRODUCT_SHOW_CODEBARCODE = CRMConfigHolder("Products_ShowCodeBarcode", "1")
            val PRODUCT_DETAILS_SHOW_EXTERNAL_ID =
                CRMConfigHolder("ProductDetails_ShowProductExternalId", "1")
            val ORDER_PRODUCT_LIST_SHOW_EXTERNAL_ID =
                CRMConfigHolder("OrderProductList_ShowProductExternalId", "1")
            /**
             * Category spec defaults are ';'-separated, with '|' separating items in the last
             * field. This class returns the text as it is.
             */
            val PRODUCT_CATEGORY_SPEC1 =
                CRMConfigHolder("ProductCategory_SPEC1", "0;N/A;TAG1:|TAG2:")
            val PRODUCT_CATEGORY_SPEC2 = CRMConfigHolder("ProductCategory_SPEC2", "0;N/A;TAG3:")
            val PRODUCT_CATEGORY_SPEC3 = CRMConfigHolder("ProductCategory_SPEC3", "0;N/A;TAG2:")
            val PRODUCT_CATEGORY_SPEC4 = CRMConfigHolder("ProductCategory_SPEC4", "0;N/A;TAG1:")
            val PRODUCT_CATEGORY_SPEC5 = CRMConfigHolder("ProductCategory_SPEC5", "0;N/A;TAG1:")
            val PRODUCT_CATEGORY_SPEC6 = CRMConfigHolder("ProductCategory_SPEC6", "0;N/A;TAG1:")
            val PRODUCT_CATEGORY_SPEC7 = CRMConfigHolder("ProductCategory_SPEC7", "0;N/A;TAG1:")
            val PRODUCT_CATEGORY_SPEC8 = CRMConfigHolder("ProductCategory_SPEC8", "0;N/A;TAG1:")
            val PRODUCT_CATEGORY_SPEC9 = CRMConfigHolder("ProductCategory_SPEC9", "0;N/A;TAG1:")
            val PRODUCT_SHOW_EMPTY_CATEGORIES =
                CRMConfigHolder("Products_ShowEmptyCategories", "1")
            val PRODUCT_CATEGORIES_ORDER = CRMConfigHolder("Products_CategoriesOrder", "0")
            val PRODUCT_CATEGORIES_LOAD_TOP_PRODUCTS =
                CRMConfigHolder("Products_Categories_LoadTopProducts", "0")
            val PRODUCT_CATEGORIES_SHOW_PRODUCT_COUNTS =
                CRMConfigHolder("Products_Categories_ShowProductCounts", "0")
            val TOP_CATEGORY_PATH_ORDER_TYPE_RECORD_PRICES =
                CRMConfigHolder("TopCategoryPath_OrderType_RecordPrices", "TOP:")
            val TOP_CATEGORY_PATH_ORDER_TYPE_BLIND_INVENTORY_CHECK =
                CRMConfigHolder("TopCategoryPath_OrderType_BlindInventoryCheck", "TOP:")
            val PRODUCT_LIST_ORDER = CRMConfigHolder("Products_ListOrder", "0")
            val ORDER_HISTORY_LIST_ORDER = CRMConfigHolder("OrderHistory_ListOrder", "0")
            val GENERAL_MERCHANDISING_ENABLED =
                CRMConfigHolder("General_MerchandisingEnabled", "1")
            val GENERAL_MERCHANDISING_IS_FIRST =
                CRMConfigHolder("General_MerchandisingIsFirst", "0")
            val GENERAL_MERCHANDISING_OK_ENABLED =
                CRMConfigHolder("ProductList_Merchandising_ShowOkAction", "1")
            val GENERAL_MERCHANDISING_NG_ENABLED =
                CRMConfigHolder("ProductList_Merchandising_ShowNgAction", "1")
            val GENERAL_PRODUCT_LIST_QTY_CHANGE_ENABLED =
                CRMConfigHolder("ProductList_ShowQtyChangeAction", "0")
            val PRODUCT_DISCOUNT_PERCENT_SCALE =
                CRMConfigHolder("ProductDiscountPercentScale", "0")
            val API_SEND_LOCATION_LOG_PAGE_SIZE =
                CRMConfigHolder("API_SendLocationLog_PageSize", "2000")
            val BARCODE_SCANNER_IS_CONFIRMATION_NEEDED =
                CRMConfigHolder("BarcodeScanner_IsConfirmationNeeded", "0")
            val PRODUCT_PRICEBOOK_SELECT_DEFAULT =
                CRMConfigHolder("ProductPricebookSelectDefault", "0")
            val USE_CUSTOMER_WAREHOUSE_PRODUCT_STOCK_INFO =
                CRMConfigHolder("UseCustomerWarehouseProductStockInfo", "0")
            val USE_QUANTITY_INPUT_STEP_BY_BOX =
                CRMConfigHolder("UseQuantityInputStepByBox", "0")
            val EMAIL_REPORTS_SEND_EMPTY_ANSWERS =
                CRMConfigHolder("EmailReports_SendEmptyAnswers", "0")

            val MANTINGA_PRICES_SYSTEM = CRMConfigHolder("Mantinga_HiddenDiscountField", "0")
            val BOSLITA_PRICES_SYSTEM = CRMConfigHolder("Boslita_ShowPrices", "0")
            val MANTINGA_SHOW_DISCOUNT_CALCULATOR = CRMConfigHolder("Mantinga_ShowDiscountCalculator", "1")

            val WOLFAS_SHOW_TARA_BALANCE = CRMConfigHolder("VolfasEngelman_Show_Tara_Balance", "0")

            val VALDVERA_ORDER_ZERO_PRICE: CRMConfigHolder = CRMConfigHolder("Valdvera_Order_Zero_Price", "1")

            val MANTINGA_SHOW_TERMS_CODE: CRMConfigHolder = CRMConfigHolder("Mantinga_Show_Terms_Code", "0")
            val SHOW_ORDER_TYPE_CREDIT: CRMConfigHolder = CRMConfigHolder("OrderTypeAvailable_Credit", "0")
            val INPUT_ORDER_CREDIT_QTY_BY_PACKS: CRMConfigHolder = CRMConfigHolder("Order_Credit_QtyByPacks", "0")
            val INPUT_ORDER_QTY_BY_PACKS: CRMConfigHolder = CRMConfigHolder("Order_QtyByPacks", "0")

            val VOLFAS_ALLOW_EMPTY_COMMENT: CRMConfigHolder = CRMConfigHolder("volfas_allow_empty_comment", "0")

            val SHOW_ORDER_TYPE_POS: CRMConfigHolder = CRMConfigHolder("OrderTypeAvailable_POSOrder", "0")

            val WOLFAS_SPECIAL_DISCOUNT: CRMConfigHolder = CRMConfigHolder("VolfasEngelman_Apply_Special_Discounts", "0")

            val DISABLE_INTERNET_CONNECTION: CRMConfigHolder = CRMConfigHolder("Disable_InternetConnection_Mandatory", "0")

            val MSA_LOGGING_APPLICATION = CRMConfigHolder("MSALoggingApplication", "0")
            val MSA_LOG_SEND_PERIOD = CRMConfigHolder("MSALogSendPeriod", "4")
            val CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB =
                CRMConfigHolder("CustomerDetails_ShowDebtCollectTab", "0")
            val DEBT_CALCULATIONS = CRMConfigHolder("Debts_Calculations", "0")
            val ORDER_DEFAULT_DELIVERYDATE_ADDDAYS =
                CRMConfigHolder("Order_DeliveryDate_AddDay", "0")
            val FORCE_PERIODIC_SYNCDATA = CRMConfigHolder("ForcePeriodicSyncData", "0")
            val ENABLE_SCREEN_ROTATION = CRMConfigHolder("EnableScreenRotation", "0")
            val ENABLE_ORDER_MERGE_VIEW = CRMConfigHolder("Order_EnableMergeView", "0")
            val ENABLE_ORDER_MERGED_OPTIMIZE = CRMConfigHolder("Order_EnableMergedOptimize", "0")
            val ORDER_DETAILS_SHOW_TOTALS = CRMConfigHolder("OrderDetails_ShowTotals", "1")
            val ORDER_PRODUCT_LIST_SHOW_HEADER =
                CRMConfigHolder("OrderProductList_ShowHeader", "1")
            val ORDER_PRODUCT_LIST_SHOW_ITEM_PRICES =
                CRMConfigHolder("OrderProductList_ShowItemPrices", "1")
            val ORDER_ENABLE_SUBMIT_PRODUCTS_ZERO_QTYS =
                CRMConfigHolder("OrderEnableSubmitProductsZeroQtys", "0")
            val ENABLE_ORDER_SUBMIT_FUNCTION =
                CRMConfigHolder("EnableOrderSubmit_Function", "1")
            val ENABLE_BLIND_INVENTORY_CHECK =
                CRMConfigHolder("Enable_BlindInventoryCheck", "0")
            val INVENTORY_BLIND_CHECK_QUESTIONNAIRE_TYPE = CRMConfigHolder(
                "InventoryBlindCheck_Quationnaire_Type",
                "INVENTORY_BLIND_CHECK"
            )
            val ORDER_LIST_SHOW_MENU_RESEND =
                CRMConfigHolder("OrderList_ShowMenuResend", "0")
            val ORDER_LIST_SHOW_MENU_COPY2FILE =
                CRMConfigHolder("OrderList_ShowMenuCopy2file", "0")
            val ENABLE_SMALL_SCREEN_VIEW = CRMConfigHolder("EnableSmallScreenView", "0")
            val LAST_INVENTORY_CHECK_FIELD_KEY =
                CRMConfigHolder("LastInventoryCheckFieldKey", "LAST_INVENTORY_CHECK")
            val PRODUCT_DETAILS_SHOW_QUANTITY_INPUT =
                CRMConfigHolder("ProductDetails_ShowQuantityInput", "1")
            /**
             * Read through customerChainId_In_OrderSendChainConfig, which expects ';'-separated
             * IDs in this setting.
             */
            val ORDER_SEND_CHAIN_CONFIG = CRMConfigHolder("OrderSend_ChainConfig", "")
            val ORDER_SEND_CHAIN_CONFIG_ENABLED =
                CRMConfigHolder("OrderSend_ChainConfigEnabled", "0")
            val ENABLE_MARKIRUOTI = CRMConfigHolder("EnableMarkiruoti", "0")
            val ENABLE_NEW_ORDER_TOTALS = CRMConfigHolder("EnableEditOrderTotals", "0")
            val ENABLE_NETWORK_STRENGTH_CHECK =
                CRMConfigHolder("EnableNetworkStrengthCheck", "0")
            val NETWORK_STRENGTH_BOUNDARY_WIFI =
                CRMConfigHolder("NetworkStrengthBoundaryWifi", "-65")
            val NETWORK_STRENGTH_BOUNDARY_MOBILE =
                CRMConfigHolder("NetworkStrengthBoundaryMobile", "-95")
            val ENABLE_SYNC_TABLE = CRMConfigHolder("EnableSyncTable", "0")
            val ENABLE_ACTIVITY_FEATURE = CRMConfigHolder("EnableActivityFeature", "0")
            val ENABLE_PLACEMENTS_FEATURE = CRMConfigHolder("EnablePlacementsFeature", "0")
            val ENABLE_SAVING_WHILE_TESTING = CRMConfigHolder("SaveDataWhenTesting", "0")
            val HIDE_RELATED_ORDERS = CRMConfigHolder("HideRelatedOrders", "0")
            val ENABLE_AUTOMATIC_CUSTOMER_EMAIL =
                CRMConfigHolder("EnableAutomaticCustomerEmail", "0")
            val ENABLE_LINK_TO_PRODUCT_INFO = CRMConfigHolder("EnableLinkToProductInfo", "0")
            val ENABLE_CATEGORY_PRODUCT_SORTING =
                CRMConfigHolder("EnableProductCategorySorting", "0")
            val ENABLE_DETAILED_SALES_PRICES = CRMConfigHolder("EnableDetailedSalesPrices", "0")
            val ENABLE_MIN_ORDER_SUM = CRMConfigHolder("EnableMinOrderSum", "0")
            val ENABLE_QLINK_SENSE = CRMConfigHolder("EnableQliksense", "")
        }
    }

    /**
     * Each property below recomputes its value from the cache on every read and nothing is
     * memoised, so a setValues or updateValue call shows up on the next access.
     */
    val isEnabledOrderSubmitFunction: Boolean
        get() = getBoolean(Params.ENABLE_ORDER_SUBMIT_FUNCTION)

    val isEnabledBlindInventoryCheck: Boolean
        get() = getBoolean(Params.ENABLE_BLIND_INVENTORY_CHECK)
    /**
     * On the JVM, the property getter above is already named isEnabledBlindInventoryCheck. This
     * same-named function therefore needs its own JvmName to avoid a clashing signature. Both
     * return the same value.
     */
    @JvmName("isEnabledBlindInventoryCheckFunction") fun isEnabledBlindInventoryCheck() = isEnabledBlindInventoryCheck

    val isEnabledOrderSubmitProductsZeroQtys: Boolean
        get() = getBoolean(Params.ORDER_ENABLE_SUBMIT_PRODUCTS_ZERO_QTYS)

    val isMerchandizingFirst: Boolean
        get() = getBoolean(Params.GENERAL_MERCHANDISING_IS_FIRST)

    val isMarkiruotiEnabled: Boolean
        get() = getBoolean(Params.ENABLE_MARKIRUOTI)

    val isNewOrderTotalsEnabled: Boolean
        get() = getBoolean(Params.ENABLE_NEW_ORDER_TOTALS)

    val isEnableSmallScreenView: Boolean
        get() = getBoolean(Params.ENABLE_SMALL_SCREEN_VIEW)
    /**
     * Same JvmName pattern as for isEnabledBlindInventoryCheck, giving Java callers a distinct
     * method name for the function form.
     */
    @JvmName("isEnableSmallScreenViewFunction") fun isEnableSmallScreenView() = isEnableSmallScreenView

    val isEnableProductDetailsShowQuantity: Boolean
        get() = getBoolean(Params.PRODUCT_DETAILS_SHOW_QUANTITY_INPUT)

    val isOrderSendChainConfigEnabled: Boolean
        get() = getBoolean(Params.ORDER_SEND_CHAIN_CONFIG_ENABLED)

    val isNetworkStrengthCheckEnabled: Boolean
        get() = getBoolean(Params.ENABLE_NETWORK_STRENGTH_CHECK)

    /**
     * Boundary values are negative by default, -65 for Wi-Fi and -95 for mobile, and getInt keeps
     * the sign.
     */
    val networkStrengthBoundaryWifi: Int
        get() = getInt(Params.NETWORK_STRENGTH_BOUNDARY_WIFI)

    val networkStrengthBoundaryMobile: Int
        get() = getInt(Params.NETWORK_STRENGTH_BOUNDARY_MOBILE)

    val customerEquipmentLastActionDays: Int
        get() = getInt(Params.CUSTOMER_EQUIPMENT_LAST_ACTION_DAYS)

    val isActivityFeatureEnabled: Boolean
        get() = getBoolean(Params.ENABLE_ACTIVITY_FEATURE)
    @JvmName("isActivityFeatureEnabledFunction") fun isActivityFeatureEnabled() = isActivityFeatureEnabled

    val isProductCategorySortingEnabled: Boolean
        get() = getBoolean(Params.ENABLE_CATEGORY_PRODUCT_SORTING)

    val isDetailedPricesEnabled : Boolean
        get() = getBoolean(Params.ENABLE_DETAILED_SALES_PRICES)
    @JvmName("isDetailedPricesEnabledFunction") fun isDetailedPricesEnabled() = isDetailedPricesEnabled

    val isMinOrderSumEnabled : Boolean
        get() = getBoolean(Params.ENABLE_MIN_ORDER_SUM)

    val hideRelatedOrders : Boolean
        get() = getBoolean(Params.HIDE_RELATED_ORDERS)

    val showCustomerEmail : Boolean
        get() = getBoolean(Params.ENABLE_AUTOMATIC_CUSTOMER_EMAIL)

    val isProductLinkEnabled : Boolean
        get() = getBoolean(Params.ENABLE_LINK_TO_PRODUCT_INFO)

    val isPlacementsFeatureEnabled : Boolean
        get() = getBoolean(Params.ENABLE_PLACEMENTS_FEATURE)

    /**
     * Reads this setting as text rather than as a flag, so getString returns whatever was stored
     * without parsing it.
     */
    val getQlinkUrl: String
        get() = getString(Params.ENABLE_QLINK_SENSE)

    /**
     * Opened anew through the stored Context on every access rather than kept in a field. The !!
     * throws NullPointerException when getInstance was first called with a null Context.
     */
    private val sharedPreferences: SharedPreferences
        get() = context!!.getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE)

    /**
     * Each plain flag reader from here down calls getBoolean with one Params constant. Each call
     * re-scans the cache, and a stored non-integer value makes any of them throw.
     */
    fun canRotateScreen(): Boolean {
        return getBoolean(Params.ENABLE_SCREEN_ROTATION)
    }

    fun orderMergeViewEnabled(): Boolean {
        return getBoolean(Params.ENABLE_ORDER_MERGE_VIEW)
    }

    fun orderMergedOptimizeEnabled(): Boolean {
        return getBoolean(Params.ENABLE_ORDER_MERGED_OPTIMIZE)
    }

    fun orderDetailsShowTotals(): Boolean {
        return getBoolean(Params.ORDER_DETAILS_SHOW_TOTALS)
    }

    fun orderProductListShowHeader(): Boolean {
        return getBoolean(Params.ORDER_PRODUCT_LIST_SHOW_HEADER)
    }

    fun orderProductListShowItemPrices(): Boolean {
        return getBoolean(Params.ORDER_PRODUCT_LIST_SHOW_ITEM_PRICES)
    }

    fun loadProductsAtTopCategory(): Boolean {
        return getBoolean(Params.PRODUCT_CATEGORIES_LOAD_TOP_PRODUCTS)
    }

    fun productsShowCodeBarcode(): Boolean {
        return getBoolean(Params.PRODUCT_SHOW_CODEBARCODE)
    }

    /**
     * String readers return the stored text or the default unchanged, for example
     * "INVENTORY_BLIND_CHECK" when nothing is stored.
     */
    fun inventoryBlindCheckQuestionnaireType(): String {
        return getString(Params.INVENTORY_BLIND_CHECK_QUESTIONNAIRE_TYPE)
    }

    fun lastInventoryCheckFieldKey(): String {
        return getString(Params.LAST_INVENTORY_CHECK_FIELD_KEY)
    }

    fun orderListShowMenuResend(): Boolean {
        return getBoolean(Params.ORDER_LIST_SHOW_MENU_RESEND)
    }

    fun orderListShowMenuCopy2file(): Boolean {
        return getBoolean(Params.ORDER_LIST_SHOW_MENU_COPY2FILE)
    }

    fun customerDetailsShowMenuNewOrder(): Boolean {
        return getBoolean(Params.CUSTOMER_DETAILS_SHOW_MENU_NEW_ORDER)
    }

    fun customerDetailsShowMenuProducts(): Boolean {
        return getBoolean(Params.CUSTOMER_DETAILS_SHOW_MENU_PRODUCTS)
    }

    fun customerDetailsShowMenuRegisterInformation(): Boolean {
        return getBoolean(Params.CUSTOMER_DETAILS_SHOW_MENU_REGISTER_INFORMATION)
    }

    fun customerDetailsShowMenuNewActivity(): Boolean {
        return getBoolean(Params.CUSTOMER_DETAILS_SHOW_MENU_NEW_ACTIVITY)
    }

    fun customerDetailsShowMenuEquipmentInfoSubmit(): Boolean {
        return getBoolean(Params.CUSTOMER_DETAILS_SHOW_MENU_NEW_ACTIVITY)
    }

    fun customerDetailsShowMenuDebtCollectedSubmit(): Boolean {
        return getBoolean(Params.CUSTOMER_DETAILS_SHOW_MENU_NEW_ACTIVITY)
    }

    companion object {
        /**
         * The singleton holds a Context for the life of the process, which is what the lint
         * suppression covers.
         */
        @SuppressLint("StaticFieldLeak")
        protected var instance: CRMConfig? = null
        /**
         * Name of the private preferences file that backs all settings.
         */
        protected val DATA_FILE = "crm_config"
        /**
         * Name of the JSON array that holds the options. Nothing inside this class reads it.
         */
        val jArrayName: String = "system_options"

        // Lazily creates the shared instance and loads the stored values on first use
        fun getInstance(context: Context?): CRMConfig {
            // Only the first call creates and loads the instance; the Context given to any later
            // call is ignored.
            if (instance == null) {
                instance = CRMConfig()
                // The Context must be set before readValues, because readValues reaches the
                // preferences through it.
                instance!!.context = context
                instance!!.readValues()
            }
            return instance!!
        }
    }
}
