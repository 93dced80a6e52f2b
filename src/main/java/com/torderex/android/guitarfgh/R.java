package com.torderex.android.guitarfgh;

public final class R {
    public static final class array {
        public static final int pref_strum_speed_options=0x7f050000;
        public static final int pref_strum_speed_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_depressed=0x7f020000;
        public static final int button_normal=0x7f020001;
        public static final int button_selected=0x7f020002;
        public static final int check=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int launch_bg=0x7f020005;
        public static final int loud_soft_over=0x7f020006;
        public static final int menu_guitars=0x7f020007;
        public static final int menu_songs=0x7f020008;
        public static final int next_prog_down=0x7f020009;
        public static final int next_prog_up=0x7f02000a;
        public static final int pick=0x7f02000b;
        public static final int prog_bg=0x7f02000c;
        public static final int strum_bg=0x7f02000d;
        public static final int vtoggle_down=0x7f02000e;
        public static final int vtoggle_up=0x7f02000f;
    }
    public static final class id {
        public static final int app_name=0x7f070010;
        public static final int app_version=0x7f070011;
        public static final int cancel=0x7f07001b;
        public static final int chart=0x7f070005;
        public static final int check=0x7f070028;
        public static final int chord=0x7f070006;
        public static final int contributor=0x7f070023;
        public static final int desc=0x7f07001e;
        public static final int desc_input=0x7f070016;
        public static final int description=0x7f070022;
        public static final int description_label=0x7f070021;
        public static final int done=0x7f070004;
        public static final int email_input=0x7f07001c;
        public static final int expires=0x7f070001;
        public static final int file_name=0x7f070020;
        public static final int file_name_input=0x7f070018;
        public static final int genre=0x7f07001f;
        public static final int genre_input=0x7f070017;
        public static final int help=0x7f07000f;
        public static final int info=0x7f070002;
        public static final int launch_button_chord_browser=0x7f070013;
        public static final int launch_button_help=0x7f070014;
        public static final int launch_button_play_song=0x7f070012;
        public static final int location=0x7f070026;
        public static final int location_input=0x7f070019;
        public static final int message=0x7f070009;
        public static final int name=0x7f07001d;
        public static final int name_input=0x7f070015;
        public static final int next_prog=0x7f07000d;
        public static final int ok=0x7f07001a;
        public static final int play=0x7f070003;
        public static final int prog=0x7f07000e;
        public static final int root=0x7f070007;
        public static final int strum=0x7f07000a;
        public static final int title=0x7f070027;
        public static final int toggle=0x7f07000c;
        public static final int type=0x7f070008;
        public static final int updated=0x7f070025;
        public static final int updated_label=0x7f070024;
        public static final int version=0x7f070000;
        public static final int volume=0x7f07000b;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int chord_browser=0x7f030001;
        public static final int first_time_dialog=0x7f030002;
        public static final int guitar=0x7f030003;
        public static final int guitar_list_item=0x7f030004;
        public static final int help=0x7f030005;
        public static final int launch=0x7f030006;
        public static final int save_song=0x7f030007;
        public static final int share_song=0x7f030008;
        public static final int song_info=0x7f030009;
        public static final int song_list_item=0x7f03000a;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
