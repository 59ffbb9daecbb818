package ws.pomelo.libtasks;

public final class R {
    public static final class attr {
        public static final int adSize=2130771968;
        public static final int adUnitId=2130771969;
        public static final int cameraBearing=2130771971;
        public static final int cameraTargetLat=2130771972;
        public static final int cameraTargetLng=2130771973;
        public static final int cameraTilt=2130771974;
        public static final int cameraZoom=2130771975;
        public static final int mapType=2130771970;
        public static final int uiCompass=2130771976;
        public static final int uiRotateGestures=2130771977;
        public static final int uiScrollGestures=2130771978;
        public static final int uiTiltGestures=2130771979;
        public static final int uiZoomControls=2130771980;
        public static final int uiZoomGestures=2130771981;
        public static final int useViewLifecycle=2130771982;
        public static final int zOrderOnTop=2130771983;
    }
    public static final class color {
        public static final int common_action_bar_splitter=2131099657;
        public static final int common_signin_btn_dark_text_default=2131099648;
        public static final int common_signin_btn_dark_text_disabled=2131099650;
        public static final int common_signin_btn_dark_text_focused=2131099651;
        public static final int common_signin_btn_dark_text_pressed=2131099649;
        public static final int common_signin_btn_default_background=2131099656;
        public static final int common_signin_btn_light_text_default=2131099652;
        public static final int common_signin_btn_light_text_disabled=2131099654;
        public static final int common_signin_btn_light_text_focused=2131099655;
        public static final int common_signin_btn_light_text_pressed=2131099653;
        public static final int common_signin_btn_text_dark=2131099676;
        public static final int common_signin_btn_text_light=2131099677;
        public static final int title_background=2131099658;
        public static final int title_separator=2131099660;
        public static final int title_text=2131099659;
    }
    public static final class dimen {
        public static final int text_size_medium=2131361794;
        public static final int text_size_small=2131361793;
        public static final int title_height=2131361792;
    }
    public static final class drawable {
        public static final int btn_bg_pressed=2130837771;
        public static final int btn_bg_selected=2130837772;
        public static final int common_signin_btn_icon_dark=2130837825;
        public static final int common_signin_btn_icon_disabled_dark=2130837826;
        public static final int common_signin_btn_icon_disabled_focus_dark=2130837827;
        public static final int common_signin_btn_icon_disabled_focus_light=2130837828;
        public static final int common_signin_btn_icon_disabled_light=2130837829;
        public static final int common_signin_btn_icon_focus_dark=2130837830;
        public static final int common_signin_btn_icon_focus_light=2130837831;
        public static final int common_signin_btn_icon_light=2130837832;
        public static final int common_signin_btn_icon_normal_dark=2130837833;
        public static final int common_signin_btn_icon_normal_light=2130837834;
        public static final int common_signin_btn_icon_pressed_dark=2130837835;
        public static final int common_signin_btn_icon_pressed_light=2130837836;
        public static final int common_signin_btn_text_dark=2130837837;
        public static final int common_signin_btn_text_disabled_dark=2130837838;
        public static final int common_signin_btn_text_disabled_focus_dark=2130837839;
        public static final int common_signin_btn_text_disabled_focus_light=2130837840;
        public static final int common_signin_btn_text_disabled_light=2130837841;
        public static final int common_signin_btn_text_focus_dark=2130837842;
        public static final int common_signin_btn_text_focus_light=2130837843;
        public static final int common_signin_btn_text_light=2130837844;
        public static final int common_signin_btn_text_normal_dark=2130837845;
        public static final int common_signin_btn_text_normal_light=2130837846;
        public static final int common_signin_btn_text_pressed_dark=2130837847;
        public static final int common_signin_btn_text_pressed_light=2130837848;
        public static final int ic_launcher=2130837867;
        public static final int ic_mailboxes_accounts=2130837869;
        public static final int ic_menu_refresh=2130837870;
        public static final int ic_plusone_medium_off_client=2130837875;
        public static final int ic_plusone_small_off_client=2130837876;
        public static final int ic_plusone_standard_off_client=2130837877;
        public static final int ic_plusone_tall_off_client=2130837878;
        public static final int title_button=2130837995;
    }
    public static final class id {
        public static final int hybrid=2131165188;
        public static final int imageView1=2131165245;
        public static final int list=2131165247;
        public static final int menu_accounts=2131165354;
        public static final int menu_refresh=2131165355;
        public static final int none=2131165184;
        public static final int normal=2131165185;
        public static final int satellite=2131165186;
        public static final int terrain=2131165187;
        public static final int title_refresh_progress=2131165246;
    }
    public static final class integer {
        public static final int google_play_services_version=2131296256;
    }
    public static final class layout {
        public static final int calendarlist=2130903061;
    }
    public static final class menu {
        public static final int main_menu=2131623936;
    }
    public static final class string {
        public static final int accounts=2131230747;
        public static final int app_name=2131230746;
        public static final int auth_client_needs_enabling_title=2131230741;
        public static final int auth_client_needs_installation_title=2131230742;
        public static final int auth_client_needs_update_title=2131230743;
        public static final int auth_client_play_services_err_notification_msg=2131230744;
        public static final int auth_client_requested_by_msg=2131230745;
        public static final int auth_client_using_bad_version_title=2131230740;
        public static final int common_google_play_services_enable_button=2131230726;
        public static final int common_google_play_services_enable_text=2131230725;
        public static final int common_google_play_services_enable_title=2131230724;
        public static final int common_google_play_services_install_button=2131230723;
        public static final int common_google_play_services_install_text_phone=2131230721;
        public static final int common_google_play_services_install_text_tablet=2131230722;
        public static final int common_google_play_services_install_title=2131230720;
        public static final int common_google_play_services_invalid_account_text=2131230732;
        public static final int common_google_play_services_invalid_account_title=2131230731;
        public static final int common_google_play_services_network_error_text=2131230730;
        public static final int common_google_play_services_network_error_title=2131230729;
        public static final int common_google_play_services_unknown_issue=2131230733;
        public static final int common_google_play_services_unsupported_date_text=2131230736;
        public static final int common_google_play_services_unsupported_text=2131230735;
        public static final int common_google_play_services_unsupported_title=2131230734;
        public static final int common_google_play_services_update_button=2131230737;
        public static final int common_google_play_services_update_text=2131230728;
        public static final int common_google_play_services_update_title=2131230727;
        public static final int common_signin_button_text=2131230738;
        public static final int common_signin_button_text_long=2131230739;
        public static final int error=2131230751;
        public static final int error_format=2131230752;
        public static final int icon_desc=2131230748;
        public static final int refresh=2131230750;
        public static final int title_separator_desc=2131230749;
    }
    public static final class style {
        public static final int ListItem=2131427341;
        public static final int NoteContent=2131427339;
        public static final int NoteCreate=2131427338;
        public static final int NoteTime=2131427340;
        public static final int SessionSubtitle=2131427337;
        public static final int SessionTitle=2131427336;
        public static final int TextBody=2131427344;
        public static final int TextHeader=2131427342;
        public static final int TextHeaderTwo=2131427343;
        public static final int Theme=2131427328;
        public static final int TitleBar=2131427329;
        public static final int TitleBarAction=2131427330;
        public static final int TitleBarLogo=2131427333;
        public static final int TitleBarProgressIndicator=2131427331;
        public static final int TitleBarSeparator=2131427332;
        public static final int TitleBarSpring=2131427334;
        public static final int TitleBarText=2131427335;
    }
    public static final class styleable {
        public static final int[] AdsAttrs={
            2130771968, 2130771969
        };
        public static final int AdsAttrs_adSize=0;
        public static final int AdsAttrs_adUnitId=1;
        public static final int[] MapAttrs={
            2130771970, 2130771971, 2130771972, 2130771973,
            2130771974, 2130771975, 2130771976, 2130771977,
            2130771978, 2130771979, 2130771980, 2130771981,
            2130771982, 2130771983
        };
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_uiCompass=6;
        public static final int MapAttrs_uiRotateGestures=7;
        public static final int MapAttrs_uiScrollGestures=8;
        public static final int MapAttrs_uiTiltGestures=9;
        public static final int MapAttrs_uiZoomControls=10;
        public static final int MapAttrs_uiZoomGestures=11;
        public static final int MapAttrs_useViewLifecycle=12;
        public static final int MapAttrs_zOrderOnTop=13;
    }
}
