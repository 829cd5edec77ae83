package org.amnezia.awg;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int scale_down = 2130772012;

    public static int scale_up = 2130772013;
  }

  public static final class attr {
    private attr() {}

    public static int state_isDeleting = 2130969750;

    public static int state_isUp = 2130969751;

    public static int state_multiselected = 2130969754;
  }

  public static final class bool {
    private bool() {}

    public static int light_navigation_bar = 2131034118;

    public static int light_status_bar = 2131034119;
  }

  public static final class color {
    private color() {}

    public static int accent_green = 2131099673;

    public static int accent_primary = 2131099676;

    public static int accent_purple = 2131099677;

    public static int accent_red = 2131099678;

    public static int accent_secondary = 2131099679;

    public static int active_green = 2131099680;

    public static int background_card = 2131099683;

    public static int background_card_light = 2131099684;

    public static int background_main = 2131099687;

    public static int background_secondary = 2131099690;

    public static int border_primary = 2131099692;

    public static int border_secondary = 2131099693;

    public static int debug_tag_color = 2131099723;

    public static int error_tag_color = 2131099768;

    public static int ic_launcher_background = 2131099773;

    public static int inactive_red = 2131099774;

    public static int industrial_dark_grey = 2131099775;

    public static int industrial_grey = 2131099776;

    public static int info_tag_color = 2131099777;

    public static int md_theme_dark_background = 2131100548;

    public static int md_theme_dark_error = 2131100549;

    public static int md_theme_dark_errorContainer = 2131100550;

    public static int md_theme_dark_inverseOnSurface = 2131100551;

    public static int md_theme_dark_inversePrimary = 2131100552;

    public static int md_theme_dark_inverseSurface = 2131100553;

    public static int md_theme_dark_onBackground = 2131100554;

    public static int md_theme_dark_onError = 2131100555;

    public static int md_theme_dark_onErrorContainer = 2131100556;

    public static int md_theme_dark_onPrimary = 2131100557;

    public static int md_theme_dark_onPrimaryContainer = 2131100558;

    public static int md_theme_dark_onSecondary = 2131100559;

    public static int md_theme_dark_onSecondaryContainer = 2131100560;

    public static int md_theme_dark_onSurface = 2131100561;

    public static int md_theme_dark_onSurfaceVariant = 2131100562;

    public static int md_theme_dark_onTertiary = 2131100563;

    public static int md_theme_dark_onTertiaryContainer = 2131100564;

    public static int md_theme_dark_outline = 2131100565;

    public static int md_theme_dark_outlineVariant = 2131100566;

    public static int md_theme_dark_primary = 2131100567;

    public static int md_theme_dark_primaryContainer = 2131100568;

    public static int md_theme_dark_scrim = 2131100569;

    public static int md_theme_dark_secondary = 2131100570;

    public static int md_theme_dark_secondaryContainer = 2131100571;

    public static int md_theme_dark_shadow = 2131100572;

    public static int md_theme_dark_surface = 2131100573;

    public static int md_theme_dark_surfaceTint = 2131100574;

    public static int md_theme_dark_surfaceVariant = 2131100575;

    public static int md_theme_dark_tertiary = 2131100576;

    public static int md_theme_dark_tertiaryContainer = 2131100577;

    public static int md_theme_light_background = 2131100578;

    public static int md_theme_light_error = 2131100579;

    public static int md_theme_light_errorContainer = 2131100580;

    public static int md_theme_light_inverseOnSurface = 2131100581;

    public static int md_theme_light_inversePrimary = 2131100582;

    public static int md_theme_light_inverseSurface = 2131100583;

    public static int md_theme_light_onBackground = 2131100584;

    public static int md_theme_light_onError = 2131100585;

    public static int md_theme_light_onErrorContainer = 2131100586;

    public static int md_theme_light_onPrimary = 2131100587;

    public static int md_theme_light_onPrimaryContainer = 2131100588;

    public static int md_theme_light_onSecondary = 2131100589;

    public static int md_theme_light_onSecondaryContainer = 2131100590;

    public static int md_theme_light_onSurface = 2131100591;

    public static int md_theme_light_onSurfaceVariant = 2131100592;

    public static int md_theme_light_onTertiary = 2131100593;

    public static int md_theme_light_onTertiaryContainer = 2131100594;

    public static int md_theme_light_outline = 2131100595;

    public static int md_theme_light_outlineVariant = 2131100596;

    public static int md_theme_light_primary = 2131100597;

    public static int md_theme_light_primaryContainer = 2131100598;

    public static int md_theme_light_scrim = 2131100599;

    public static int md_theme_light_secondary = 2131100600;

    public static int md_theme_light_secondaryContainer = 2131100601;

    public static int md_theme_light_shadow = 2131100602;

    public static int md_theme_light_surface = 2131100603;

    public static int md_theme_light_surfaceTint = 2131100604;

    public static int md_theme_light_surfaceVariant = 2131100605;

    public static int md_theme_light_tertiary = 2131100606;

    public static int md_theme_light_tertiaryContainer = 2131100607;

    public static int seed = 2131100680;

    public static int selector_proto_fast_bg = 2131100681;

    public static int selector_proto_fast_stroke = 2131100682;

    public static int selector_proto_total_bg = 2131100683;

    public static int selector_proto_total_stroke = 2131100684;

    public static int selector_switch_thumb = 2131100685;

    public static int selector_switch_track = 2131100686;

    public static int selector_toggle_bg_tint = 2131100687;

    public static int selector_toggle_stroke = 2131100688;

    public static int selector_toggle_text = 2131100689;

    public static int server_button_bg = 2131100690;

    public static int text_muted = 2131100697;

    public static int text_primary = 2131100698;

    public static int text_secondary = 2131100699;

    public static int toolbar_bg = 2131100700;

    public static int tunnel_status_connected = 2131100703;

    public static int tunnel_status_connecting = 2131100704;

    public static int tunnel_status_disconnected = 2131100705;

    public static int tv_list_item_tint = 2131100706;

    public static int warning_tag_color = 2131100707;
  }

  public static final class dimen {
    private dimen() {}

    public static int bottom_sheet_icon_padding = 2131165266;

    public static int bottom_sheet_item_height = 2131165267;

    public static int bottom_sheet_top_padding = 2131165268;

    public static int fab_margin = 2131165335;

    public static int medium_margin = 2131166002;

    public static int normal_margin = 2131166200;

    public static int tunnel_list_placeholder_margin = 2131166231;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_btn_dark_active_fast = 2131230844;

    public static int bg_btn_dark_active_total = 2131230845;

    public static int bg_btn_dark_inactive = 2131230846;

    public static int bg_dialog_bordered = 2131230847;

    public static int bg_dialog_borderless = 2131230848;

    public static int bg_dialog_voucher_bordered = 2131230849;

    public static int bg_industrial_panel = 2131230850;

    public static int bg_info_pill = 2131230851;

    public static int bg_input_field = 2131230852;

    public static int bg_label_container = 2131230853;

    public static int bg_segment_checked = 2131230854;

    public static int bg_server_selector = 2131230855;

    public static int bg_server_selector_bordered = 2131230856;

    public static int bg_toggle_group = 2131230857;

    public static int breaker_off = 2131230858;

    public static int breaker_on = 2131230859;

    public static int breaker_selector = 2131230860;

    public static int censorship_dot = 2131230869;

    public static int dot_separator = 2131230894;

    public static int ic_action_add_white = 2131230899;

    public static int ic_action_delete = 2131230900;

    public static int ic_action_edit = 2131230901;

    public static int ic_action_generate = 2131230902;

    public static int ic_action_open = 2131230903;

    public static int ic_action_save = 2131230904;

    public static int ic_action_scan_qr_code = 2131230905;

    public static int ic_action_select_all = 2131230906;

    public static int ic_action_share_white = 2131230907;

    public static int ic_arrow_back = 2131230908;

    public static int ic_billing = 2131230911;

    public static int ic_chat_bubble = 2131230918;

    public static int ic_download = 2131230921;

    public static int ic_esim = 2131230922;

    public static int ic_flag_en = 2131230925;

    public static int ic_flag_ru = 2131230926;

    public static int ic_globe = 2131230927;

    public static int ic_icon = 2131230928;

    public static int ic_jitter = 2131230929;

    public static int ic_login_door = 2131230931;

    public static int ic_loss = 2131230932;

    public static int ic_ping = 2131230941;

    public static int ic_power = 2131230942;

    public static int ic_remote_desktop = 2131230943;

    public static int ic_settings = 2131230945;

    public static int ic_settings_gear = 2131230946;

    public static int ic_shield = 2131230947;

    public static int ic_support_agent = 2131230948;

    public static int ic_tile = 2131230949;

    public static int ic_upload = 2131230950;

    public static int ic_xgps = 2131230951;

    public static int ic_xt_logo = 2131230952;

    public static int list_item_background = 2131230953;

    public static int tv_logo_banner = 2131231031;

    public static int xt_logo = 2131231032;

    public static int xteleport_off = 2131231033;

    public static int xteleport_on = 2131231034;
  }

  public static final class id {
    private id() {}

    public static int add_peer_button = 2131296327;

    public static int addresses_label = 2131296328;

    public static int addresses_label_layout = 2131296329;

    public static int addresses_label_text = 2131296330;

    public static int addresses_text = 2131296331;

    public static int allowed_ips_label = 2131296339;

    public static int allowed_ips_label_layout = 2131296340;

    public static int allowed_ips_text = 2131296341;

    public static int amnezia_barrier = 2131296343;

    public static int app_icon = 2131296350;

    public static int app_list = 2131296351;

    public static int app_name = 2131296352;

    public static int applications_label = 2131296353;

    public static int applications_text = 2131296354;

    public static int auth_buttons_container = 2131296358;

    public static int background_view = 2131296366;

    public static int banner_logo = 2131296367;

    public static int bottom_nav_card = 2131296375;

    public static int bottom_nav_container = 2131296376;

    public static int bottom_nav_inner_layout = 2131296377;

    public static int breaker_container = 2131296382;

    public static int breaker_image_off = 2131296383;

    public static int breaker_image_on = 2131296384;

    public static int btnLangSelector = 2131296390;

    public static int btn_about_product = 2131296391;

    public static int btn_action = 2131296392;

    public static int btn_activate_voucher_dialog = 2131296393;

    public static int btn_app_settings = 2131296394;

    public static int btn_attach_screenshot = 2131296395;

    public static int btn_become_partner = 2131296396;

    public static int btn_become_reseller = 2131296397;

    public static int btn_biometric_login = 2131296398;

    public static int btn_buy = 2131296399;

    public static int btn_buy_browser = 2131296400;

    public static int btn_change_server_link = 2131296401;

    public static int btn_close = 2131296402;

    public static int btn_close_server_picker = 2131296403;

    public static int btn_dialog_activate = 2131296404;

    public static int btn_dialog_cancel = 2131296405;

    public static int btn_enable_xgps = 2131296406;

    public static int btn_exit_red_alert = 2131296407;

    public static int btn_expand_recommended = 2131296408;

    public static int btn_expand_recovery = 2131296409;

    public static int btn_fast_mode = 2131296410;

    public static int btn_forgot_password = 2131296411;

    public static int btn_hard_mode = 2131296412;

    public static int btn_information_security = 2131296413;

    public static int btn_left = 2131296414;

    public static int btn_left_action = 2131296415;

    public static int btn_mode_pro = 2131296416;

    public static int btn_mode_standard = 2131296417;

    public static int btn_nothing_works = 2131296418;

    public static int btn_ok = 2131296419;

    public static int btn_order_esim = 2131296420;

    public static int btn_recovery_email = 2131296421;

    public static int btn_recovery_solana = 2131296422;

    public static int btn_recovery_telegram = 2131296423;

    public static int btn_recovery_usdt = 2131296424;

    public static int btn_recovery_whatsapp = 2131296425;

    public static int btn_red_mode = 2131296426;

    public static int btn_renew = 2131296427;

    public static int btn_right = 2131296428;

    public static int btn_right_action = 2131296429;

    public static int btn_select_location = 2131296430;

    public static int btn_send_ticket = 2131296431;

    public static int btn_share_promo = 2131296432;

    public static int btn_submit_recovery = 2131296433;

    public static int btn_support = 2131296434;

    public static int btn_toggle_mode = 2131296435;

    public static int btn_top_up = 2131296436;

    public static int btn_update_keys = 2131296437;

    public static int btn_withdraw = 2131296438;

    public static int card_protection_icon = 2131296443;

    public static int card_protection_icon_stats = 2131296444;

    public static int card_tariff = 2131296445;

    public static int checker_horizontal_divider = 2131296457;

    public static int checker_label = 2131296458;

    public static int connection_checker_layout = 2131296469;

    public static int cookie_reply_packet_junk_size_label = 2131296476;

    public static int cookie_reply_packet_junk_size_layout = 2131296477;

    public static int cookie_reply_packet_junk_size_text = 2131296478;

    public static int create_empty = 2131296483;

    public static int create_from_file = 2131296484;

    public static int create_from_qrcode = 2131296485;

    public static int delete = 2131296497;

    public static int delete_button = 2131296498;

    public static int delimiter = 2131296499;

    public static int detail_container = 2131296507;

    public static int dialog_subtitle = 2131296509;

    public static int dialog_title = 2131296510;

    public static int disclaimer = 2131296517;

    public static int dns_search_domain_text = 2131296519;

    public static int dns_search_domains_label = 2131296520;

    public static int dns_search_domains_text = 2131296521;

    public static int dns_servers_label = 2131296522;

    public static int dns_servers_label_layout = 2131296523;

    public static int dns_servers_text = 2131296524;

    public static int dot_censorship_blue = 2131296525;

    public static int dot_censorship_red = 2131296526;

    public static int dot_censorship_yellow = 2131296527;

    public static int download_layout = 2131296528;

    public static int download_speed = 2131296529;

    public static int dropdown_chevron = 2131296538;

    public static int dropdown_divider = 2131296539;

    public static int endpoint_label = 2131296552;

    public static int endpoint_label_layout = 2131296553;

    public static int endpoint_text = 2131296554;

    public static int et_address = 2131296559;

    public static int et_contact_details = 2131296560;

    public static int et_email = 2131296561;

    public static int et_esim_countries = 2131296562;

    public static int et_esim_first_name = 2131296563;

    public static int et_esim_last_name = 2131296564;

    public static int et_message = 2131296565;

    public static int et_nickname = 2131296566;

    public static int et_password = 2131296567;

    public static int et_promo_code = 2131296568;

    public static int et_rdp_contact = 2131296569;

    public static int et_recovery_input = 2131296570;

    public static int et_solana = 2131296571;

    public static int et_telegram = 2131296572;

    public static int et_usdt = 2131296573;

    public static int et_voucher_code = 2131296574;

    public static int et_whatsapp = 2131296575;

    public static int fallback_container = 2131296580;

    public static int files_list = 2131296581;

    public static int files_root_label = 2131296582;

    public static int hsv_esim_table = 2131296619;

    public static int hsv_rdp_table = 2131296620;

    public static int import_button = 2131296630;

    public static int init_packet_junk_size_label = 2131296634;

    public static int init_packet_junk_size_layout = 2131296635;

    public static int init_packet_junk_size_text = 2131296636;

    public static int init_packet_magic_header_label = 2131296637;

    public static int init_packet_magic_header_layout = 2131296638;

    public static int init_packet_magic_header_text = 2131296639;

    public static int interface_name_label = 2131296640;

    public static int interface_name_layout = 2131296641;

    public static int interface_name_text = 2131296642;

    public static int interface_title = 2131296643;

    public static int item_change_listener = 2131296647;

    public static int iv_left_action_icon = 2131296649;

    public static int iv_protection_status = 2131296650;

    public static int iv_protection_status_stats = 2131296651;

    public static int iv_right_action_icon = 2131296652;

    public static int junk_packet_count_label = 2131296655;

    public static int junk_packet_count_layout = 2131296656;

    public static int junk_packet_count_text = 2131296657;

    public static int junk_packet_max_size_label = 2131296658;

    public static int junk_packet_max_size_layout = 2131296659;

    public static int junk_packet_max_size_text = 2131296660;

    public static int junk_packet_min_size_label = 2131296661;

    public static int junk_packet_min_size_layout = 2131296662;

    public static int junk_packet_min_size_text = 2131296663;

    public static int key_status_toggle = 2131296664;

    public static int label_login = 2131296665;

    public static int label_password = 2131296666;

    public static int labels_group_container = 2131296668;

    public static int latest_handshake_label = 2131296669;

    public static int latest_handshake_text = 2131296670;

    public static int list_fragment = 2131296680;

    public static int listen_port_label = 2131296682;

    public static int listen_port_label_layout = 2131296683;

    public static int listen_port_mtu_barrier = 2131296684;

    public static int listen_port_text = 2131296685;

    public static int ll_active_services_container = 2131296686;

    public static int ll_censorship_semaphore = 2131296687;

    public static int ll_countries_container = 2131296688;

    public static int ll_referral_active_container = 2131296689;

    public static int ll_referral_inactive_container = 2131296690;

    public static int ll_speed_stats = 2131296691;

    public static int ll_tariffs_dynamic_container = 2131296692;

    public static int log_date = 2131296694;

    public static int log_msg = 2131296695;

    public static int main_activity_container = 2131296698;

    public static int main_container = 2131296699;

    public static int master_detail_wrapper = 2131296702;

    public static int menu_action_delete = 2131296726;

    public static int menu_action_edit = 2131296727;

    public static int menu_action_save = 2131296728;

    public static int menu_action_select_all = 2131296729;

    public static int menu_settings = 2131296730;

    public static int mode_switch_card = 2131296734;

    public static int mtu_label = 2131296764;

    public static int mtu_label_layout = 2131296765;

    public static int mtu_text = 2131296766;

    public static int nav_esim = 2131296768;

    public static int nav_remote_browser = 2131296769;

    public static int nav_xgps = 2131296770;

    public static int notice_container = 2131296789;

    public static int peer_title = 2131296828;

    public static int peers_layout = 2131296829;

    public static int persistent_keepalive_label = 2131296831;

    public static int persistent_keepalive_label_layout = 2131296832;

    public static int persistent_keepalive_text = 2131296833;

    public static int pre_shared_key_label = 2131296837;

    public static int pre_shared_key_label_layout = 2131296838;

    public static int pre_shared_key_text = 2131296839;

    public static int private_key_text = 2131296844;

    public static int private_key_text_layout = 2131296845;

    public static int progress_bar = 2131296846;

    public static int protocol_switch_card = 2131296849;

    public static int public_key_label = 2131296850;

    public static int public_key_label_layout = 2131296851;

    public static int public_key_text = 2131296852;

    public static int rb_email = 2131296855;

    public static int rb_esim_data_3gb_10 = 2131296856;

    public static int rb_esim_multi_20gb_30 = 2131296857;

    public static int rb_esim_multi_5gb_20 = 2131296858;

    public static int rb_esim_uk_6 = 2131296859;

    public static int rb_esim_unlim_50 = 2131296860;

    public static int rb_esim_us_3gb_15 = 2131296861;

    public static int rb_rdp_email = 2131296862;

    public static int rb_rdp_power = 2131296863;

    public static int rb_rdp_stealth = 2131296864;

    public static int rb_rdp_telegram = 2131296865;

    public static int rb_rdp_whatsapp = 2131296866;

    public static int rb_telegram = 2131296867;

    public static int rb_whatsapp = 2131296868;

    public static int recommended_methods_container = 2131296869;

    public static int recovery_input_section = 2131296870;

    public static int recovery_instruction = 2131296871;

    public static int recovery_methods_container = 2131296872;

    public static int recovery_section = 2131296873;

    public static int recycler_view = 2131296875;

    public static int registration_fields = 2131296876;

    public static int response_packet_junk_size_label = 2131296878;

    public static int response_packet_junk_size_layout = 2131296879;

    public static int response_packet_junk_size_text = 2131296880;

    public static int response_packet_magic_header_label = 2131296881;

    public static int response_packet_magic_header_layout = 2131296882;

    public static int response_packet_magic_header_text = 2131296883;

    public static int rg_delivery_method = 2131296886;

    public static int rg_rdp_delivery = 2131296887;

    public static int rg_rdp_plans = 2131296888;

    public static int rg_tariffs = 2131296889;

    public static int root = 2131296894;

    public static int round_switch_card = 2131296895;

    public static int round_switch_icon = 2131296896;

    public static int save_log = 2131296900;

    public static int scroll_countries = 2131296910;

    public static int scroll_view = 2131296911;

    public static int selected_checkbox = 2131296927;

    public static int server_accordion_content = 2131296929;

    public static int server_buttons_row = 2131296930;

    public static int server_dropdown_trigger = 2131296931;

    public static int server_picker_list = 2131296932;

    public static int server_picker_scroll = 2131296933;

    public static int set_excluded_applications = 2131296934;

    public static int share_fab = 2131296935;

    public static int special_junk_i1_label = 2131296953;

    public static int special_junk_i1_layout = 2131296954;

    public static int special_junk_i1_text = 2131296955;

    public static int special_junk_i2_label = 2131296956;

    public static int special_junk_i2_layout = 2131296957;

    public static int special_junk_i2_text = 2131296958;

    public static int special_junk_i3_label = 2131296959;

    public static int special_junk_i3_layout = 2131296960;

    public static int special_junk_i3_text = 2131296961;

    public static int special_junk_i4_label = 2131296962;

    public static int special_junk_i4_layout = 2131296963;

    public static int special_junk_i4_text = 2131296964;

    public static int special_junk_i5_label = 2131296965;

    public static int special_junk_i5_layout = 2131296966;

    public static int special_junk_i5_text = 2131296967;

    public static int speed_horizontal_divider = 2131296968;

    public static int splash_background = 2131296970;

    public static int splash_divider = 2131296971;

    public static int splash_logo = 2131296972;

    public static int splash_root = 2131296973;

    public static int splash_subtitle_en = 2131296974;

    public static int splash_subtitle_ru = 2131296975;

    public static int splash_title = 2131296976;

    public static int stats_container = 2131296994;

    public static int status_dot_instagram = 2131296995;

    public static int status_dot_telegram = 2131296996;

    public static int status_dot_x = 2131296997;

    public static int status_dot_youtube = 2131296998;

    public static int status_text_instagram = 2131296999;

    public static int status_text_telegram = 2131297000;

    public static int status_text_x = 2131297001;

    public static int status_text_youtube = 2131297002;

    public static int switch_auto_keys = 2131297009;

    public static int switch_fallback = 2131297010;

    public static int switch_red_mode_inline = 2131297011;

    public static int switch_risk_indicator = 2131297012;

    public static int switch_threat_alerts = 2131297013;

    public static int tabs = 2131297015;

    public static int tag_responsive_text_size = 2131297023;

    public static int til_password = 2131297047;

    public static int til_recovery_input = 2131297048;

    public static int tl_esim_table = 2131297053;

    public static int tl_rdp_table = 2131297054;

    public static int toggleGroupMode = 2131297056;

    public static int toggleGroupProtocol = 2131297057;

    public static int top_navigation_bar = 2131297061;

    public static int transfer_label = 2131297063;

    public static int transfer_text = 2131297064;

    public static int transport_packet_junk_size_label = 2131297075;

    public static int transport_packet_junk_size_layout = 2131297076;

    public static int transport_packet_junk_size_text = 2131297077;

    public static int transport_packet_magic_header_label = 2131297078;

    public static int transport_packet_magic_header_layout = 2131297079;

    public static int transport_packet_magic_header_text = 2131297080;

    public static int tunnel_delete = 2131297082;

    public static int tunnel_detail_card = 2131297083;

    public static int tunnel_info_layout = 2131297084;

    public static int tunnel_list = 2131297085;

    public static int tunnel_list_item = 2131297086;

    public static int tunnel_name = 2131297087;

    public static int tunnel_name_text = 2131297088;

    public static int tunnel_name_text_layout = 2131297089;

    public static int tunnel_status = 2131297090;

    public static int tunnel_switch = 2131297091;

    public static int tunnel_transfer = 2131297092;

    public static int tv_accrued_amount = 2131297093;

    public static int tv_active_esims_label = 2131297094;

    public static int tv_active_plan_title = 2131297095;

    public static int tv_active_rdps_label = 2131297096;

    public static int tv_beta_notice = 2131297097;

    public static int tv_censorship_label = 2131297098;

    public static int tv_clicks_count = 2131297099;

    public static int tv_current_mode = 2131297100;

    public static int tv_daily_limit_remaining = 2131297101;

    public static int tv_desc = 2131297102;

    public static int tv_expiration_date = 2131297103;

    public static int tv_fallback_label = 2131297104;

    public static int tv_key_status = 2131297105;

    public static int tv_lang_code = 2131297106;

    public static int tv_lang_flag = 2131297107;

    public static int tv_left_action_btn = 2131297108;

    public static int tv_left_action_subtitle = 2131297109;

    public static int tv_marquee_status = 2131297110;

    public static int tv_network_notice = 2131297111;

    public static int tv_nickname = 2131297112;

    public static int tv_notification = 2131297113;

    public static int tv_price = 2131297114;

    public static int tv_privacy_disclaimer = 2131297115;

    public static int tv_red_label = 2131297116;

    public static int tv_ref_code = 2131297117;

    public static int tv_ref_link = 2131297118;

    public static int tv_right_action_btn = 2131297119;

    public static int tv_right_action_subtitle = 2131297120;

    public static int tv_selected_country = 2131297121;

    public static int tv_server_dropdown_country = 2131297122;

    public static int tv_server_flag = 2131297123;

    public static int tv_signups_count = 2131297124;

    public static int tv_support_contacts = 2131297125;

    public static int tv_title = 2131297126;

    public static int tv_upload_label = 2131297127;

    public static int tv_wallet_balance = 2131297128;

    public static int underload_packet_magic_header_label = 2131297130;

    public static int underload_packet_magic_header_layout = 2131297131;

    public static int underload_packet_magic_header_text = 2131297132;

    public static int upload_layout = 2131297136;

    public static int upload_speed = 2131297137;

    public static int user_actions_row = 2131297139;

    public static int user_info_card = 2131297140;
  }

  public static final class layout {
    private layout() {}

    public static int activity_splash = 2131492892;

    public static int add_tunnels_bottom_sheet = 2131492893;

    public static int app_list_dialog_fragment = 2131492894;

    public static int app_list_item = 2131492895;

    public static int auth_dialog_fragment = 2131492896;

    public static int billing_dialog_fragment = 2131492897;

    public static int config_naming_dialog_fragment = 2131492900;

    public static int dialog_server_picker = 2131492917;

    public static int dialog_voucher_redeem = 2131492918;

    public static int esim_dialog_fragment = 2131492919;

    public static int final_release_dialog_fragment = 2131492921;

    public static int item_tariff = 2131492926;

    public static int log_viewer_activity = 2131492927;

    public static int log_viewer_entry = 2131492928;

    public static int main_activity = 2131492936;

    public static int remote_browser_dialog_fragment = 2131493005;

    public static int support_ticket_dialog_fragment = 2131493010;

    public static int tunnel_detail_fragment = 2131493011;

    public static int tunnel_detail_peer = 2131493012;

    public static int tunnel_editor_fragment = 2131493013;

    public static int tunnel_editor_peer = 2131493014;

    public static int tunnel_list_fragment = 2131493015;

    public static int tunnel_list_item = 2131493016;

    public static int tv_activity = 2131493017;

    public static int tv_file_list_item = 2131493018;

    public static int tv_tunnel_list_item = 2131493019;

    public static int xgps_dialog_fragment = 2131493020;

    public static int xteleport_settings_dialog = 2131493021;
  }

  public static final class menu {
    private menu() {}

    public static int config_editor = 2131623936;

    public static int log_viewer = 2131623937;

    public static int main_activity = 2131623938;

    public static int tunnel_detail = 2131623939;

    public static int tunnel_list_action_mode = 2131623940;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;
  }

  public static final class plurals {
    private plurals() {}

    public static int delete_error = 2131755008;

    public static int delete_success = 2131755009;

    public static int delete_title = 2131755010;

    public static int exclude_n_applications = 2131755011;

    public static int import_partial_success = 2131755012;

    public static int import_total_success = 2131755013;

    public static int include_n_applications = 2131755014;

    public static int n_excluded_applications = 2131755016;

    public static int n_included_applications = 2131755017;

    public static int persistent_keepalive_seconds_suffix = 2131755018;

    public static int persistent_keepalive_seconds_unit = 2131755019;

    public static int server_keys_count = 2131755020;

    public static int set_excluded_applications = 2131755021;

    public static int set_included_applications = 2131755022;
  }

  public static final class string {
    private string() {}

    public static int adaptive_fallback_msg = 2131886107;

    public static int adaptive_fallback_notice = 2131886108;

    public static int add_peer = 2131886109;

    public static int addresses = 2131886110;

    public static int all_applications = 2131886111;

    public static int allow_remote_control_intents_summary_off = 2131886112;

    public static int allow_remote_control_intents_summary_on = 2131886113;

    public static int allow_remote_control_intents_title = 2131886114;

    public static int allowed_ips = 2131886115;

    public static int app_name = 2131886119;

    public static int app_settings_title = 2131886120;

    public static int applications = 2131886123;

    public static int auth_already_registered = 2131886124;

    public static int auth_biometric_login = 2131886125;

    public static int auth_biometric_title = 2131886126;

    public static int auth_biometric_unavailable = 2131886127;

    public static int auth_btn_login = 2131886128;

    public static int auth_btn_register = 2131886129;

    public static int auth_error_already_exists = 2131886130;

    public static int auth_error_fill_fields = 2131886131;

    public static int auth_error_invalid_credentials = 2131886132;

    public static int auth_error_network = 2131886133;

    public static int auth_error_unknown = 2131886134;

    public static int auth_forgot_password = 2131886135;

    public static int auth_instr_crypto = 2131886136;

    public static int auth_instr_email = 2131886137;

    public static int auth_instr_telegram = 2131886138;

    public static int auth_instr_whatsapp = 2131886139;

    public static int auth_invalid_password_error = 2131886140;

    public static int auth_login_field = 2131886141;

    public static int auth_login_hint = 2131886142;

    public static int auth_login_title = 2131886143;

    public static int auth_not_registered = 2131886144;

    public static int auth_optional_recovery_title = 2131886145;

    public static int auth_password_field = 2131886146;

    public static int auth_password_requirement = 2131886147;

    public static int auth_recommended_recovery_title = 2131886148;

    public static int auth_recovery_methods = 2131886149;

    public static int auth_recovery_protocols = 2131886150;

    public static int auth_recovery_sent = 2131886151;

    public static int auth_register_title = 2131886152;

    public static int auth_required_msg = 2131886153;

    public static int auth_saved_credentials_unavailable = 2131886154;

    public static int auth_success = 2131886155;

    public static int bad_config_context = 2131886156;

    public static int bad_config_context_top_level = 2131886157;

    public static int bad_config_error = 2131886158;

    public static int bad_config_explanation_pka = 2131886159;

    public static int bad_config_explanation_positive_number = 2131886160;

    public static int bad_config_explanation_udp_port = 2131886161;

    public static int bad_config_reason_invalid_key = 2131886162;

    public static int bad_config_reason_invalid_number = 2131886163;

    public static int bad_config_reason_invalid_value = 2131886164;

    public static int bad_config_reason_missing_attribute = 2131886165;

    public static int bad_config_reason_missing_section = 2131886166;

    public static int bad_config_reason_syntax_error = 2131886167;

    public static int bad_config_reason_unknown_attribute = 2131886168;

    public static int bad_config_reason_unknown_section = 2131886169;

    public static int bad_config_reason_value_out_of_range = 2131886170;

    public static int bad_extension_error = 2131886171;

    public static int balance_order_confirm_action = 2131886172;

    public static int balance_order_confirm_msg = 2131886173;

    public static int balance_order_confirm_title = 2131886174;

    public static int beta_notice = 2131886175;

    public static int billing = 2131886176;

    public static int billing_accrued = 2131886177;

    public static int billing_activate_voucher = 2131886178;

    public static int billing_active_expiration_value = 2131886179;

    public static int billing_active_sub = 2131886180;

    public static int billing_affiliate_promo_applied = 2131886181;

    public static int billing_annual_plan = 2131886182;

    public static int billing_annual_price = 2131886183;

    public static int billing_balance_payment_success = 2131886184;

    public static int billing_btn_activate_voucher = 2131886185;

    public static int billing_btn_buy_renew = 2131886186;

    public static int billing_btn_renew_active = 2131886187;

    public static int billing_btn_top_up = 2131886188;

    public static int billing_btn_withdraw = 2131886189;

    public static int billing_checkout_authorizing_google = 2131886190;

    public static int billing_checkout_card_number_hint = 2131886191;

    public static int billing_checkout_card_success = 2131886192;

    public static int billing_checkout_choose_payment_method = 2131886193;

    public static int billing_checkout_cvc_hint = 2131886194;

    public static int billing_checkout_expiry_hint = 2131886195;

    public static int billing_checkout_google_pay = 2131886196;

    public static int billing_checkout_google_success = 2131886197;

    public static int billing_checkout_or_card = 2131886198;

    public static int billing_checkout_pay = 2131886199;

    public static int billing_checkout_payment_processed = 2131886200;

    public static int billing_checkout_price = 2131886201;

    public static int billing_checkout_processing_card = 2131886202;

    public static int billing_checkout_promo_bonus_active = 2131886203;

    public static int billing_checkout_promo_bonus_invalid = 2131886204;

    public static int billing_checkout_selected_tariff = 2131886205;

    public static int billing_checkout_title = 2131886206;

    public static int billing_choice_balance_desc = 2131886207;

    public static int billing_choice_balance_insufficient_desc = 2131886208;

    public static int billing_choice_balance_title = 2131886209;

    public static int billing_choice_rubles_desc = 2131886210;

    public static int billing_choice_rubles_title = 2131886211;

    public static int billing_choice_telegram_desc = 2131886212;

    public static int billing_choice_voucher_desc = 2131886213;

    public static int billing_collapse_tariffs = 2131886214;

    public static int billing_confirm_balance_payment_msg = 2131886215;

    public static int billing_desc = 2131886216;

    public static int billing_desc_doublerdp = 2131886217;

    public static int billing_desc_esim_20gb = 2131886218;

    public static int billing_desc_esim_5gb = 2131886219;

    public static int billing_desc_esim_sms = 2131886220;

    public static int billing_dialog_buy_voucher_online = 2131886221;

    public static int billing_dialog_buy_voucher_online_item = 2131886222;

    public static int billing_dialog_enter_voucher_prompt = 2131886223;

    public static int billing_dialog_have_voucher = 2131886224;

    public static int billing_dialog_have_voucher_item = 2131886225;

    public static int billing_dialog_pay_telegram_item = 2131886226;

    public static int billing_dialog_plan_message = 2131886227;

    public static int billing_dialog_top_up_message = 2131886228;

    public static int billing_error_enter_voucher_code = 2131886229;

    public static int billing_error_fill_all_fields = 2131886230;

    public static int billing_error_generic = 2131886231;

    public static int billing_error_insufficient_balance = 2131886232;

    public static int billing_error_invalid_card_details = 2131886233;

    public static int billing_error_login_first_withdrawal = 2131886234;

    public static int billing_error_min_withdrawal = 2131886235;

    public static int billing_error_open_browser = 2131886236;

    public static int billing_error_payment_failed = 2131886237;

    public static int billing_error_submit_request = 2131886238;

    public static int billing_error_unknown_payment = 2131886239;

    public static int billing_error_unknown_payment_prefix = 2131886240;

    public static int billing_error_withdraw_exceeds = 2131886241;

    public static int billing_expand_tariffs = 2131886242;

    public static int billing_expiration = 2131886243;

    public static int billing_expires_in_days = 2131886244;

    public static int billing_expires_tomorrow = 2131886245;

    public static int billing_free_plan = 2131886246;

    public static int billing_freedom_desc = 2131886247;

    public static int billing_freedom_plan = 2131886248;

    public static int billing_freedom_price = 2131886249;

    public static int billing_link_clicks = 2131886250;

    public static int billing_loading = 2131886251;

    public static int billing_monthly_plan = 2131886252;

    public static int billing_monthly_price = 2131886253;

    public static int billing_network_error = 2131886254;

    public static int billing_no_active_services = 2131886255;

    public static int billing_no_active_subscription = 2131886256;

    public static int billing_no_expiration = 2131886257;

    public static int billing_partnership_submitted = 2131886258;

    public static int billing_pay_from_balance = 2131886259;

    public static int billing_pay_from_balance_insufficient = 2131886260;

    public static int billing_payment_choice_subtitle = 2131886261;

    public static int billing_payment_method_card = 2131886262;

    public static int billing_payment_method_russian_card = 2131886263;

    public static int billing_payment_method_voucher = 2131886264;

    public static int billing_payout_desc = 2131886265;

    public static int billing_payout_offer = 2131886266;

    public static int billing_plan_doublerdp = 2131886267;

    public static int billing_plan_esim_20gb = 2131886268;

    public static int billing_plan_esim_5gb = 2131886269;

    public static int billing_plan_esim_sms = 2131886270;

    public static int billing_premium_plan = 2131886271;

    public static int billing_price_doublerdp = 2131886272;

    public static int billing_price_esim_20gb = 2131886273;

    public static int billing_price_esim_5gb = 2131886274;

    public static int billing_price_esim_sms = 2131886275;

    public static int billing_processing_payment = 2131886276;

    public static int billing_promo_copied = 2131886277;

    public static int billing_purchase_terms_acknowledged = 2131886278;

    public static int billing_purchase_terms_details = 2131886279;

    public static int billing_received_services = 2131886280;

    public static int billing_ref_code = 2131886281;

    public static int billing_ref_code_label = 2131886282;

    public static int billing_ref_code_value = 2131886283;

    public static int billing_referral_join_desc = 2131886284;

    public static int billing_referral_join_title = 2131886285;

    public static int billing_referral_link_copied = 2131886286;

    public static int billing_referral_program = 2131886287;

    public static int billing_reseller_submitted = 2131886288;

    public static int billing_ruble_topup_amount_error = 2131886289;

    public static int billing_ruble_topup_amount_hint = 2131886290;

    public static int billing_ruble_topup_amount_message = 2131886291;

    public static int billing_ruble_topup_amount_title = 2131886292;

    public static int billing_ruble_topup_desc = 2131886293;

    public static int billing_save_50 = 2131886294;

    public static int billing_service_esim_20gb_multi = 2131886295;

    public static int billing_service_esim_3gb_data = 2131886296;

    public static int billing_service_esim_3gb_us_number = 2131886297;

    public static int billing_service_esim_5gb_multi = 2131886298;

    public static int billing_service_esim_custom = 2131886299;

    public static int billing_service_esim_default = 2131886300;

    public static int billing_service_esim_uk_number = 2131886301;

    public static int billing_service_esim_unlimited_multi = 2131886302;

    public static int billing_service_expires = 2131886303;

    public static int billing_service_rdp_custom = 2131886304;

    public static int billing_service_rdp_default = 2131886305;

    public static int billing_service_rdp_power = 2131886306;

    public static int billing_service_rdp_stealth = 2131886307;

    public static int billing_service_xpn_core_access = 2131886308;

    public static int billing_share_promo = 2131886309;

    public static int billing_share_promo_chooser = 2131886310;

    public static int billing_share_promo_message = 2131886311;

    public static int billing_share_promo_subject = 2131886312;

    public static int billing_signups = 2131886313;

    public static int billing_tactical = 2131886314;

    public static int billing_title = 2131886315;

    public static int billing_voucher_hint = 2131886316;

    public static int billing_wallet_balance_label = 2131886317;

    public static int billing_warning_new_tariff_active = 2131886318;

    public static int billing_withdraw_amount_hint = 2131886319;

    public static int billing_withdraw_amount_label = 2131886320;

    public static int billing_withdraw_requested_ack = 2131886321;

    public static int billing_withdraw_requested_message = 2131886322;

    public static int billing_withdraw_requested_title = 2131886323;

    public static int billing_withdraw_submit = 2131886324;

    public static int billing_withdraw_title = 2131886325;

    public static int billing_withdraw_wallet_hint = 2131886326;

    public static int billing_withdraw_wallet_label = 2131886327;

    public static int biometric_auth_error = 2131886328;

    public static int biometric_auth_error_reason = 2131886329;

    public static int biometric_prompt_private_key_title = 2131886330;

    public static int biometric_prompt_zip_exporter_title = 2131886331;

    public static int btn_activate = 2131886337;

    public static int btn_add = 2131886338;

    public static int btn_become_partner = 2131886339;

    public static int btn_become_reseller = 2131886340;

    public static int btn_cancel = 2131886341;

    public static int btn_change_server = 2131886342;

    public static int btn_close = 2131886343;

    public static int btn_confirm = 2131886344;

    public static int btn_continue = 2131886345;

    public static int btn_disconnect = 2131886346;

    public static int btn_login = 2131886347;

    public static int btn_login_subtitle = 2131886348;

    public static int btn_login_title = 2131886349;

    public static int btn_logout = 2131886350;

    public static int btn_logout_subtitle = 2131886351;

    public static int btn_logout_title = 2131886352;

    public static int btn_nothing_works = 2131886353;

    public static int btn_proto_fast_label = 2131886354;

    public static int btn_proto_total_label = 2131886355;

    public static int btn_register_subtitle = 2131886356;

    public static int btn_register_title = 2131886357;

    public static int btn_renew = 2131886358;

    public static int btn_show = 2131886359;

    public static int btn_wallet_subtitle = 2131886360;

    public static int btn_wallet_title = 2131886361;

    public static int build_typography_signature = 2131886362;

    public static int cancel = 2131886370;

    public static int censorship_level_label = 2131886371;

    public static int change_server = 2131886372;

    public static int config_delete_error = 2131886395;

    public static int config_eu = 2131886396;

    public static int config_exists_error = 2131886397;

    public static int config_file_exists_error = 2131886398;

    public static int config_kazakhstan = 2131886399;

    public static int config_not_found_error = 2131886400;

    public static int config_rename_error = 2131886401;

    public static int config_save_error = 2131886402;

    public static int config_save_success = 2131886403;

    public static int config_usa = 2131886404;

    public static int connection_failed_notification = 2131886406;

    public static int connectivity_issue_detected = 2131886407;

    public static int content_description_breaker = 2131886408;

    public static int content_description_download = 2131886409;

    public static int content_description_esim = 2131886410;

    public static int content_description_info = 2131886411;

    public static int content_description_remote_desktop = 2131886412;

    public static int content_description_support = 2131886413;

    public static int content_description_upload = 2131886414;

    public static int content_description_xgps = 2131886415;

    public static int cookie_reply_packet_junk_size = 2131886416;

    public static int copied_to_clipboard = 2131886417;

    public static int country_france = 2131886420;

    public static int country_germany = 2131886421;

    public static int country_japan = 2131886422;

    public static int country_kazakhstan = 2131886423;

    public static int country_netherlands = 2131886424;

    public static int country_singapore = 2131886425;

    public static int country_unknown = 2131886426;

    public static int country_usa = 2131886427;

    public static int create_activity_title = 2131886428;

    public static int create_bin_dir_error = 2131886429;

    public static int create_downloads_file_error = 2131886430;

    public static int create_empty = 2131886431;

    public static int create_from_file = 2131886432;

    public static int create_from_qr_code = 2131886433;

    public static int create_output_dir_error = 2131886434;

    public static int create_temp_dir_error = 2131886435;

    public static int create_tunnel = 2131886436;

    public static int current_mode_label = 2131886437;

    public static int daily_limit_reached = 2131886438;

    public static int daily_limit_status = 2131886439;

    public static int dark_theme_summary_off = 2131886440;

    public static int dark_theme_summary_on = 2131886441;

    public static int dark_theme_title = 2131886442;

    public static int delete = 2131886445;

    public static int disable_config_export_description = 2131886446;

    public static int disable_config_export_title = 2131886447;

    public static int dns_search_domains = 2131886448;

    public static int dns_servers = 2131886449;

    public static int download = 2131886450;

    public static int edit = 2131886451;

    public static int encryption_disabled_notice = 2131886452;

    public static int endpoint = 2131886453;

    public static int error_down = 2131886455;

    public static int error_fetching_apps = 2131886456;

    public static int error_no_qr_found = 2131886458;

    public static int error_prepare = 2131886459;

    public static int error_qr_checksum = 2131886460;

    public static int error_root = 2131886461;

    public static int error_up = 2131886462;

    public static int esim = 2131886463;

    public static int esim_active_esims_label = 2131886464;

    public static int esim_btn_config = 2131886465;

    public static int esim_btn_install = 2131886466;

    public static int esim_btn_order = 2131886467;

    public static int esim_btn_renew = 2131886468;

    public static int esim_choose_tariff = 2131886469;

    public static int esim_col_expiration = 2131886470;

    public static int esim_col_installation = 2131886471;

    public static int esim_col_numbers = 2131886472;

    public static int esim_col_plan = 2131886473;

    public static int esim_config_dialog_btn_copy = 2131886474;

    public static int esim_config_dialog_btn_download = 2131886475;

    public static int esim_config_dialog_title = 2131886476;

    public static int esim_contact_hint = 2131886477;

    public static int esim_countries_hint = 2131886478;

    public static int esim_delivery_email = 2131886479;

    public static int esim_delivery_method = 2131886480;

    public static int esim_delivery_note = 2131886481;

    public static int esim_delivery_telegram = 2131886482;

    public static int esim_delivery_whatsapp = 2131886483;

    public static int esim_desc = 2131886484;

    public static int esim_dialog_btn_cancel = 2131886485;

    public static int esim_dialog_btn_top_up = 2131886486;

    public static int esim_dialog_insufficient_balance_msg = 2131886487;

    public static int esim_dialog_insufficient_balance_title = 2131886488;

    public static int esim_dialog_renew_msg = 2131886489;

    public static int esim_dialog_renew_title = 2131886490;

    public static int esim_install_dialog_btn_close = 2131886491;

    public static int esim_install_dialog_error_open_link = 2131886492;

    public static int esim_install_dialog_link_label = 2131886493;

    public static int esim_install_dialog_lpa_label = 2131886494;

    public static int esim_install_dialog_qr_label = 2131886495;

    public static int esim_num_multi_country = 2131886496;

    public static int esim_num_none = 2131886497;

    public static int esim_order_failed = 2131886498;

    public static int esim_order_processing_paid = 2131886499;

    public static int esim_order_processing_unpaid = 2131886500;

    public static int esim_order_status_title = 2131886501;

    public static int esim_order_success = 2131886502;

    public static int esim_plan_data = 2131886503;

    public static int esim_plan_data_desc = 2131886504;

    public static int esim_plan_economy = 2131886505;

    public static int esim_plan_multi_20gb_desc = 2131886506;

    public static int esim_plan_multi_5gb_desc = 2131886507;

    public static int esim_plan_uk_desc = 2131886508;

    public static int esim_plan_unlim_desc = 2131886509;

    public static int esim_plan_us_desc = 2131886510;

    public static int esim_status_processing = 2131886511;

    public static int esim_subscriber_first_name_hint = 2131886512;

    public static int esim_subscriber_last_name_hint = 2131886513;

    public static int esim_title = 2131886514;

    public static int esim_toast_contact_required = 2131886515;

    public static int esim_toast_copied = 2131886516;

    public static int esim_toast_download_failed = 2131886517;

    public static int esim_toast_login_required = 2131886518;

    public static int esim_toast_name_required = 2131886519;

    public static int esim_toast_profile_failed = 2131886520;

    public static int esim_toast_renew_failed = 2131886521;

    public static int esim_toast_renew_success = 2131886522;

    public static int esim_toast_saved = 2131886523;

    public static int exclude_from_tunnel = 2131886524;

    public static int exclude_private_ips = 2131886525;

    public static int extended_mode_registered_only = 2131886528;

    public static int first_run_reg_btn_login = 2131886541;

    public static int first_run_reg_btn_no = 2131886542;

    public static int first_run_reg_btn_yes = 2131886543;

    public static int first_run_reg_msg = 2131886544;

    public static int first_run_reg_title = 2131886545;

    public static int free_daily_limit_msg = 2131886546;

    public static int gcm_defaultSenderId = 2131886547;

    public static int generate_new_private_key = 2131886548;

    public static int generic_error = 2131886549;

    public static int google_api_key = 2131886553;

    public static int google_app_id = 2131886554;

    public static int google_crash_reporting_api_key = 2131886555;

    public static int google_storage_bucket = 2131886556;

    public static int guest_mode = 2131886557;

    public static int guest_mode_msg = 2131886558;

    public static int guest_mode_remaining = 2131886559;

    public static int guest_mode_upper = 2131886560;

    public static int hint_automatic = 2131886562;

    public static int hint_generated = 2131886563;

    public static int hint_optional = 2131886564;

    public static int hint_optional_discouraged = 2131886565;

    public static int hint_random = 2131886566;

    public static int illegal_filename_error = 2131886568;

    public static int import_disclaimer = 2131886569;

    public static int import_error = 2131886570;

    public static int import_from_qr_code = 2131886571;

    public static int import_success = 2131886572;

    public static int include_in_tunnel = 2131886573;

    public static int init_packet_junk_size = 2131886574;

    public static int init_packet_magic_header = 2131886575;

    public static int interface_title = 2131886576;

    public static int jitter = 2131886578;

    public static int junk_packet_count = 2131886579;

    public static int junk_packet_max_size = 2131886580;

    public static int junk_packet_min_size = 2131886581;

    public static int key_contents_error = 2131886582;

    public static int key_length_error = 2131886583;

    public static int key_length_explanation_base64 = 2131886584;

    public static int key_length_explanation_binary = 2131886585;

    public static int key_length_explanation_hex = 2131886586;

    public static int label_esim = 2131886587;

    public static int label_remote_desktop = 2131886588;

    public static int label_xgps = 2131886589;

    public static int lang_chinese = 2131886590;

    public static int lang_en = 2131886591;

    public static int lang_en_short = 2131886592;

    public static int lang_english = 2131886593;

    public static int lang_farsi = 2131886594;

    public static int lang_french = 2131886595;

    public static int lang_german = 2131886596;

    public static int lang_ru = 2131886597;

    public static int lang_russian = 2131886598;

    public static int lang_title = 2131886599;

    public static int lang_turkish = 2131886600;

    public static int latency_sample = 2131886601;

    public static int latest_handshake = 2131886602;

    public static int latest_handshake_ago = 2131886603;

    public static int limit_10_min_day = 2131886613;

    public static int listen_port = 2131886614;

    public static int log_export_error = 2131886615;

    public static int log_export_subject = 2131886616;

    public static int log_export_success = 2131886617;

    public static int log_export_title = 2131886618;

    public static int log_saver_activity_label = 2131886619;

    public static int log_viewer_pref_summary = 2131886620;

    public static int log_viewer_pref_title = 2131886621;

    public static int log_viewer_title = 2131886622;

    public static int logcat_error = 2131886623;

    public static int logout_confirm_msg = 2131886624;

    public static int logout_confirm_title = 2131886625;

    public static int loss = 2131886626;

    public static int manchester = 2131886644;

    public static int mode_display_format = 2131886667;

    public static int mode_extended = 2131886668;

    public static int mode_fast_name = 2131886669;

    public static int mode_pro = 2131886670;

    public static int mode_speed = 2131886671;

    public static int mode_standard = 2131886672;

    public static int mode_total = 2131886673;

    public static int mode_total_label = 2131886674;

    public static int mode_total_name = 2131886675;

    public static int module_enabler_disabled_summary = 2131886676;

    public static int module_enabler_disabled_title = 2131886677;

    public static int module_enabler_enabled_summary = 2131886678;

    public static int module_enabler_enabled_title = 2131886679;

    public static int module_installer_error = 2131886680;

    public static int module_installer_initial = 2131886681;

    public static int module_installer_not_found = 2131886682;

    public static int module_installer_title = 2131886683;

    public static int module_installer_working = 2131886684;

    public static int module_version_error = 2131886685;

    public static int msg_login_first = 2131886686;

    public static int msg_server_unreachable = 2131886687;

    public static int mtu = 2131886754;

    public static int multiple_tunnels_summary_off = 2131886755;

    public static int multiple_tunnels_summary_on = 2131886756;

    public static int multiple_tunnels_title = 2131886757;

    public static int name = 2131886758;

    public static int no = 2131886761;

    public static int no_config_error = 2131886762;

    public static int no_configs_error = 2131886763;

    public static int no_tunnels_error = 2131886764;

    public static int nothing_works_btn_order_esim = 2131886766;

    public static int nothing_works_btn_order_rdp = 2131886767;

    public static int nothing_works_censorship_msg = 2131886768;

    public static int nothing_works_censorship_title = 2131886769;

    public static int nothing_works_success_msg = 2131886770;

    public static int nothing_works_success_title = 2131886771;

    public static int nothing_works_warning_msg = 2131886772;

    public static int nothing_works_warning_title = 2131886773;

    public static int notif_alert_title = 2131886774;

    public static int parse_error_generic = 2131886775;

    public static int parse_error_inet_address = 2131886776;

    public static int parse_error_inet_endpoint = 2131886777;

    public static int parse_error_inet_network = 2131886778;

    public static int parse_error_integer = 2131886779;

    public static int parse_error_reason = 2131886780;

    public static int peer = 2131886786;

    public static int permission_description = 2131886787;

    public static int permission_label = 2131886788;

    public static int persistent_keepalive = 2131886789;

    public static int ping = 2131886790;

    public static int pre_shared_key = 2131886791;

    public static int pre_shared_key_enabled = 2131886792;

    public static int premium_plan_msg = 2131886794;

    public static int privacy_disclaimer = 2131886795;

    public static int private_key = 2131886796;

    public static int project_id = 2131886797;

    public static int prompt_disconnect_msg = 2131886798;

    public static int prompt_disconnect_title = 2131886799;

    public static int public_key = 2131886800;

    public static int qr_code_hint = 2131886801;

    public static int quick_settings_tile_action = 2131886802;

    public static int quick_settings_tile_add_failure = 2131886803;

    public static int quick_settings_tile_add_summary = 2131886804;

    public static int quick_settings_tile_add_title = 2131886805;

    public static int rdp_12_months = 2131886806;

    public static int rdp_1_month = 2131886807;

    public static int rdp_3_months = 2131886808;

    public static int rdp_active_instances = 2131886809;

    public static int rdp_btn_close = 2131886810;

    public static int rdp_btn_config = 2131886811;

    public static int rdp_btn_copy = 2131886812;

    public static int rdp_btn_download = 2131886813;

    public static int rdp_btn_key = 2131886814;

    public static int rdp_btn_order = 2131886815;

    public static int rdp_btn_order_full = 2131886816;

    public static int rdp_btn_renew = 2131886817;

    public static int rdp_btn_top_up = 2131886818;

    public static int rdp_col_action = 2131886819;

    public static int rdp_col_country = 2131886820;

    public static int rdp_col_creds = 2131886821;

    public static int rdp_col_ip = 2131886822;

    public static int rdp_col_password = 2131886823;

    public static int rdp_col_username = 2131886824;

    public static int rdp_col_valid = 2131886825;

    public static int rdp_config_profile_title = 2131886826;

    public static int rdp_contact_hint = 2131886827;

    public static int rdp_copied_to_clipboard = 2131886828;

    public static int rdp_creds_msg = 2131886829;

    public static int rdp_creds_title = 2131886830;

    public static int rdp_delivery_method = 2131886831;

    public static int rdp_desc = 2131886832;

    public static int rdp_error_enter_contact = 2131886833;

    public static int rdp_error_failed = 2131886834;

    public static int rdp_error_load_services = 2131886835;

    public static int rdp_error_login_first = 2131886836;

    public static int rdp_insufficient_balance_msg = 2131886837;

    public static int rdp_insufficient_balance_title = 2131886838;

    public static int rdp_new_instance = 2131886839;

    public static int rdp_order_msg_paid = 2131886840;

    public static int rdp_order_msg_unpaid = 2131886841;

    public static int rdp_order_status_title = 2131886842;

    public static int rdp_order_success = 2131886843;

    public static int rdp_plan_power = 2131886844;

    public static int rdp_plan_stealth = 2131886845;

    public static int rdp_price = 2131886846;

    public static int rdp_processing = 2131886847;

    public static int rdp_prolong = 2131886848;

    public static int rdp_prolong_msg = 2131886849;

    public static int rdp_prolong_title = 2131886850;

    public static int rdp_pwd_change_btn = 2131886851;

    public static int rdp_pwd_change_msg = 2131886852;

    public static int rdp_pwd_change_success = 2131886853;

    public static int rdp_pwd_change_title = 2131886854;

    public static int rdp_renew_confirm_msg = 2131886855;

    public static int rdp_renew_confirm_title = 2131886856;

    public static int rdp_renew_success = 2131886857;

    public static int rdp_saved_to_downloads = 2131886858;

    public static int rdp_title = 2131886859;

    public static int red_alert_auth_login = 2131886860;

    public static int red_alert_auth_register = 2131886861;

    public static int red_alert_auth_required_message = 2131886862;

    public static int red_alert_auth_required_title = 2131886863;

    public static int red_alert_button = 2131886864;

    public static int red_alert_choice_fast = 2131886865;

    public static int red_alert_choice_message = 2131886866;

    public static int red_alert_choice_title = 2131886867;

    public static int red_alert_choice_total = 2131886868;

    public static int red_alert_exit = 2131886869;

    public static int red_alert_stub_message = 2131886870;

    public static int red_alert_title = 2131886871;

    public static int red_mode_desc = 2131886872;

    public static int red_mode_premium_only_msg = 2131886873;

    public static int red_mode_premium_only_title = 2131886874;

    public static int red_mode_request_btn = 2131886875;

    public static int red_mode_sending = 2131886876;

    public static int red_mode_sent_fail = 2131886877;

    public static int red_mode_sent_ok = 2131886878;

    public static int red_mode_subtitle = 2131886879;

    public static int red_mode_warning_msg = 2131886880;

    public static int red_mode_warning_title = 2131886881;

    public static int reg_success = 2131886882;

    public static int remote_desktop = 2131886883;

    public static int remote_key_update_accept = 2131886884;

    public static int remote_key_update_decline = 2131886885;

    public static int remote_key_update_error = 2131886886;

    public static int remote_key_update_message = 2131886887;

    public static int remote_key_update_progress = 2131886888;

    public static int remote_key_update_success = 2131886889;

    public static int remote_key_update_title = 2131886890;

    public static int report_datetime = 2131886891;

    public static int report_device = 2131886892;

    public static int report_geo = 2131886893;

    public static int report_nothing_works_title = 2131886894;

    public static int report_real_ip = 2131886895;

    public static int response_packet_junk_size = 2131886896;

    public static int response_packet_magic_header = 2131886897;

    public static int restore_on_boot_summary_off = 2131886898;

    public static int restore_on_boot_summary_on = 2131886899;

    public static int restore_on_boot_title = 2131886900;

    public static int ruble_payment_error = 2131886901;

    public static int ruble_payment_loading = 2131886902;

    public static int save = 2131886903;

    public static int select_all = 2131886908;

    public static int separator_pipe = 2131886909;

    public static int server_label = 2131886910;

    public static int server_label_simple = 2131886911;

    public static int server_picker_close = 2131886912;

    public static int server_picker_current = 2131886913;

    public static int server_picker_subtitle = 2131886914;

    public static int server_picker_title = 2131886915;

    public static int service_ruble_payment_action = 2131886916;

    public static int service_ruble_payment_msg = 2131886917;

    public static int session_expired_login = 2131886918;

    public static int session_expired_message = 2131886919;

    public static int session_expired_title = 2131886920;

    public static int settings = 2131886921;

    public static int settings_about_product = 2131886922;

    public static int settings_auto_key_updates = 2131886923;

    public static int settings_auto_key_updates_desc = 2131886924;

    public static int settings_information_security = 2131886925;

    public static int settings_key_status_title = 2131886926;

    public static int settings_keys_check_failed = 2131886927;

    public static int settings_keys_checking = 2131886928;

    public static int settings_keys_checking_detail = 2131886929;

    public static int settings_keys_countries_awg = 2131886930;

    public static int settings_keys_countries_xray = 2131886931;

    public static int settings_keys_current = 2131886932;

    public static int settings_keys_installed_status = 2131886933;

    public static int settings_keys_installing = 2131886934;

    public static int settings_keys_last_check = 2131886935;

    public static int settings_keys_never_checked = 2131886936;

    public static int settings_keys_not_installed = 2131886937;

    public static int settings_keys_pending = 2131886938;

    public static int settings_keys_server_unavailable = 2131886939;

    public static int settings_keys_state_available = 2131886940;

    public static int settings_keys_state_current = 2131886941;

    public static int settings_keys_state_failed = 2131886942;

    public static int settings_keys_state_unavailable = 2131886943;

    public static int settings_keys_update_failed = 2131886944;

    public static int settings_keys_updated_now = 2131886945;

    public static int settings_risk_indicator = 2131886946;

    public static int settings_risk_indicator_desc = 2131886947;

    public static int settings_threat_alerts = 2131886948;

    public static int settings_threat_alerts_desc = 2131886949;

    public static int settings_update_keys = 2131886950;

    public static int shell_exit_status_read_error = 2131886951;

    public static int shell_marker_count_error = 2131886952;

    public static int shell_start_error = 2131886953;

    public static int smart_fallback = 2131886956;

    public static int special_junk_i1 = 2131886957;

    public static int special_junk_i2 = 2131886958;

    public static int special_junk_i3 = 2131886959;

    public static int special_junk_i4 = 2131886960;

    public static int special_junk_i5 = 2131886961;

    public static int speed_zero = 2131886962;

    public static int status_disconnected = 2131886964;

    public static int status_encryption_disabled = 2131886965;

    public static int status_guest_mode = 2131886966;

    public static int status_premium_active = 2131886967;

    public static int status_protected = 2131886968;

    public static int success_application_will_restart = 2131886969;

    public static int support_attach_screenshot = 2131886971;

    public static int support_btn_send = 2131886972;

    public static int support_contacts = 2131886973;

    public static int support_desc = 2131886974;

    public static int support_desc_hint = 2131886975;

    public static int support_email_hint = 2131886976;

    public static int support_success = 2131886977;

    public static int support_title = 2131886978;

    public static int tariff_activated = 2131886979;

    public static int tariff_esim_activation_desc = 2131886980;

    public static int tariff_esim_activation_title = 2131886981;

    public static int tariff_esim_eu_20gb_desc = 2131886982;

    public static int tariff_esim_eu_20gb_title = 2131886983;

    public static int toggle_all = 2131886984;

    public static int toggle_error = 2131886985;

    public static int tools_installer_already = 2131886986;

    public static int tools_installer_failure = 2131886987;

    public static int tools_installer_initial = 2131886988;

    public static int tools_installer_initial_magisk = 2131886989;

    public static int tools_installer_initial_system = 2131886990;

    public static int tools_installer_success_magisk = 2131886991;

    public static int tools_installer_success_system = 2131886992;

    public static int tools_installer_title = 2131886993;

    public static int tools_installer_working = 2131886994;

    public static int tools_unavailable_error = 2131886995;

    public static int traffic_issue_msg = 2131886996;

    public static int traffic_issue_title = 2131886997;

    public static int transfer = 2131886998;

    public static int transfer_bytes = 2131886999;

    public static int transfer_gibibytes = 2131887000;

    public static int transfer_kibibytes = 2131887001;

    public static int transfer_mibibytes = 2131887002;

    public static int transfer_rx_tx = 2131887003;

    public static int transfer_tibibytes = 2131887004;

    public static int transport_packet_junk_size = 2131887005;

    public static int transport_packet_magic_header = 2131887006;

    public static int tun_create_error = 2131887007;

    public static int tunnel_config_error = 2131887008;

    public static int tunnel_create_error = 2131887009;

    public static int tunnel_create_success = 2131887010;

    public static int tunnel_dns_failure = 2131887011;

    public static int tunnel_error_already_exists = 2131887012;

    public static int tunnel_error_invalid_name = 2131887013;

    public static int tunnel_list_placeholder = 2131887014;

    public static int tunnel_name = 2131887015;

    public static int tunnel_on_error = 2131887016;

    public static int tunnel_rename_error = 2131887017;

    public static int tunnel_rename_success = 2131887018;

    public static int tunnel_status_connected = 2131887019;

    public static int tunnel_status_connecting = 2131887020;

    public static int tv_add_tunnel_get_started = 2131887021;

    public static int tv_delete = 2131887022;

    public static int tv_no_file_picker = 2131887023;

    public static int tv_select_a_storage_drive = 2131887024;

    public static int type_name_go_userspace = 2131887025;

    public static int type_name_kernel_module = 2131887026;

    public static int underload_packet_magic_header = 2131887027;

    public static int unknown_error = 2131887028;

    public static int unknown_location = 2131887029;

    public static int upload = 2131887030;

    public static int use_all_applications = 2131887031;

    public static int version_summary = 2131887034;

    public static int version_summary_checking = 2131887035;

    public static int version_summary_unknown = 2131887036;

    public static int version_title = 2131887037;

    public static int voucher_error_already_redeemed = 2131887038;

    public static int voucher_error_invalid_or_used = 2131887039;

    public static int voucher_error_not_found = 2131887040;

    public static int voucher_error_unknown = 2131887041;

    public static int voucher_prompt_btn_no = 2131887042;

    public static int voucher_prompt_btn_yes = 2131887043;

    public static int voucher_prompt_msg = 2131887044;

    public static int voucher_prompt_title = 2131887045;

    public static int voucher_refresh_failed = 2131887046;

    public static int voucher_success = 2131887047;

    public static int vpn_not_authorized_error = 2131887048;

    public static int vpn_permission_denied = 2131887049;

    public static int vpn_start_error = 2131887050;

    public static int xgps = 2131887051;

    public static int xgps_address_hint = 2131887052;

    public static int xgps_btn_enable = 2131887053;

    public static int xgps_choose_location = 2131887054;

    public static int xgps_desc = 2131887055;

    public static int xgps_manual_address = 2131887056;

    public static int xgps_select_list = 2131887057;

    public static int xgps_title = 2131887058;

    public static int xray_stats_notice = 2131887059;

    public static int xray_stats_notice_long = 2131887060;

    public static int xt_download = 2131887061;

    public static int xt_upload = 2131887062;

    public static int yes = 2131887063;

    public static int zip_export_error = 2131887064;

    public static int zip_export_success = 2131887065;

    public static int zip_export_summary = 2131887066;

    public static int zip_export_title = 2131887067;
  }

  public static final class style {
    private style() {}

    public static int AmneziaWgTheme = 2131951618;

    public static int AmneziaWgTheme_AlertDialog = 2131951619;

    public static int AmneziaWgTheme_AlertDialog_BodyText = 2131951620;

    public static int AmneziaWgTheme_AlertDialog_TitleText = 2131951621;

    public static int AmneziaWgTheme_BottomSheet = 2131951622;

    public static int AmneziaWgTheme_BottomSheetDialog = 2131951623;

    public static int AmneziaWgTheme_MaterialCardView = 2131951624;

    public static int AmneziaWgTheme_ShapeAppearance_AlertDialog = 2131951625;

    public static int AmneziaWgTheme_ShapeAppearance_BottomSheet = 2131951626;

    public static int AmneziaWgTheme_Toolbar = 2131951627;

    public static int AppTheme = 2131951637;

    public static int AppThemeBase = 2131951638;

    public static int NoBackgroundTheme = 2131951948;

    public static int ShapeAppearance_XTeleport_Toggle_Left = 2131952083;

    public static int ShapeAppearance_XTeleport_Toggle_Right = 2131952084;

    public static int SplashTheme = 2131952104;

    public static int TvTheme = 2131952481;

    public static int VpnToggleButton = 2131952482;
  }

  public static final class styleable {
    private styleable() {}

    public static int Multiselected_state_multiselected = 0;

    public static int TvCardView_state_isDeleting = 0;

    public static int TvCardView_state_isUp = 1;

    public static int[] Multiselected = {2130969754};

    public static int[] TvCardView = {2130969750, 2130969751};
  }

  public static final class xml {
    private xml() {}

    public static int _generated_res_locale_config = 2132082688;

    public static int app_restrictions = 2132082689;

    public static int locales_config = 2132082691;

    public static int preferences = 2132082696;
  }
}
