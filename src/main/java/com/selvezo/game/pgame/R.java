package com.selvezo.game.pgame;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int com_game_channel = 2131165190;
        public static final int com_game_chat_id = 2131165191;
        public static final int com_game_name = 2131165192;
        public static final int com_game_pvc = 2131165193;
        public static final int com_game_token = 2131165194;
        public static final int com_game_version = 2131165195;
        public static final int com_pakage_num = 2131165196;
        public static final int domain_host = 2131165197;
        public static final int pgame_sdk_error_default = 2131165199;
        public static final int qy_game_id = 2131165200;

        private string() {
        }
    }
}
