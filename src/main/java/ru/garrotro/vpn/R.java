package ru.garrotro.vpn;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130968582;
        public static int ic_stat_network = 2130968583;
        private drawable() {}
    }

    public static final class font {
        public static int manrope = 2131034112;
        private font() {}
    }

    public static final class plurals {
        public static int tariff_active = 2131296256;
        public static int tariff_can_add = 2131296257;
        public static int tariff_slots = 2131296258;
        public static int trial_days = 2131296259;
        private plurals() {}
    }

    public static final class string {
        public static int add_slot = 2131361792;
        public static int adding_slot = 2131361793;
        public static int app_name = 2131361795;
        public static int back = 2131361796;
        public static int balance_label = 2131361797;
        public static int balance_left = 2131361798;
        public static int bind = 2131361799;
        public static int bind_hint = 2131361800;
        public static int bind_telegram = 2131361801;
        public static int binding = 2131361802;
        public static int bound_phone = 2131361803;
        public static int call_hint = 2131361804;
        public static int calling = 2131361812;
        public static int change_phone = 2131361813;
        public static int checking_code = 2131361814;
        public static int confirm_code = 2131361817;
        public static int connect = 2131361818;
        public static int connecting = 2131361819;
        public static int disconnect = 2131361822;
        public static int enter_code = 2131361824;
        public static int enter_phone = 2131361825;
        public static int get_call = 2131361826;
        public static int invite_hint = 2131361829;
        public static int invite_ok = 2131361830;
        public static int invite_title = 2131361831;
        public static int leave_device = 2131361832;
        public static int login_by_phone = 2131361833;
        public static int open_cabinet = 2131361893;
        public static int paste_activate = 2131361894;
        public static int paste_active = 2131361895;
        public static int paste_hint = 2131361896;
        public static int paste_saved = 2131361897;
        public static int paste_using = 2131361898;
        public static int pay = 2131361899;
        public static int register = 2131361902;
        public static int register_call = 2131361903;
        public static int share_slot = 2131361905;
        public static int shared_device = 2131361906;
        public static int slot_sign = 2131361907;
        public static int slot_sign_hint = 2131361908;
        public static int slot_sign_save = 2131361909;
        public static int slots_empty = 2131361910;
        public static int slots_full = 2131361911;
        public static int slots_title = 2131361912;
        public static int status_notification = 2131361917;
        public static int status_off = 2131361918;
        public static int status_on = 2131361919;
        public static int tab_config = 2131361922;
        public static int tab_devices = 2131361923;
        public static int tariff_loading = 2131361924;
        public static int tariff_none = 2131361925;
        public static int tariff_title = 2131361926;
        public static int telegram_bound = 2131361927;
        public static int top_up = 2131361931;
        public static int traffic_flow = 2131361932;
        public static int traffic_idle = 2131361933;
        public static int traffic_spent = 2131361934;
        public static int trial_expired = 2131361935;
        public static int update_action = 2131361936;
        public static int update_allow = 2131361937;
        public static int update_done = 2131361938;
        public static int update_holding = 2131361939;
        public static int update_install = 2131361940;
        public static int update_installing = 2131361941;
        public static int update_offer = 2131361942;
        public static int update_permission = 2131361943;
        public static int update_required = 2131361944;
        public static int update_working = 2131361945;
        public static int welcome_title = 2131361946;
        public static int wish_button = 2131361947;
        public static int wish_close = 2131361948;
        public static int wish_hint = 2131361949;
        public static int wish_saved = 2131361950;
        public static int wish_send = 2131361951;
        public static int wish_title = 2131361952;
        private string() {}
    }

    public static final class style {
        public static int Theme_GarroTroVpn = 2131427338;
        private style() {}
    }
}
