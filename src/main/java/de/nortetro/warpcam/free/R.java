package de.nortetro.warpcam.free;

public final class R {
    public static final class array {
        public static final int rotation_entries=0x7f080000;
        public static final int rotation_values=0x7f080001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int list_bg=0x7f060000;
    }
    public static final class drawable {
        public static final int arrow_btn_left=0x7f020000;
        public static final int arrow_btn_right=0x7f020001;
        public static final int arrow_left=0x7f020002;
        public static final int arrow_left_normal=0x7f020003;
        public static final int arrow_left_pressed=0x7f020004;
        public static final int arrow_right=0x7f020005;
        public static final int arrow_right_normal=0x7f020006;
        public static final int arrow_right_pressed=0x7f020007;
        public static final int cam_btn=0x7f020008;
        public static final int cam_btn_disabled=0x7f020009;
        public static final int cam_btn_normal=0x7f02000a;
        public static final int cam_btn_pressed=0x7f02000b;
        public static final int contact_btn=0x7f02000c;
        public static final int contact_normal=0x7f02000d;
        public static final int contact_pressed=0x7f02000e;
        public static final int effects_btn=0x7f02000f;
        public static final int effects_normal=0x7f020010;
        public static final int effects_pressed=0x7f020011;
        public static final int flash_auto_btn=0x7f020012;
        public static final int flash_auto_normal=0x7f020013;
        public static final int flash_auto_pressed=0x7f020014;
        public static final int flash_off_btn=0x7f020015;
        public static final int flash_off_normal=0x7f020016;
        public static final int flash_off_pressed=0x7f020017;
        public static final int flash_on_btn=0x7f020018;
        public static final int flash_on_normal=0x7f020019;
        public static final int flash_on_pressed=0x7f02001a;
        public static final int flash_torch_btn=0x7f02001b;
        public static final int flash_torch_normal=0x7f02001c;
        public static final int flash_torch_pressed=0x7f02001d;
        public static final int gallery_normal=0x7f02001e;
        public static final int gallery_pressed=0x7f02001f;
        public static final int icon=0x7f020020;
        public static final int icon_pro=0x7f020021;
        public static final int list_arrow=0x7f020022;
        public static final int list_arrow_normal=0x7f020023;
        public static final int list_arrow_pressed=0x7f020024;
        public static final int list_background=0x7f020025;
        public static final int preview_img=0x7f020026;
        public static final int preview_img_proc=0x7f020027;
        public static final int rotate_btn=0x7f020028;
        public static final int rotate_normal=0x7f020029;
        public static final int rotate_pressed=0x7f02002a;
        public static final int save_btn=0x7f02002b;
        public static final int save_disabled=0x7f02002c;
        public static final int save_normal=0x7f02002d;
        public static final int save_pressed=0x7f02002e;
        public static final int settings_btn=0x7f02002f;
        public static final int settings_normal=0x7f020030;
        public static final int settings_pressed=0x7f020031;
        public static final int share_btn=0x7f020032;
        public static final int share_normal=0x7f020033;
        public static final int share_pressed=0x7f020034;
        public static final int spacer=0x7f020035;
        public static final int switch_btn=0x7f020036;
        public static final int switch_normal=0x7f020037;
        public static final int switch_pressed=0x7f020038;
        public static final int watermark=0x7f020039;
    }
    public static final class id {
        public static final int cam_btn_rotate=0x7f090001;
        public static final int camera_button=0x7f090002;
        public static final int color_effect_list=0x7f090019;
        public static final int color_next1=0x7f09000d;
        public static final int color_next2=0x7f090013;
        public static final int color_prev1=0x7f09000c;
        public static final int color_prev2=0x7f090014;
        public static final int contact_btn_layout=0x7f090021;
        public static final int contact_button=0x7f090022;
        public static final int controls=0x7f090000;
        public static final int effects_btn_rotate=0x7f090009;
        public static final int effects_button=0x7f09000a;
        public static final int flash_btn_rotate=0x7f090005;
        public static final int flash_button=0x7f090006;
        public static final int pattern_effect_list=0x7f090018;
        public static final int pattern_landscape=0x7f09000b;
        public static final int pattern_next1=0x7f09000f;
        public static final int pattern_next2=0x7f090011;
        public static final int pattern_portrait=0x7f090010;
        public static final int pattern_prev1=0x7f09000e;
        public static final int pattern_prev2=0x7f090012;
        public static final int picture_view=0x7f09001a;
        public static final int progress_frame=0x7f090017;
        public static final int rotate_btn_layout=0x7f09001b;
        public static final int rotate_button=0x7f09001c;
        public static final int save_btn_layout=0x7f09001d;
        public static final int save_button=0x7f09001e;
        public static final int settings_btn_rotate=0x7f090007;
        public static final int settings_button=0x7f090008;
        public static final int share_btn_layout=0x7f09001f;
        public static final int share_button=0x7f090020;
        public static final int switch_btn_rotate=0x7f090003;
        public static final int switch_button=0x7f090004;
        public static final int webview=0x7f090023;
        public static final int zoom_bar=0x7f090016;
        public static final int zoom_bar_rotate=0x7f090015;
    }
    public static final class layout {
        public static final int controls=0x7f030000;
        public static final int effect_list_item=0x7f030001;
        public static final int effect_select=0x7f030002;
        public static final int picture_controls=0x7f030003;
        public static final int webview_layout=0x7f030004;
    }
    public static final class string {
        public static final int about_category=0x7f070011;
        public static final int app_name=0x7f070034;
        public static final int autosave_desc=0x7f07000e;
        public static final int autosave_title=0x7f07000d;
        public static final int back_camera_title=0x7f07002c;
        public static final int camera_error_text=0x7f07000a;
        public static final int camera_error_title=0x7f070009;
        public static final int camera_preferences=0x7f07002a;
        public static final int camera_preferences_desc=0x7f07002b;
        public static final int contact_photo_not_set=0x7f070007;
        public static final int contact_photo_set=0x7f070006;
        public static final int disable_shutter_sound=0x7f07000f;
        public static final int distortion_bugfix_desc=0x7f070033;
        public static final int distortion_bugfix_title=0x7f070032;
        public static final int error_saving_file=0x7f070004;
        public static final int feedback_email=0x7f070017;
        public static final int feedback_intent_title=0x7f070018;
        public static final int front_camera_title=0x7f07002d;
        public static final int getpro_disable_effects=0x7f070024;
        public static final int getpro_no=0x7f070023;
        public static final int getpro_pref_title=0x7f070025;
        public static final int getpro_pro_effect_text=0x7f07001c;
        public static final int getpro_text=0x7f07001d;
        public static final int getpro_title=0x7f07001b;
        public static final int getpro_yes=0x7f070022;
        public static final int help_title=0x7f070019;
        public static final int high_res_desc=0x7f07000c;
        public static final int mirror_desc=0x7f070031;
        public static final int mirror_title=0x7f070030;
        public static final int photo_saved=0x7f070008;
        public static final int post_review_summary=0x7f070013;
        public static final int post_review_title=0x7f070012;
        public static final int pro_url=0x7f070026;
        public static final int processing=0x7f070002;
        public static final int rotation_desc=0x7f07002f;
        public static final int rotation_title=0x7f07002e;
        public static final int sd_not_mounted=0x7f070003;
        public static final int select_color_effects_title=0x7f070027;
        public static final int select_effects_desc=0x7f070029;
        public static final int select_pattern_effects_title=0x7f070028;
        public static final int send_feedback_summary=0x7f070015;
        public static final int send_feedback_title=0x7f070014;
        public static final int settings_category=0x7f070010;
        public static final int share_title=0x7f070005;
        public static final int unexpected_error=0x7f07001a;
        public static final int use_high_res=0x7f07000b;
        public static final int version_title=0x7f070016;
        public static final int warpcam_url=0x7f070000;
        public static final int warpcam_watermark=0x7f070001;
        public static final int whatsnew_help=0x7f070021;
        public static final int whatsnew_ok=0x7f070020;
        public static final int whatsnew_text=0x7f07001f;
        public static final int whatsnew_title=0x7f07001e;
    }
    public static final class anim {
        public static final int rotate=0x7f040000;
    }
    public static final class xml {
        public static final int settings=0x7f050000;
    }
}
