package com.renmerix.tv;

/**
 * Central access point for resource identifiers from {@code res/}.
 *
 * <p><strong>Do not edit IDs manually.</strong></p>
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int blue_accent = 0x7f060021;
        public static int blue_primary = 0x7f060022;
        public static int border_focused = 0x7f060023;
        public static int border_normal = 0x7f060024;
        public static int card_bg = 0x7f06002f;
        public static int elevated_surface = 0x7f06005e;
        public static int error = 0x7f06005f;
        public static int green_accent = 0x7f06006c;
        public static int green_primary = 0x7f06006d;
        public static int ic_banner_background = 0x7f060070;
        public static int ic_launcher_background = 0x7f060071;
        public static int page_bg_end = 0x7f060303;
        public static int page_bg_start = 0x7f060304;
        public static int text_muted = 0x7f060319;
        public static int text_primary = 0x7f06031a;
        public static int text_secondary = 0x7f06031b;
    }

    public static final class dimen {
        private dimen() {}

        public static int login_form_max_width = 0x7f0700c0;
        public static int login_form_width = 0x7f0700c1;
        public static int login_horizontal_margin = 0x7f0700c2;
        public static int login_method_card_width = 0x7f0700c3;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_back = 0x7f0800d7;
        public static int ic_eye = 0x7f0800e0;
        public static int ic_eye_off = 0x7f0800e1;
        public static int ic_keypad = 0x7f0800e3;
        public static int ic_launcher_background = 0x7f0800e4;
        public static int ic_launcher_foreground = 0x7f0800e5;
        public static int ic_server = 0x7f0800ee;
        public static int list_item_focused = 0x7f0800f0;
        public static int list_item_playing = 0x7f0800f1;
        public static int login_bg = 0x7f0800f2;
        public static int login_bg_gradient = 0x7f0800f3;
        public static int login_button_blue = 0x7f0800f4;
        public static int login_button_green = 0x7f0800f5;
        public static int login_card_bg = 0x7f0800f6;
        public static int login_field_bg = 0x7f0800f7;
        public static int logo_with_slogan = 0x7f0800f8;
        public static int shah_tv_logo = 0x7f080141;
    }

    public static final class id {
        private id() {}

        public static int accountValidityText = 0x7f0a0054;
        public static int aspectSpinner = 0x7f0a0053;
        public static int brightnessBar = 0x7f0a0064;
        public static int btnAllLayout = 0x7f0a0065;
        public static int btnBackFromPin = 0x7f0a0066;
        public static int btnBackFromXtream = 0x7f0a0067;
        public static int btnExitLayout = 0x7f0a0068;
        public static int btnPinLogin = 0x7f0a0069;
        public static int btnRefresh = 0x7f0a006a;
        public static int btnReset = 0x7f0a006b;
        public static int btnSearchLayout = 0x7f0a006c;
        public static int btnSettingsClose = 0x7f0a006d;
        public static int btnSettingsLayout = 0x7f0a006e;
        public static int btnShowHidePass = 0x7f0a006f;
        public static int btnXtreamLogin = 0x7f0a0070;
        public static int categoryList = 0x7f0a0077;
        public static int categoryName = 0x7f0a0078;
        public static int channelList = 0x7f0a0081;
        public static int channelLogo = 0x7f0a0082;
        public static int channelName = 0x7f0a0083;
        public static int checkAutoStart = 0x7f0a0084;
        public static int currentProgramTime = 0x7f0a009b;
        public static int currentProgramTitle = 0x7f0a009c;
        public static int epgContainer = 0x7f0a00cc;
        public static int ijkVideoView = 0x7f0a012b;
        public static int loadingBar = 0x7f0a0142;
        public static int loginBtn = 0x7f0a0143;
        public static int loginHeader = 0x7f0a0144;
        public static int loginLayout = 0x7f0a0145;
        public static int loginSubtitle = 0x7f0a0146;
        public static int mainRoot = 0x7f0a0148;
        public static int masterMenu = 0x7f0a014b;
        public static int menuTime = 0x7f0a0165;
        public static int methodSelectionContainer = 0x7f0a0167;
        public static int nextProgramTitle = 0x7f0a0193;
        public static int passErrorText = 0x7f0a01b7;
        public static int passInput = 0x7f0a01b8;
        public static int pinErrorText = 0x7f0a01bf;
        public static int pinFormContainer = 0x7f0a01c0;
        public static int pinInput = 0x7f0a01c1;
        public static int pinLoginBtn = 0x7f0a01c2;
        public static int playerLoading = 0x7f0a01c3;
        public static int searchBox = 0x7f0a01df;
        public static int searchOverlay = 0x7f0a01e0;
        public static int searchResultList = 0x7f0a01e1;
        public static int settingsOverlay = 0x7f0a01ef;
        public static int uiOverlay = 0x7f0a024b;
        public static int userErrorText = 0x7f0a0251;
        public static int userInput = 0x7f0a0252;
        public static int videoView = 0x7f0a0254;
        public static int volumeBar = 0x7f0a025e;
        public static int xtreamFormContainer = 0x7f0a0269;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0d001c;
        public static int activity_splash = 0x7f0d001d;
        public static int item_category = 0x7f0d003a;
        public static int item_channel = 0x7f0d003b;
    }

    public static final class string {
        private string() {}

        public static int account_valid_until = 0x7f110019;
        public static int account_validity_unknown = 0x7f11001a;
        public static int action_back = 0x7f11001b;
        public static int action_back_simple = 0x7f11001c;
        public static int action_continue = 0x7f11001d;
        public static int action_signin = 0x7f11001e;
        public static int action_signing_in = 0x7f11001f;
        public static int app_name = 0x7f110021;
        public static int choose_signin_method = 0x7f110033;
        public static int desc_hide_password = 0x7f110035;
        public static int desc_show_password = 0x7f110036;
        public static int epg_next = 0x7f110037;
        public static int epg_time_range = 0x7f110038;
        public static int error_empty_password = 0x7f11003a;
        public static int error_empty_username = 0x7f11003b;
        public static int error_invalid_server = 0x7f11003d;
        public static int error_pin_length = 0x7f11003e;
        public static int helper_server = 0x7f110078;
        public static int label_password = 0x7f11007d;
        public static int label_pin = 0x7f11007e;
        public static int label_server = 0x7f11007f;
        public static int label_username = 0x7f110080;
        public static int menu_exit = 0x7f1100a7;
        public static int menu_search = 0x7f1100a8;
        public static int menu_settings = 0x7f1100a9;
        public static int menu_tv_portal = 0x7f1100aa;
        public static int pin_explanation = 0x7f1100ee;
        public static int pin_subtitle = 0x7f1100ef;
        public static int pin_title = 0x7f1100f0;
        public static int placeholder_password = 0x7f1100f1;
        public static int placeholder_pin = 0x7f1100f2;
        public static int placeholder_server = 0x7f1100f3;
        public static int placeholder_username = 0x7f1100f4;
        public static int saved_session_invalid = 0x7f1100f5;
        public static int saved_session_retry = 0x7f1100f7;
        public static int search_hint = 0x7f1100f6;
        public static int settings_aspect_ratio = 0x7f1100fb;
        public static int settings_autostart = 0x7f1100fc;
        public static int settings_logout_reset = 0x7f1100fd;
        public static int settings_refresh_playlist = 0x7f1100fe;
        public static int settings_title = 0x7f1100ff;
        public static int signin_with_pin = 0x7f110102;
        public static int xtream_codes_subtitle = 0x7f110104;
        public static int xtream_codes_title = 0x7f110105;
        public static int xtream_explanation = 0x7f110106;
        public static int xtream_login_title = 0x7f110107;
    }

    public static final class animator {
        private animator() {}

        public static int login_card_state_animator = 0x7f020009;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_RENMERIX = 0x7f120078;
        public static int Theme_RENMERIX = 0x7f12029a;
    }

    /** Associates Java {@code R.xml.*} names with resources under {@code res/xml/}. */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_banner = 0x7f0f0000;
        public static int ic_banner_foreground = 0x7f0f0001;
        public static int ic_launcher = 0x7f0f0002;
        public static int ic_launcher_foreground = 0x7f0f0003;
        public static int ic_launcher_round = 0x7f0f0004;
    }
}
