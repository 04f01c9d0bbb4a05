package com.selvezo.game;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131165189;
        public static final int domain_host = 2131165197;
        public static final int FreeformWindowSize_maximize = 2131165186;
        public static final int FreeformWindowSize_phone = 2131165187;
        public static final int FreeformWindowOrientation_landscape = 2131165184;
        public static final int com_game_token = 2131165194;
        public static final int com_game_chat_id = 2131165191;
        public static final int game_view_content_description = 2131165198;
        public static final int FreeformWindowOrientation_portrait = 2131165185;
        public static final int com_game_channel = 2131165190;
        public static final int com_game_pvc = 2131165193;
        public static final int com_game_version = 2131165195;
        public static final int com_pakage_num = 2131165196;
        public static final int FreeformWindowSize_tablet = 2131165188;
        public static final int com_game_name = 2131165192;
        public static final int pgame_sdk_error_default = 2131165199;
        public static final int qy_game_id = 2131165200;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int BaseUnityTheme = 2131230722;
        public static final int UnityThemeSelector = 2131230723;
        public static final int UnityThemeSelector_Translucent = 2131230724;
        public static final int pgame_privacy_style = 2131230725;

        private style() {
        }
    }

    public static final class id {
        public static final int view_tree_on_back_pressed_dispatcher_owner = 2130968591;
        public static final int view_tree_saved_state_registry_owner = 2130968592;
        public static final int thinking_analytics_tag_view_id = 2130968584;
        public static final int thinking_analytics_tag_view_ignored = 2130968585;
        public static final int pgame_chat_ok = 2130968577;
        public static final int pgame_pri_disagree = 2130968580;
        public static final int pgame_chat_message = 2130968576;
        public static final int thinking_analytics_tag_view_fragment_name = 2130968583;
        public static final int thinking_analytics_tag_view_properties = 2130968587;
        public static final int view_tree_view_model_store_owner = 2130968593;
        public static final int unitySurfaceView = 2130968589;
        public static final int pgame_pri_agree = 2130968579;
        public static final int thinking_analytics_tag_view_value = 2130968588;
        public static final int view_tree_lifecycle_owner = 2130968590;
        public static final int pgame_pri_title = 2130968582;
        public static final int pgame_chat_title = 2130968578;
        public static final int thinking_analytics_tag_view_onclick_timestamp = 2130968586;
        public static final int pgame_pri_message = 2130968581;

        private id() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2130903040;
        public static final int pgame_privacy_border = 2130903041;
        public static final int pgame_privacy_btn = 2130903042;

        private drawable() {
        }
    }

    public static final class color {
        public static final int staticSplashScreenBackgroundColor = 2130771968;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130837504;

        private dimen() {
        }
    }

    public static final class layout {
        public static final int pgame_chat_show = 2131034112;
        public static final int pgame_privacy_show = 2131034113;

        private layout() {
        }
    }

    public static final class xml {
        public static final int appsflyer_data_extraction_rules = 2131296257;
        public static final int appsflyer_backup_rules = 2131296256;

        private xml() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 2131099648;

        private mipmap() {
        }
    }
}
