package crash.liuyao;

/**
 * 自动生成的R类文件 - 资源ID访问入口
 * 注意：此文件由Android构建系统自动生成，请勿手动修改
 */
public final class R {
    private R() {
        // Prevent external construction of the `R` class
    }

    /** 动画资源ID类 */
    public static final class anim {
        public static int activity_slide_in = 2130771980;
        public static int activity_slide_out = 2130771981;
        public static int bounce_interpolator = 2130771982;
        public static int button_press = 2130771995;
        public static int card_slide_up = 2130771996;
        public static int fade_in = 2130772001;
        public static int fade_out = 2130772002;
        public static int layout_animation_slide_from_bottom = 2130772004;
        public static int scale_in = 2130772020;
        public static int scale_out = 2130772021;
        public static int slide_in_right = 2130772022;
        public static int slide_out_left = 2130772023;

        private anim() {}
    }

    /** 动画器资源ID类 (Animator) */
    public static final class animator {
        public static int card_state_animator = 2130837504;

        private animator() {}
    }

    /** 颜色资源ID类 */
    public static final class color {
        public static int background_color = 2131034141;
        public static int background_light = 2131034144;
        public static int black = 2131034147;
        public static int border_light = 2131034148;
        public static int button_toolbar_text_color = 2131034157;
        public static int colorAccent = 2131034164;
        public static int colorPrimary = 2131034165;
        public static int colorPrimaryDark = 2131034166;
        public static int divider = 2131034209;
        public static int divination_gold = 2131034210;
        public static int divination_gold_light = 2131034211;
        public static int green_100 = 2131034216;
        public static int green_200 = 2131034217;
        public static int green_300 = 2131034218;
        public static int green_400 = 2131034219;
        public static int green_50 = 2131034220;
        public static int green_500 = 2131034221;
        public static int green_600 = 2131034222;
        public static int green_700 = 2131034223;
        public static int green_800 = 2131034224;
        public static int green_900 = 2131034225;
        public static int grey_hint = 2131034226;
        public static int md_theme_light_background = 2131034828;
        public static int md_theme_light_error = 2131034829;
        public static int md_theme_light_errorContainer = 2131034830;
        public static int md_theme_light_inverseOnSurface = 2131034831;
        public static int md_theme_light_inversePrimary = 2131034832;
        public static int md_theme_light_inverseSurface = 2131034833;
        public static int md_theme_light_onBackground = 2131034834;
        public static int md_theme_light_onError = 2131034835;
        public static int md_theme_light_onErrorContainer = 2131034836;
        public static int md_theme_light_onPrimary = 2131034837;
        public static int md_theme_light_onPrimaryContainer = 2131034838;
        public static int md_theme_light_onSecondary = 2131034839;
        public static int md_theme_light_onSecondaryContainer = 2131034840;
        public static int md_theme_light_onSurface = 2131034841;
        public static int md_theme_light_onSurfaceVariant = 2131034842;
        public static int md_theme_light_onTertiary = 2131034843;
        public static int md_theme_light_onTertiaryContainer = 2131034844;
        public static int md_theme_light_outline = 2131034845;
        public static int md_theme_light_primary = 2131034846;
        public static int md_theme_light_primaryContainer = 2131034847;
        public static int md_theme_light_secondary = 2131034848;
        public static int md_theme_light_secondaryContainer = 2131034849;
        public static int md_theme_light_surface = 2131034850;
        public static int md_theme_light_surfaceVariant = 2131034851;
        public static int md_theme_light_tertiary = 2131034852;
        public static int md_theme_light_tertiaryContainer = 2131034853;
        public static int surface_1 = 2131034925;
        public static int surface_2 = 2131034926;
        public static int surface_3 = 2131034927;
        public static int surface_4 = 2131034928;
        public static int surface_5 = 2131034929;
        public static int surface_white = 2131034930;
        public static int text_primary = 2131034937;
        public static int text_secondary = 2131034938;
        public static int text_tertiary = 2131034939;
        public static int traditional_red = 2131034942;
        public static int traditional_red_light = 2131034943;

        private color() {}
    }

    /** Drawable资源ID类 */
    public static final class drawable {
        public static int announcement_header_background = 2131165304;
        public static int button_background = 2131165315;
        public static int button_history_background = 2131165316;
        public static int button_primary = 2131165317;
        public static int button_text_background = 2131165318;
        public static int button_toolbar_text = 2131165319;
        public static int card_background = 2131165320;
        public static int circle_shape = 2131165321;
        public static int dialog_background = 2131165327;
        public static int edit_text_material = 2131165328;
        public static int ic_back = 2131165330;
        public static int ic_calendar = 2131165331;
        public static int ic_chart = 2131165338;
        public static int ic_clock = 2131165340;
        public static int ic_delete = 2131165342;
        public static int ic_history = 2131165343;
        public static int ic_home = 2131165344;
        public static int ic_info = 2131165345;
        public static int ic_key = 2131165346;
        public static int ic_launcher_background = 2131165348;
        public static int ic_launcher_foreground = 2131165349;
        public static int ic_loading = 2131165350;
        public static int ic_logo = 2131165351;
        public static int ic_menu = 2131165355;
        public static int ic_model = 2131165356;
        public static int ic_paipan = 2131165361;
        public static int ic_refresh = 2131165362;
        public static int ic_send = 2131165364;
        public static int ic_settings = 2131165365;
        public static int ic_start = 2131165366;
        public static int ic_view = 2131165367;
        public static int ic_visibility = 2131165368;
        public static int ic_visibility_off = 2131165369;
        public static int info_background = 2131165371;
        public static int nav_header_background = 2131165430;
        public static int spinner_background = 2131165445;
        public static int symbol_o = 2131165446;
        public static int symbol_x = 2131165447;
        public static int type_tag_background = 2131165451;
        public static int yao_laoyang = 2131165452;
        public static int yao_laoyang_small = 2131165453;
        public static int yao_laoyin = 2131165454;
        public static int yao_laoyin_small = 2131165455;
        public static int yao_shaoyang = 2131165456;
        public static int yao_shaoyin = 2131165457;
        public static int yao_unselected = 2131165458;

        private drawable() {}
    }

    /** 字体资源ID类 */
    public static final class font {
        public static int my_sans = 2131230720;

        private font() {}
    }

    /** 视图ID类 */
    public static final class id {
        public static int action_about = 2131296308;
        public static int action_settings = 2131296325;
        public static int btnActivationStatus = 2131296351;
        public static int btnBack = 2131296352;
        public static int btnBackendConfig = 2131296353;
        public static int btnCall = 2131296354;
        public static int btnCancel = 2131296355;
        public static int btnConfirm = 2131296356;
        public static int btnDeleteMode = 2131296357;
        public static int btnOk = 2131296358;
        public static int btnPaipanOnlyTop = 2131296359;
        public static int btnRefresh = 2131296360;
        public static int btnSave = 2131296361;
        public static int btnSelectAll = 2131296362;
        public static int btnSendFollowUp = 2131296363;
        public static int btnShake = 2131296364;
        public static int btnShowHistory = 2131296365;
        public static int btnTestClaude = 2131296366;
        public static int btnTestGemini = 2131296367;
        public static int btnTestOpenAI = 2131296368;
        public static int btnTokenStats = 2131296369;
        public static int btn_close = 2131296370;
        public static int btn_dont_show_again = 2131296371;
        public static int btn_force_update = 2131296372;
        public static int btn_get_activation_code = 2131296373;
        public static int btn_later = 2131296374;
        public static int btn_menu = 2131296375;
        public static int btn_merge_activation_codes = 2131296376;
        public static int btn_save = 2131296377;
        public static int btn_test_connection = 2131296378;
        public static int btn_update = 2131296379;
        public static int btn_validate_code = 2131296380;
        public static int cardHistoryItem = 2131296383;
        public static int checkboxSelect = 2131296392;
        public static int colLeft = 2131296400;
        public static int colRight = 2131296401;
        public static int drawer_layout = 2131296441;
        public static int editClaudeKey = 2131296447;
        public static int editFollowUpQuestion = 2131296448;
        public static int editGeminiKey = 2131296449;
        public static int editOpenAIKey = 2131296450;
        public static int editQuestion = 2131296451;
        public static int editText = 2131296452;
        public static int editTime = 2131296453;
        public static int editYao = 2131296454;
        public static int et_activation_code = 2131296464;
        public static int et_server_url = 2131296465;
        public static int gridYao = 2131296490;
        public static int iv_type_icon = 2131296513;
        public static int layoutCostDetail = 2131296518;
        public static int layoutCostInfo = 2131296519;
        public static int layoutDetailStats = 2131296520;
        public static int layoutFollowUpInput = 2131296521;
        public static int layoutPaipan = 2131296522;
        public static int layoutQuestion = 2131296523;
        public static int layout_buttons = 2131296524;
        public static int ll_action_buttons = 2131296533;
        public static int ll_download_progress = 2131296534;
        public static int ll_file_size = 2131296535;
        public static int ll_force_update_button = 2131296536;
        public static int nav_about = 2131296605;
        public static int nav_about_item = 2131296606;
        public static int nav_all_history_item = 2131296607;
        public static int nav_check_update_item = 2131296608;
        public static int nav_contact_author_item = 2131296609;
        public static int nav_header_logo = 2131296610;
        public static int nav_history = 2131296611;
        public static int nav_home = 2131296612;
        public static int nav_home_item = 2131296613;
        public static int nav_settings = 2131296614;
        public static int nav_settings_item = 2131296615;
        public static int option_laoyang = 2131296646;
        public static int option_laoyin = 2131296647;
        public static int option_shaoyang = 2131296648;
        public static int option_shaoyin = 2131296649;
        public static int progress_download = 2131296669;
        public static int radioFemale = 2131296672;
        public static int radioGroupGender = 2131296673;
        public static int radioMale = 2131296674;
        public static int recyclerFollowUps = 2131296677;
        public static int recyclerHistory = 2131296678;
        public static int scrollView = 2131296697;
        public static int scroll_content = 2131296698;
        public static int spinnerModel = 2131296727;
        public static int spinnerProvider = 2131296728;
        public static int textAnswer = 2131296764;
        public static int textCostCNY = 2131296765;
        public static int textCostUSD = 2131296766;
        public static int textCurrentModel = 2131296767;
        public static int textDivinationResult = 2131296768;
        public static int textDivinationTime = 2131296769;
        public static int textEditHint = 2131296770;
        public static int textElapsedTime = 2131296771;
        public static int textFollowUpCount = 2131296773;
        public static int textHistoryCount = 2131296774;
        public static int textHistoryPreview = 2131296775;
        public static int textHistoryQuestion = 2131296776;
        public static int textHistoryTime = 2131296777;
        public static int textHistoryYao = 2131296778;
        public static int textInputLayout = 2131296779;
        public static int textInputTokens = 2131296780;
        public static int textItemCost = 2131296781;
        public static int textItemTitle = 2131296782;
        public static int textItemTokens = 2131296783;
        public static int textModel = 2131296784;
        public static int textModelInfo = 2131296785;
        public static int textOutputTokens = 2131296786;
        public static int textQuestion = 2131296787;
        public static int textStatus = 2131296791;
        public static int textTime = 2131296792;
        public static int textTitle = 2131296793;
        public static int textTotalTokens = 2131296795;
        public static int til_activation_code = 2131296805;
        public static int toolbar = 2131296811;
        public static int toolbar_title = 2131296812;
        public static int tvBackgroundWarning = 2131296827;
        public static int tvCreditsCost = 2131296828;
        public static int tvFollowUpCreditsCost = 2131296829;
        public static int tv_activation_status = 2131296830;
        public static int tv_content = 2131296831;
        public static int tv_current_version = 2131296832;
        public static int tv_download_percent = 2131296833;
        public static int tv_download_status = 2131296834;
        public static int tv_file_size = 2131296835;
        public static int tv_new_version = 2131296836;
        public static int tv_title = 2131296838;
        public static int tv_type = 2131296839;
        public static int tv_update_content = 2131296840;
        public static int tv_update_title = 2131296841;
        public static int tv_update_type = 2131296842;
        public static int txFlag = 2131296843;
        public static int txFlagBian = 2131296844;
        public static int txFlagMain = 2131296845;
        public static int txFushen = 2131296846;
        public static int txGan = 2131296847;
        public static int txGanBian = 2131296848;
        public static int txGanMain = 2131296849;
        public static int txLiuqing = 2131296850;
        public static int txLiuqingBian = 2131296851;
        public static int txLiuqingMain = 2131296852;
        public static int txLiushen = 2131296853;
        public static int txWuxing = 2131296854;
        public static int txWuxingBian = 2131296855;
        public static int txWuxingMain = 2131296856;
        public static int txYao = 2131296857;
        public static int txYaoBian = 2131296858;
        public static int txYaoMain = 2131296859;
        public static int txZhi = 2131296860;
        public static int txZhiBian = 2131296861;
        public static int txZhiMain = 2131296862;
        public static int yao1 = 2131296880;
        public static int yao1_symbol = 2131296881;
        public static int yao1_text = 2131296882;
        public static int yao2 = 2131296883;
        public static int yao2_symbol = 2131296884;
        public static int yao2_text = 2131296885;
        public static int yao3 = 2131296886;
        public static int yao3_symbol = 2131296887;
        public static int yao3_text = 2131296888;
        public static int yao4 = 2131296889;
        public static int yao4_symbol = 2131296890;
        public static int yao4_text = 2131296891;
        public static int yao5 = 2131296892;
        public static int yao5_symbol = 2131296893;
        public static int yao5_text = 2131296894;
        public static int yao6 = 2131296895;
        public static int yao6_symbol = 2131296896;
        public static int yao6_text = 2131296897;

        private id() {}
    }

    /** 布局资源ID类 */
    public static final class layout {
        public static int activity_backend_config = 2131492892;
        public static int activity_divination_result = 2131492893;
        public static int activity_history = 2131492894;
        public static int activity_main = 2131492895;
        public static int activity_pan = 2131492896;
        public static int activity_settings = 2131492897;
        public static int dialog_announcement = 2131492915;
        public static int dialog_edit_followup = 2131492916;
        public static int dialog_model_selection = 2131492917;
        public static int dialog_token_stats = 2131492918;
        public static int dialog_update = 2131492919;
        public static int dialog_yao_selection = 2131492920;
        public static int dialog_yao_type_selection = 2131492921;
        public static int drawer_history_item = 2131492922;
        public static int item_follow_up = 2131492925;
        public static int item_history = 2131492926;
        public static int item_modern_history = 2131492927;
        public static int item_token_detail = 2131492928;
        public static int nav_header = 2131492980;
        public static int yao_item = 2131492991;
        public static int yao_row = 2131492992;

        private layout() {}
    }

    /** 菜单资源ID类 */
    public static final class menu {
        public static int drawer_menu = 2131623936;
        public static int main_menu = 2131623937;

        private menu() {}
    }

    /** 启动图标资源ID类 (mipmap) */
    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    /** 字符串资源ID类 */
    public static final class string {
        public static int app_name = 2131820572;

        private string() {}
    }

    /** 样式资源ID类 */
    public static final class style {
        public static int AppTheme = 2131886091;
        public static int BaseTextAppearance_MySans = 2131886368;
        public static int CardStyle = 2131886369;
        public static int CustomDialogStyle = 2131886373;
        public static int DialogButtonStyle = 2131886374;
        public static int MaterialButtonStyle = 2131886395;
        public static int MaterialDialogStyle = 2131886396;
        public static int ShapeAppearance_App = 2131886428;
        public static int ShapeAppearance_App_LargeComponent = 2131886429;
        public static int ShapeAppearance_App_MediumComponent = 2131886430;
        public static int ShapeAppearance_App_SmallComponent = 2131886431;
        public static int TextAppearance_App_BodyLarge = 2131886494;
        public static int TextAppearance_App_BodyMedium = 2131886495;
        public static int TextAppearance_App_BodySmall = 2131886496;
        public static int TextAppearance_App_Golden = 2131886497;
        public static int TextAppearance_App_HeadlineLarge = 2131886498;
        public static int TextAppearance_App_HeadlineMedium = 2131886499;
        public static int TextAppearance_App_HeadlineSmall = 2131886500;
        public static int TextAppearance_App_LabelLarge = 2131886501;
        public static int TextAppearance_App_LabelMedium = 2131886502;
        public static int TextAppearance_App_LabelSmall = 2131886503;
        public static int TextAppearance_App_TitleLarge = 2131886504;
        public static int TextAppearance_App_TitleMedium = 2131886505;
        public static int TextAppearance_App_TitleSmall = 2131886506;
        public static int TextAppearance_App_Traditional = 2131886507;
        public static int Widget_App_Button = 2131886847;
        public static int Widget_App_CardView = 2131886848;
        public static int Widget_App_TextInputLayout = 2131886849;
        public static int Widget_App_Toolbar = 2131886850;

        private style() {}
    }

    /** XML资源ID类 */
    public static final class xml {
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;

        private xml() {}
    }
}
