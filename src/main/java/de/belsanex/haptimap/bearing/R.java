package de.belsanex.haptimap.bearing;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int SpalshScreen=0x7f070004;
        public static final int background1=0x7f070011;
        public static final int background2=0x7f070012;
        public static final int background3=0x7f070013;
        public static final int button=0x7f070002;
        public static final int c_black=0x7f070000;
        public static final int c_blue=0x7f070009;
        public static final int c_blueback=0x7f07000b;
        public static final int c_gold=0x7f07000a;
        public static final int c_gray=0x7f070008;
        public static final int c_orange=0x7f070005;
        public static final int c_tabhost=0x7f070007;
        public static final int c_transparent=0x7f070006;
        public static final int c_white=0x7f070001;
        public static final int foreground1=0x7f07000f;
        public static final int foreground2=0x7f070010;
        public static final int haptimap=0x7f070003;
        public static final int pinned_header_background=0x7f070016;
        public static final int session_foreground_past=0x7f070015;
        public static final int title_background=0x7f07000c;
        public static final int title_separator=0x7f070014;
        public static final int title_text=0x7f07000d;
        public static final int title_text_alt=0x7f07000e;
    }
    public static final class dimen {
        public static final int colorstrip_height=0x7f080000;
        public static final int now_playing_height=0x7f080002;
        public static final int text_size_large=0x7f080005;
        public static final int text_size_medium=0x7f080004;
        public static final int text_size_small=0x7f080003;
        public static final int title_height=0x7f080001;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020001;
        public static final int bearing_compass=0x7f020005;
        public static final int bearing_map=0x7f020006;
        public static final int bearing_sound=0x7f020007;
        public static final int bearing_vibrate=0x7f020008;
        public static final int center=0x7f020012;
        public static final int compass_needle=0x7f020014;
        public static final int compassbackground=0x7f020019;
        public static final int compassneedlehighlighted=0x7f02001a;
        public static final int compassrose=0x7f02001b;
        public static final int compassrose_white=0x7f02001c;
        public static final int destination=0x7f020022;
        public static final int direction_arrow=0x7f020023;
        public static final int geiger_background=0x7f020033;
        public static final int geiger_scale=0x7f020034;
        public static final int geiger_zeiger=0x7f020035;
        public static final int ic_menu_offline=0x7f02003e;
        public static final int icon=0x7f020045;
        public static final int info=0x7f020046;
        public static final int links_dark=0x7f02004a;
        public static final int links_light=0x7f02004b;
        public static final int logo=0x7f020055;
        public static final int marker_default=0x7f02005b;
        public static final int marker_default_focused_base=0x7f02005c;
        public static final int navto_small=0x7f020064;
        public static final int next=0x7f020065;
        public static final int previous=0x7f020076;
        public static final int rechts_dark=0x7f020077;
        public static final int rechts_light=0x7f020078;
        public static final int user_arrow=0x7f0200aa;
        public static final int zoom_in=0x7f0200b1;
        public static final int zoom_out=0x7f0200b2;
    }
    public static final class id {
        public static final int GeigerPointer=0x7f0a001e;
        public static final int compassBackground=0x7f0a0025;
        public static final int dashboard_bt_compass=0x7f0a0017;
        public static final int dashboard_bt_destination=0x7f0a0013;
        public static final int dashboard_bt_map=0x7f0a0014;
        public static final int dashboard_bt_sound=0x7f0a0016;
        public static final int dashboard_bt_vibration=0x7f0a0015;
        public static final int dashboard_main=0x7f0a0012;
        public static final int descText=0x7f0a000d;
        public static final int geigerBackground=0x7f0a001d;
        public static final int geigerLayout=0x7f0a0021;
        public static final int soundButton=0x7f0a0022;
        public static final int tactileCompass=0x7f0a0026;
        public static final int textview1=0x7f0a0024;
        public static final int vibrationButton=0x7f0a0023;
    }
    public static final class layout {
        public static final int dashboard=0x7f030004;
        public static final int hmtk_geiger_sound_layout=0x7f03000a;
        public static final int hmtk_geiger_vibrate_layout=0x7f03000b;
        public static final int hmtk_tabhost=0x7f03000c;
        public static final int hmtk_tactile_compass_layout=0x7f03000d;
    }
    public static final class raw {
        public static final int tap_2=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int hmtk_rotationListener_accuracy=0x7f09000b;
        public static final int hmtk_rotationListener_distance=0x7f09000a;
        public static final int hmtk_tabhost_compass=0x7f090008;
        public static final int hmtk_tabhost_map=0x7f090005;
        public static final int hmtk_tabhost_sound=0x7f090007;
        public static final int hmtk_tabhost_tap_compass=0x7f090004;
        public static final int hmtk_tabhost_tap_map=0x7f090001;
        public static final int hmtk_tabhost_tap_sound=0x7f090003;
        public static final int hmtk_tabhost_tap_vibration=0x7f090002;
        public static final int hmtk_tabhost_vibration=0x7f090006;
        public static final int hmtk_waiting_for_gps=0x7f090009;
    }
}
