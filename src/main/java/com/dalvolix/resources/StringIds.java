/*
 * Defines named int constants in one final class. The values run from 0x7f0a0000 to 0x7f0a0057
 * with no value used twice. Most fields are compile-time constants. The five lla_ic_importing and
 * lla_mc_* blank finals get their values in the static initializer at the end.
 */
package com.dalvolix.resources;

public final class StringIds {

    public static final int abc_action_mode_done = 0x7f0a0000;

    public static final int abc_action_bar_home_description = 0x7f0a0001;
    public static final int abc_action_bar_up_description = 0x7f0a0002;
    public static final int abc_action_menu_overflow_description = 0x7f0a0003;
    
    public static final int abc_searchview_description_search = 0x7f0a0004;
    public static final int abc_searchview_description_query = 0x7f0a0005;
    public static final int abc_searchview_description_clear = 0x7f0a0006;
    public static final int abc_searchview_description_submit = 0x7f0a0007;
    public static final int abc_searchview_description_voice = 0x7f0a0008;
    
    public static final int abc_activitychooserview_choose_application = 0x7f0a0009;
    public static final int abc_activity_chooser_view_see_all = 0x7f0a000a;
    
    public static final int abc_shareactionprovider_share_with_application = 0x7f0a000b;
    public static final int abc_shareactionprovider_share_with = 0x7f0a000c;
	
    /**
     * Constants assigned in their declaration are compile-time constants, so other classes compile
     * their values in directly and must be recompiled if a value here changes.
     */
    public static final int lla_ap_tv_pincode_label = 0x7f0a000d;
    public static final int lla_ap_btn_signin_label = 0x7f0a000e;
    public static final int lla_de_nulladdr = 0x7f0a000f;
    public static final int lla_dl_no_devices = 0x7f0a0010;
    public static final int lla_dl_menu_search = 0x7f0a0011;
    public static final int lla_dl_menu_connect = 0x7f0a0012;
    public static final int lla_dl_menu_discoverable = 0x7f0a0013;
    public static final int lla_dl_menu_filltest = 0x7f0a0014;
    public static final int lla_dl_menu_refresh = 0x7f0a0015;
    public static final int lla_dl_menu_exit = 0x7f0a0016;
    public static final int lla_dl_menu_orientation_lock = 0x7f0a0017;
    public static final int lla_dl_menu_orientation_unlock = 0x7f0a0018;
    public static final int lla_dl_menu_editname = 0x7f0a0019;
    public static final int lla_dl_menu_uninstall = 0x7f0a001a;
    public static final int lla_dl_menu_delete = 0x7f0a001b;
    public static final int lla_dl_dialog_title_load_paired_devices = 0x7f0a001c;
    public static final int lla_ds_scanning = 0x7f0a001d;
    public static final int lla_ds_pairing = 0x7f0a001e;
    public static final int lla_ds_select_devices = 0x7f0a001f;
    public static final int lla_ds_no_available_devices = 0x7f0a0020;
    public static final int lla_ds_title_available_devices = 0x7f0a0021;
    public static final int lla_ds_button_scan = 0x7f0a0022;
    public static final int lla_ds_button_done = 0x7f0a0023;
    public static final int lla_ds_button_waiting = 0x7f0a0024;
    public static final int lla_ds_button_pairing = 0x7f0a0025;
    public static final int lla_dswp_title_activity_search_device = 0x7f0a0026;
    public static final int lla_dswp_dialog_title_found = 0x7f0a0027;
    public static final int lla_dswp_dialog_message_no_acailable_devices = 0x7f0a0028;
    public static final int lla_dswp_dialog_message_check_protocol = 0x7f0a0029;
    public static final int lla_dswp_dialog_message_found = 0x7f0a002a;
    public static final int lla_dswp_dialog_message_scanning = 0x7f0a002b;
    public static final int lla_dswp_message_cancel_searching = 0x7f0a002c;
    public static final int lla_ic_default_progress = 0x7f0a002d;
    public static final int lla_ic_select_music = 0x7f0a002e;
    /**
     * A blank final: not a compile-time constant, so it cannot serve as a switch case label, and
     * readers get its value from this class at run time.
     */
    public static final int lla_ic_importing;
    public static final	int	lla_ic_bad_path = 0x7f0a0030;
    public static final int	lla_ic_cancel = 0x7f0a0031;
    public static final int lla_ic_error = 0x7f0a0032;
    public static final int lla_ic_completed = 0x7f0a0033;
    /**
     * Declaration order does not follow value order here: converting is 0x7f0a0036, select_music
     * 0x7f0a0035 and default_progress 0x7f0a0034.
     */
    public static final int lla_mc_converting = 0x7f0a0036;
    public static final int lla_mc_select_music = 0x7f0a0035;
    /**
     * These four blank finals take 0x7f0a0037 through 0x7f0a003a in the static block, which fills
     * the run between lla_mc_converting and lla_rc_tv_reconnect_description.
     */
    public static final int lla_mc_bad_path;
    public static final int lla_mc_cancel;
    public static final int lla_mc_error;
    public static final int lla_mc_completed;
    public static final int lla_mc_default_progress = 0x7f0a0034;
    public static final int lla_rc_tv_reconnect_description = 0x7f0a003b;
    public static final int lla_rc_ibtn_reconnect_description = 0x7f0a003c;
    
    public static final int lla_sp_btn_signin_label = 0x7f0a003d;
    public static final int lla_sp_tv_set_password_description1 = 0x7f0a003e;
    public static final int lla_sp_tv_set_password_description2 = 0x7f0a003f;
    public static final int lla_sp_tv_set_password_description3 = 0x7f0a0040;
    public static final int lla_sp_dialog_message_Please_input_at_least_x_characters = 0x7f0a0041;
    public static final int lla_app_name = 0x7f0a0042;
	
	public static final int lla_dialog_title_information = 0x7f0a0043;
	public static final int lla_dialog_title_alert = 0x7f0a0044;
	public static final int lla_dialog_title_error = 0x7f0a0045;
	public static final int lla_dialog_title_found = 0x7f0a0046;
	public static final int lla_dialog_title_confirm = 0x7f0a0047;
	public static final int lla_dialog_title_search = 0x7f0a0048;
	public static final int lla_dialog_title_message = 0x7f0a0049;
	public static final int lla_dialog_title_warning = 0x7f0a004a;
	
	public static final int lla_dialog_button_ok = 0x7f0a004b;
	public static final int lla_dialog_button_cancel = 0x7f0a004c;
	public static final int lla_dialog_button_close = 0x7f0a004d;
	public static final int lla_dialog_button_set = 0x7f0a004e;
	
	public static final int lla_dialog_message_access_denied = 0x7f0a004f;
	public static final int lla_dialog_message_incorrect_password = 0x7f0a0050;
	public static final int lla_dialog_message_loading = 0x7f0a0051;
	public static final int lla_dialog_message_are_you_sure_to_delete = 0x7f0a0052;
	/**
	 * The value sits on the next line but is still a plain constant initializer.
	 */
	public static final int lla_dialog_message_terminal_mode_shutdown_by_remote =
			0x7f0a0053;
	public static final int lla_dialog_message_localmode = 0x7f0a0054;
	public static final int lla_dialog_message_localmode_by_connection_timeout =
			0x7f0a0055;
	public static final int lla_dialog_message_find_station = 0x7f0a0056;
	public static final int lla_dialog_message_exit_accessory = 0x7f0a0057;

    static {
    	// Each blank static final must be assigned exactly once here, or the class does not
    	// compile.
    	lla_mc_bad_path = 0x7f0a0037;
    	lla_mc_cancel = 0x7f0a0038;
    	lla_mc_error = 0x7f0a0039;
    	lla_mc_completed = 0x7f0a003a;
    	// Assigned last, yet it takes 0x7f0a002f, between lla_ic_select_music and lla_ic_bad_path.
    	lla_ic_importing = 0x7f0a002f;
    }
	
}
