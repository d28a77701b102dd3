package com.java.homerosoftware;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131099681;
        public static int loader_color = 2131099763;
        public static int purple_200 = 2131100429;
        public static int purple_500 = 2131100430;
        public static int purple_700 = 2131100431;
        public static int teal_200 = 2131100444;
        public static int teal_700 = 2131100445;
        public static int white = 2131100448;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_topbar_blur = 2131230842;
        public static int circle_solid_background = 2131230851;
        public static int dialog_background = 2131230876;
        public static int focus_black_border = 2131230956;
        public static int focusable_item_background = 2131230957;
        public static int focused_button_border = 2131230958;
        public static int ic_audio = 2131230962;
        public static int ic_cast = 2131230969;
        public static int ic_close = 2131230972;
        public static int ic_forward_button = 2131230973;
        public static int ic_launcher_background = 2131230975;
        public static int ic_launcher_foreground = 2131230976;
        public static int ic_pause_button = 2131230984;
        public static int ic_play_button = 2131230985;
        public static int ic_quality_button = 2131230986;
        public static int ic_resize = 2131230987;
        public static int ic_rewind_button = 2131230988;
        public static int logo_cinemax = 2131230991;
        public static int splash_background = 2131231064;
    }
    public static final class id {
        private id() {}
        public static int audio_button = 2131361878;
        public static int audio_button_container = 2131361879;
        public static int buttons_container = 2131361896;
        public static int cast_button = 2131361902;
        public static int cast_button_container = 2131361903;
        public static int center_controls_container = 2131361907;
        public static int close_button = 2131361921;
        public static int close_button_container = 2131361922;
        public static int controls_container = 2131361933;
        public static int exo_custom_controller = 2131362000;
        public static int exo_duration = 2131362001;
        public static int exo_loading = 2131362009;
        public static int exo_position = 2131362021;
        public static int exo_progress = 2131362023;
        public static int forward_button = 2131362058;
        public static int forward_container = 2131362059;
        public static int loader = 2131362107;
        public static int logo = 2131362108;
        public static int main_container = 2131362110;
        public static int noConnectionMessage = 2131362182;
        public static int play_pause_button = 2131362224;
        public static int play_pause_button_container = 2131362225;
        public static int playerView = 2131362226;
        public static int quality_button = 2131362233;
        public static int quality_button_container = 2131362234;
        public static int resize_button = 2131362239;
        public static int resize_button_container = 2131362240;
        public static int rewind_button = 2131362242;
        public static int rewind_container = 2131362243;
        public static int splash_content = 2131362291;
        public static int time_bar_container = 2131362347;
        public static int top_bar_overlay = 2131362354;
        public static int videoContainer = 2131362373;
        public static int webView = 2131362383;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        public static int blocked_device = 2131558430;
        public static int exo_custom_controller = 2131558447;
        public static int splash_screen = 2131558530;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131886109;
        public static int audio = 2131886111;
        public static int cast = 2131886125;
        public static int close = 2131886130;
        public static int forward = 2131886207;
        public static int play_pause = 2131886316;
        public static int quality = 2131886317;
        public static int resize = 2131886318;
        public static int rewind = 2131886319;
        public static int seconds_30 = 2131886324;
        public static int time_zero = 2131886328;
    }
    public static final class style {
        private style() {}
        public static int AlertDialogDarkTheme = 2131951618;
        public static int AppTheme = 2131951628;
        public static int DialogButtonDark = 2131951908;
        public static int FocusableButton = 2131951941;
        public static int FocusableIcon = 2131951942;
        public static int FocusableText = 2131951943;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131952205;
        public static int Theme_App_Main = 2131952182;
        public static int Theme_App_Splash = 2131952183;
        public static int Theme_CineMax = 2131952207;
        public static int Theme_VideoFullScreenApp = 2131952291;
        public static int Theme_VideoFullScreenApp_Launch = 2131952292;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int gma_ad_services_config = 2132082690;
        public static int network_security_config = 2132082691;
    }
}
