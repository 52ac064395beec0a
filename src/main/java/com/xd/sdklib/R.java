package com.xd.sdklib;

public final class R {

    public static final class anim {
        public static final int animation_from_half_left_slide = 2130968576;
        public static final int animation_from_half_right_slide = 2130968577;
        public static final int animation_from_left_slide = 2130968578;
        public static final int animation_from_right_slide = 2130968579;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int background = 2131230720;
        public static final int black = 2131230724;
        public static final int bottomView_bg = 2131230744;
        public static final int edittext = 2131230727;
        public static final int edittextHint = 2131230728;
        public static final int label = 2131230730;
        public static final int link = 2131230726;
        public static final int linked = 2131230729;
        public static final int none = 2131230725;
        public static final int pay_content_bg = 2131230739;
        public static final int pay_content_key = 2131230742;
        public static final int pay_content_value = 2131230743;
        public static final int pay_left_username_bg = 2131230740;
        public static final int pay_submit_button = 2131230737;
        public static final int pay_submit_button_press = 2131230738;
        public static final int pay_title_bg = 2131230741;
        public static final int popDialog_bg = 2131230734;
        public static final int popDialog_touch = 2131230735;
        public static final int serverlist_current = 2131230733;
        public static final int serverlist_label = 2131230732;
        public static final int tablebody = 2131230723;
        public static final int tableborder = 2131230721;
        public static final int tableheader = 2131230722;
        public static final int textField_bg = 2131230745;
        public static final int title = 2131230736;
        public static final int uc_label = 2131230746;
        public static final int uc_label_pressed = 2131230747;
        public static final int xd_white = 2131230731;
    }

    public static final class dimen {
        public static final int button_height = 2131034113;
        public static final int form_element_width = 2131034112;
        public static final int image_size = 2131034120;
        public static final int image_size_port = 2131034121;
        public static final int input_height = 2131034114;
        public static final int input_height_portrait = 2131034115;
        public static final int input_heightali = 2131034116;
        public static final int list_button_height = 2131034117;
        public static final int text_layout_marginLeft = 2131034125;
        public static final int text_layout_marginLeft_port = 2131034126;
        public static final int text_layout_marginTop = 2131034124;
        public static final int text_layout_marginTop_port = 2131034123;
        public static final int text_size = 2131034122;
        public static final int xd_main_height = 2131034119;
        public static final int xd_main_width = 2131034118;
        public static final int xd_pay_channel_border_height = 2131034127;
        public static final int xd_pay_key_textSize = 2131034128;
        public static final int xd_pay_value_textSize = 2131034129;
    }

    public static final class drawable {
        public static final int app_banner = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int bg_round = 2130837506;
        public static final int browser_pop = 2130837507;
        public static final int charge_form = 2130837508;
        public static final int chongzhi_title = 2130837509;
        public static final int copy_pop = 2130837510;
        public static final int cz_title = 2130837511;
        public static final int diandian = 2130837512;
        public static final int edittext_bg_round = 2130837513;
        public static final int history_servers_title = 2130837514;
        public static final int ic_launcher = 2130837515;
        public static final int ios_servers_title = 2130837516;
        public static final int jpush_ic_richpush_actionbar_back = 2130837517;
        public static final int jpush_ic_richpush_actionbar_divider = 2130837518;
        public static final int jpush_richpush_btn_selector = 2130837519;
        public static final int jpush_richpush_progressbar = 2130837520;
        public static final int login_password = 2130837521;
        public static final int login_qq = 2130837522;
        public static final int login_textedit_bg_round = 2130837523;
        public static final int login_user = 2130837524;
        public static final int login_verycd = 2130837525;
        public static final int login_weixin = 2130837526;
        public static final int pay_left_form_bg_round = 2130837527;
        public static final int pay_submit = 2130837528;
        public static final int refresh_pop = 2130837529;
        public static final int register_checkbox = 2130837530;
        public static final int round = 2130837531;
        public static final int spinner_style = 2130837532;
        public static final int start_bg_round = 2130837533;
        public static final int start_guest = 2130837534;
        public static final int start_logo = 2130837535;
        public static final int start_qq = 2130837536;
        public static final int start_weixin = 2130837537;
        public static final int start_xd = 2130837538;
        public static final int webview = 2130837539;
        public static final int webview_progress = 2130837540;
        public static final int xd_alipay = 2130837541;
        public static final int xd_back = 2130837542;
        public static final int xd_back_web = 2130837543;
        public static final int xd_choose = 2130837544;
        public static final int xd_choose_selected = 2130837545;
        public static final int xd_close = 2130837546;
        public static final int xd_close_web = 2130837547;
        public static final int xd_default_portrait = 2130837548;
        public static final int xd_logo_landscape = 2130837549;
        public static final int xd_logo_portrait = 2130837550;
        public static final int xd_more = 2130837551;
        public static final int xd_pay_alipay_bg = 2130837552;
        public static final int xd_pay_border = 2130837553;
        public static final int xd_pay_weixin_bg = 2130837554;
        public static final int xd_recommand = 2130837555;
        public static final int xd_register_edittext_bottom_radius = 2130837556;
        public static final int xd_register_edittext_top_radius = 2130837557;
        public static final int xd_security = 2130837558;
        public static final int xd_service = 2130837559;
        public static final int xd_service_appeal = 2130837560;
        public static final int xd_service_button_bg = 2130837561;
        public static final int xd_service_question = 2130837562;
        public static final int xd_service_workorder = 2130837563;
        public static final int xd_start_bottom_bg_round = 2130837564;
        public static final int xd_start_bottom_button_bg = 2130837565;
        public static final int xd_start_guest = 2130837566;
        public static final int xd_start_guest_click = 2130837567;
        public static final int xd_start_guest_pressed = 2130837568;
        public static final int xd_start_qq_bg = 2130837569;
        public static final int xd_start_weixin_bg = 2130837570;
        public static final int xd_start_xd = 2130837571;
        public static final int xd_start_xd_pressed = 2130837572;
        public static final int xd_start_xdbutton_click = 2130837573;
        public static final int xd_text_button_pressed = 2130837574;
        public static final int xd_text_secretprotocol_button_pressed = 2130837575;
        public static final int xd_ucenter_border = 2130837576;
        public static final int xd_ucenter_service_bg = 2130837577;
        public static final int xd_ucenter_upgrade_bg = 2130837578;
        public static final int xd_upgrade = 2130837579;
    }

    public static final class id {
        public static final int Refresh = 2131296308;
        public static final int Spinner01 = 2131296261;
        public static final int Spinner02 = 2131296262;
        public static final int actionbarLayoutId = 2131296277;
        public static final int alipay_shadow = 2131296259;
        public static final int back = 2131296256;
        public static final int captcha = 2131296265;
        public static final int captcha_image = 2131296266;
        public static final int close = 2131296258;
        public static final int copy_url = 2131296306;
        public static final int dialoglayout = 2131296270;
        public static final int fee_val = 2131296263;
        public static final int forget_password = 2131296289;
        public static final int fullWebView = 2131296283;
        public static final int history_list = 2131296274;
        public static final int history_shadow = 2131296272;
        public static final int icon = 2131296267;
        public static final int id_imageView1 = 2131296307;
        public static final int id_imageView2 = 2131296309;
        public static final int id_imageView3 = 2131296311;
        public static final int id_pop_dialog_layout = 2131296305;
        public static final int imgRichpushBtnBack = 2131296279;
        public static final int imgView = 2131296280;
        public static final int leftLayout = 2131296324;
        public static final int loginButton = 2131296288;
        public static final int logoutButton = 2131296329;
        public static final int more = 2131296332;
        public static final int openInWeb = 2131296310;
        public static final int password = 2131296287;
        public static final int payLayout = 2131296294;
        public static final int pay_alipay_commit = 2131296304;
        public static final int pay_amount = 2131296301;
        public static final int pay_close = 2131296295;
        public static final int pay_productName = 2131296299;
        public static final int pay_protrait = 2131296296;
        public static final int pay_recommand = 2131296303;
        public static final int pay_username = 2131296297;
        public static final int pay_wechat_commit = 2131296302;
        public static final int pays = 2131296300;
        public static final int popLayoutId = 2131296275;
        public static final int products = 2131296298;
        public static final int pushPrograssBar = 2131296282;
        public static final int qq = 2131296321;
        public static final int qqLogin = 2131296291;
        public static final int reg_confirm = 2131296314;
        public static final int reg_password = 2131296313;
        public static final int reg_username = 2131296312;
        public static final int registerButton = 2131296317;
        public static final int register_checkbox = 2131296315;
        public static final int rlRichpushTitleBar = 2131296278;
        public static final int scrollView1 = 2131296273;
        public static final int security = 2131296326;
        public static final int securityState = 2131296316;
        public static final int serverlist = 2131296318;
        public static final int serverlist_all = 2131296319;
        public static final int serverlist_layout = 2131296271;
        public static final int service = 2131296327;
        public static final int startLayout = 2131296286;
        public static final int submitButton = 2131296264;
        public static final int switchToRegister = 2131296290;
        public static final int text = 2131296269;
        public static final int title = 2131296268;
        public static final int tvRichpushTitle = 2131296281;
        public static final int upgradeAcount = 2131296328;
        public static final int userPortrait = 2131296325;
        public static final int username = 2131296260;
        public static final int verycdLogin = 2131296293;
        public static final int web = 2131296285;
        public static final int webtitle = 2131296257;
        public static final int webtitle_text = 2131296331;
        public static final int webview_close = 2131296330;
        public static final int webview_progressbar = 2131296284;
        public static final int weixin = 2131296320;
        public static final int weixinLogin = 2131296292;
        public static final int wvPopwin = 2131296276;
        public static final int xd = 2131296323;
        public static final int xd_service_appeal = 2131296336;
        public static final int xd_service_back = 2131296338;
        public static final int xd_service_close = 2131296340;
        public static final int xd_service_content_layout = 2131296333;
        public static final int xd_service_question = 2131296334;
        public static final int xd_service_title = 2131296339;
        public static final int xd_service_workorder = 2131296335;
        public static final int xd_web = 2131296337;
        public static final int youke = 2131296322;
    }

    public static final class layout {
        public static final int alipay = 2130903040;
        public static final int captcha = 2130903041;
        public static final int customer_notitfication_layout = 2130903042;
        public static final int dialoglayout = 2130903043;
        public static final int histroy = 2130903044;
        public static final int jpush_popwin_layout = 2130903045;
        public static final int jpush_webview_layout = 2130903046;
        public static final int little_web = 2130903047;
        public static final int login = 2130903048;
        public static final int pay = 2130903049;
        public static final int pop_dialog = 2130903050;
        public static final int register = 2130903051;
        public static final int serverlist = 2130903052;
        public static final int serverlist_all = 2130903053;
        public static final int spinnerlayout = 2130903054;
        public static final int start_youke = 2130903055;
        public static final int usercenter = 2130903056;
        public static final int web = 2130903057;
        public static final int xd_service = 2130903058;
        public static final int xd_service_header = 2130903059;
        public static final int xdview_top = 2130903060;
    }

    public static final class string {
        public static final int app_name = 2131165193;
        public static final int basketball = 2131165184;
        public static final int open_alipay = 2131165191;
        public static final int open_history = 2131165190;
        public static final int open_liquan = 2131165192;
        public static final int registerTextEdit = 2131165185;
        public static final int securityState = 2131165186;
        public static final int usercenterButton1 = 2131165189;
        public static final int usercenterButton2 = 2131165188;
        public static final int usercenterButton3 = 2131165187;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099649;
        public static final int AppTheme = 2131099650;
        public static final int MyDialogStyle = 2131099648;
        public static final int UnityThemeSelector = 2131099652;
        public static final int dialog = 2131099651;
    }
}
