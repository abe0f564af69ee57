/*
 * Holds int resource identifiers as constants, numbered consecutively in declaration order. Two of
 * them, large_layout and narrow_layout, are assigned in a static initializer instead of inline.
 */
package unnamed;

public final class ResourceIds {
    public static final int abc_action_bar_embed_tabs = 2131034112;

    public static final int abc_config_actionMenuItemAllCaps = 2131034113;

    public static final int car_ui_alert_dialog_force_dismiss_button = 2131034114;

    public static final int car_ui_clear_focus_area_history_when_rotating = 2131034115;

    public static final int car_ui_enable_focus_area_background_highlight = 2131034116;

    public static final int car_ui_enable_focus_area_foreground_highlight = 2131034117;

    public static final int car_ui_escrow_check_components_automatically = 2131034118;

    public static final int car_ui_focus_area_default_focus_overrides_history = 2131034119;

    public static final int car_ui_ime_wide_screen_aligned_left = 2131034120;

    public static final int car_ui_ime_wide_screen_allow_app_hide_content_area = 2131034121;

    public static final int car_ui_is_light_theme = 2131034122;

    public static final int car_ui_list_item_single_line_title = 2131034123;

    public static final int car_ui_omit_display_cut_out_insets = 2131034124;

    public static final int car_ui_preference_list_instant_change_callback = 2131034125;

    public static final int car_ui_preference_list_show_full_screen = 2131034126;

    public static final int car_ui_preference_show_chevron = 2131034127;

    public static final int car_ui_preference_two_action_switch_widget_focusable = 2131034128;

    public static final int car_ui_scrollbar_enable = 2131034129;

    public static final int car_ui_toolbar_logo_fills_nav_icon_space = 2131034130;

    public static final int car_ui_toolbar_menuitem_individual_click_listeners = 2131034131;

    public static final int car_ui_toolbar_nav_icon_reserve_space = 2131034132;

    public static final int car_ui_toolbar_show_logo = 2131034133;

    public static final int car_ui_toolbar_tab_flexible_layout = 2131034134;

    public static final int car_ui_toolbar_tabs_on_second_row = 2131034135;

    public static final int config_materialPreferenceIconSpaceReserved = 2131034136;

    public static final int enable_system_alarm_service_default = 2131034137;

    public static final int enable_system_foreground_service_default = 2131034138;

    public static final int enable_system_job_service_default = 2131034139;

    /**
     * A blank final set in the static block, so it is not a compile-time constant. Other classes
     * read it at run time instead of inlining it, and it cannot serve as a switch case label.
     */
    public static final int large_layout;

    public static final int m3_focus_rings_enabled = 2131034141;

    public static final int mtrl_btn_textappearance_all_caps = 2131034142;

    /**
     * Like large_layout, assigned in the static initializer while keeping its slot in the
     * consecutive sequence.
     */
    public static final int narrow_layout;

    public static final int timepicker_force_input_mode_keyboard = 2131034144;

    public static final int workmanager_test_configuration = 2131034145;

    static {
        // Runs once at class initialization. Each blank final must be assigned exactly once here,
        // or the class does not compile.
        large_layout = 2131034140;
        narrow_layout = 2131034143;
    }
}
