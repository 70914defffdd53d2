package lt.cyvania.mobilesalesman;

public final class R {

    public static final class xml {
        public static final int keyboard = 0x7f0f0000;
        public static final int provider_paths = 0x7f0f0001;
        public static final int settings = 0x7f0f0002;
    }

    public static final class style {
        public static final int ActionBar_Semi_Transparent_Theme_MobileSalesman = 0x7f0d0000;
        public static final int ActionBar_Semi_Transparent_TitleTextStyle = 0x7f0d0001;
        public static final int ActionBar_Solid_Theme_MobileSalesman = 0x7f0d0002;
        public static final int ActionBar_Solid_Theme_MobileSalesman_CAB = 0x7f0d0003;
        public static final int ActionBar_Transparent_Theme_MobileSalesman = 0x7f0d0004;
        public static final int ActionBar_Transparent_TitleTextStyle = 0x7f0d0005;
        public static final int ActionBarTabStyle_Theme_MobileSalesman = 0x7f0d0006;
        public static final int ActionButton_CloseMode_Theme_MobileSalesman = 0x7f0d0007;
        public static final int AppBaseTheme = 0x7f0d0008;
        public static final int AppTheme = 0x7f0d0009;
        public static final int AutoCompleteTextView_Theme_MobileSalesman = 0x7f0d000a;
        public static final int Black_EditText_Theme_MobileSalesman = 0x7f0d000b;
        public static final int Button_Dialog_Theme_MobileSalesman = 0x7f0d000c;
        public static final int Button_Theme_MobileSalesman = 0x7f0d000d;
        public static final int CalendarHeaderWeekday = 0x7f0d000e;
        public static final int Calendar_Day = 0x7f0d000f;
        public static final int CheckBox_Theme_MobileSalesman = 0x7f0d0010;
        public static final int ContextualActionBar = 0x7f0d0011;
        public static final int Dark_EditText_Theme_MobileSalesman = 0x7f0d0012;
        public static final int DetailsDivider = 0x7f0d0013;
        public static final int DetailsEditTextSingleLine = 0x7f0d0014;
        public static final int DetailsInputBasic = 0x7f0d0015;
        public static final int DetailsTextBasic = 0x7f0d0016;
        public static final int DetailsTitle = 0x7f0d0017;
        public static final int Dialog_Theme_MobileSalesman = 0x7f0d0018;
        public static final int Divider = 0x7f0d0019;
        public static final int Divider_Darker = 0x7f0d001a;
        public static final int Divider_White = 0x7f0d001b;
        public static final int DropDownListView_Theme_MobileSalesman = 0x7f0d001c;
        public static final int DropDownNav_Theme_MobileSalesman = 0x7f0d001d;
        public static final int EditText_Theme_MobileSalesman = 0x7f0d001e;
        public static final int ImageButton_Theme_MobileSalesman = 0x7f0d001f;
        public static final int List = 0x7f0d0020;
        public static final int List_Header = 0x7f0d0021;
        public static final int List_Header_Text = 0x7f0d0022;
        public static final int List_Item = 0x7f0d0023;
        public static final int List_Item_Text = 0x7f0d0024;
        public static final int ListSeperatorTextView_Theme_MobileSalesman = 0x7f0d0025;
        public static final int ListView_Theme_MobileSalesman = 0x7f0d0026;
        public static final int ListView_Theme_MobileSalesman_White = 0x7f0d0027;
        public static final int LoginEditText = 0x7f0d0028;
        public static final int LoginSectionContainer = 0x7f0d0029;
        public static final int LoginTimeText = 0x7f0d002a;
        public static final int NumberPicker_Theme_MobileSalesman = 0x7f0d002b;
        public static final int PopupMenu_Theme_MobileSalesman = 0x7f0d002c;
        public static final int ProgressBar_Theme_MobileSalesman = 0x7f0d002d;
        public static final int RadioButton_Theme_MobileSalesman = 0x7f0d002e;
        public static final int RatingBar_Theme_MobileSalesman = 0x7f0d002f;
        public static final int RatingBarBig_Theme_MobileSalesman = 0x7f0d0030;
        public static final int RatingBarSmall_Theme_MobileSalesman = 0x7f0d0031;
        public static final int SeekBar_Theme_MobileSalesman = 0x7f0d0032;
        public static final int Spinner_Theme_MobileSalesman = 0x7f0d0033;
        public static final int Spinner_Theme_MobileSalesman_DropDown = 0x7f0d0034;
        public static final int SpinnerDropDownItem_Theme_MobileSalesman = 0x7f0d0035;
        public static final int SpinnerItem_Theme_MobileSalesman = 0x7f0d0036;
        public static final int Tab_Theme_MobileSalesman = 0x7f0d0037;
        public static final int TabText_Theme_MobileSalesman = 0x7f0d0038;
        public static final int TabWidget_Theme_MobileSalesman = 0x7f0d0039;
        public static final int TextAppearance = 0x7f0d003a;
        public static final int Theme_MobileSalesman = 0x7f0d003b;
        public static final int Theme_MobileSalesman_Blue = 0x7f0d003c;
        public static final int Theme_MobileSalesman_Blue_CAB = 0x7f0d003d;
        public static final int Theme_MobileSalesman_Blue_NoActionBar = 0x7f0d003e;
        public static final int Theme_MobileSalesman_Blue_NoActionBar_Fullscreen = 0x7f0d003f;
        public static final int Theme_MobileSalesman_Blue_NoTitleBar = 0x7f0d0040;
        public static final int Theme_MobileSalesman_Blue_NoTitleBar_Fullscreen = 0x7f0d0041;
        public static final int Theme_MobileSalesman_Transparent = 0x7f0d0042;
        public static final int Theme_MobileSalesman_Transparent_Full = 0x7f0d0043;
        public static final int Theme_MobileSalesman_Transparent_Semi = 0x7f0d0044;
        public static final int Theme_MobileSalesman_Widget = 0x7f0d0045;
        public static final int Toggle_Theme_MobileSalesman = 0x7f0d0046;
        public static final int Widget_TextView_ListSeparator = 0x7f0d0047;
        public static final int Widget_TextView_ListSeparator_White = 0x7f0d0048;
        public static final int textarea = 0x7f0d0049;
    }

    public static final class styleable {
        public static final int[] BaseWidget = {
                0x010100b2, 0x7f030001, 0x7f030009, 0x7f030044
        };
        public static final int BaseWidget_android_entries = 0;
        public static final int BaseWidget_background = 1;
        public static final int BaseWidget_color = 2;
        public static final int BaseWidget_title = 3;

        public static final int[] GaugeView = {
                0x7f03000c, 0x7f03000f, 0x7f030010, 0x7f030016, 0x7f030017, 0x7f030019,
                0x7f03001a, 0x7f03001b, 0x7f030027, 0x7f030028, 0x7f030029, 0x7f03002a,
                0x7f03002b, 0x7f03002c, 0x7f030030, 0x7f030031, 0x7f030032, 0x7f030033,
                0x7f030034, 0x7f030035, 0x7f030036, 0x7f030037, 0x7f030038, 0x7f03003d,
                0x7f03003e, 0x7f03003f, 0x7f030040, 0x7f030041, 0x7f030042, 0x7f030043
        };
        public static final int GaugeView_divisions = 0;
        public static final int GaugeView_innerRimBorderWidth = 1;
        public static final int GaugeView_innerRimWidth = 2;
        public static final int GaugeView_needleHeight = 3;
        public static final int GaugeView_needleWidth = 4;
        public static final int GaugeView_outerBorderWidth = 5;
        public static final int GaugeView_outerRimWidth = 6;
        public static final int GaugeView_outerShadowWidth = 7;
        public static final int GaugeView_rangeColors = 8;
        public static final int GaugeView_rangeValues = 9;
        public static final int GaugeView_scaleEndValue = 10;
        public static final int GaugeView_scalePosition = 11;
        public static final int GaugeView_scaleStartAngle = 12;
        public static final int GaugeView_scaleStartValue = 13;
        public static final int GaugeView_showInnerRim = 14;
        public static final int GaugeView_showNeedle = 15;
        public static final int GaugeView_showOuterBorder = 16;
        public static final int GaugeView_showOuterRim = 17;
        public static final int GaugeView_showOuterShadow = 18;
        public static final int GaugeView_showRanges = 19;
        public static final int GaugeView_showScale = 20;
        public static final int GaugeView_showText = 21;
        public static final int GaugeView_subdivisions = 22;
        public static final int GaugeView_textShadowColor = 23;
        public static final int GaugeView_textUnit = 24;
        public static final int GaugeView_textUnitColor = 25;
        public static final int GaugeView_textUnitSize = 26;
        public static final int GaugeView_textValue = 27;
        public static final int GaugeView_textValueColor = 28;
        public static final int GaugeView_textValueSize = 29;

        public static final int[] LinearListView = {
                0x010100b2, 0x7f03000b
        };
        public static final int LinearListView_android_entries = 0;
        public static final int LinearListView_dividerThickness = 1;

        public static final int[] LoadingImageView = {
                0x7f030008, 0x7f03000d, 0x7f03000e
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] MapAttrs = {
                0x7f030000, 0x7f030003, 0x7f030004, 0x7f030005, 0x7f030006, 0x7f030007,
                0x7f030014, 0x7f030015, 0x7f030045, 0x7f030046, 0x7f030047, 0x7f030048,
                0x7f030049, 0x7f03004a, 0x7f03004b, 0x7f03004c, 0x7f03004e
        };
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 7;
        public static final int MapAttrs_uiCompass = 8;
        public static final int MapAttrs_uiMapToolbar = 9;
        public static final int MapAttrs_uiRotateGestures = 10;
        public static final int MapAttrs_uiScrollGestures = 11;
        public static final int MapAttrs_uiTiltGestures = 12;
        public static final int MapAttrs_uiZoomControls = 13;
        public static final int MapAttrs_uiZoomGestures = 14;
        public static final int MapAttrs_useViewLifecycle = 15;
        public static final int MapAttrs_zOrderOnTop = 16;

        public static final int[] PagerSlidingTabStrip = {
                0x7f03001c, 0x7f03001d, 0x7f03001e, 0x7f03001f, 0x7f030020, 0x7f030021,
                0x7f030022, 0x7f030023, 0x7f030024, 0x7f030025, 0x7f030026
        };
        public static final int PagerSlidingTabStrip_pstsDividerColor = 0;
        public static final int PagerSlidingTabStrip_pstsDividerPadding = 1;
        public static final int PagerSlidingTabStrip_pstsIndicatorColor = 2;
        public static final int PagerSlidingTabStrip_pstsIndicatorHeight = 3;
        public static final int PagerSlidingTabStrip_pstsScrollOffset = 4;
        public static final int PagerSlidingTabStrip_pstsShouldExpand = 5;
        public static final int PagerSlidingTabStrip_pstsTabBackground = 6;
        public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight = 7;
        public static final int PagerSlidingTabStrip_pstsTextAllCaps = 8;
        public static final int PagerSlidingTabStrip_pstsUnderlineColor = 9;
        public static final int PagerSlidingTabStrip_pstsUnderlineHeight = 10;

        public static final int[] SignInButton = {
                0x7f030002, 0x7f03000a, 0x7f03002d
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public static final int[] TabWidget = {
                0x7f030011, 0x7f030012, 0x7f030013, 0x7f030018, 0x7f03002e, 0x7f03002f,
                0x7f030039, 0x7f03003a, 0x7f03003b, 0x7f03003c, 0x7f03004d
        };
        public static final int TabWidget_internalLayout = 0;
        public static final int TabWidget_internalMaxHeight = 1;
        public static final int TabWidget_internalMinWidth = 2;
        public static final int TabWidget_numberPickerStyle = 3;
        public static final int TabWidget_selectionDivider = 4;
        public static final int TabWidget_selectionDividerHeight = 5;
        public static final int TabWidget_tabLayout = 6;
        public static final int TabWidget_tabStripEnabled = 7;
        public static final int TabWidget_tabStripLeft = 8;
        public static final int TabWidget_tabStripRight = 9;
        public static final int TabWidget_virtualButtonPressedDrawable = 10;
    }

    public static final class string {
        public static final int ab_activity_title_add_company = 0x7f0c0000;
        public static final int ab_activity_title_calendar = 0x7f0c0001;
        public static final int ab_activity_title_login = 0x7f0c0002;
        public static final int ab_activity_title_main = 0x7f0c0003;
        public static final int ab_activity_title_product_fullscreen = 0x7f0c0004;
        public static final int ab_activity_title_products = 0x7f0c0005;
        public static final int ab_activity_title_settings = 0x7f0c0006;
        public static final int ab_fragment_title_acticities = 0x7f0c0007;
        public static final int ab_fragment_title_acticities_with_date = 0x7f0c0008;
        public static final int ab_fragment_title_activity_details = 0x7f0c0009;
        public static final int ab_fragment_title_calendar = 0x7f0c000a;
        public static final int ab_fragment_title_customer_details = 0x7f0c000b;
        public static final int ab_fragment_title_customer_map = 0x7f0c000c;
        public static final int ab_fragment_title_dashboard = 0x7f0c000d;
        public static final int ab_fragment_title_messages = 0x7f0c000e;
        public static final int ab_fragment_title_order_details = 0x7f0c000f;
        public static final int ab_fragment_title_orders = 0x7f0c0010;
        public static final int ab_fragment_title_product_merchandising = 0x7f0c0011;
        public static final int ab_fragment_title_questionnaire = 0x7f0c0012;
        public static final int activity_add_to_week_route_check_label = 0x7f0c0013;
        public static final int activity_default_type = 0x7f0c0014;
        public static final int activity_generated_comment = 0x7f0c0015;
        public static final int activity_generated_subject = 0x7f0c0016;
        public static final int activity_is_not_in_progres = 0x7f0c0017;
        public static final int activity_type_call = 0x7f0c0018;
        public static final int activity_type_meeting = 0x7f0c0019;
        public static final int activity_type_status_held = 0x7f0c001a;
        public static final int activity_type_status_in_progress = 0x7f0c001b;
        public static final int activity_type_status_not_held = 0x7f0c001c;
        public static final int activity_type_status_planned = 0x7f0c001d;
        public static final int activity_type_task = 0x7f0c001e;
        public static final int activity_type_task_degustation = 0x7f0c001f;
        public static final int activity_type_task_reminder = 0x7f0c0020;
        public static final int activity_type_task_status_completed = 0x7f0c0021;
        public static final int activity_type_task_status_deferred = 0x7f0c0022;
        public static final int activity_type_task_status_not_started = 0x7f0c0023;
        public static final int activity_type_task_status_pending_input = 0x7f0c0024;
        public static final int activity_week_route_week_day_value_friday = 0x7f0c0025;
        public static final int activity_week_route_week_day_value_monday = 0x7f0c0026;
        public static final int activity_week_route_week_day_value_thursday = 0x7f0c0027;
        public static final int activity_week_route_week_day_value_tuesday = 0x7f0c0028;
        public static final int activity_week_route_week_day_value_wednesday = 0x7f0c0029;
        public static final int activity_week_route_week_value_even_week = 0x7f0c002a;
        public static final int activity_week_route_week_value_every_week = 0x7f0c002b;
        public static final int activity_week_route_week_value_odd_week = 0x7f0c002c;
        public static final int addition_one = 0x7f0c002d;
        public static final int addition_two = 0x7f0c002e;
        public static final int answer_mandatory_questionnaire_first = 0x7f0c002f;
        public static final int app_name = 0x7f0c0030;
        public static final int arrived = 0x7f0c0031;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f0c0032;
        public static final int auth_google_play_services_client_google_display_name = 0x7f0c0033;
        public static final int barcode = 0x7f0c0034;
        public static final int browse_db = 0x7f0c0035;
        public static final int button_reset_collected_money = 0x7f0c0036;
        public static final int button_reset_collected_money_all = 0x7f0c0037;
        public static final int cancel = 0x7f0c0038;
        public static final int cd_new_order = 0x7f0c0039;
        public static final int cd_new_order_from_last = 0x7f0c003a;
        public static final int cd_view_customer_details = 0x7f0c003b;
        public static final int cd_view_order_details = 0x7f0c003c;
        public static final int cd_view_order_edit = 0x7f0c003d;
        public static final int clear = 0x7f0c003e;
        public static final int clear_data_accept = 0x7f0c003f;
        public static final int clear_data_decline = 0x7f0c0040;
        public static final int clear_data_question = 0x7f0c0041;
        public static final int close = 0x7f0c0042;
        public static final int collected_money_amount_label = 0x7f0c0043;
        public static final int com_crashlytics_android_build_id = 0x7f0c0044;
        public static final int common_google_play_services_api_unavailable_text = 0x7f0c0045;
        public static final int common_google_play_services_enable_button = 0x7f0c0046;
        public static final int common_google_play_services_enable_text = 0x7f0c0047;
        public static final int common_google_play_services_enable_title = 0x7f0c0048;
        public static final int common_google_play_services_install_button = 0x7f0c0049;
        public static final int common_google_play_services_install_text_phone = 0x7f0c004a;
        public static final int common_google_play_services_install_text_tablet = 0x7f0c004b;
        public static final int common_google_play_services_install_title = 0x7f0c004c;
        public static final int common_google_play_services_invalid_account_text = 0x7f0c004d;
        public static final int common_google_play_services_invalid_account_title = 0x7f0c004e;
        public static final int common_google_play_services_network_error_text = 0x7f0c004f;
        public static final int common_google_play_services_network_error_title = 0x7f0c0050;
        public static final int common_google_play_services_notification_ticker = 0x7f0c0051;
        public static final int common_google_play_services_restricted_profile_text = 0x7f0c0052;
        public static final int common_google_play_services_restricted_profile_title = 0x7f0c0053;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f0c0054;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f0c0055;
        public static final int common_google_play_services_unknown_issue = 0x7f0c0056;
        public static final int common_google_play_services_unsupported_text = 0x7f0c0057;
        public static final int common_google_play_services_unsupported_title = 0x7f0c0058;
        public static final int common_google_play_services_update_button = 0x7f0c0059;
        public static final int common_google_play_services_update_text = 0x7f0c005a;
        public static final int common_google_play_services_update_title = 0x7f0c005b;
        public static final int common_google_play_services_updating_text = 0x7f0c005c;
        public static final int common_google_play_services_updating_title = 0x7f0c005d;
        public static final int common_google_play_services_wear_update_text = 0x7f0c005e;
        public static final int common_open_on_phone = 0x7f0c005f;
        public static final int common_signin_button_text = 0x7f0c0060;
        public static final int common_signin_button_text_long = 0x7f0c0061;
        public static final int competitors = 0x7f0c0062;
        public static final int contacts = 0x7f0c0063;
        public static final int content_activity_details_end = 0x7f0c0064;
        public static final int content_activity_details_section_title = 0x7f0c0065;
        public static final int content_activity_details_start = 0x7f0c0066;
        public static final int content_activity_details_status = 0x7f0c0067;
        public static final int content_activity_details_subject = 0x7f0c0068;
        public static final int content_activity_history_merchandising_report_title = 0x7f0c0069;
        public static final int content_activity_history_order_title = 0x7f0c006a;
        public static final int content_client_details_credit_limit = 0x7f0c006b;
        public static final int content_client_details_debt = 0x7f0c006c;
        public static final int content_client_details_debt_information_debt_age_days = 0x7f0c006d;
        public static final int content_client_details_debt_information_month = 0x7f0c006e;
        public static final int content_client_details_debt_information_more_than_month = 0x7f0c006f;
        public static final int content_client_details_debt_information_overdue = 0x7f0c0070;
        public static final int content_client_details_debt_information_two_week = 0x7f0c0071;
        public static final int content_client_details_debt_turnover = 0x7f0c0072;
        public static final int content_client_details_email = 0x7f0c0073;
        public static final int content_client_details_factual_turnover = 0x7f0c0074;
        public static final int content_client_details_last_payment_amount = 0x7f0c0075;
        public static final int content_client_details_last_payment_date = 0x7f0c0076;
        public static final int content_client_details_legal_entity_address = 0x7f0c0077;
        public static final int content_client_details_legal_entity_vat_code = 0x7f0c0078;
        public static final int content_client_details_outdated_debt = 0x7f0c0079;
        public static final int content_client_details_payment_deferral_term = 0x7f0c007a;
        public static final int content_client_details_payment_terms_code = 0x7f0c007b;
        public static final int content_client_details_phone = 0x7f0c007c;
        public static final int content_client_details_predictable_turnover = 0x7f0c007d;
        public static final int content_client_details_predictable_turnover_delta = 0x7f0c007e;
        public static final int content_client_details_registration_no = 0x7f0c007f;
        public static final int content_client_details_section_title = 0x7f0c0080;
        public static final int content_client_details_status = 0x7f0c0081;
        public static final int content_client_details_supply_schedule_cool_comfirmed = 0x7f0c0082;
        public static final int content_client_details_supply_schedule_cool_rq = 0x7f0c0083;
        public static final int content_client_details_supply_schedule_frozen_comfirmed = 0x7f0c0084;
        public static final int content_client_details_supply_schedule_frozen_rq = 0x7f0c0085;
        public static final int content_client_details_turnover_mm = 0x7f0c0086;
        public static final int content_client_details_turnover_yy = 0x7f0c0087;
        public static final int content_client_item_label_last_visit = 0x7f0c0088;
        public static final int content_client_section_label_client_info = 0x7f0c0089;
        public static final int content_client_section_label_debt_information = 0x7f0c008a;
        public static final int content_client_section_label_extra_information = 0x7f0c008b;
        public static final int content_client_section_label_payment_deferral_information = 0x7f0c008c;
        public static final int content_client_section_label_supply_schedule = 0x7f0c008d;
        public static final int content_client_section_label_tara_balance = 0x7f0c008e;
        public static final int content_customer_history_merchandising_title = 0x7f0c008f;
        public static final int content_customer_history_order_title = 0x7f0c0090;
        public static final int content_invoice_no_not_available = 0x7f0c0091;
        public static final int content_item_type_merchandising_report = 0x7f0c0092;
        public static final int content_item_type_order = 0x7f0c0093;
        public static final int content_item_type_questionnaire_and_merchandising_report = 0x7f0c0094;
        public static final int content_item_type_questionnaire_report = 0x7f0c0095;
        public static final int content_merchandising_report_products_checked = 0x7f0c0096;
        public static final int content_merchandising_report_products_not_suitable = 0x7f0c0097;
        public static final int content_merchandising_report_products_total = 0x7f0c0098;
        public static final int content_not_available = 0x7f0c0099;
        public static final int content_order_details_comment = 0x7f0c009a;
        public static final int content_order_details_create_date = 0x7f0c009b;
        public static final int content_order_details_delivery_date = 0x7f0c009c;
        public static final int content_order_details_delivery_date_request = 0x7f0c009d;
        public static final int content_order_details_discount_amount = 0x7f0c009e;
        public static final int content_order_details_discount_percent = 0x7f0c009f;
        public static final int content_order_details_due_date = 0x7f0c00a0;
        public static final int content_order_details_hint_barcode = 0x7f0c00a1;
        public static final int content_order_details_hint_comment = 0x7f0c00a2;
        public static final int content_order_details_hint_inventory_type = 0x7f0c00a3;
        public static final int content_order_details_hint_price = 0x7f0c00a4;
        public static final int content_order_details_invoice_number = 0x7f0c00a5;
        public static final int content_order_details_item_current_ean_quantity = 0x7f0c00a6;
        public static final int content_order_details_item_ean = 0x7f0c00a7;
        public static final int content_order_details_item_ordered_ean_quantity = 0x7f0c00a8;
        public static final int content_order_details_item_quantity = 0x7f0c00a9;
        public static final int content_order_details_item_title_barcode = 0x7f0c00aa;
        public static final int content_order_details_item_title_code = 0x7f0c00ab;
        public static final int content_order_details_item_title_driver_section_label = 0x7f0c00ac;
        public static final int content_order_details_list_item_no_vat = 0x7f0c00ad;
        public static final int content_order_details_list_item_order_total = 0x7f0c00ae;
        public static final int content_order_details_list_item_order_total_credit = 0x7f0c00af;
        public static final int content_order_details_list_item_with_vat = 0x7f0c00b0;
        public static final int content_order_details_section_label = 0x7f0c00b1;
    }
}
