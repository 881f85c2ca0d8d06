package org.libsdl.app;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int colorAccent=0x7f010000; public static int colorPrimary=0x7f010001; public static int colorPrimaryDark=0x7f010002; }
    public static final class drawable { private drawable() {} public static int banner=0x7f020000; public static int ic_github=0x7f020001; public static int ic_youtube=0x7f020002; public static int logo=0x7f020003; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher=0x7f030000; public static int ic_launcher_background=0x7f030001; public static int ic_launcher_foreground=0x7f030002; }
    public static final class string {
        private string() {}
        public static int about=0x7f040000; public static int about_license=0x7f040001; public static int about_licenses=0x7f040002; public static int about_pc_port=0x7f040003;
        public static int about_source=0x7f040004; public static int about_sub=0x7f040005; public static int app_name=0x7f040006; public static int aspect_43=0x7f040007;
        public static int aspect_87=0x7f040008; public static int cheevos=0x7f040009; public static int cheevos_about=0x7f04000a; public static int cheevos_desc=0x7f04000b;
        public static int cheevos_loading=0x7f04000c; public static int cheevos_login=0x7f04000d; public static int cheevos_login_desc=0x7f04000e; public static int cheevos_login_title=0x7f04000f;
        public static int cheevos_logout=0x7f040010; public static int cheevos_logout_ask=0x7f040011; public static int cheevos_logout_desc=0x7f040012; public static int cheevos_no_answer=0x7f040013;
        public static int cheevos_no_rom=0x7f040014; public static int cheevos_no_set=0x7f040015; public static int cheevos_note=0x7f040016; public static int cheevos_password=0x7f040017;
        public static int cheevos_progress=0x7f040018; public static int cheevos_retry=0x7f040019; public static int cheevos_sign_up=0x7f04001a; public static int cheevos_sign_up_desc=0x7f04001b;
        public static int cheevos_sub=0x7f04001c; public static int cheevos_title=0x7f04001d; public static int cheevos_user=0x7f04001e; public static int cheevos_user_line=0x7f04001f;
        public static int cheevos_welcome=0x7f040020; public static int console_md=0x7f040021; public static int controls=0x7f040022; public static int controls_combo=0x7f040023;
        public static int controls_desc=0x7f040024; public static int controls_press=0x7f040025; public static int controls_reset=0x7f040026; public static int controls_sub=0x7f040027;
        public static int credits_built_on=0x7f040028; public static int credits_built_on_title=0x7f040029; public static int credits_continue=0x7f04002a; public static int credits_md_built_on=0x7f04002b;
        public static int credits_md_notice=0x7f04002c; public static int credits_md_port=0x7f04002d; public static int credits_md_title=0x7f04002e; public static int credits_notice=0x7f04002f;
        public static int credits_port=0x7f040030; public static int credits_title=0x7f040031; public static int filter_scanlines=0x7f040032; public static int filter_sharp=0x7f040033;
        public static int filter_smooth=0x7f040034; public static int hint_back=0x7f040035; public static int hint_change=0x7f040036; public static int hint_game=0x7f040037;
        public static int hint_move=0x7f040038; public static int hint_select=0x7f040039; public static int home_missing=0x7f04003a; public static int home_missing_sub=0x7f04003b;
        public static int home_ready_sub=0x7f04003c; public static int import_dsp_not_needed=0x7f04003d; public static int import_found=0x7f04003e; public static int import_md_found=0x7f04003f;
        public static int import_no_picker=0x7f040040; public static int import_rom=0x7f040041; public static int import_sub=0x7f040042; public static int import_unknown=0x7f040043;
        public static int language_en=0x7f040044; public static int language_pt=0x7f040045; public static int layout_duplicate=0x7f040046; public static int layout_hide=0x7f040047;
        public static int layout_hint=0x7f040048; public static int layout_opacity=0x7f040049; public static int layout_open=0x7f04004a; public static int layout_open_desc=0x7f04004b;
        public static int layout_pick=0x7f04004c; public static int layout_remove=0x7f04004d; public static int layout_reset=0x7f04004e; public static int layout_save=0x7f04004f;
        public static int layout_show=0x7f040050; public static int layout_size=0x7f040051; public static int layout_title=0x7f040052; public static int link_github=0x7f040053;
        public static int link_youtube=0x7f040054; public static int made_by=0x7f040055; public static int menu_continue=0x7f040056; public static int menu_crash_report=0x7f040057;
        public static int menu_crash_report_saved=0x7f040058; public static int menu_locked_net=0x7f040059; public static int menu_locked_replay=0x7f04005a; public static int menu_more=0x7f04005b; public static int menu_quit=0x7f04005c;
        public static int menu_reset=0x7f04005d; public static int menu_resume=0x7f04005e; public static int menu_tab_options=0x7f04005f; public static int menu_title=0x7f040060; public static int net=0x7f040061; public static int net_cancel=0x7f040062;
        public static int net_connecting=0x7f040063; public static int net_desc=0x7f040064; public static int net_ended=0x7f040065; public static int net_err_address=0x7f040066;
        public static int net_err_drift=0x7f040067; public static int net_err_game=0x7f040068; public static int net_err_lost=0x7f040069; public static int net_err_no_answer=0x7f04006a;
        public static int net_err_port=0x7f04006b; public static int net_err_socket=0x7f04006c; public static int net_found=0x7f04006d; public static int net_host=0x7f04006e; public static int net_host_desc=0x7f04006f;
        public static int net_join=0x7f040070; public static int net_join_need=0x7f040071; public static int net_need_rom=0x7f040072; public static int net_none=0x7f040073; public static int net_short=0x7f040074;
        public static int net_sub=0x7f040075; public static int net_this_device=0x7f040076; public static int net_title_host=0x7f040077; public static int net_title_join=0x7f040078; public static int net_waiting=0x7f040079;
        public static int net_waiting_desc=0x7f04007a; public static int off=0x7f04007b; public static int ok=0x7f04007c; public static int on=0x7f04007d; public static int play=0x7f04007e;
        public static int play_sub=0x7f04007f; public static int pos_bottom=0x7f040080; public static int pos_top=0x7f040081; public static int roms=0x7f040082; public static int roms_sub=0x7f040083;
        public static int rumble_light=0x7f040084; public static int rumble_strong=0x7f040085; public static int section_assists=0x7f040086; public static int section_game=0x7f040087;
        public static int section_gameplay=0x7f040088; public static int section_pad=0x7f040089; public static int section_performance=0x7f04008a; public static int section_screen=0x7f04008b;
        public static int section_video=0x7f04008c; public static int setting_aspect=0x7f04008d; public static int setting_aspect_desc=0x7f04008e; public static int setting_autosave=0x7f04008f;
        public static int setting_autosave_desc=0x7f040090; public static int setting_blur=0x7f040091; public static int setting_blur_desc=0x7f040092; public static int setting_deadzone=0x7f040093;
        public static int setting_deadzone_desc=0x7f040094; public static int setting_filter=0x7f040095; public static int setting_filter_desc=0x7f040096; public static int setting_ghost=0x7f040097;
        public static int setting_ghost_desc=0x7f040098; public static int setting_highfps=0x7f040099; public static int setting_highfps_desc=0x7f04009a; public static int setting_integer=0x7f04009b;
        public static int setting_integer_desc=0x7f04009c; public static int setting_language=0x7f04009d; public static int setting_language_desc=0x7f04009e; public static int setting_laps=0x7f04009f;
        public static int setting_laps_desc=0x7f0400a0; public static int setting_map=0x7f0400a1; public static int setting_map_desc=0x7f0400a2; public static int setting_md_mix=0x7f0400a3;
        public static int setting_md_mix_desc=0x7f0400a4; public static int setting_md_music=0x7f0400a5; public static int setting_md_music_desc=0x7f0400a6; public static int setting_md_music_need_rom=0x7f0400a7;
        public static int setting_modern=0x7f0400a8; public static int setting_modern_desc=0x7f0400a9; public static int setting_music=0x7f0400aa; public static int setting_music_desc=0x7f0400ab;
        public static int setting_rear=0x7f0400ac; public static int setting_rear_desc=0x7f0400ad; public static int setting_rival=0x7f0400ae; public static int setting_rival_desc=0x7f0400af;
        public static int setting_rumble=0x7f0400b0; public static int setting_rumble_desc=0x7f0400b1; public static int setting_side=0x7f0400b2; public static int setting_side_desc=0x7f0400b3;
        public static int setting_smooth=0x7f0400b4; public static int setting_smooth_desc=0x7f0400b5; public static int setting_speed=0x7f0400b6; public static int setting_speed_desc=0x7f0400b7;
        public static int setting_touch=0x7f0400b8; public static int setting_touch_desc=0x7f0400b9; public static int setting_tv=0x7f0400ba; public static int setting_tv_desc=0x7f0400bb;
        public static int setting_view=0x7f0400bc; public static int setting_view_desc=0x7f0400bd; public static int setting_vsync=0x7f0400be; public static int setting_vsync_desc=0x7f0400bf;
        public static int setting_wide=0x7f0400c0; public static int setting_wide_desc=0x7f0400c1; public static int settings=0x7f0400c2; public static int settings_sub=0x7f0400c3;
        public static int snes_a=0x7f0400c4; public static int snes_b=0x7f0400c5; public static int snes_l=0x7f0400c6; public static int snes_r=0x7f0400c7; public static int snes_select=0x7f0400c8;
        public static int snes_start=0x7f0400c9; public static int snes_x=0x7f0400ca; public static int snes_y=0x7f0400cb; public static int status_missing=0x7f0400cc; public static int status_ready=0x7f0400cd;
        public static int tagline=0x7f0400ce; public static int touch_always=0x7f0400cf; public static int touch_auto=0x7f0400d0; public static int touch_never=0x7f0400d1;
        public static int update_available=0x7f0400d2; public static int update_downloading=0x7f0400d3; public static int update_failed=0x7f0400d4; public static int update_later=0x7f0400d5;
        public static int update_now=0x7f0400d6; public static int update_ready=0x7f0400d7; public static int update_whats_new=0x7f0400d8; public static int view_on=0x7f0400d9; public static int view_tall=0x7f0400da;
    }
    public static final class style { private style() {} public static int AppTheme=0x7f050000; public static int GameTheme=0x7f050001; }
}
