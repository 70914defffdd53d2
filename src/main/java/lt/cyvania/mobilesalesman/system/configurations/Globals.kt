package lt.cyvania.mobilesalesman.system.configurations

import android.os.Environment
import lt.cyvania.utils.AppFile
import java.io.File

/**
 * This class is designed to keep a bunch of global variables
 * that can be easily called from any part of application by
 * using object name.
 */
object Globals {
    /**
     * Every var here has a private setter, so outside code can read these values but not assign
     * them. DEBUG is the one exception and can be set from anywhere. TAG resolves to "Globals".
     */
    var TAG: String = Globals::class.java.simpleName
        private set

    /** Product list update period. */
    var PRODUCT_LIST_UPDATE = 400L
        private set

    /** The number of seconds in one day. */
    var CONST_A_DAY_IN_S: Long = 86400
        /**
         * 86400 = 24 * 60 * 60, held as a Long.
         */
        private set

    /** One minute in milliseconds. */
    var CONST_ONE_MINUTE_IN_MILLIS: Int = 60 * 1000
        /**
         * This is an Int, not a Long: 60 * 1000 = 60000. In Int arithmetic, multiplying it by more
         * than 35791 overflows, which is about 24.8 days. Convert to Long before scaling up.
         */
        private set

    /** System code delay in milliseconds. */
    var SYS_CODE_DELAY_MS: Long = 750
        private set
    /** Pack info delay in milliseconds. */
    var PACK_INFO_DELAY_MS: Long = 1250
        private set

    /** Maximum cycles to wait for checking for server response. */
    var MAX_CYCLES_FOR_RESPONSE: Int = 10
        private set
    /** Whether this app is in debug mode. */
    var DEBUG: Boolean = false

    /**
     * These two are val, unlike the rest, so nothing can change them at run time.
     */
    val PRODUCT_MARKUP_PERCENT_SCALE = 0
    val TURNOVER_PERCENT_SCALE = 0

    /** Default application wide SQL sorting order settings */
    var DEFAULT_GLOBAL_SORT_ORDER: String = "DESC"
        /**
         * This default holds its own "DESC" literal rather than referring to SORT_DESC, so
         * changing SORT_DESC does not change it.
         */
        private set
    /** Default application wide SQL records limitation per query when loading lists. */
    var DEFAULT_GLOBAL_LIMIT: Int = 200
        private set
    /** The number of decimal places for locale format. */
    var DECIMAL_PLACE: Int = 1
        private set
    /** Limit of device widget list items. */
    var WIDGET_LIST_ITEM_LIMIT: Int = 4
        private set

    /** Main photo mode. */
    var CAMERA_MODE_PHOTO: Int = 1
        private set
    /** Main video mode. */
    var CAMERA_MODE_VIDEO: Int = 2
        private set
    /** Both video and photo mode. */
    var CAMERA_MODE_BOTH: Int = 3
        private set

    /** Camera file type photo. */
    var CAMERA_FILE_TYPE_PHOTO: Int = 1
        private set
    /** Camera file type video. */
    var CAMERA_FILE_TYPE_VIDEO: Int = 2
        private set

    /** Photo compression formatting JPEG state. */
    var CAMERA_IMAGE_COMPRESSION_FORMAT_JPEG = "JPEG"
        private set
    /** Photo compression formatting PNG state. */
    var CAMERA_IMAGE_COMPRESSION_FORMAT_PNG = "PNG"
        private set
    /** Photo compression formatting WEBP state. */
    var CAMERA_IMAGE_COMPRESSION_FORMAT_WEBP = "WEBP"
        private set

    /** Barcode requesting code. */
    var REQUEST_CODE_SCAN_BARCODE: Int = 101
        private set
    /** Camera requesting code. */
    var REQUEST_CODE_START_CAMERA: Int = 102
        private set
    /** Video Camera requesting code. */
    var REQUEST_CODE_START_CAMERA_VIDEO: Int = 103
        private set

    /* Common variables --------------------------------------------------------------------- */
    /** Last sync timestamp for any changes or updates. */
    var PREF_SYNC_TIMESTAMP: String = "pref_sync_timestamp"
        /**
         * PREF_ strings are names of values stored on the device. Renaming one leaves whatever was
         * saved under the old name unread. Changing PREF_FILE_NAME or PREF_BARCODE_FILE_NAME does
         * the same for a whole preferences file.
         */
        private set
    /** Last sync timestamp for messages processing. */
    var PREF_SYNC_MESSAGES_TIMESTAMP: String = "pref_sync_messages_timestamp"
        private set
    /** Preferences file name. */
    var PREF_FILE_NAME: String = "preferences"
        private set
    /** User PIN code. */
    var PREF_PIN_CODE: String = "pref_pin_code"
        private set
    /** Current timestamp of when data set was synced. */
    var PREF_DATA_REFRESH_TIMESTAMP: String = "pref_data_refresh_timestamp"
        private set
    /** Locale setting key. */
    var PREF_LOCALE: String = "pref_locale"
        private set
    /** Default list sort by key. */
    var PREF_SORT_BY: String = "pref_sort_by"
        private set
    /** Server api root. */
    var PREF_API_ROOT: String = "pref_api_root"
        private set
    /** Socket server root. */
    var PREF_SOCKET_ROOT: String = "pref_socket_root"
        private set
    /** Order check frequency setting. */
    var PREF_ORDER_CHECK_FREQUENCY_ONLY: String = "pref_order_check_frequency"
        private set
    /** Packs visibility setting. */
    var PREF_HIDDEN_PACKS_VISIBILITY: String = "pref_hidden_packs_visible"
        private set
    /** GPS log interval time setting. */
    var PREF_GPS_LOG_INTERVAL_TIME: String = "pref_gps_log_interval_time"
        private set
    /** GPS log interval distance setting. */
    var PREF_GPS_LOG_INTERVAL_DISTANCE: String = "pref_gps_log_interval_distance"
        private set
    /** Application submissions patch version. */
    var PREF_VERSION_REASONS: String = "pref_version_reasons"
        private set
    /** Application app content patch version. */
    var PREF_VERSION_APP: String = "pref_version_app"
        private set
    /** Application language content patch version. */
    var PREF_VERSION_LANG: String = "pref_version_lang"
        private set
    /** Application cameras content patch version. */
    var PREF_VERSION_CAMERAS: String = "pref_version_cameras"
        private set

    /* Barcode scanner variables -------------------------------------------------------- */
    /** A regular expression array name. */
    var PREF_REGEX_ARRAY_NAME: String = "BarcodeRegExs"
        private set
    /** A regular expression type array name. */
    var PREF_REGEX_TYPE_ARRAY_NAME: String = "BarcodeRegExsType"
        private set
    /** Barcode preferences file name. */
    var PREF_BARCODE_FILE_NAME: String = "barcode_preferences"
        private set
    var PREF_SELECTED_FORMATS_ARRAY: String = "pref_selected_formats_array"
        private set

    /** Camera preferences file name. */
    var PREF_CAMERA_FILE_NAME: String = "camera_preferences"
        private set

    /** SQL DB return order ascending sort state. */
    var SORT_ASC: String = "ASC"
        /**
         * These words are appended after a space to the column names below, so they must stay
         * valid SQL ORDER BY keywords.
         */
        private set
    /** SQL DB return order descending sort state. */
    var SORT_DESC: String = "DESC"
        private set
    /** Recipient prefix */
    var SORT_RECIPIENT_PREFIX: String = "g_"
        private set
    /** Sender prefix */
    var SORT_SENDER_PREFIX: String = "s_"
        private set

    /** Default order list sort by recipient name. */
    var SORT_BY_RECIPIENT_NAME: String = SORT_RECIPIENT_PREFIX + "name " + SORT_ASC
        /**
         * Built from the prefix and sort-order constants above, which must stay declared earlier
         * because initializers run top to bottom. The result is "g_name ASC". SORT_BY_ROUTE has no
         * prefix ("route ASC"), and SORT_BY_DELIVERY_TIME is the only descending default.
         */
        private set
    /** Default order list sort by sender name. */
    var SORT_BY_SENDER_NAME: String = SORT_SENDER_PREFIX + "name " + SORT_ASC
        private set
    /** Default order list sort by recipient city name. */
    var SORT_BY_CITY: String = SORT_RECIPIENT_PREFIX + "city " + SORT_ASC
        private set
    /** Default order list sort by recipient address. */
    var SORT_BY_ADDRESS: String = SORT_RECIPIENT_PREFIX + "address " + SORT_ASC
        private set
    /** Default order list sort by recipient zip code. */
    var SORT_BY_ZIP: String = SORT_RECIPIENT_PREFIX + "zip " + SORT_ASC
        private set
    /** Default order list sort by delivery route. */
    var SORT_BY_ROUTE: String = "route " + SORT_ASC
        private set
    /** Default order list sort by delivery time. */
    var SORT_BY_DELIVERY_TIME: String = "local_delivery_time " + SORT_DESC
        private set

    /** Key to pass with specific customer id. */
    var KEY_CUSTOMER_ID: String = "key_customer_id"
        private set
    /** Key to pass with specific activity id. */
    var KEY_ACTIVITY_ID: String = "key_activity_id"
        private set
    /** Key to pass with specific email. */
    var KEY_CUSTOMER_EMAIL: String = "key_customer_email"
        private set
    /** Key to pass with specific date. */
    var KEY_ACTIVITIES_DATE: String = "key_activities_date"
        private set
    /** Key to pass with specific product id. */
    var KEY_PRODUCT_ID: String = "key_product_id"
        private set
    var KEY_PRICEBOOK_ID: String = "key_pricebook_id"
        private set
    /** Key to pass with product mode. */
    var KEY_PRODUCT_MODE: String = "product_mode"
        private set
    /** Key to pass with specific questionnaire id */
    var KEY_QUESTIONNAIRE_ID: String = "key_questionnaire_id"
        private set
    /** Key to pass with specific questionnaire report id */
    var KEY_QUESTIONNAIRE_REPORT_ID: String = "key_questionnaire_report_id"
        private set
    /** Key to pass, multiselect customers. */
    var KEY_IS_MANY_CUSTOMERS: String = "key_is_many_customers"
        private set
    /** Customer multiple ID pass key. */
    var KEY_CUSTOMER_IDS: String = "key_customer_ids"
        private set
    /** Specific message or order re-send ID key. */
    var KEY_REPORT_RESEND_ID: String = "key_report_resend_id"
        private set
    /** Specific message or order re-send TYPE key. */
    var KEY_REPORT_RESEND_TYPE: String = "key_report_resend_type"
        private set
    /** Key to pass with merchandising report autoincrement ID. */
    var KEY_MERCHANDISING_REPORT_AUTOINCREMENT_ID: String = "key_merchandising_report_autoincrement_id"
        private set

    /** Key to pass with specific record type that needs to be deleted. */
    var KEY_DELETE_RECORD_TYPE: String = "key_delete_record_type"
        private set
    /** Key to pass with specific autoincrement record ID that needs to be deleted. */
    var KEY_DELETE_RECORD_AUTOINCREMENT_ID: String = "key_delete_record_autoincrement_id"
        private set
    /** Key to pass with specific record ID that needs to be deleted. */
    var KEY_DELETE_RECORD_ID: String = "key_delete_record_id"
        private set

    /** Key used for apk update. */
    var KEY_APK_UPDATE: String = "key_apk_update"
        private set
    /** Extra key to show messages. */
    var KEY_SHOW_MESSAGES: String = "SHOW_MESSAGES"
        private set
    /** Order ID key. */
    var KEY_ORDER_ID: String = "key_order_id"
        private set
    /** Order type key. */
    var KEY_ORDER_TYPE: String = "key_order_type"
        private set
    /** Force login key. */
    var KEY_FORCE_LOGIN: String = "key_force_login"
        private set
    /** Fragment Bundle key. */
    var KEY_FRAGMENT_BUNDLE: String = "key_fragment_bundle"
        private set
    /** Fragment Bundle Fragment Class Name key. */
    var KEY_FRAGMENT_CLASS_NAME: String = "key_fragment_class_name"
        private set
    /** Cash Reset amount key. */
    var KEY_CASH_RESET_AMOUNT: String = "key_cash_reset_amount"
        private set

    /** Activities sort by "query" Bundle key.  */
    var KEY_ACTIVITIES_SORT_BY: String = "key_activities_sort_by"
        private set
    /** Activities sort order "query" Bundle key.  */
    var KEY_ACTIVITIES_SORT_ORDER: String = "key_activities_sort_order"
        private set
    /** Customers sort by "query" Bundle key.  */
    var KEY_CUSTOMERS_SORT_BY: String = "key_customers_sort_by"
        private set
    /** Customers sort order "query" Bundle key.  */
    var KEY_CUSTOMERS_SORT_ORDER: String = "key_customers_sort_order"
        private set
    /** Orders sort by "query" Bundle key.  */
    var KEY_ORDERS_SORT_BY: String = "key_orders_sort_by"
        private set
    /** Orders sort order "query" Bundle key.  */
    var KEY_ORDERS_SORT_ORDER: String = "key_orders_sort_order"
        private set

    /** Barcode result data return key. */
    var KEY_RETURN_EXTRA_BARCODE: String = "key_return_extra_barcode"
        private set
    /** Barcode format result data return key. */
    var KEY_RETURN_EXTRA_BARCODE_FORMAT: String = "key_return_extra_barcode_format"
        private set
    /** Should use FFC key. */
    var KEY_USE_FFC: String = "lt.cyvania.mobilesalesman.components.cameras.USE_FFC"
        private set

    /** Selected navigation drawer item key. */
    var KEY_SELECTED_NAVIGATION_ITEM_STATE: String = "key_selected_navigation_item_state"
        private set


    ////////////////////////////////////////////////////////////////////////////////////////////
    var KEY_CAMERA_MODE: String = "key_camera_mode"
        private set

    /** Whether should mirror the preview. */
    var KEY_MIRROR_FCC: String = "key_mirror_fcc"
        private set

    /** Takes only single shot. */
    var KEY_SINGLE_SHOT_STATE: String = "key_single_shot_state"
        private set

    /** Should show zoom controls in picture camera. */
    var KEY_SHOW_ZOOM_CONTROLS: String = "key_show_zoom_slider"
        private set

    /** Lock picture camera to landscape orientation. */
    var KEY_LOCK_TO_LANDSCAPE_STATE: String = "key_lock_to_landscape_state"
        private set

    /** Make picture camera fullscreen. */
    var KEY_FULLSCREEN_MODE: String = "key_fullscreen_mode"
        private set

    /** Should turn on face detection in picture camera. */
    var KEY_FACE_DETECTION_STATE: String = "key_face_detection_state"
        private set

    /** The watermark text. */
    var KEY_WATERMARK_TEXT: String = "key_watermark_text"
        private set

    /** The photo file configuration. */
    var KEY_PHOTO_CONFIG_BUNDLE: String = "key_photo_config_bundle"
        private set

    /** The video file configuration. */
    var KEY_VIDEO_CONFIG_BUNDLE: String = "key_video_config_bundle"
        private set
    ////////////////////////////////////////////////////////////////////////////////////////////

    /* Camera View events */
    /** Extra camera key. */
    var KEY_EXTRA_CAMERA_MODE: String = "key_extra_camera_mode"
        private set

    /** Should mirror preview. */
    var KEY_EXTRA_MIRROR_FCC: String = "key_extra_mirror_fcc"
        private set

    /** Takes only single shot. */
    var KEY_EXTRA_SINGLE_SHOT_STATE: String = "key_extra_single_shot_state"
        private set

    /** Should show zoom controls in picture camera. */
    var KEY_EXTRA_SHOW_ZOOM_CONTROLS: String = "key_extra_show_zoom_slider"
        private set

    /** Lock picture camera to landscape orientation. */
    var KEY_EXTRA_LOCK_TO_LANDSCAPE_STATE: String = "key_extra_lock_to_landscape_state"
        private set

    /** Make picture camera fullscreen. */
    var KEY_EXTRA_FULLSCREEN_MODE: String = "key_extra_fullscreen_mode"
        private set

    /** Should turn on face detection in picture camera. */
    var KEY_EXTRA_FACE_DETECTION_STATE: String = "key_extra_face_detection_state"
        private set

    /** The watermark text. */
    var KEY_EXTRA_WATERMARK_TEXT: String = "key_extra_watermark_text"
        private set

    /** The photo file configuration. */
    var KEY_EXTRA_PHOTO_CONFIG_BUNDLE: String = "key_extra_photo_config_bundle"
        private set

    var KEY_BUNDLE_PHOTO_PATH: String = "key_bundle_photo_path"
        private set
    var KEY_BUNDLE_PHOTO_DIRECTORY: String = "key_bundle_photo_directory"
        private set
    var KEY_BUNDLE_PHOTO_FILENAME: String = "key_bundle_photo_filename"
        private set
    var KEY_BUNDLE_PHOTO_QUALITY: String = "key_bundle_photo_quality"
        private set
    var KEY_BUNDLE_PHOTO_IMAGE_FORMAT: String = "key_bundle_photo_image_format"
        private set
    var KEY_BUNDLE_PHOTO_COMPRESSION_FORMAT: String = "key_bundle_photo_compression_format"
        private set
    var KEY_BUNDLE_PHOTO_WIDTH: String = "key_bundle_photo_width"
        private set
    var KEY_BUNDLE_PHOTO_HEIGHT: String = "key_bundle_photo_heigh"
        private set

    /** The video file configuration. */
    var KEY_EXTRA_VIDEO_CONFIG_BUNDLE: String = "key_extra_video_config_bundle"
        private set

    var KEY_BUNDLE_VIDEO_PATH: String = "key_bundle_video_path"
        private set
    var KEY_BUNDLE_VIDEO_DIRECTORY: String = "key_bundle_video_directory"
        private set
    var KEY_BUNDLE_VIDEO_FILENAME: String = "key_bundle_video_filename"
        private set

    /** Returned file filepath. */
    var KEY_RETURN_EXTRA_FILE_PATH: String = "key_return_extra_file_path"
        private set
    /** Returned file filename. */
    var KEY_RETURN_EXTRA_FILENAME: String = "key_return_extra_filename"
        private set
    /** Returned file filetype. */
    var KEY_RETURN_EXTRA_FILE_TYPE: String = "key_return_extra_file_type"
        private set


    /* Global constant file paths ----------------------------------------------------------- */

    /**
     * This method checks external storage status.
     * @return storage path
     */
    fun getStoragePath(): File {
        // This runs when Globals is first touched, because FILE_PATH calls it from the object's
        // initializer. Any member access, even TAG, therefore queries storage state. The result is
        // fixed for the life of the process, so storage becoming available or unavailable later
        // does not move FILE_PATH. When external storage is unavailable, the tree goes under the
        // data directory instead.
        return if (AppFile.isExternalStorageAvailable) Environment.getExternalStorageDirectory()
        else Environment.getDataDirectory()
    }

    /** Application root file path. */
    var FILE_PATH = File(getStoragePath().toString() + File.separator + "_msa" + File.separator)
        /**
         * The trailing File.separator is dropped, because java.io.File normalizes away a trailing
         * slash; the paths below add one back before each subfolder. With a storage root of
         * /sdcard, FILE_PATH is /sdcard/_msa and DATA_FILE_PATH is /sdcard/_msa/data. Initializers
         * run in declaration order, so FILE_PATH must stay above the paths built from it. Only
         * File objects are built here; no directory is created.
         */
        private set
    /** Data read/write file path. */
    var DATA_FILE_PATH = File(FILE_PATH.toString() + File.separator + "data" + File.separator)
        private set
    /** Sync data file path. */
    var SYNC_DATA_FILE_PATH = File(FILE_PATH.toString() + File.separator + "sync" + File.separator)
        private set
    /** Temporary file store file path. */
    var TEMP_FILE_PATH = File(FILE_PATH.toString() + File.separator + "tmp" + File.separator)
        private set
    /** Unsent orders file store file path. */
    var UNSENT_ORDERS_FILE_PATH = File(FILE_PATH.toString() + File.separator + "unsntords" + File.separator)
        private set

    /**
     * Colour values packed as signed Ints. A colour with full alpha has its top bit set and so is
     * negative. Written as a hex literal of that size, such a value is a Long in Kotlin and needs
     * toInt().
     */
    var PEN_COLOR_RED: Int = -56798
        private set
    var PEN_COLOR_BLUE: Int = -14138749
        private set
    var PEN_COLOR_BLUE_DARK: Int = -16773291
        private set
    var PEN_COLOR_BLACK: Int = -16315903
        private set


    /**
     * The private modifier changes nothing, since enum constructors are always private. The value
     * strings are lower-case codes, while COUNTRY uses upper case.
     */
    enum class LANGUAGE private constructor(val value: String) {
        LANGUAGE_LT("lt"),
        LANGUAGE_EN("en"),
        LANGUAGE_LV("lv"),
        LANGUAGE_RU("ru");

        /**
         * Ignores the entry it is called on and tests only the argument against languageCode, with
         * an exact, case-sensitive match. LANGUAGE_EN.compare(LANGUAGE_LT, "lt") is true.
         */
        fun compare(codeEnumeration: LANGUAGE, languageCode: String): Boolean {
            return languageCode == codeEnumeration.value
        }

        companion object {
            private val lookup = HashMap<String, LANGUAGE>()

            init {
                // Filled once, when the companion is first used, from every entry's value. Values
                // must stay unique: two entries with the same value would leave only the later one
                // reachable through get.
                for (l in values()) lookup[l.value] = l
            }

            /**
             * Throws NullPointerException for any code not listed, including a different case such
             * as "LT". Check hasKey first when the input may be unknown.
             */
            operator fun get(value: String) = lookup[value]!!
            /**
             * Exact, case-sensitive lookup against the same map that get reads.
             */
            fun hasKey(key: String): Boolean {
                return lookup.containsKey(key)
            }
        }
    }

    /**
     * Lookup and compare here are case-sensitive against the upper-case values listed.
     */
    enum class COUNTRY private constructor(val value: String) {
        COUNTRY_LT("LT"),
        COUNTRY_US("US"),
        COUNTRY_UK("UK"),
        COUNTRY_LV("LV"),
        COUNTRY_RU("RU");

        /**
         * As with LANGUAGE.compare, the receiver is not used. Codes are upper case here, so "lt"
         * does not match COUNTRY_LT.
         */
        fun compare(codeEnumeration: COUNTRY, countryCode: String): Boolean {
            return countryCode == codeEnumeration.value
        }

        companion object {
            private val lookup = HashMap<String, COUNTRY>()

            init {
                for (c in values()) lookup[c.value] = c
            }

            /**
             * Throws NullPointerException for an unlisted or lower-case code; call hasKey first.
             */
            operator fun get(value: String) = lookup[value]!!
            fun hasKey(key: String): Boolean {
                return lookup.containsKey(key)
            }
        }
    }
}
