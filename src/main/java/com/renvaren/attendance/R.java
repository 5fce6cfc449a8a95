package com.renvaren.attendance;

public final class R {

    private R() {
    }

    public static final class color {
        public static int auth_border = 2131034141;
        public static int bg = 2131034146;
        public static int bottom_nav_tint = 2131034147;
        public static int chip_fill = 2131034162;
        public static int cyan = 2131034163;
        public static int error_bg = 2131034206;
        public static int error_border = 2131034207;
        public static int error_text = 2131034210;
        public static int hero_glow = 2131034213;
        public static int ink = 2131034216;
        public static int lime = 2131034217;
        public static int login_box_stroke = 2131034218;
        public static int muted = 2131034873;
        public static int nav_item_tint = 2131034874;
        public static int navy = 2131034875;
        public static int navy_deep = 2131034876;
        public static int navy_mid = 2131034877;
        public static int teal = 2131034900;
        public static int white = 2131034903;
        public static int white_45 = 2131034904;
        public static int white_70 = 2131034905;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar = 2131165305;
        public static int bg_avatar_ring = 2131165306;
        public static int bg_card = 2131165307;
        public static int bg_chip = 2131165308;
        public static int bg_chip_warn = 2131165309;
        public static int bg_drawer_icon = 2131165310;
        public static int bg_drawer_icon_on = 2131165311;
        public static int bg_drawer_item = 2131165312;
        public static int bg_empty = 2131165313;
        public static int bg_filter = 2131165314;
        public static int bg_hero_home = 2131165315;
        public static int bg_icon_circle = 2131165316;
        public static int bg_kpi = 2131165317;
        public static int bg_login_alert = 2131165318;
        public static int bg_login_chip = 2131165319;
        public static int bg_login_hero = 2131165320;
        public static int bg_login_logo = 2131165321;
        public static int bg_role_chip = 2131165322;
        public static int ic_back = 2131165337;
        public static int ic_calendar = 2131165338;
        public static int ic_empty = 2131165347;
        public static int ic_google_play = 2131165348;
        public static int ic_launcher = 2131165350;
        public static int ic_login_lock = 2131165351;
        public static int ic_login_server = 2131165352;
        public static int ic_login_shield = 2131165353;
        public static int ic_login_user = 2131165354;
        public static int ic_logout = 2131165355;
        public static int ic_menu = 2131165359;
        public static int ic_menu_apply = 2131165360;
        public static int ic_menu_book = 2131165361;
        public static int ic_menu_check = 2131165362;
        public static int ic_menu_clock = 2131165363;
        public static int ic_menu_folder = 2131165364;
        public static int ic_menu_hr = 2131165365;
        public static int ic_menu_offer = 2131165366;
        public static int ic_menu_plane = 2131165367;
        public static int ic_menu_roster = 2131165368;
        public static int ic_menu_school = 2131165369;
        public static int ic_menu_team = 2131165370;
        public static int ic_menu_undo = 2131165371;
        public static int ic_menu_work = 2131165372;
        public static int ic_nav_attendance = 2131165377;
        public static int ic_nav_dashboard = 2131165378;
        public static int ic_nav_home = 2131165379;
        public static int ic_nav_leave = 2131165380;
        public static int ic_nav_mine = 2131165381;
        public static int ic_nav_profile = 2131165382;
        public static int ic_nav_reports = 2131165383;
        public static int ic_refresh = 2131165384;
        public static int ic_shortcut = 2131165386;
        public static int kpi_card = 2131165388;
        public static int nav_item_bg = 2131165447;

        private drawable() {
        }
    }

    public static final class id {
        public static int actions = 2131230789;
        public static int apiBase = 2131230801;
        public static int attEmpty = 2131230805;
        public static int attKpiLate = 2131230806;
        public static int attKpiLateLabel = 2131230807;
        public static int attKpiLeave = 2131230808;
        public static int attKpiLeaveLabel = 2131230809;
        public static int attKpiPresent = 2131230810;
        public static int attKpiPresentLabel = 2131230811;
        public static int attLoad = 2131230812;
        public static int attMonth = 2131230813;
        public static int attRows = 2131230814;
        public static int attStatus = 2131230815;
        public static int attSummary = 2131230816;
        public static int attYear = 2131230817;
        public static int badge = 2131230823;
        public static int bottomNav = 2131230832;
        public static int content = 2131230864;
        public static int currentPassword = 2131230872;
        public static int dashLate = 2131230877;
        public static int dashLocations = 2131230878;
        public static int dashPeople = 2131230879;
        public static int dashPreview = 2131230880;
        public static int dashPunches = 2131230881;
        public static int dashScope = 2131230882;
        public static int dashStatus = 2131230883;
        public static int detail = 2131230896;
        public static int docCategory = 2131230905;
        public static int docFileName = 2131230906;
        public static int docPick = 2131230907;
        public static int docType = 2131230908;
        public static int docUpload = 2131230909;
        public static int docUploadCard = 2131230910;
        public static int docUploadStatus = 2131230911;
        public static int drawer = 2131230920;
        public static int email = 2131230930;
        public static int emptyDetail = 2131230932;
        public static int emptyTitle = 2131230933;
        public static int error = 2131230938;
        public static int exitForm = 2131230940;
        public static int exitLastDay = 2131230941;
        public static int exitLastDayLayout = 2131230942;
        public static int exitLetter = 2131230943;
        public static int exitNotice = 2131230944;
        public static int exitNoticeLayout = 2131230945;
        public static int exitReason = 2131230946;
        public static int exitSubmit = 2131230947;
        public static int fieldLabel = 2131230952;
        public static int fieldValue = 2131230953;
        public static int guideClose = 2131230978;
        public static int guideEmpty = 2131230979;
        public static int guideError = 2131230980;
        public static int guideNext = 2131230981;
        public static int guideNotice = 2131230982;
        public static int guidePage = 2131230983;
        public static int guidePager = 2131230984;
        public static int guidePrev = 2131230985;
        public static int guideProgress = 2131230986;
        public static int guideRows = 2131230987;
        public static int guideSearch = 2131230988;
        public static int guideStatus = 2131230989;
        public static int guideTitle = 2131230990;
        public static int homeAttendancePreview = 2131230996;
        public static int homeFeedTabs = 2131230997;
        public static int homeGreeting = 2131230998;
        public static int homeKpiLeave = 2131230999;
        public static int homeKpiPending = 2131231000;
        public static int homeKpiPresent = 2131231001;
        public static int homeKpiTasks = 2131231002;
        public static int homeLeavePreview = 2131231003;
        public static int homeMeta = 2131231004;
        public static int homeQuickActions = 2131231005;
        public static int iconWrap = 2131231010;
        public static int itemIcon = 2131231024;
        public static int itemLabel = 2131231025;
        public static int leading = 2131231031;
        public static int leaveApplyForm = 2131231032;
        public static int leaveApplyStatus = 2131231033;
        public static int leaveBalanceHint = 2131231034;
        public static int leaveEnd = 2131231035;
        public static int leaveEndLayout = 2131231036;
        public static int leaveManageEmpty = 2131231037;
        public static int leaveManageHint = 2131231038;
        public static int leaveManageRows = 2131231039;
        public static int leaveManageStatus = 2131231040;
        public static int leaveMyRequests = 2131231041;
        public static int leaveReason = 2131231042;
        public static int leaveRequestsBlock = 2131231043;
        public static int leaveStart = 2131231044;
        public static int leaveStartLayout = 2131231045;
        public static int leaveSubmit = 2131231046;
        public static int leaveType = 2131231047;
        public static int loginFields = 2131231056;
        public static int mineMonth = 2131231085;
        public static int minePeriod = 2131231086;
        public static int mineRows = 2131231087;
        public static int mineStatus = 2131231088;
        public static int mineToday = 2131231089;
        public static int mineWeek = 2131231090;
        public static int navInitials = 2131231123;
        public static int navMenu = 2131231124;
        public static int navMeta = 2131231125;
        public static int navName = 2131231126;
        public static int navPanel = 2131231127;
        public static int navRole = 2131231128;
        public static int navSignOut = 2131231129;
        public static int nav_finance = 2131231130;
        public static int nav_home = 2131231131;
        public static int nav_sales = 2131231132;
        public static int nav_sell = 2131231133;
        public static int nav_stock = 2131231134;
        public static int newPassword = 2131231145;
        public static int openDrawer = 2131231157;
        public static int pageAttendance = 2131231176;
        public static int pageGuidelines = 2131231177;
        public static int pageHome = 2131231178;
        public static int pageLeaveApply = 2131231179;
        public static int pageLeaveManage = 2131231180;
        public static int pagePos = 2131231181;
        public static int pageProfile = 2131231182;
        public static int pageReport = 2131231183;
        public static int pageTabs = 2131231184;
        public static int password = 2131231190;
        public static int passwordFields = 2131231191;
        public static int posCart = 2131231199;
        public static int posCartTotal = 2131231200;
        public static int posCatalog = 2131231201;
        public static int posCheckout = 2131231202;
        public static int posCloseSession = 2131231203;
        public static int posOpenBox = 2131231204;
        public static int posOpenSession = 2131231205;
        public static int posOpeningFloat = 2131231206;
        public static int posPayment = 2131231207;
        public static int posRegister = 2131231208;
        public static int posSearch = 2131231209;
        public static int posSellBox = 2131231210;
        public static int posStatus = 2131231211;
        public static int profileExtra = 2131231215;
        public static int profileFields = 2131231216;
        public static int profileInitials = 2131231217;
        public static int profileSectionTitle = 2131231218;
        public static int profileStatus = 2131231219;
        public static int progress = 2131231220;
        public static int refresh = 2131231226;
        public static int reportEmpty = 2131231227;
        public static int reportEnd = 2131231228;
        public static int reportGenerate = 2131231229;
        public static int reportHint = 2131231230;
        public static int reportMeta = 2131231231;
        public static int reportMonth = 2131231232;
        public static int reportPeriod = 2131231233;
        public static int reportRows = 2131231234;
        public static int reportStart = 2131231235;
        public static int reportStatus = 2131231236;
        public static int reportSummary = 2131231237;
        public static int reportTitle = 2131231238;
        public static int reportToday = 2131231239;
        public static int reportType = 2131231240;
        public static int reportWeek = 2131231241;
        public static int sectionLabel = 2131231270;
        public static int serverPanel = 2131231274;
        public static int serverToggle = 2131231275;
        public static int shortcutIcon = 2131231279;
        public static int shortcutLabel = 2131231280;
        public static int signIn = 2131231284;
        public static int title = 2131231348;
        public static int toolbarSubtitle = 2131231352;
        public static int toolbarTitle = 2131231353;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_guideline_viewer = 2131427356;
        public static int activity_home = 2131427357;
        public static int activity_login = 2131427358;
        public static int item_drawer_row = 2131427377;
        public static int item_drawer_section = 2131427378;
        public static int item_empty = 2131427379;
        public static int item_field = 2131427380;
        public static int item_row = 2131427381;
        public static int item_shortcut = 2131427382;
        public static int nav_header = 2131427434;
        public static int page_attendance = 2131427441;
        public static int page_dashboard = 2131427442;
        public static int page_guidelines = 2131427443;
        public static int page_home = 2131427444;
        public static int page_leave_apply = 2131427445;
        public static int page_leave_manage = 2131427446;
        public static int page_mine = 2131427447;
        public static int page_pos = 2131427448;
        public static int page_profile = 2131427449;
        public static int page_report = 2131427450;
        public static int page_reports = 2131427451;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int default_api_base = 2131755055;
        public static int login_api_hint = 2131755064;
        public static int login_chip_attendance = 2131755065;
        public static int login_chip_leave = 2131755066;
        public static int login_chip_profile = 2131755067;
        public static int login_current_password = 2131755068;
        public static int login_email_hint = 2131755069;
        public static int login_footer = 2131755070;
        public static int login_headline = 2131755071;
        public static int login_new_password = 2131755072;
        public static int login_password_help = 2131755073;
        public static int login_password_hint = 2131755074;
        public static int login_product = 2131755075;
        public static int login_product_sub = 2131755076;
        public static int login_secure = 2131755077;
        public static int login_server_hide = 2131755078;
        public static int login_server_show = 2131755079;
        public static int login_sign_in = 2131755080;
        public static int login_signing_in = 2131755081;
        public static int login_subtitle = 2131755082;
        public static int login_tagline = 2131755083;
        public static int login_title = 2131755084;
        public static int login_update_password = 2131755085;
        public static int login_updating = 2131755086;
        public static int nav_attendance = 2131755187;
        public static int nav_dashboard = 2131755188;
        public static int nav_finance = 2131755189;
        public static int nav_home = 2131755190;
        public static int nav_leave = 2131755191;
        public static int nav_mine = 2131755192;
        public static int nav_profile = 2131755193;
        public static int nav_reports = 2131755194;
        public static int nav_sales = 2131755195;
        public static int nav_sell = 2131755196;
        public static int nav_stock = 2131755197;

        private string() {
        }
    }

    public static final class style {
        public static int DrawerArrow = 2131820834;
        public static int Theme_Medico = 2131821173;
        public static int Widget_Medico_BottomNav = 2131821671;
        public static int Widget_Medico_Button = 2131821672;
        public static int Widget_Medico_Button_Outlined = 2131821673;
        public static int Widget_Medico_Button_Small = 2131821674;
        public static int Widget_Medico_ChipLabel = 2131821675;
        public static int Widget_Medico_TabLayout = 2131821676;
        public static int Widget_Medico_TextInputLayout = 2131821677;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {
        }
    }
}
