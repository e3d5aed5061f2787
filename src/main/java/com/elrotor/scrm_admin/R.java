package com.elrotor.scrm_admin;

public final class R {
    private R() {}

    public static final class drawable {

        public static int ic_launcher = 0x7f070090;

        private drawable() {}
    }

    public static final class string {

        public static int act_approve = 0x7f0e001b;
        public static int act_assign = 0x7f0e001c;
        public static int act_audit = 0x7f0e001d;
        public static int act_company = 0x7f0e001e;
        public static int act_create = 0x7f0e001f;
        public static int act_edit = 0x7f0e0020;
        public static int act_export = 0x7f0e0021;
        public static int act_export_approve = 0x7f0e0022;
        public static int act_inspect = 0x7f0e0023;
        public static int act_integration = 0x7f0e0024;
        public static int act_issue = 0x7f0e0025;
        public static int act_join = 0x7f0e0026;
        public static int act_key = 0x7f0e0027;
        public static int act_manage = 0x7f0e0028;
        public static int act_merge = 0x7f0e0029;
        public static int act_message = 0x7f0e002a;
        public static int act_process = 0x7f0e002b;
        public static int act_publish = 0x7f0e002c;
        public static int act_redeem = 0x7f0e002d;
        public static int act_renew = 0x7f0e002e;
        public static int act_role = 0x7f0e002f;
        public static int act_scan = 0x7f0e0030;
        public static int act_send = 0x7f0e0031;
        public static int act_sensitive = 0x7f0e0032;
        public static int act_submit = 0x7f0e0033;
        public static int act_template = 0x7f0e0034;
        public static int act_test = 0x7f0e0035;
        public static int act_view = 0x7f0e0036;
        public static int act_view_phone = 0x7f0e0037;
        public static int action_back = 0x7f0e0038;
        public static int action_logout = 0x7f0e0039;
        public static int action_open_site = 0x7f0e003a;
        public static int action_refresh = 0x7f0e003b;
        public static int action_retry = 0x7f0e003c;

        public static int app_name = 0x7f0e003e;

        public static int login_captcha = 0x7f0e0059;
        public static int login_password = 0x7f0e005a;
        public static int login_refresh_captcha = 0x7f0e005b;
        public static int login_server = 0x7f0e005c;
        public static int login_server_hint = 0x7f0e005d;
        public static int login_submit = 0x7f0e005e;
        public static int login_subtitle = 0x7f0e005f;
        public static int login_title = 0x7f0e0060;
        public static int login_username = 0x7f0e0061;
        public static int me_role = 0x7f0e0088;
        public static int me_scope = 0x7f0e0089;
        public static int me_sec_account = 0x7f0e008a;
        public static int me_sec_display = 0x7f0e008b;
        public static int me_sec_more = 0x7f0e008c;
        public static int me_sec_perm = 0x7f0e008d;
        public static int me_sec_server = 0x7f0e008e;
        public static int me_sec_skin = 0x7f0e008f;
        public static int me_server = 0x7f0e0090;
        public static int me_theme = 0x7f0e0091;
        public static int me_theme_hint = 0x7f0e0092;
        public static int me_visible = 0x7f0e0093;
        public static int nav_actions_prefix = 0x7f0e00d2;
        public static int nav_head_desc = 0x7f0e00d3;
        public static int nav_hidden_count = 0x7f0e00d4;
        public static int nav_hidden_note = 0x7f0e00d5;
        public static int nav_hidden_sec = 0x7f0e00d6;
        public static int nav_menu_failed = 0x7f0e00d7;
        public static int nav_menu_failed_hint = 0x7f0e00d8;
        public static int nav_reason_plan = 0x7f0e00d9;
        public static int nav_reason_role = 0x7f0e00da;
        public static int nav_role_label = 0x7f0e00db;
        public static int nav_role_none = 0x7f0e00dc;
        public static int nav_scope_customer = 0x7f0e00dd;
        public static int nav_scope_label = 0x7f0e00de;
        public static int nav_scope_platform = 0x7f0e00df;
        public static int nav_scope_tenant = 0x7f0e00e0;
        public static int nav_sec_extra = 0x7f0e00e1;
        public static int nav_sec_platform = 0x7f0e00e2;
        public static int nav_sec_scrm = 0x7f0e00e3;
        public static int nav_title = 0x7f0e00e4;
        public static int nav_visible_count = 0x7f0e00e5;
        public static int ov_kpi_customers = 0x7f0e00e6;
        public static int ov_kpi_groups = 0x7f0e00e7;
        public static int ov_kpi_new = 0x7f0e00e8;
        public static int ov_kpi_sessions = 0x7f0e00e9;
        public static int ov_sec_kpi = 0x7f0e00ea;
        public static int ov_sec_quick = 0x7f0e00eb;
        public static int ov_sec_todo = 0x7f0e00ec;
        public static int ov_todo_none = 0x7f0e00ed;
        public static int ov_updated = 0x7f0e00ee;
        public static int seg_by_customer = 0x7f0e00f8;
        public static int seg_by_staff = 0x7f0e00f9;
        public static int site_open_failed = 0x7f0e00fc;
        public static int site_unavailable = 0x7f0e00fd;
        public static int skin_current = 0x7f0e00fe;
        public static int skin_current_badge = 0x7f0e00ff;
        public static int skin_flow_sec = 0x7f0e0100;
        public static int skin_hint = 0x7f0e0101;
        public static int skin_recommended = 0x7f0e0102;
        public static int skin_register_sec = 0x7f0e0103;
        public static int skin_saved_hint = 0x7f0e0104;
        public static int skin_saved_no = 0x7f0e0105;
        public static int skin_saved_yes = 0x7f0e0106;
        public static int skin_scene = 0x7f0e0107;
        public static int skin_scene_hint = 0x7f0e0108;
        public static int skin_scene_presets = 0x7f0e0109;
        public static int skin_search_count = 0x7f0e010a;
        public static int skin_search_empty = 0x7f0e010b;
        public static int skin_search_hint = 0x7f0e010c;
        public static int skin_settings_entry = 0x7f0e010d;
        public static int state_empty = 0x7f0e010e;
        public static int state_error = 0x7f0e010f;
        public static int state_loading = 0x7f0e0110;
        public static int tab_flow = 0x7f0e0112;
        public static int tab_mine = 0x7f0e0113;
        public static int tab_overview = 0x7f0e0114;
        public static int tab_platform = 0x7f0e0115;
        public static int tab_register = 0x7f0e0116;
        public static int tab_scrm = 0x7f0e0117;
        public static int tab_search = 0x7f0e0118;

        private string() {}
    }

    public static final class style {
        public static int AppDialogLight = 0x7f0f000c;
        public static int AppDialogDark = 0x7f0f000b;
        public static int Theme_DaziAdmin = 0x7f0f0223;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;

        private xml() {}
    }
}
