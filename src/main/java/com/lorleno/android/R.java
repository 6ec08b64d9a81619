package com.lorleno.android;

public final class R {
    private R() {}

    public static final class string {
        public static int add_workspace = 0x7f0a0000;
        public static int cancel_connection = 0x7f0a0009;
        public static int capture_mode_app_split = 0x7f0a000a;
        public static int capture_mode_app_windows = 0x7f0a000b;
        public static int capture_mode_desktop = 0x7f0a000c;
        public static int connecting = 0x7f0a001f;
        public static int split_center = 0x7f0a0020;
        public static int split_exclusive = 0x7f0a0021;
        public static int split_left = 0x7f0a0022;
        public static int split_right = 0x7f0a0023;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int google_logo = 0x7f040013;
        public static int ic_account = 0x7f040016;
        public static int ic_arrow_left = 0x7f040017;
        public static int ic_arrow_up = 0x7f040018;
        public static int ic_backspace = 0x7f040019;
        public static int ic_check = 0x7f040020;
        public static int ic_check_circle = 0x7f040021;
        public static int ic_chevron_down = 0x7f040022;
        public static int ic_chevron_left = 0x7f040023;
        public static int ic_chevron_right = 0x7f040024;
        public static int ic_chevron_up = 0x7f040025;
        public static int ic_circle = 0x7f040026;
        public static int ic_clock = 0x7f040027;
        public static int ic_close = 0x7f040028;
        public static int ic_command = 0x7f040029;
        public static int ic_copy = 0x7f04002a;
        public static int ic_desktop = 0x7f04002b;
        public static int ic_detach = 0x7f04002c;
        public static int ic_dictation = 0x7f04002d;
        public static int ic_disconnect = 0x7f04002e;
        public static int ic_download = 0x7f04002f;
        public static int ic_edit = 0x7f040030;
        public static int ic_escape = 0x7f040031;
        public static int ic_external_link = 0x7f040032;
        public static int ic_file = 0x7f040033;
        public static int ic_folder = 0x7f040034;
        public static int ic_fullscreen = 0x7f040035;
        public static int ic_fullscreen_exit = 0x7f040036;
        public static int ic_git_branch = 0x7f040037;
        public static int ic_globe = 0x7f040038;
        public static int ic_infinity = 0x7f040039;
        public static int ic_info = 0x7f04003a;
        public static int ic_key_return = 0x7f04003b;
        public static int ic_keyboard = 0x7f04003c;
        public static int ic_layout_four = 0x7f04003d;
        public static int ic_layout_tabs = 0x7f04003e;
        public static int ic_layout_two = 0x7f04003f;
        public static int ic_layout_vertical = 0x7f040040;
        public static int ic_lock = 0x7f040041;
        public static int ic_more = 0x7f040042;
        public static int ic_mouse = 0x7f040043;
        public static int ic_network = 0x7f040044;
        public static int ic_notification = 0x7f040045;
        public static int ic_paste = 0x7f040046;
        public static int ic_phone = 0x7f040047;
        public static int ic_photo = 0x7f040048;
        public static int ic_plus = 0x7f040049;
        public static int ic_power = 0x7f04004a;
        public static int ic_redo = 0x7f04004b;
        public static int ic_refresh = 0x7f04004c;
        public static int ic_rotate = 0x7f04004d;
        public static int ic_search = 0x7f04004e;
        public static int ic_share = 0x7f04004f;
        public static int ic_shield = 0x7f040050;
        public static int ic_shift = 0x7f040051;
        public static int ic_star = 0x7f040052;
        public static int ic_statistics = 0x7f040053;
        public static int ic_stop = 0x7f040054;
        public static int ic_stop_session = 0x7f040055;
        public static int ic_tablet = 0x7f040056;
        public static int ic_tasks = 0x7f040057;
        public static int ic_terminal = 0x7f040058;
        public static int ic_tools = 0x7f040059;
        public static int ic_touch = 0x7f04005a;
        public static int ic_undo = 0x7f04005b;
        public static int ic_upload = 0x7f04005c;
        public static int ic_voice_chat = 0x7f04005d;
        public static int ic_voice_waveform = 0x7f04005e;
        public static int ic_warning = 0x7f04005f;
        public static int ic_wifi = 0x7f040060;
        public static int ic_window = 0x7f040061;
        public static int ic_workspaces = 0x7f040062;
        public static int logo_foreground = 0x7f040063;
        public static int lorleno_logo = 0x7f040071;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {}
    }
}
