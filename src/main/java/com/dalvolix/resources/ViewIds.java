/*
 * Defines named int constants in one final class, all starting with 0x7f09 and each value used
 * once. Fields are listed roughly by name rather than by value. Three lla_mc_* fields are blank
 * finals set in the static initializer, and every other field is a compile-time constant.
 */
package com.dalvolix.resources;

public final class ViewIds {

    /**
     * Name order does not match value order: action_bar is 0x7f09001c, while
     * action_bar_activity_content, listed next, is 0x7f090001.
     */
    public static final int action_bar = 0x7f09001c;
    public static final int action_bar_activity_content = 0x7f090001;
    public static final int action_bar_container = 0x7f09001b;
    public static final int action_bar_overlay_layout = 0x7f09001f;
    public static final int action_bar_root = 0x7f09001a;
    public static final int action_bar_subtitle = 0x7f090023;
    public static final int action_bar_title = 0x7f090022;
    public static final int action_context_bar = 0x7f09001d;
    public static final int action_menu_divider = 0x7f090002;
    public static final int action_menu_presenter = 0x7f090003;
    public static final int action_mode_close_button = 0x7f090024;
    public static final int activity_chooser_view_content = 0x7f090025;
    public static final int address = 0x7f090047;

    public static final int always = 0x7f09000f;

	public static final int beginning = 0x7f090016;
    public static final int checkbox =		0x7f09002d;
    public static final int collapseActionView = 0x7f090010;
    public static final int default_activity_button = 0x7f090028;
    public static final int dialog = 0x7f090014;
    public static final int disableHome = 0x7f090009;
    public static final int dropdown= 0x7f090015;
    public static final int edit_query = 0x7f090030;
	public static final int end = 0x7f090017;
    public static final int expand_activities_button = 0x7f090026;
    public static final int expanded_menu = 0x7f09002c;

	public static final int home = 0x7f090000;
	public static final int homeAsUp = 0x7f09000a;
	public static final int icon = 0x7f09002a;
	public static final int ifRoom = 0x7f090011;
	public static final int image = 0x7f090027;
	public static final int listMode = 0x7f090006;
	public static final int list_item = 0x7f090029;
	public static final int lla_ap_btn_signin = 0x7f090040;
	public static final int lla_ap_et_pincode = 0x7f09003f;
	public static final int lla_ap_tv_pincode = 0x7f090041;
	public static final int lla_de_btn_icon = 0x7f090045;
	public static final int lla_de_button_confirm = 0x7f090044;
	public static final int lla_de_devicename = 0x7f090042;
	public static final int lla_de_macaddress = 0x7f090043;
	public static final int lla_dl_menu_delete = 0x7f090058;
	public static final int lla_dl_menu_editname = 0x7f090056;
	public static final int lla_dl_menu_search = 0x7f090059;
	public static final int lla_dl_menu_uninstall = 0x7f090057;
	public static final int lla_ds_button_pairing = 0x7f09004c;
	public static final int lla_ds_button_scan = 0x7f09004b;
	public static final int lla_ds_no_available_devices = 0x7f09004a;
	public static final int lla_ds_title_available_devices = 0x7f090048;
	public static final int lla_ds_unpaired_devices = 0x7f090049;
	/**
	 * These three blank finals are not compile-time constants, so they cannot be switch case
	 * labels and are read from this class at run time.
	 */
	public static final int lla_mc_persentage;
	public static final int lla_mc_progressBar;
	public static final int lla_mc_stop;

	public static final int lla_rc_ibtn_reconnect = 0x7f090052;
	public static final int lla_rc_tv_reconnect_description = 0x7f090051;
	public static final int lla_sp_btn_set_pincode = 0x7f090054;
	public static final int lla_sp_et_set_pincode = 0x7f090053;
	
	public static final int middle = 0x7f090018;
	public static final int never = 0x7f090012;
	
	public static final int none = 0x7f090019;
	public static final int normal = 0x7f090007;
	/**
	 * The value sits on the next line but is still a plain constant initializer.
	 */
	public static final int pb_search_device =
			0x7f09004d;

	public static final int progress_circular = 0x7f090004;
	public static final int progress_horizontal = 0x7f090005;

	public static final int radio = 0x7f09002f;
	public static final int search_badge = 0x7f090032;
	public static final int search_bar = 0x7f090031;

	public static final int search_button = 0x7f090033;
	public static final int search_close_btn = 0x7f090038;
	public static final int search_edit_frame = 0x7f090034;
	public static final int search_go_btn = 0x7f09003a;
	public static final int search_mag_icon = 0x7f090035;
	public static final int search_plate = 0x7f090036;
	public static final int search_src_text = 0x7f090037;
	public static final int search_voice_btn = 0x7f09003b;
	public static final int shortcut = 0x7f09002e;
	public static final int showCustom = 0x7f09000b;
	public static final int showHome = 0x7f09000c;
	public static final int showTitle = 0x7f09000d;
	public static final int split_action_bar = 0x7f09001e;
	public static final int submit_area = 0x7f090039;
	public static final int tabMode = 0x7f090008;
	
	public static final int text = 0x7f090046;
	public static final int title = 0x7f09002b;

	public static final int top_action_bar = 0x7f090020;

	public static final int up = 0x7f090021;
	public static final int useLogo = 0x7f09000e;
	public static final int withText = 0x7f090013;

	static {
		// Each blank final must be assigned exactly once in this block, or the class does not
		// compile.
		lla_mc_persentage = 0x7f09004f;
		lla_mc_progressBar = 0x7f09004e;
		// lla_mc_stop takes 0x7f090050, so the three values here follow pb_search_device's
		// 0x7f09004d in the order progressBar, persentage, stop.
		lla_mc_stop = 0x7f090050;
	}

}
