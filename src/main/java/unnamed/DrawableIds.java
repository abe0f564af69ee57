/*
 * Holds a flat table of named int constants, with values ascending in declaration order and mostly
 * one apart. Nothing is computed here. Every field but tt_history_placeholder is a compile-time
 * constant that the compiler copies into any class that reads it, so changing one of those values
 * needs a rebuild of the readers. tt_history_placeholder instead gets its value in the static
 * initializer and is read at run time.
 */
package unnamed;

/**
 * The class declares only static fields, so its only role is a namespace for these values; no
 * instance holds any state.
 */
public final class DrawableIds {
  /**
   * The abc_ run goes from 2131230779 to 2131230857 with no gaps: 79 names, each one more than the
   * name above it.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230779;
  public static final int abc_action_bar_item_background_material = 2131230780;
  public static final int abc_btn_borderless_material = 2131230781;
  public static final int abc_btn_check_material = 2131230782;
  public static final int abc_btn_check_material_anim = 2131230783;
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230784;
  public static final int abc_btn_check_to_on_mtrl_015 = 2131230785;
  public static final int abc_btn_colored_material = 2131230786;
  public static final int abc_btn_default_mtrl_shape = 2131230787;
  public static final int abc_btn_radio_material = 2131230788;
  public static final int abc_btn_radio_material_anim = 2131230789;
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230790;
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230791;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230792;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230793;
  public static final int abc_cab_background_internal_bg = 2131230794;
  public static final int abc_cab_background_top_material = 2131230795;
  public static final int abc_cab_background_top_mtrl_alpha = 2131230796;
  public static final int abc_control_background_material = 2131230797;
  public static final int abc_dialog_material_background = 2131230798;
  public static final int abc_edit_text_material = 2131230799;
  public static final int abc_ic_ab_back_material = 2131230800;
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230801;
  public static final int abc_ic_clear_material = 2131230802;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230803;
  public static final int abc_ic_go_search_api_material = 2131230804;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230805;
  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230806;
  public static final int abc_ic_menu_overflow_material = 2131230807;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230808;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230809;
  public static final int abc_ic_menu_share_mtrl_alpha = 2131230810;
  public static final int abc_ic_search_api_material = 2131230811;
  public static final int abc_ic_voice_search_api_material = 2131230812;
  public static final int abc_item_background_holo_dark = 2131230813;
  public static final int abc_item_background_holo_light = 2131230814;
  public static final int abc_list_divider_material = 2131230815;
  public static final int abc_list_divider_mtrl_alpha = 2131230816;
  public static final int abc_list_focused_holo = 2131230817;
  public static final int abc_list_longpressed_holo = 2131230818;
  public static final int abc_list_pressed_holo_dark = 2131230819;
  public static final int abc_list_pressed_holo_light = 2131230820;
  public static final int abc_list_selector_background_transition_holo_dark = 2131230821;
  public static final int abc_list_selector_background_transition_holo_light = 2131230822;
  public static final int abc_list_selector_disabled_holo_dark = 2131230823;
  public static final int abc_list_selector_disabled_holo_light = 2131230824;
  public static final int abc_list_selector_holo_dark = 2131230825;
  public static final int abc_list_selector_holo_light = 2131230826;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230827;
  public static final int abc_popup_background_mtrl_mult = 2131230828;
  public static final int abc_ratingbar_indicator_material = 2131230829;
  public static final int abc_ratingbar_material = 2131230830;
  public static final int abc_ratingbar_small_material = 2131230831;
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230832;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230833;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230834;
  public static final int abc_scrubber_primary_mtrl_alpha = 2131230835;
  public static final int abc_scrubber_track_mtrl_alpha = 2131230836;
  public static final int abc_seekbar_thumb_material = 2131230837;
  public static final int abc_seekbar_tick_mark_material = 2131230838;
  public static final int abc_seekbar_track_material = 2131230839;
  public static final int abc_spinner_mtrl_am_alpha = 2131230840;
  public static final int abc_spinner_textfield_background_material = 2131230841;
  public static final int abc_star_black_48dp = 2131230842;
  public static final int abc_star_half_black_48dp = 2131230843;
  public static final int abc_switch_thumb_material = 2131230844;
  public static final int abc_switch_track_mtrl_alpha = 2131230845;
  public static final int abc_tab_indicator_material = 2131230846;
  public static final int abc_tab_indicator_mtrl_alpha = 2131230847;
  public static final int abc_text_cursor_material = 2131230848;
  public static final int abc_text_select_handle_left_mtrl = 2131230849;
  public static final int abc_text_select_handle_middle_mtrl = 2131230850;
  public static final int abc_text_select_handle_right_mtrl = 2131230851;
  public static final int abc_textfield_activated_mtrl_alpha = 2131230852;
  public static final int abc_textfield_default_mtrl_alpha = 2131230853;
  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230854;
  public static final int abc_textfield_search_default_mtrl_alpha = 2131230855;
  public static final int abc_textfield_search_material = 2131230856;
  public static final int abc_vector_test = 2131230857;
  /**
   * Values jump from 2131230857 to 2131230862, and the four values between have no name here. A
   * value can't be found by adding an offset to a neighbour across this or any later gap.
   */
  public static final int admob_close_button_black_circle_white_cross = 2131230862;
  public static final int admob_close_button_white_circle_black_cross = 2131230863;
  /**
   * The next jump, from 2131230863 to 2131230949, leaves 85 values unnamed; 2131230949 through
   * 2131230956 are then contiguous.
   */
  public static final int btn_checkbox_checked_mtrl = 2131230949;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230950;
  public static final int btn_checkbox_unchecked_mtrl = 2131230951;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230952;
  public static final int btn_radio_off_mtrl = 2131230953;
  public static final int btn_radio_off_to_on_mtrl_animation = 2131230954;
  public static final int btn_radio_on_mtrl = 2131230955;
  public static final int btn_radio_on_to_off_mtrl_animation = 2131230956;
  /**
   * This jumps from 2131230956 to 2131231032 (75 unnamed values), then runs unbroken to
   * 2131231050.
   */
  public static final int common_full_open_on_phone = 2131231032;
  public static final int common_google_signin_btn_icon_dark = 2131231033;
  public static final int common_google_signin_btn_icon_dark_focused = 2131231034;
  public static final int common_google_signin_btn_icon_dark_normal = 2131231035;
  public static final int common_google_signin_btn_icon_dark_normal_background = 2131231036;
  public static final int common_google_signin_btn_icon_disabled = 2131231037;
  public static final int common_google_signin_btn_icon_light = 2131231038;
  public static final int common_google_signin_btn_icon_light_focused = 2131231039;
  public static final int common_google_signin_btn_icon_light_normal = 2131231040;
  public static final int common_google_signin_btn_icon_light_normal_background = 2131231041;
  public static final int common_google_signin_btn_text_dark = 2131231042;
  public static final int common_google_signin_btn_text_dark_focused = 2131231043;
  public static final int common_google_signin_btn_text_dark_normal = 2131231044;
  public static final int common_google_signin_btn_text_dark_normal_background = 2131231045;
  public static final int common_google_signin_btn_text_disabled = 2131231046;
  public static final int common_google_signin_btn_text_light = 2131231047;
  public static final int common_google_signin_btn_text_light_focused = 2131231048;
  public static final int common_google_signin_btn_text_light_normal = 2131231049;
  public static final int common_google_signin_btn_text_light_normal_background = 2131231050;
  /**
   * This jumps from 2131231050 to 2131231063, leaving 12 values unnamed.
   */
  public static final int googleg_disabled_color_18 = 2131231063;
  public static final int googleg_standard_color_18 = 2131231064;
  /**
   * This jumps from 2131231064 to 2131231083 (18 unnamed); the six values up to 2131231088 are
   * contiguous.
   */
  public static final int ic_call_answer = 2131231083;
  public static final int ic_call_answer_low = 2131231084;
  public static final int ic_call_answer_video = 2131231085;
  public static final int ic_call_answer_video_low = 2131231086;
  public static final int ic_call_decline = 2131231087;
  public static final int ic_call_decline_low = 2131231088;
  /**
   * The largest jump in the table, from 2131231088 to 2131231464, leaves 375 values unnamed;
   * 2131231464 through 2131231471 follow in order.
   */
  public static final int notification_action_background = 2131231464;
  public static final int notification_bg = 2131231465;
  public static final int notification_bg_low = 2131231466;
  public static final int notification_bg_low_normal = 2131231467;
  public static final int notification_bg_low_pressed = 2131231468;
  public static final int notification_bg_normal = 2131231469;
  public static final int notification_bg_normal_pressed = 2131231470;
  public static final int notification_icon_background = 2131231471;
  /**
   * 2131231472 is skipped, so this value is two above the one before it.
   */
  public static final int notification_template_icon_bg = 2131231473;
  public static final int notification_template_icon_low_bg = 2131231474;
  public static final int notification_tile_bg = 2131231475;
  /**
   * This jumps from 2131231475 to 2131231480, leaving four values unnamed.
   */
  public static final int notify_panel_notification_icon_bg = 2131231480;
  /**
   * This jumps from 2131231480 to 2131231593, leaving 112 values unnamed.
   */
  public static final int tooltip_frame_dark = 2131231593;
  public static final int tooltip_frame_light = 2131231594;
  /**
   * 2131231595 is skipped. From here to the end of the table the values run unbroken.
   */
  public static final int tt_ad_arrow_backward = 2131231596;
  public static final int tt_ad_arrow_forward = 2131231597;
  public static final int tt_ad_arrow_right = 2131231598;
  public static final int tt_ad_bg_header_gradient = 2131231599;
  public static final int tt_ad_close_backup = 2131231600;
  public static final int tt_ad_closed_background_300_250 = 2131231601;
  public static final int tt_ad_closed_background_320_50 = 2131231602;
  public static final int tt_ad_feedback = 2131231603;
  public static final int tt_ad_feedback_new = 2131231604;
  public static final int tt_ad_link = 2131231605;
  public static final int tt_ad_logo = 2131231606;
  public static final int tt_ad_refresh = 2131231607;
  public static final int tt_ad_threedots = 2131231608;
  public static final int tt_ad_xmark = 2131231609;
  public static final int tt_ad_zoom_down = 2131231610;
  public static final int tt_ad_zoom_up = 2131231611;
  public static final int tt_app_open_top_bg = 2131231612;
  public static final int tt_back = 2131231613;
  public static final int tt_blue_hand = 2131231614;
  public static final int tt_button_back = 2131231615;
  public static final int tt_button_blue_back = 2131231616;
  public static final int tt_close_btn = 2131231617;
  public static final int tt_close_move_details_normal = 2131231618;
  public static final int tt_close_move_details_pressed = 2131231619;
  public static final int tt_dislike_icon = 2131231620;
  public static final int tt_dislike_icon2 = 2131231621;
  public static final int tt_dislike_toast = 2131231622;
  public static final int tt_enlarge_video = 2131231623;
  public static final int tt_history_empty_icon = 2131231624;
  /**
   * This is a blank final with no initializer here, so the compiler requires the static block to
   * assign it exactly once. Because it is not a constant expression, readers load it at run time
   * instead of inlining it, and it can't serve as a switch case label. Its value, 2131231625,
   * fills the slot between the field above (2131231624) and the one below (2131231626).
   */
  public static final int tt_history_placeholder;
  public static final int tt_history_titlebar_delete = 2131231626;
  public static final int tt_item_background_material = 2131231627;
  public static final int tt_lefterbackicon_titlebar = 2131231628;
  public static final int tt_lefterbackicon_titlebar_for_dark = 2131231629;
  public static final int tt_lefterbackicon_titlebar_press = 2131231630;
  public static final int tt_lefterbackicon_titlebar_press_for_dark = 2131231631;
  public static final int tt_loading = 2131231632;
  public static final int tt_more_browser_icon = 2131231633;
  public static final int tt_more_copy_icon = 2131231634;
  public static final int tt_more_history_icon = 2131231635;
  public static final int tt_more_privacy_icon = 2131231636;
  public static final int tt_more_report_icon = 2131231637;
  public static final int tt_more_retry_icon = 2131231638;
  public static final int tt_mute = 2131231639;
  public static final int tt_new_pause_video = 2131231640;
  public static final int tt_new_pause_video_press = 2131231641;
  public static final int tt_new_play_video = 2131231642;
  public static final int tt_normalscreen_loading = 2131231643;
  public static final int tt_pangle_ad_close_drawable = 2131231644;
  public static final int tt_refreshing_video_textpage_normal = 2131231645;
  public static final int tt_refreshing_video_textpage_pressed = 2131231646;
  public static final int tt_report_ad_arrow = 2131231647;
  public static final int tt_reward_full_feedback = 2131231648;
  public static final int tt_reward_full_mute = 2131231649;
  public static final int tt_reward_full_unmute = 2131231650;
  public static final int tt_shadow_fullscreen_top = 2131231651;
  public static final int tt_shadow_lefterback_titlebar = 2131231652;
  public static final int tt_shadow_lefterback_titlebar_press = 2131231653;
  public static final int tt_shadow_lefterback_titlebar_press_withoutnight = 2131231654;
  public static final int tt_shadow_lefterback_titlebar_withoutnight = 2131231655;
  public static final int tt_shrink_fullscreen = 2131231656;
  public static final int tt_shrink_video = 2131231657;
  public static final int tt_skip_btn = 2131231658;
  public static final int tt_splash_hand = 2131231659;
  public static final int tt_splash_hand2 = 2131231660;
  public static final int tt_splash_rock = 2131231661;
  public static final int tt_splash_shake_hand = 2131231662;
  public static final int tt_splash_slide_right_bg = 2131231663;
  public static final int tt_splash_slide_right_circle = 2131231664;
  public static final int tt_splash_slide_up_10 = 2131231665;
  public static final int tt_splash_slide_up_arrow = 2131231666;
  public static final int tt_splash_slide_up_bg = 2131231667;
  public static final int tt_splash_slide_up_circle = 2131231668;
  public static final int tt_splash_slide_up_finger = 2131231669;
  public static final int tt_splash_twist = 2131231670;
  public static final int tt_splash_unlock_btn_bg = 2131231671;
  public static final int tt_splash_unlock_icon_empty = 2131231672;
  public static final int tt_splash_unlock_image_arrow = 2131231673;
  public static final int tt_splash_unlock_image_go = 2131231674;
  public static final int tt_star = 2131231675;
  public static final int tt_star_thick = 2131231676;
  public static final int tt_star_thick_dark = 2131231677;
  public static final int tt_suggestion_logo = 2131231678;
  public static final int tt_titlebar_backward = 2131231679;
  public static final int tt_titlebar_close_drawable = 2131231680;
  public static final int tt_titlebar_close_for_dark = 2131231681;
  public static final int tt_titlebar_close_new = 2131231682;
  public static final int tt_titlebar_close_press = 2131231683;
  public static final int tt_titlebar_close_press_for_dark = 2131231684;
  public static final int tt_titlebar_forward = 2131231685;
  public static final int tt_titlebar_lock = 2131231686;
  public static final int tt_ugen_rating_star = 2131231687;
  public static final int tt_unmute = 2131231688;
  public static final int tt_up_slide = 2131231689;
  public static final int tt_user = 2131231690;
  public static final int tt_user_info = 2131231691;
  public static final int tt_video_close_drawable = 2131231692;
  public static final int tt_white_hand = 2131231693;
  public static final int tt_white_lefterbackicon_titlebar = 2131231694;
  public static final int tt_white_lefterbackicon_titlebar_press = 2131231695;
  public static final int tt_white_righterbackicon_titlebar = 2131231696;
  public static final int tt_white_slide_up = 2131231697;
  public static final int tt_wriggle_union = 2131231698;
  /**
   * This is the last and highest value. The run from 2131231596 to 2131231699 holds 104 values,
   * counting the one set in the static block.
   */
  public static final int tt_wriggle_union_white = 2131231699;

  static {
    // This runs once, when the class is initialized. Reading a non-constant field such as this one
    // triggers that initialization, but reading any of the inlined constants from another class
    // does not.
    tt_history_placeholder = 2131231625;
  }
}
