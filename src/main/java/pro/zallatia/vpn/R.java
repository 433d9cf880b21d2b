package pro.zallatia.vpn;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int vpn_channel = 2131689639;
        public static int vpn_channel_description = 2131689640;
    }

    public static final class id {
        private id() {}
        public static int appRoot = 2131230808;
        public static int appHeader = 2131230807;
        public static int appContent = 2131230806;
        public static int connectionCard = 2131230848;
        public static int statusDot = 2131231204;
        public static int statusTitle = 2131231208;
        public static int statusDetail = 2131231203;
        public static int statusInfoContainer = 2131231205;
        public static int statusInfoPrimaryRow = 2131231206;
        public static int statusInfoSecondaryRow = 2131231207;
        public static int externalIpValue = 2131230913;
        public static int providerIpValue = 2131231088;
        public static int serverValue = 2131231142;
        public static int locationValue = 2131230968;
        public static int activeProtocolValue = 2131230795;
        public static int sessionValue = 2131231143;
        public static int connectButton = 2131230847;
        public static int reconnectSwitch = 2131231091;
        public static int headerActions = 2131230937;
        public static int promoButton = 2131231086;
        public static int settingsButton = 2131231144;
        public static int accountButton = 2131230769;
        public static int supportButtonContainer = 2131231215;
        public static int supportButton = 2131231214;
        public static int supportBadge = 2131231213;
        public static int accountBackButton = 2131230768;
        public static int accountProgress = 2131230773;
        public static int loginCard = 2131230971;
        public static int loginInputLayout = 2131230973;
        public static int loginEdit = 2131230972;
        public static int passwordInputLayout = 2131231074;
        public static int passwordEdit = 2131231073;
        public static int rememberCheck = 2131231103;
        public static int loginButton = 2131230970;
        public static int registerLink = 2131231097;
        public static int registerResult = 2131231102;
        public static int accountTariffValue = 2131230775;
        public static int accountNameValue = 2131230772;
        public static int accountSubscriptionValue = 2131230774;
        public static int accountUploadValue = 2131230776;
        public static int accountDownloadValue = 2131230771;
        public static int accountDevicesContainer = 2131230770;
        public static int switchAccountButton = 2131231216;
        public static int changePasswordButton = 2131230835;
        public static int serverSpinner = 2131231141;
        public static int trafficPanel = 2131231259;
        public static int uploadValue = 2131231278;
        public static int downloadValue = 2131230889;
        public static int updateCard = 2131231276;
        public static int updateText = 2131231277;
        public static int updateButton = 2131231275;
        public static int deviceUploadValue = 2131230878;
        public static int deviceDownloadValue = 2131230877;
        public static int betaTrafficPanelsOptions = 2131230822;
        public static int additionalInfoOptions = 2131230798;
        public static int registerEmailEdit = 2131231095;
        public static int registerEmailLayout = 2131231096;
        public static int registerNameEdit = 2131231098;
        public static int registerNameLayout = 2131231099;
        public static int registerPasswordEdit = 2131231100;
        public static int registerPasswordLayout = 2131231101;
        public static int registerConfirmationEdit = 2131231093;
        public static int registerConfirmationLayout = 2131231094;
        public static int backButton = 2131230817;
        public static int appsSummary = 2131230809;
        public static int selectAppsButton = 2131231136;
        public static int splitTunnelingOptions = 2131231187;
        public static int splitTunnelingSwitch = 2131231188;
        public static int allExceptRadio = 2131230802;
        public static int onlySelectedRadio = 2131231049;
        public static int protocolSpinner = 2131231087;
        public static int showCurrentSpeedPanelSwitch = 2131231148;
        public static int showTrafficPanelSwitch = 2131231157;
        public static int showAdditionalInfoSwitch = 2131231147;
        public static int showLocationCheck = 2131231152;
        public static int showActiveProtocolCheck = 2131231146;
        public static int showServerCheck = 2131231154;
        public static int showSessionTimeCheck = 2131231155;
        public static int showExternalIpCheck = 2131231150;
        public static int showProviderIpCheck = 2131231153;
        public static int domainsEdit = 2131230888;
        public static int dnsPrimaryEdit = 2131230886;
        public static int dnsSecondaryEdit = 2131230887;
        public static int logDnsRoutesSwitch = 2131230969;
        public static int sendDiagnosticsButton = 2131231140;
        public static int openVpnSettingsButton = 2131231050;
        public static int saveButton = 2131231115;
        public static int currentSpeedPanel = 2131230859;
        public static int currentSpeedTitle = 2131230860;
        public static int currentUploadSpeedValue = 2131230862;
        public static int currentUploadSpeedLabel = 2131230861;
        public static int currentDownloadSpeedValue = 2131230858;
        public static int currentDownloadSpeedLabel = 2131230857;
        public static int speedTestButton = 2131231167;
        public static int speedTestStart = 2131231178;
        public static int speedTestQuality = 2131231177;
        public static int speedTestGauge = 2131231176;
        public static int speedTestTimer = 2131231181;
        public static int speedTestStatus = 2131231179;
        public static int speedTestCurrentTitle = 2131231170;
        public static int speedTestCurrentDownloadLabel = 2131231169;
        public static int speedTestCurrentUploadLabel = 2131231172;
        public static int speedTestCurrentDownload = 2131231168;
        public static int speedTestCurrentUpload = 2131231171;
        public static int speedTestDownloadStable = 2131231174;
        public static int speedTestDownloadMaximum = 2131231173;
        public static int speedTestDownloadUnit = 2131231175;
        public static int speedTestUploadStable = 2131231184;
        public static int speedTestUploadMaximum = 2131231183;
        public static int speedTestUploadUnit = 2131231185;
        public static int speedTestTransferred = 2131231182;
        public static int speedTestStop = 2131231180;
        public static int themeToggleGroup = 2131231250;
        public static int themeLightButton = 2131231248;
        public static int themeDarkButton = 2131231247;
        public static int themeSystemButton = 2131231249;
        public static int routingModeGroup = 2131231111;
        public static int routingRulesEditor = 2131231113;
        public static int routingPresetInput = 2131231112;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int activity_account = 2131427356;
        public static int dialog_register = 2131427375;
        public static int dialog_speed_test_beta = 2131427376;
    }

    public static final class color {
        private color() {}
        public static int lime = 2131034212;
        public static int text = 2131034901;
        public static int connect_button_bg = 2131034159;
        public static int connect_button_text = 2131034160;
        public static int green = 2131034209;
        public static int red = 2131034887;
        public static int danger_button_bg = 2131034161;
        public static int danger_button_text = 2131034162;
        public static int navy_light = 2131034871;
        public static int line = 2131034213;
        public static int muted = 2131034869;
        public static int panel = 2131034877;
        public static int surface = 2131034894;
        public static int outlined_button_stroke = 2131034875;
        public static int outlined_button_text = 2131034876;
        public static int navy = 2131034870;
        public static int outlined_button_background = 2131034874;
        public static int panel_accent = 2131034878;
        public static int link = 2131034214;
        public static int update_stroke = 2131034913;
        public static int update_bg = 2131034910;
        public static int update_text = 2131034914;
        public static int update_button_text = 2131034912;
        public static int update_button_bg = 2131034911;
        public static int theme_toggle_stroke = 2131034905;
        public static int theme_toggle_selected_stroke = 2131034903;
        public static int theme_toggle_selected_text = 2131034904;
        public static int theme_toggle_text = 2131034906;
        public static int theme_toggle_unselected_text = 2131034907;
        public static int theme_toggle_background = 2131034902;
    }

    public static final class drawable {
        private drawable() {}
        public static int status_dot_on = 2131165420;
        public static int status_dot_off = 2131165419;
        public static int status_dot_error = 2131165418;
        public static int ic_back = 2131165320;
        public static int ic_settings = 2131165342;
        public static int support_badge = 2131165421;
        public static int ic_support = 2131165344;
        public static int ic_account = 2131165318;
        public static int ic_speed_test = 2131165343;
        public static int ic_device_generic = 2131165330;
        public static int ic_device_android = 2131165329;
        public static int ic_device_windows = 2131165332;
        public static int ic_device_linux = 2131165331;
    }

    public static final class xml {
        private xml() {}
        public static int update_file_paths = 2131886080;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZallaTia = 2131755561;
        public static int StatusCell = 2131755412;
        public static int SectionLabel = 2131755349;
        public static int TrafficCell = 2131755753;
        public static int Widget_ZallaTia_Button_Outlined = 2131755840;
    }
}
