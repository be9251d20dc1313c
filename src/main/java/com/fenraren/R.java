package com.fenraren;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int border_bottom=0x7f040006;
        public static final int border_middle=0x7f040005;
        public static final int border_top=0x7f040004;
        public static final int dark_background=0x7f040000;
        public static final int go_gradient_bottom=0x7f04000b;
        public static final int go_gradient_top=0x7f04000a;
        public static final int history_gradient_bottom=0x7f04000d;
        public static final int history_gradient_top=0x7f04000c;
        public static final int light_background=0x7f040001;
        public static final int link_gray=0x7f040008;
        public static final int textbox_background_dark=0x7f040002;
        public static final int textbox_background_light=0x7f040003;
        public static final int timer_blue=0x7f040007;
        public static final int warning_red=0x7f040009;
    }
    public static final class dimen {
        public static final int text_size_medium=0x7f050001;
        public static final int title_height=0x7f050000;
    }
    public static final class drawable {
        public static final int account_button_normal=0x7f020000;
        public static final int account_button_pressed=0x7f020001;
        public static final int account_button_selector=0x7f020002;
        public static final int arrow=0x7f020003;
        public static final int black_mesh=0x7f020004;
        public static final int btn_bg_pressed=0x7f020005;
        public static final int btn_bg_selected=0x7f020006;
        public static final int edittext_container_gradient=0x7f020007;
        public static final int getshort_logo=0x7f020008;
        public static final int go_button_gradient=0x7f020009;
        public static final int go_button_normal=0x7f02000a;
        public static final int go_button_pressed=0x7f02000b;
        public static final int go_button_selector=0x7f02000c;
        public static final int googl_logo=0x7f02000d;
        public static final int history_button_gradient=0x7f02000e;
        public static final int history_button_normal=0x7f02000f;
        public static final int history_button_pressed=0x7f020010;
        public static final int history_button_selector=0x7f020011;
        public static final int ic_in_process0=0x7f020012;
        public static final int ic_in_process1=0x7f020013;
        public static final int ic_in_process2=0x7f020014;
        public static final int ic_notification_failure=0x7f020015;
        public static final int ic_notification_success=0x7f020016;
        public static final int ic_processing_anim=0x7f020017;
        public static final int icon=0x7f020018;
        public static final int icon_boundless=0x7f020019;
        public static final int mesh_tiled=0x7f02001a;
        public static final int qf_logo_focused=0x7f02001b;
        public static final int qf_logo_large=0x7f02001c;
        public static final int qf_logo_normal=0x7f02001d;
        public static final int qf_logo_pressed=0x7f02001e;
        public static final int qf_selector_honeycomb=0x7f02001f;
        public static final int quantic_fox_selector=0x7f020020;
        public static final int title_button=0x7f020021;
        public static final int tutorial=0x7f020022;
    }
    public static final class id {
        public static final int fragment_browser=0x7f060010;
        public static final int fragment_browser_loadingbar=0x7f060013;
        public static final int fragment_browser_progressbar=0x7f060014;
        public static final int fragment_browser_tutorial=0x7f060011;
        public static final int fragment_browser_webview=0x7f060012;
        public static final int fragment_history=0x7f06000f;
        public static final int fragment_history_empty_view=0x7f060016;
        public static final int fragment_history_list=0x7f060015;
        public static final int fragment_history_progress=0x7f060017;
        public static final int fragment_home_action_button=0x7f060019;
        public static final int fragment_home_progressbar=0x7f06001a;
        public static final int fragment_home_result_url=0x7f06001b;
        public static final int fragment_home_timer=0x7f06001c;
        public static final int fragment_home_url=0x7f060018;
        public static final int fragment_main=0x7f06000e;
        public static final int history_empty_view=0x7f060003;
        public static final int history_list=0x7f060002;
        public static final int history_progress=0x7f060004;
        public static final int home_account_button=0x7f06000b;
        public static final int home_action_button=0x7f060006;
        public static final int home_frags=0x7f06000d;
        public static final int home_history_button=0x7f06000a;
        public static final int home_progressbar=0x7f060007;
        public static final int home_qf_button=0x7f06000c;
        public static final int home_result_url=0x7f060008;
        public static final int home_timer=0x7f060009;
        public static final int home_url=0x7f060005;
        public static final int list_item_history_long=0x7f06001e;
        public static final int list_item_history_preview=0x7f060020;
        public static final int list_item_history_short=0x7f06001d;
        public static final int list_item_history_status=0x7f06001f;
        public static final int menu_qf=0x7f060021;
        public static final int title_container=0x7f060000;
        public static final int title_text=0x7f060001;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_history=0x7f030001;
        public static final int activity_home=0x7f030002;
        public static final int activity_home_honeycomb=0x7f030003;
        public static final int fragment_browser=0x7f030004;
        public static final int fragment_history=0x7f030005;
        public static final int fragment_main=0x7f030006;
        public static final int history_item=0x7f030007;
        public static final int history_item_honeycomb=0x7f030008;
    }
    public static final class menu {
        public static final int home_menu=0x7f090000;
    }
    public static final class string {
        public static final int about_description=0x7f070008;
        public static final int about_link=0x7f070009;
        public static final int app_name=0x7f070000;
        public static final int history_anon=0x7f07000d;
        public static final int history_empty=0x7f07000c;
        public static final int history_header=0x7f07000a;
        public static final int history_subheader=0x7f07000b;
        public static final int home_action=0x7f070001;
        public static final int home_dialog_title=0x7f070006;
        public static final int home_expand=0x7f070003;
        public static final int home_history=0x7f070004;
        public static final int home_hint=0x7f070005;
        public static final int home_shorten=0x7f070002;
        public static final int menu_about=0x7f070007;
        public static final int notification_failure=0x7f070010;
        public static final int notification_shortening=0x7f07000e;
        public static final int notification_ticker_success=0x7f07000f;
    }
    public static final class style {
        public static final int ActionBar=0x7f080000;
        public static final int Theme=0x7f080001;
        public static final int Theme_GetShort=0x7f080002;
    }
}
