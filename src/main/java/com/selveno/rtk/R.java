package com.selveno.rtk;

public final class R {

    private R() {
    }

    public static final class array {
        public static int baudrate_entries = 2130903040;
        public static int gnss_receiver_entries = 2130903041;
        public static int gnss_receiver_values = 2130903042;
        public static int location_source_entries = 2130903043;
        public static int location_source_values = 2130903044;
        public static int reply_entries = 2130903045;
        public static int reply_values = 2130903046;

        private array() {
        }
    }

    public static final class color {
        public static int app_background = 2131099677;
        public static int colorAccent = 2131099696;
        public static int colorActionBar = 2131099697;
        public static int colorBottomBar = 2131099698;
        public static int colorFabGuardColor = 2131099699;
        public static int colorFabIconBackground = 2131099700;
        public static int colorFabIconColor = 2131099701;
        public static int colorFabLabelBackground = 2131099702;
        public static int colorFabLabelColor = 2131099703;
        public static int colorFabMainIconColor = 2131099704;
        public static int colorPrimary = 2131099705;
        public static int colorPrimaryDark = 2131099706;
        public static int colorTitleIcon = 2131099707;
        public static int colorTitleIconAccent = 2131099708;
        public static int constellationBeidou = 2131099709;
        public static int constellationGalileo = 2131099710;
        public static int constellationGlonass = 2131099711;
        public static int constellationGps = 2131099712;
        public static int constellationIrnss = 2131099713;
        public static int constellationQzss = 2131099714;
        public static int constellationSbas = 2131099715;
        public static int constellationUnknown = 2131099716;
        public static int ic_launcher_background = 2131099765;
        public static int naDarkBlue = 2131100591;
        public static int naGray = 2131100592;
        public static int naGreen = 2131100593;
        public static int naLightBlue = 2131100594;
        public static int naMidBlue = 2131100595;
        public static int naOrange = 2131100596;
        public static int naTransparent = 2131100597;
        public static int naYellow = 2131100598;
        public static int nordAmber = 2131100599;
        public static int nordBgBottom = 2131100600;
        public static int nordBgMid = 2131100601;
        public static int nordBgTop = 2131100602;
        public static int nordBorderSolid = 2131100603;
        public static int nordCardSolid = 2131100604;
        public static int nordGreen = 2131100605;
        public static int nordRed = 2131100606;
        public static int nordText = 2131100607;
        public static int nordTextDim = 2131100608;
        public static int nordTextDim2 = 2131100609;
        public static int terminalNmea = 2131100633;
        public static int terminalRaw = 2131100634;
        public static int terminalSent = 2131100635;
        public static int terminalUbxAck = 2131100636;
        public static int terminalUbxNak = 2131100637;
        public static int viewfinder_border = 2131100640;
        public static int viewfinder_laser = 2131100641;
        public static int viewfinder_mask = 2131100642;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_add_24 = 2131230841;
        public static int baseline_app_blocking_24 = 2131230842;
        public static int baseline_app_settings_alt_24 = 2131230843;
        public static int baseline_arrow_back_24 = 2131230844;
        public static int baseline_arrow_forward_24 = 2131230845;
        public static int baseline_cell_tower_24 = 2131230846;
        public static int baseline_check_24 = 2131230847;
        public static int baseline_checklist_24 = 2131230848;
        public static int baseline_chevron_right_24 = 2131230849;
        public static int baseline_chevron_right_nav_24 = 2131230850;
        public static int baseline_close_24 = 2131230851;
        public static int baseline_code_off_24 = 2131230852;
        public static int baseline_delete_forever_24 = 2131230853;
        public static int baseline_download_24 = 2131230854;
        public static int baseline_edit_24 = 2131230855;
        public static int baseline_home_24 = 2131230856;
        public static int baseline_info_outline_24 = 2131230857;
        public static int baseline_list_24 = 2131230858;
        public static int baseline_location_on_24 = 2131230859;
        public static int baseline_logout_24 = 2131230860;
        public static int baseline_map_24 = 2131230861;
        public static int baseline_menu_24 = 2131230862;
        public static int baseline_mobiledata_off_24 = 2131230863;
        public static int baseline_more_vert_24 = 2131230864;
        public static int baseline_pause_circle_outline_24 = 2131230865;
        public static int baseline_play_circle_outline_24 = 2131230866;
        public static int baseline_public_off_24 = 2131230867;
        public static int baseline_satellite_alt_24 = 2131230868;
        public static int baseline_scatter_plot_24 = 2131230869;
        public static int baseline_settings_ethernet_24 = 2131230870;
        public static int baseline_settings_input_antenna_24 = 2131230871;
        public static int baseline_swap_vert_24 = 2131230872;
        public static int baseline_terminal_24 = 2131230873;
        public static int bg_auto_connect_gnss_receiver = 2131230874;
        public static int bg_list = 2131230875;
        public static int bg_list_connected = 2131230876;
        public static int bg_list_connected_ntrip = 2131230877;
        public static int bg_overlay_button = 2131230878;
        public static int bg_overlay_status = 2131230879;
        public static int bg_satellite_status_dot = 2131230880;
        public static int bg_status_dot = 2131230881;
        public static int bg_status_dot_overlay = 2131230882;
        public static int bg_status_overlay = 2131230883;
        public static int ic_launcher_foreground = 2131230913;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_auto_connect = 2131296308;
        public static int action_clear = 2131296316;
        public static int action_delete = 2131296319;
        public static int action_disconnect = 2131296320;
        public static int action_edit = 2131296322;
        public static int action_filter_autoscroll = 2131296323;
        public static int action_filter_nmea = 2131296324;
        public static int action_filter_raw = 2131296325;
        public static int action_filter_ubx = 2131296326;
        public static int action_gnssReceiverList_to_ntripList = 2131296327;
        public static int action_info = 2131296329;
        public static int action_list_to_form = 2131296330;
        public static int action_list_to_status = 2131296331;
        public static int action_log = 2131296332;
        public static int action_ntripList_to_form = 2131296338;
        public static int action_ntripList_to_gnssReceiverList = 2131296339;
        public static int action_pause = 2131296340;
        public static int action_save = 2131296341;
        public static int action_send_hex = 2131296342;
        public static int action_send_ubx = 2131296343;
        public static int action_status_to_form = 2131296344;
        public static int action_status_to_location = 2131296345;
        public static int action_status_to_log = 2131296346;
        public static int action_status_to_map = 2131296347;
        public static int action_status_to_ntrip = 2131296348;
        public static int action_status_to_ntripLog = 2131296349;
        public static int action_status_to_satellites = 2131296350;
        public static int action_status_to_terminal = 2131296351;
        public static int action_terminal = 2131296352;
        public static int baudrateLayout = 2131296381;
        public static int breadcrumbContainer = 2131296392;
        public static int btnBack = 2131296393;
        public static int btnCancelConnecting = 2131296394;
        public static int btnCancelNtripConnecting = 2131296395;
        public static int btnLoadMountpoints = 2131296396;
        public static int btnMenu = 2131296397;
        public static int buttonCancelNtrip = 2131296403;
        public static int buttonCancelReceiver = 2131296404;
        public static int buttonDeleteNtrip = 2131296405;
        public static int buttonDeleteReceiver = 2131296406;
        public static int buttonSaveNtrip = 2131296408;
        public static int buttonSaveReceiver = 2131296409;
        public static int buttonSettings = 2131296410;
        public static int buttonStopService = 2131296411;
        public static int cardGnssReceiver = 2131296415;
        public static int cardLocation = 2131296416;
        public static int cardMap = 2131296417;
        public static int cardNtrip = 2131296418;
        public static int cardOutput = 2131296419;
        public static int cardReceiver = 2131296420;
        public static int cardSatList = 2131296421;
        public static int cardSatellites = 2131296422;
        public static int cardSkyPlot = 2131296423;
        public static int chipGroupConstellations = 2131296435;
        public static int connectingOverlay = 2131296446;
        public static int constellationDot = 2131296447;
        public static int coordinatorRoot = 2131296455;
        public static int emptyStateView = 2131296501;
        public static int fabAddGnssReceiver = 2131296511;
        public static int fabAddNtrip = 2131296512;
        public static int fabCenterOnMe = 2131296513;
        public static int fabGnssReceiver = 2131296514;
        public static int fabNtrip = 2131296515;
        public static int formBottomBar = 2131296530;
        public static int gnssReceiverFormFragment = 2131296536;
        public static int gnssReceiverListFragment = 2131296537;
        public static int gnssReceiverLogFragment = 2131296538;
        public static int gnssReceiverRecyclerView = 2131296539;
        public static int gnssReceiverStatusFragment = 2131296540;
        public static int gnssReceiverStatusView = 2131296541;
        public static int headerRtk = 2131296548;
        public static int hostLayout = 2131296558;
        public static int inputAntennaHeight = 2131296570;
        public static int inputBaudrate = 2131296571;
        public static int inputCommandDialog = 2131296572;
        public static int inputGnssReceiverType = 2131296573;
        public static int inputHexDialog = 2131296574;
        public static int inputHost = 2131296575;
        public static int inputLocationSource = 2131296576;
        public static int inputMountpoint = 2131296577;
        public static int inputName = 2131296578;
        public static int inputPassword = 2131296579;
        public static int inputPort = 2131296580;
        public static int inputSearch = 2131296581;
        public static int inputTcpPort = 2131296582;
        public static int inputUsername = 2131296583;
        public static int itemAutoConnect = 2131296587;
        public static int itemAutoConnectNtrip = 2131296588;
        public static int itemMoreGnssReceiver = 2131296589;
        public static int itemMoreNtrip = 2131296590;
        public static int itemName = 2131296591;
        public static int itemNtripAutoConnect = 2131296592;
        public static int itemNtripName = 2131296593;
        public static int itemNtripSubtitle = 2131296594;
        public static int itemStatusDot = 2131296595;
        public static int itemStatusDotNtrip = 2131296596;
        public static int itemStatusRing = 2131296597;
        public static int itemStatusRingNtrip = 2131296598;
        public static int itemSubtitle = 2131296599;
        public static int itemTrailingIcon = 2131296600;
        public static int itemTrailingIconNtrip = 2131296601;
        public static int itemView = 2131296602;
        public static int ivUsed = 2131296604;
        public static int layoutCardNtrip = 2131296609;
        public static int layoutCorrectionData = 2131296610;
        public static int loadingOverlay = 2131296619;
        public static int loadingText = 2131296620;
        public static int locationFragment = 2131296622;
        public static int logRecyclerView = 2131296623;
        public static int logScrollView = 2131296624;
        public static int logView = 2131296625;
        public static int mapFragment = 2131296628;
        public static int mapView = 2131296629;
        public static int mountpointLayout = 2131296665;
        public static int nameLayout = 2131296689;
        public static int navHostFragment = 2131296690;
        public static int nav_gnss_receiver = 2131296692;
        public static int nav_graph = 2131296693;
        public static int nav_ntrip = 2131296695;
        public static int nav_status = 2131296696;
        public static int ntripConnectingOverlay = 2131296718;
        public static int ntripFormFragment = 2131296719;
        public static int ntripListFragment = 2131296720;
        public static int ntripLogFragment = 2131296721;
        public static int ntripRecyclerView = 2131296722;
        public static int overlayDetailAlt = 2131296745;
        public static int overlayDetailBytes = 2131296746;
        public static int overlayDetailGnss = 2131296747;
        public static int overlayDetailLat = 2131296748;
        public static int overlayDetailLon = 2131296749;
        public static int overlayDetailMountpoint = 2131296750;
        public static int overlayDetailMsl = 2131296751;
        public static int overlayDetailNtrip = 2131296752;
        public static int overlayDetailOutputs = 2131296753;
        public static int overlayDetailReceiver = 2131296754;
        public static int overlayDetailSats = 2131296755;
        public static int overlayDetailsContainer = 2131296756;
        public static int overlayFixText = 2131296757;
        public static int overlayOpenAppButton = 2131296758;
        public static int overlayStatusDot = 2131296759;
        public static int overlayTapActionContainer = 2131296760;
        public static int progressConnecting = 2131296780;
        public static int progressConnectingNtrip = 2131296781;
        public static int radioGroupOverlayTap = 2131296785;
        public static int radioGroupTheme = 2131296786;
        public static int radioOverlayTapExpand = 2131296787;
        public static int radioOverlayTapOpenApp = 2131296788;
        public static int radioThemeDark = 2131296789;
        public static int radioThemeLight = 2131296790;
        public static int radioThemeSystem = 2131296791;
        public static int satelliteRecyclerView = 2131296805;
        public static int satellitesFragment = 2131296806;
        public static int skyPlotView = 2131296841;
        public static int snrBar = 2131296849;
        public static int switchAutoStartService = 2131296876;
        public static int switchLocationIntent = 2131296877;
        public static int switchMockLocation = 2131296878;
        public static int switchStatusOverlay = 2131296879;
        public static int switchTcpServer = 2131296880;
        public static int tcpPortLayout = 2131296896;
        public static int terminalFragment = 2131296897;
        public static int textNtripDomain = 2131296901;
        public static int tvAltitudeHae = 2131296935;
        public static int tvAltitudeMsl = 2131296936;
        public static int tvAppVersion = 2131296937;
        public static int tvConnectingSubtitle = 2131296938;
        public static int tvConnectingTitle = 2131296939;
        public static int tvConstellationName = 2131296940;
        public static int tvCorrectionData = 2131296941;
        public static int tvCourse = 2131296942;
        public static int tvElevAz = 2131296943;
        public static int tvFixQuality = 2131296944;
        public static int tvGeoidHeight = 2131296945;
        public static int tvHdop = 2131296946;
        public static int tvHorizontalAccuracy = 2131296947;
        public static int tvLat = 2131296948;
        public static int tvLng = 2131296949;
        public static int tvNoNtripSupport = 2131296950;
        public static int tvNtripConnectingSubtitle = 2131296951;
        public static int tvNtripConnectingTitle = 2131296952;
        public static int tvNtripMountpoint = 2131296953;
        public static int tvOutput = 2131296954;
        public static int tvPdop = 2131296955;
        public static int tvPrn = 2131296956;
        public static int tvRTCMStreaming = 2131296957;
        public static int tvSatInView = 2131296958;
        public static int tvSatUsed = 2131296959;
        public static int tvSnr = 2131296960;
        public static int tvSpeed = 2131296961;
        public static int tvSummary = 2131296962;
        public static int tvTag = 2131296963;
        public static int tvTcpStatus = 2131296964;
        public static int tvText = 2131296965;
        public static int tvTimestamp = 2131296966;
        public static int tvUtcTime = 2131296967;
        public static int tvVdop = 2131296968;
        public static int tvVerticalAccuracy = 2131296969;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_settings = 2131492893;
        public static int dialog_hex_command = 2131492911;
        public static int dialog_ubx_command = 2131492912;
        public static int fragment_gnss_receiver_form = 2131492914;
        public static int fragment_gnss_receiver_list = 2131492915;
        public static int fragment_gnss_receiver_log = 2131492916;
        public static int fragment_gnss_receiver_status = 2131492917;
        public static int fragment_location = 2131492918;
        public static int fragment_map = 2131492919;
        public static int fragment_ntrip_form = 2131492920;
        public static int fragment_ntrip_list = 2131492921;
        public static int fragment_ntrip_log = 2131492922;
        public static int fragment_satellites = 2131492923;
        public static int fragment_terminal = 2131492924;
        public static int item_breadcrumb = 2131492928;
        public static int item_gnss_receiver = 2131492929;
        public static int item_ntrip_mountpoint = 2131492930;
        public static int item_satellite = 2131492931;
        public static int item_terminal_log = 2131492932;
        public static int overlay_status_widget = 2131492992;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131623936;
        public static int menu_gnss_receiver_item = 2131623937;
        public static int menu_gnss_receiver_status = 2131623938;
        public static int menu_ntrip_item = 2131623939;
        public static int menu_ntrip_status = 2131623940;
        public static int menu_terminal = 2131623941;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131755008;

        private navigation() {
        }
    }

    public static final class string {
        public static int app_name = 2131886110;
        public static int attachment_summary_off = 2131886112;
        public static int attachment_summary_on = 2131886113;
        public static int attachment_title = 2131886114;
        public static int hello_blank_fragment = 2131886167;
        public static int messages_header = 2131886216;
        public static int reply_title = 2131886297;
        public static int signature_title = 2131886310;
        public static int sync_header = 2131886315;
        public static int sync_title = 2131886316;
        public static int title_activity_settings = 2131886317;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_RTK = 2131951735;
        public static int Base_Theme_RtkSdkTest = 2131951736;
        public static int DialogTheme = 2131951912;
        public static int MaterialButtonIconOnlyOutlined = 2131951933;
        public static int Theme_RTK = 2131952348;
        public static int TransparentActiveIndicator = 2131952469;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {
        }
    }
}
