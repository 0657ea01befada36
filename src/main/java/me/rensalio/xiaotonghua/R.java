package me.rensalio.xiaotonghua;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int coral = 0x7f020004;
        public static int cream = 0x7f020005;
        public static int ic_launcher_background = 0x7f020006;
        public static int teal = 0x7f020009;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
        public static int xiaoan = 0x7f040014;
    }

    public static final class font {
        private font() {}
        public static int zcool_kuaile = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class raw {
        private raw() {}
        public static int xiaoan_system_prompt = 0x7f0a0000;
        public static int xiaoan_system_prompt_open = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
        public static int bailian_key = 0x7f0b0004;
        public static int bailian_key_help = 0x7f0b0005;
        public static int call_failed = 0x7f0b0006;
        public static int call_failed_retry = 0x7f0b0007;
        public static int call_xiaoan = 0x7f0b000f;
        public static int daily_limit = 0x7f0b0019;
        public static int daily_limit_hint = 0x7f0b001a;
        public static int daily_limit_minus = 0x7f0b001b;
        public static int daily_limit_minutes = 0x7f0b001c;
        public static int daily_limit_plus = 0x7f0b001d;
        public static int daily_limit_title = 0x7f0b001f;
        public static int deepseek_base = 0x7f0b0020;
        public static int deepseek_key = 0x7f0b0021;
        public static int deepseek_key_help = 0x7f0b0022;
        public static int deepseek_model = 0x7f0b0023;
        public static int deepseek_model_help = 0x7f0b0024;
        // 测试按钮
        public static int test_voice = 0x7f0b00d7;
        public static int test_voice_playing = 0x7f0b00da;
        public static int test_voice_done = 0x7f0b00d8;
        public static int test_voice_failed = 0x7f0b00d9;
        public static int test_voice_stub_hint = 0x7f0b00db;
        public static int got_it = 0x7f0b0028;
        // 连接屏
        public static int connecting_title = 0x7f0b0018;
        public static int connecting_subtitle = 0x7f0b0017;
        public static int connecting_cancel = 0x7f0b0016;
        public static int hangup = 0x7f0b0029;
        public static int idle_memory_caption = 0x7f0b002a;
        public static int idle_memory_quote = 0x7f0b002b;
        public static int idle_subtitle = 0x7f0b002c;
        public static int idle_title = 0x7f0b002d;
        public static int incall_listening = 0x7f0b002f;
        public static int incall_quote = 0x7f0b0030;
        public static int incall_speaking_fallback = 0x7f0b0031;
        public static int incall_thinking = 0x7f0b0032;
        public static int text_chat_mode_hint = 0x7f0b00df;
        public static int remaining_today = 0x7f0b009d;
        public static int used_today = 0x7f0b00f8;
        // —— 记忆 / 家人 / 安全门 ——
        public static int mind_title = 0x7f0b0084;
        public static int mind_connected = 0x7f0b0082;
        public static int mind_connect = 0x7f0b0081;
        public static int mind_key_hint = 0x7f0b0083;
        public static int memory_section_title = 0x7f0b0080;
        public static int memory_section_intro = 0x7f0b007f;
        public static int memory_cleared = 0x7f0b0074;
        public static int memory_footer = 0x7f0b007b;
        public static int memory_add = 0x7f0b006d;
        public static int memory_add_label = 0x7f0b006e;
        public static int memory_apply_hint = 0x7f0b006f;
        public static int memory_auto_hint = 0x7f0b0070;
        public static int memory_blank = 0x7f0b0071;
        public static int memory_cancel = 0x7f0b0072;
        public static int memory_clear_brain = 0x7f0b0073;
        public static int memory_count = 0x7f0b0075;
        public static int memory_delete = 0x7f0b0076;
        public static int memory_distill_privacy_hint = 0x7f0b0077;
        public static int memory_edit = 0x7f0b0078;
        public static int memory_edit_label = 0x7f0b0079;
        public static int memory_empty = 0x7f0b007a;
        public static int memory_forget_all = 0x7f0b007c;
        public static int memory_full = 0x7f0b007d;
        public static int memory_save_fact = 0x7f0b007e;
        public static int parent_entry = 0x7f0b008f;
        public static int parent_settings_title = 0x7f0b0098;
        public static int parent_settings_intro = 0x7f0b0097;
        public static int voice_change = 0x7f0b00f9;
        public static int voice_connect = 0x7f0b00fa;
        public static int voice_connect_action = 0x7f0b00fb;
        public static int voice_connect_note = 0x7f0b00fc;
        public static int voice_connected = 0x7f0b00fd;
        public static int voice_key_hint = 0x7f0b00fe;
        public static int voice_not_connected = 0x7f0b0101;
        public static int parent_door_back = 0x7f0b0089;
        public static int parent_door_body = 0x7f0b008a;
        public static int parent_door_count = 0x7f0b008c;
        public static int parent_door_title = 0x7f0b008e;
        public static int parent_pin_title = 0x7f0b0095;
        public static int parent_pin_hint = 0x7f0b0094;
        public static int parent_pin_wrong = 0x7f0b0096;
        public static int new_pin = 0x7f0b0086;
        public static int pin_placeholder_note = 0x7f0b0099;
        public static int parent_lock_title = 0x7f0b0093;
        public static int parent_lock_body = 0x7f0b0090;
        public static int parent_lock_change = 0x7f0b0091;
        public static int parent_behind_title = 0x7f0b0088;
        public static int tablet_idle_title = 0x7f0b00bd;
        public static int tablet_memory_title = 0x7f0b00c8;
        public static int tablet_memory_body = 0x7f0b00c6;
        public static int tablet_memory_forget = 0x7f0b00c7;
        public static int tablet_lock_title = 0x7f0b00c5;
        public static int tablet_lock_body = 0x7f0b00c3;
        public static int tablet_lock_change = 0x7f0b00c4;
        public static int tablet_ears_title = 0x7f0b00ba;
        public static int tablet_ears_body = 0x7f0b00b7;
        public static int tablet_ears_on = 0x7f0b00b9;
        public static int tablet_ears_off = 0x7f0b00b8;
        public static int tablet_back_xiaoan = 0x7f0b00ab;
        public static int tablet_door_title = 0x7f0b00b6;
        public static int tablet_door_body = 0x7f0b00b3;
        public static int tablet_door_preview = 0x7f0b00b5;
        public static int tablet_door_hold = 0x7f0b00b4;
        public static int tablet_back_voice = 0x7f0b00aa;
        public static int tablet_behind_title = 0x7f0b00ad;
        public static int tablet_behind_sub = 0x7f0b00ac;
        public static int tablet_call = 0x7f0b00ae;
        public static int tablet_call_hint = 0x7f0b00af;
        public static int tablet_chip_dino = 0x7f0b00b0;
        public static int tablet_chip_sleep = 0x7f0b00b1;
        public static int tablet_chip_song = 0x7f0b00b2;
        public static int tablet_hangup = 0x7f0b00bb;
        public static int tablet_hello = 0x7f0b00bc;
        public static int tablet_in_call = 0x7f0b00be;
        public static int tablet_input_hint = 0x7f0b00bf;
        public static int tablet_limit_body = 0x7f0b00c0;
        public static int tablet_limit_title = 0x7f0b00c1;
        public static int tablet_listening_line = 0x7f0b00c2;
        public static int tablet_promise = 0x7f0b00c9;
        public static int tablet_remaining = 0x7f0b00ca;
        public static int tablet_still_call = 0x7f0b00cb;
        public static int tablet_still_call_hint = 0x7f0b00cc;
        public static int tablet_switch_text = 0x7f0b00cd;
        public static int tablet_timeup_chip = 0x7f0b00ce;
        public static int tablet_timeup_end = 0x7f0b00cf;
        public static int tablet_timeup_mid = 0x7f0b00d0;
        public static int tablet_timeup_ok = 0x7f0b00d1;
        public static int tablet_timeup_title = 0x7f0b00d2;
        public static int tablet_whisper = 0x7f0b00d3;
        public static int tablet_xiaoan_says = 0x7f0b00d4;
        public static int tablet_you_wrote = 0x7f0b00d5;
        public static int parent_door_circle_cd = 0x7f0b008b;
        public static int parent_door_hold = 0x7f0b008d;
        public static int back_to_kid = 0x7f0b0003;
        public static int parent_lock_stays = 0x7f0b0092;
        public static int promise_quote = 0x7f0b009a;
        // 儿童模式/每日时长上限
        public static int child_mode_title = 0x7f0b0013;
        public static int child_mode_body = 0x7f0b0010;
        public static int child_mode_on = 0x7f0b0012;
        public static int child_mode_off = 0x7f0b0011;
        public static int daily_limit_reached = 0x7f0b001e;
        public static int timeup_body = 0x7f0b00eb;
        public static int timeup_ok = 0x7f0b00ec;
        public static int timeup_title = 0x7f0b00ed;
        public static int save = 0x7f0b009e;
        public static int saved = 0x7f0b009f;
        public static int xiaoan_cd = 0x7f0b00ff;
        public static int update_available = 0x7f0b00f0;
        public static int update_check = 0x7f0b00f1;
        public static int update_checking = 0x7f0b00f2;
        public static int update_current = 0x7f0b00f3;
        public static int update_download = 0x7f0b00f4;
        public static int update_latest = 0x7f0b00f5;
        public static int update_notes_fallback = 0x7f0b00f6;
        public static int update_section_title = 0x7f0b00f7;
        public static int xiaoan_name = 0x7f0b0100;
        public static int asr_tts_bailian_note = 0x7f0b0002;

        // 模式选择
        public static int switch_to_text = 0x7f0b00a8;
        public static int switch_to_call = 0x7f0b00a7;
        public static int switch_mode_hint = 0x7f0b00a5;
        public static int text_chat_title = 0x7f0b00e7;
        public static int text_chat_placeholder = 0x7f0b00e0;
        public static int text_chat_send = 0x7f0b00e1;
        public static int text_chat_empty_hint = 0x7f0b00dc;
        public static int text_chat_xiaoan = 0x7f0b00e8;
        public static int text_chat_thinking = 0x7f0b00e6;
        public static int text_chat_speaking = 0x7f0b00e2;
        public static int text_chat_stuck = 0x7f0b00e5;
        public static int text_chat_leave = 0x7f0b00de;
        public static int text_chat_ended = 0x7f0b00dd;
        public static int text_chat_stop = 0x7f0b00e4;
        public static int text_chat_still_call = 0x7f0b00e3;
        public static int text_tts_on = 0x7f0b00ea;
        public static int text_tts_off = 0x7f0b00e9;
    }

    public static final class style {
        private style() {}
        public static int Theme_Xiaotonghua = 0x7f0c000a;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
    }
}
