package com.evrovik;

public final class R {
    public static final class array {
        public static final int calibrate_entries=0x7f060000;
        public static final int calibrate_values=0x7f060001;
        public static final int graphics_quality_entries=0x7f060002;
        public static final int graphics_quality_values=0x7f060003;
        public static final int position_entries=0x7f060006;
        public static final int position_values=0x7f060007;
        public static final int style_entries=0x7f060004;
        public static final int style_values=0x7f060005;
        public static final int zoom_entries=0x7f060008;
        public static final int zoom_values=0x7f060009;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class raw {
        public static final int loading=0x7f040000;
        public static final int luminor=0x7f040001;
        public static final int patek=0x7f040002;
        public static final int porsche=0x7f040003;
        public static final int submariner=0x7f040004;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int background_color_decription=0x7f05001d;
        public static final int background_color_title=0x7f05001c;
        public static final int calibrate_ack=0x7f05000e;
        public static final int calibrate_description=0x7f05000d;
        public static final int calibrate_dialog=0x7f05000f;
        public static final int calibrate_summary=0x7f05000c;
        public static final int calibrate_title=0x7f05000b;
        public static final int camera_category=0x7f050005;
        public static final int description=0x7f050001;
        public static final int display_meca_summary=0x7f05000a;
        public static final int display_meca_title=0x7f050009;
        public static final int display_rotor_summary=0x7f050008;
        public static final int display_rotor_title=0x7f050007;
        public static final int full_version=0x7f05001e;
        public static final int full_version_decription=0x7f050020;
        public static final int full_version_title=0x7f05001f;
        public static final int graphics_quality_dialog=0x7f050012;
        public static final int graphics_quality_summary=0x7f050011;
        public static final int graphics_quality_title=0x7f050010;
        public static final int livewallpaper_settings=0x7f050002;
        public static final int performance_category=0x7f050003;
        public static final int position_dialog=0x7f050018;
        public static final int position_summary=0x7f050017;
        public static final int position_title=0x7f050016;
        public static final int settings_category=0x7f050006;
        public static final int style_category=0x7f050004;
        public static final int style_dialog=0x7f050015;
        public static final int style_summary=0x7f050014;
        public static final int style_title=0x7f050013;
        public static final int zoom_dialog=0x7f05001b;
        public static final int zoom_summary=0x7f05001a;
        public static final int zoom_title=0x7f050019;
    }
    public static final class xml {
        public static final int attrs=0x7f030000;
        public static final int swisswatchsettings=0x7f030001;
        public static final int wallpaper=0x7f030002;
    }
}
