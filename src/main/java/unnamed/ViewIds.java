/*
 * Maps names to int identifiers held as public static final fields of one final holder class, with
 * no methods and no mutable state. Some fields take their value in the declaration and are
 * compile-time constants that javac copies into any class that reads them; the rest are blank
 * finals that the static initializer assigns once, when the class is first initialized. Read
 * across both kinds, the values mostly climb by one in the character order of the names, with the
 * static initializer filling the slots the inline fields skip, from 2131296256 for ALT up to
 * 2131297746 for zoomOut.
 */
package unnamed;

/**
 * Declared final so it cannot be subclassed. With no constructor written, the compiler still
 * supplies a public no-argument one, but an instance carries no state because every field here is
 * static. Code reads the values through the class name, for example ViewIds.ALT, and no field can
 * be reassigned after initialization because each one is final.
 */
public final class ViewIds {
  /**
   * The uppercase names come first because uppercase letters sort before lowercase ones in
   * character order. ALT gets 2131296256, the smallest value in the class, and the uppercase run
   * ends at 2131296279, so the first lowercase name, above, takes 2131296280. This value is set
   * inline, so it is a compile-time constant: a class compiled against it keeps the old number
   * after a change here until that class is recompiled.
   */
  public static final int ALT = 2131296256;
  public static final int BOTTOM_END = 2131296257;
  public static final int BOTTOM_START = 2131296258;
  public static final int CTRL = 2131296259;
  public static final int FUNCTION = 2131296260;
  public static final int META = 2131296261;
  public static final int NO_DEBUG = 2131296262;
  public static final int SHIFT = 2131296263;
  public static final int SHOW_ALL = 2131296264;
  public static final int SHOW_PATH = 2131296265;
  public static final int SHOW_PROGRESS = 2131296266;
  public static final int SYM = 2131296267;
  public static final int TOP_END = 2131296268;
  public static final int TOP_START = 2131296269;
  /**
   * Underscore-joined suffixes also follow plain character order. FULLY_RESTRICTED (2131296270)
   * precedes LIMIT_CONTENT (2131296271) because F sorts before L, and LIMIT_CONTENT precedes
   * LIMIT_STRING_LENGTH (2131296272) because C sorts before S. The ten UX_RESTRICTIONS_ ids
   * therefore fill 2131296270 through 2131296279 as one block.
   */
  public static final int UX_RESTRICTIONS_FULLY_RESTRICTED = 2131296270;
  public static final int UX_RESTRICTIONS_LIMIT_CONTENT = 2131296271;
  public static final int UX_RESTRICTIONS_LIMIT_STRING_LENGTH = 2131296272;
  public static final int UX_RESTRICTIONS_NO_DIALPAD = 2131296273;
  public static final int UX_RESTRICTIONS_NO_FILTERING = 2131296274;
  public static final int UX_RESTRICTIONS_NO_KEYBOARD = 2131296275;
  public static final int UX_RESTRICTIONS_NO_SETUP = 2131296276;
  public static final int UX_RESTRICTIONS_NO_TEXT_MESSAGE = 2131296277;
  public static final int UX_RESTRICTIONS_NO_VIDEO = 2131296278;
  public static final int UX_RESTRICTIONS_NO_VOICE_TRANSCRIPTION = 2131296279;
  /**
   * Lowercase names start here at 2131296280. In the examples below, underscores (code 95) land
   * after uppercase letters (65 to 90) and digits (48 to 57) but before lowercase letters (97 to
   * 122). That one rule explains where mixed names such as actionDown or animation_0 fall.
   */
  public static final int above = 2131296280;
  public static final int accelerate = 2131296281;
  public static final int accessibility_action_clickable_span = 2131296282;
  /**
   * First of the blank finals. It has no initializer here and gets 2131296283 from the static
   * initializer, which places it between accessibility_action_clickable_span (2131296282) and
   * move_alarm_up (2131296284). Unlike the inline fields, it is not a constant variable, so it
   * cannot be a switch case label or an annotation element value. Each read happens at run time
   * and initializes the class if that has not happened yet.
   */
  public static final int accessibility_action_move_alarm_down;
  public static final int accessibility_action_move_alarm_up;
  /**
   * The custom action ids are numbered by text, not by value. _0 is 2131296285 and _1 is
   * 2131296286, then _10 through _19 take 2131296287 through 2131296296 before _2 gets 2131296297.
   * Code must not derive an id by adding the suffix to _0: for instance _9 is 2131296316, which is
   * _0 plus 31, not plus 9.
   */
  public static final int accessibility_custom_action_0 = 2131296285;
  public static final int accessibility_custom_action_1 = 2131296286;
  public static final int accessibility_custom_action_10 = 2131296287;
  public static final int accessibility_custom_action_11 = 2131296288;
  public static final int accessibility_custom_action_12 = 2131296289;
  public static final int accessibility_custom_action_13 = 2131296290;
  public static final int accessibility_custom_action_14 = 2131296291;
  public static final int accessibility_custom_action_15 = 2131296292;
  public static final int accessibility_custom_action_16 = 2131296293;
  public static final int accessibility_custom_action_17 = 2131296294;
  public static final int accessibility_custom_action_18 = 2131296295;
  public static final int accessibility_custom_action_19 = 2131296296;
  public static final int accessibility_custom_action_2 = 2131296297;
  public static final int accessibility_custom_action_20 = 2131296298;
  public static final int accessibility_custom_action_21 = 2131296299;
  public static final int accessibility_custom_action_22 = 2131296300;
  public static final int accessibility_custom_action_23 = 2131296301;
  public static final int accessibility_custom_action_24 = 2131296302;
  public static final int accessibility_custom_action_25 = 2131296303;
  public static final int accessibility_custom_action_26 = 2131296304;
  public static final int accessibility_custom_action_27 = 2131296305;
  public static final int accessibility_custom_action_28 = 2131296306;
  public static final int accessibility_custom_action_29 = 2131296307;
  public static final int accessibility_custom_action_3 = 2131296308;
  public static final int accessibility_custom_action_30 = 2131296309;
  public static final int accessibility_custom_action_31 = 2131296310;
  public static final int accessibility_custom_action_4 = 2131296311;
  public static final int accessibility_custom_action_5 = 2131296312;
  public static final int accessibility_custom_action_6 = 2131296313;
  public static final int accessibility_custom_action_7 = 2131296314;
  public static final int accessibility_custom_action_8 = 2131296315;
  public static final int accessibility_custom_action_9 = 2131296316;
  /**
   * action0 (2131296317) precedes actionDown (2131296318), actionDownUp, actionUp (2131296320) and
   * then action_bar (2131296321). The character after 'action' is '0', 'D', 'U' and '_'
   * respectively, with codes 48, 68, 85 and 95.
   */
  public static final int action0 = 2131296317;
  public static final int actionDown = 2131296318;
  public static final int actionDownUp = 2131296319;
  public static final int actionUp = 2131296320;
  public static final int action_bar = 2131296321;
  public static final int action_bar_activity_content = 2131296322;
  public static final int action_bar_container = 2131296323;
  public static final int action_bar_root = 2131296324;
  public static final int action_bar_spinner = 2131296325;
  public static final int action_bar_subtitle = 2131296326;
  public static final int action_bar_title = 2131296327;
  public static final int action_clear = 2131296328;
  public static final int action_container = 2131296329;
  public static final int action_context_bar = 2131296330;
  public static final int action_divider = 2131296331;
  public static final int action_image = 2131296332;
  public static final int action_menu_divider = 2131296333;
  public static final int action_menu_presenter = 2131296334;
  public static final int action_mode_bar = 2131296335;
  public static final int action_mode_bar_stub = 2131296336;
  public static final int action_mode_close_button = 2131296337;
  public static final int action_share = 2131296338;
  public static final int action_text = 2131296339;
  public static final int action_widget_container = 2131296340;
  public static final int actions = 2131296341;
  public static final int activity_chooser_view_content = 2131296342;
  /**
   * The ad_ names (2131296343 to 2131296356) come before add (2131296357) because '_' (95) sorts
   * below 'd' (100). Likewise add, adjust_height, adjust_width and ads_personalized (2131296360)
   * follow one another because 'd' sorts below 'j', which sorts below 's'.
   */
  public static final int ad_advertiser = 2131296343;
  public static final int ad_attribution = 2131296344;
  public static final int ad_background = 2131296345;
  public static final int ad_body = 2131296346;
  public static final int ad_call_to_action = 2131296347;
  public static final int ad_control_button = 2131296348;
  public static final int ad_controls_view = 2131296349;
  public static final int ad_headline = 2131296350;
  public static final int ad_icon = 2131296351;
  public static final int ad_media = 2131296352;
  public static final int ad_presenter_view = 2131296353;
  public static final int ad_stars = 2131296354;
  public static final int ad_view = 2131296355;
  public static final int ad_view_container = 2131296356;
  public static final int add = 2131296357;
  public static final int adjust_height = 2131296358;
  public static final int adjust_width = 2131296359;
  public static final int ads_personalized = 2131296360;
  public static final int ads_personalized_buttons = 2131296361;
  public static final int ads_personalized_no = 2131296362;
  public static final int ads_personalized_yes = 2131296363;
  public static final int advance = 2131296364;
  /**
   * Blank final assigned 2131296365 in the static initializer, the slot between advance
   * (2131296364) and alertTitle (2131296366). 'alarm' sorts before 'alert' because 'a' precedes
   * 'e' at the fourth letter. As with every field set in the static initializer, a reference
   * compiled elsewhere reads the current value at run time instead of a copied number.
   */
  public static final int alarm_notificationColorSpinner;
  public static final int alertTitle = 2131296366;
  public static final int aligned = 2131296367;
  public static final int all = 2131296368;
  public static final int allStates = 2131296369;
  public static final int always = 2131296370;
  public static final int analytics_buttons = 2131296371;
  public static final int analytics_no = 2131296372;
  public static final int analytics_yes = 2131296373;
  public static final int androidx_window_activity_scope = 2131296374;
  public static final int animateToEnd = 2131296375;
  public static final int animateToStart = 2131296376;
  /**
   * Inline fields and static-initializer fields interleave without changing the value order.
   * animation (2131296377) and animationB (2131296378) are set in the static initializer,
   * animationText (2131296379) inline, and animation_0 to animation_2 (2131296380 to 2131296382)
   * in the static initializer again. Moving a field between the two styles keeps its value but
   * changes whether callers embed it at compile time.
   */
  public static final int animation;
  public static final int animationB;
  public static final int animationText = 2131296379;
  public static final int animation_0;
  public static final int animation_1;
  public static final int animation_2;
  public static final int antiClockwise = 2131296383;
  public static final int anticipate = 2131296384;
  public static final int app_open_ad_control_button = 2131296385;
  public static final int app_open_ad_control_view = 2131296386;
  /**
   * A block of sixteen inline ids runs from 2131296387 to 2131296402 with no gaps and no blank
   * finals, so each one is a compile-time constant usable as a switch case label.
   */
  public static final int applovin_native_ad_content_linear_layout = 2131296387;
  public static final int applovin_native_ad_view_container = 2131296388;
  public static final int applovin_native_advertiser_text_view = 2131296389;
  public static final int applovin_native_badge_text_view = 2131296390;
  public static final int applovin_native_body_text_view = 2131296391;
  public static final int applovin_native_cta_button = 2131296392;
  public static final int applovin_native_icon_and_text_layout = 2131296393;
  public static final int applovin_native_icon_image_view = 2131296394;
  public static final int applovin_native_icon_view = 2131296395;
  public static final int applovin_native_inner_linear_layout = 2131296396;
  public static final int applovin_native_inner_parent_layout = 2131296397;
  public static final int applovin_native_leader_icon_and_text_layout = 2131296398;
  public static final int applovin_native_media_content_view = 2131296399;
  public static final int applovin_native_options_view = 2131296400;
  public static final int applovin_native_star_rating_view = 2131296401;
  public static final int applovin_native_title_text_view = 2131296402;
  public static final int arc = 2131296403;
  /**
   * The area fields mix both styles. area, areaText, areaTrend and areaValue (2131296404 to
   * 2131296407) are assigned in the static initializer. They precede area_1 (2131296408) because
   * 'T' and 'V' sort below '_', and a name that is a prefix of another sorts first.
   */
  public static final int area;
  public static final int areaText;
  public static final int areaTrend;
  public static final int areaValue;
  /**
   * area_1 through area_9 repeat the textual numbering. area_1 is 2131296408 and area_10 is
   * 2131296409, while area_2 only comes at 2131296410, so area_9 lands on 2131296417. All ten are
   * inline constants.
   */
  public static final int area_1 = 2131296408;
  public static final int area_10 = 2131296409;
  public static final int area_2 = 2131296410;
  public static final int area_3 = 2131296411;
  public static final int area_4 = 2131296412;
  public static final int area_5 = 2131296413;
  public static final int area_6 = 2131296414;
  public static final int area_7 = 2131296415;
  public static final int area_8 = 2131296416;
  public static final int area_9 = 2131296417;
  /**
   * area_cloud (2131296418) is a blank final between the inline area_9 (2131296417) and
   * area_holder (2131296419). The letters c, h, l, m and x after 'area_' set the order. That is
   * why area_less through area_x take 2131296420 to 2131296424, all assigned in the static
   * initializer.
   */
  public static final int area_cloud;
  public static final int area_holder = 2131296419;
  public static final int area_less;
  public static final int area_less_x;
  public static final int area_more;
  public static final int area_more_x;
  public static final int area_x;
  /**
   * asConfigured (2131296425) follows area_x (2131296424) because 'r' sorts before 's' at the
   * second letter, which closes the run of names that begin with 'ar'.
   */
  public static final int asConfigured = 2131296425;
  public static final int async = 2131296426;
  public static final int auto = 2131296427;
  public static final int autoComplete = 2131296428;
  public static final int autoCompleteToEnd = 2131296429;
  public static final int autoCompleteToStart = 2131296430;
  public static final int autoHide = 2131296431;
  public static final int autoLimit = 2131296432;
  public static final int availableSpace = 2131296433;
  public static final int axisRelative = 2131296434;
  public static final int background = 2131296435;
  public static final int banner_ad_view_container = 2131296436;
  public static final int banner_control_button = 2131296437;
  public static final int banner_control_view = 2131296438;
  public static final int banner_label = 2131296439;
  public static final int barrier = 2131296440;
  public static final int baseline = 2131296441;
  public static final int beginOnFirstDraw = 2131296442;
  public static final int beginning = 2131296443;
  public static final int below = 2131296444;
  public static final int bestChoice = 2131296445;
  /**
   * bg is a blank final set to 2131296446, filling the gap between bestChoice (2131296445) and
   * blocking (2131296447), since 'be' sorts before 'bg', which sorts before 'bl'.
   */
  public static final int bg;
  public static final int blocking = 2131296447;
  public static final int body = 2131296448;
  public static final int bordered = 2131296449;
  public static final int borderless = 2131296450;
  public static final int bottom = 2131296451;
  /**
   * bottom_ticker (2131296452, static initializer) directly precedes bottom_tickerWrapper
   * (2131296453, inline) because a string that is a prefix of another sorts first. The two fields
   * differ in style even though their values are adjacent.
   */
  public static final int bottom_ticker;
  public static final int bottom_tickerWrapper = 2131296453;
  public static final int bounce = 2131296454;
  public static final int bounceBoth = 2131296455;
  public static final int bounceEnd = 2131296456;
  public static final int bounceStart = 2131296457;
  public static final int browser_actions_header_text = 2131296458;
  public static final int browser_actions_menu_item_icon = 2131296459;
  public static final int browser_actions_menu_item_text = 2131296460;
  public static final int browser_actions_menu_items = 2131296461;
  public static final int browser_actions_menu_view = 2131296462;
  public static final int buttonPanel = 2131296463;
  public static final int cache_measures = 2131296464;
  public static final int callMeasure = 2131296465;
  public static final int cancel_action = 2131296466;
  public static final int cancel_button = 2131296467;
  /**
   * The car_ui_ run is inline, from 2131296468 to 2131296554: eighty-seven consecutive values.
   * Inside it, car_ui_contentAreaAutomotive (2131296477) comes before car_ui_content_left_drawable
   * (2131296478) because 'A' (65) sorts below '_' (95), the same rule that orders names across the
   * class.
   */
  public static final int car_ui_alert_icon = 2131296468;
  public static final int car_ui_alert_subtitle = 2131296469;
  public static final int car_ui_alert_title = 2131296470;
  public static final int car_ui_app_styled_content = 2131296471;
  public static final int car_ui_app_styled_view_icon_close = 2131296472;
  public static final int car_ui_app_styled_view_nav_icon_container = 2131296473;
  public static final int car_ui_base_layout_content_container = 2131296474;
  public static final int car_ui_closeKeyboard = 2131296475;
  public static final int car_ui_component_reference = 2131296476;
  public static final int car_ui_contentAreaAutomotive = 2131296477;
  public static final int car_ui_content_left_drawable = 2131296478;
  public static final int car_ui_content_name = 2131296479;
  public static final int car_ui_divider = 2131296480;
  public static final int car_ui_first_action_container = 2131296481;
  public static final int car_ui_focus_area = 2131296482;
  public static final int car_ui_fullscreenArea = 2131296483;
  public static final int car_ui_imeWideScreenInputArea = 2131296484;
  public static final int car_ui_ime_carboard_area = 2131296485;
  public static final int car_ui_ime_surface = 2131296486;
  public static final int car_ui_inputExtractActionAutomotive = 2131296487;
  public static final int car_ui_inputExtractEditTextContainer = 2131296488;
  public static final int car_ui_internal_recycler_view = 2131296489;
  public static final int car_ui_link = 2131296490;
  public static final int car_ui_list_item_action_container = 2131296491;
  public static final int car_ui_list_item_action_container_touch_interceptor = 2131296492;
  public static final int car_ui_list_item_action_divider = 2131296493;
  public static final int car_ui_list_item_avatar_icon = 2131296494;
  public static final int car_ui_list_item_body = 2131296495;
  public static final int car_ui_list_item_checkbox_widget = 2131296496;
  public static final int car_ui_list_item_content_icon = 2131296497;
  public static final int car_ui_list_item_end_guideline = 2131296498;
  public static final int car_ui_list_item_icon = 2131296499;
  public static final int car_ui_list_item_icon_container = 2131296500;
  public static final int car_ui_list_item_radio_button_widget = 2131296501;
  public static final int car_ui_list_item_reduced_touch_interceptor = 2131296502;
  public static final int car_ui_list_item_start_guideline = 2131296503;
  public static final int car_ui_list_item_supplemental_icon = 2131296504;
  public static final int car_ui_list_item_switch_widget = 2131296505;
  public static final int car_ui_list_item_text_container = 2131296506;
  public static final int car_ui_list_item_title = 2131296507;
  public static final int car_ui_list_item_touch_interceptor = 2131296508;
  public static final int car_ui_list_limiting_message = 2131296509;
  public static final int car_ui_preference_container_without_widget = 2131296510;
  public static final int car_ui_preference_fragment_container = 2131296511;
  public static final int car_ui_recycler_view = 2131296512;
  public static final int car_ui_scroll_bar = 2131296513;
  public static final int car_ui_scrollbar_page_down = 2131296514;
  public static final int car_ui_scrollbar_page_up = 2131296515;
  public static final int car_ui_scrollbar_thumb = 2131296516;
  public static final int car_ui_scrollbar_track = 2131296517;
  public static final int car_ui_second_action_container = 2131296518;
  public static final int car_ui_secondary_action = 2131296519;
  public static final int car_ui_secondary_action_concrete = 2131296520;
  public static final int car_ui_shortcuts_contentView = 2131296521;
  public static final int car_ui_toolbar = 2131296522;
  public static final int car_ui_toolbar_background = 2131296523;
  public static final int car_ui_toolbar_bottom_guideline = 2131296524;
  public static final int car_ui_toolbar_bottom_styleable = 2131296525;
  public static final int car_ui_toolbar_end_guideline = 2131296526;
  public static final int car_ui_toolbar_logo = 2131296527;
  public static final int car_ui_toolbar_menu_item_icon = 2131296528;
  public static final int car_ui_toolbar_menu_item_icon_container = 2131296529;
  public static final int car_ui_toolbar_menu_item_switch = 2131296530;
  public static final int car_ui_toolbar_menu_item_text = 2131296531;
  public static final int car_ui_toolbar_menu_item_text_with_icon = 2131296532;
  public static final int car_ui_toolbar_menu_items_container = 2131296533;
  public static final int car_ui_toolbar_nav_icon = 2131296534;
  public static final int car_ui_toolbar_nav_icon_container = 2131296535;
  public static final int car_ui_toolbar_progress_bar = 2131296536;
  public static final int car_ui_toolbar_row_separator = 2131296537;
  public static final int car_ui_toolbar_row_separator_guideline = 2131296538;
  public static final int car_ui_toolbar_search_bar = 2131296539;
  public static final int car_ui_toolbar_search_close = 2131296540;
  public static final int car_ui_toolbar_search_icon = 2131296541;
  public static final int car_ui_toolbar_search_view_container = 2131296542;
  public static final int car_ui_toolbar_start_guideline = 2131296543;
  public static final int car_ui_toolbar_subtitle = 2131296544;
  public static final int car_ui_toolbar_tab_item_icon = 2131296545;
  public static final int car_ui_toolbar_tab_item_text = 2131296546;
  public static final int car_ui_toolbar_tabs = 2131296547;
  public static final int car_ui_toolbar_title = 2131296548;
  public static final int car_ui_toolbar_title_container = 2131296549;
  public static final int car_ui_toolbar_title_logo = 2131296550;
  public static final int car_ui_toolbar_title_logo_container = 2131296551;
  public static final int car_ui_toolbar_top_guideline = 2131296552;
  public static final int car_ui_web_view_last_focused_element = 2131296553;
  public static final int car_ui_wideScreenClearData = 2131296554;
  public static final int car_ui_wideScreenDescription = 2131296555;
  public static final int car_ui_wideScreenDescriptionTitle = 2131296556;
  public static final int car_ui_wideScreenError = 2131296557;
  public static final int car_ui_wideScreenErrorMessage = 2131296558;
  public static final int car_ui_wideScreenExtractedTextIcon = 2131296559;
  public static final int car_ui_wideScreenInputArea = 2131296560;
  public static final int car_ui_wideScreenSearchResultList = 2131296561;
  /**
   * cardView (2131296562) sits after the whole car_ui_ run, not beside car_ui_toolbar, because the
   * fourth character decides: '_' (95) in car_ui sorts below 'd' (100) in cardView.
   */
  public static final int cardView = 2131296562;
  public static final int carryVelocity = 2131296563;
  public static final int category = 2131296564;
  public static final int center = 2131296565;
  public static final int centerCrop = 2131296566;
  public static final int centerInside = 2131296567;
  public static final int center_horizontal = 2131296568;
  public static final int center_vertical = 2131296569;
  public static final int chain = 2131296570;
  public static final int chain2 = 2131296571;
  public static final int chains = 2131296572;
  public static final int checkbox = 2131296573;
  public static final int checked = 2131296574;
  public static final int chronometer = 2131296575;
  public static final int circle_center = 2131296576;
  public static final int circular = 2131296577;
  public static final int clear_text = 2131296578;
  public static final int clip_horizontal = 2131296579;
  public static final int clip_vertical = 2131296580;
  public static final int clockwise = 2131296581;
  public static final int closest = 2131296582;
  public static final int collapseActionView = 2131296583;
  public static final int compress = 2131296584;
  public static final int config_buttons = 2131296585;
  public static final int config_no = 2131296586;
  /**
   * config_radius through config_sector_to_plus are ten blank finals holding 2131296587 through
   * 2131296596, between the inline config_no (2131296586) and config_yes (2131296597). None of
   * them can be a switch case label, so code that branches on them has to compare at run time, for
   * example with if statements.
   */
  public static final int config_radius;
  public static final int config_radius_minus;
  public static final int config_radius_plus;
  public static final int config_sector_from;
  public static final int config_sector_from_minus;
  public static final int config_sector_from_plus;
  public static final int config_sector_sector;
  public static final int config_sector_to;
  public static final int config_sector_to_minus;
  public static final int config_sector_to_plus;
  public static final int config_yes = 2131296597;
  public static final int confirm_button = 2131296598;
  public static final int constraint = 2131296599;
  /**
   * contact (2131296600) and contactBar (2131296601) are set in the static initializer, between
   * constraint (2131296599) and container (2131296602). 'contac' sorts below 'contai' because 'c'
   * precedes 'i'.
   */
  public static final int contact;
  public static final int contactBar;
  public static final int container = 2131296602;
  public static final int content = 2131296603;
  public static final int contentPanel = 2131296604;
  public static final int content_frame = 2131296605;
  public static final int contiguous = 2131296606;
  public static final int continuousVelocity = 2131296607;
  public static final int coordinator = 2131296608;
  public static final int copyright;
  public static final int cos = 2131296610;
  public static final int counterclockwise = 2131296611;
  /**
   * The coverage names alternate styles. coverageIcon (2131296612) and coverage_bottom
   * (2131296613) come from the static initializer, coverage_permanently and coverage_temporary
   * (2131296614 and 2131296615) are inline, and coverage_top (2131296616) is static again. 'I'
   * sorts below '_', and b, p, te, to orders the rest.
   */
  public static final int coverageIcon;
  public static final int coverage_bottom;
  public static final int coverage_permanently = 2131296614;
  public static final int coverage_temporary = 2131296615;
  public static final int coverage_top;
  public static final int cradle = 2131296617;
  public static final int currentState = 2131296618;
  public static final int custom = 2131296619;
  public static final int customPanel = 2131296620;
  public static final int cut = 2131296621;
  public static final int dark = 2131296622;
  public static final int date_picker_actions = 2131296623;
  /**
   * The day1 group runs inline from day1 (2131296625) through day1_wind (2131296637) and ends with
   * day1more at 2131296638, because '_' (95) sorts below 'm' (109). The day_ names then start at
   * day_details (2131296639), since '1' (49) sorts below '_'.
   */
  public static final int day = 2131296624;
  public static final int day1 = 2131296625;
  public static final int day1_below = 2131296626;
  public static final int day1_expand = 2131296627;
  public static final int day1_humidity = 2131296628;
  public static final int day1_main = 2131296629;
  public static final int day1_precipitation = 2131296630;
  public static final int day1_precipitationHolder = 2131296631;
  public static final int day1_right = 2131296632;
  public static final int day1_symbol = 2131296633;
  public static final int day1_symbolDescription = 2131296634;
  public static final int day1_temperatureMax = 2131296635;
  public static final int day1_temperatureMin = 2131296636;
  public static final int day1_wind = 2131296637;
  public static final int day1more = 2131296638;
  public static final int day_details = 2131296639;
  public static final int day_expand = 2131296640;
  public static final int day_main = 2131296641;
  public static final int day_right = 2131296642;
  public static final int day_symbol = 2131296643;
  public static final int day_symbolDescription = 2131296644;
  public static final int day_temperatureMax = 2131296645;
  public static final int day_temperatureMin = 2131296646;
  public static final int decelerate = 2131296647;
  public static final int decelerateAndComplete = 2131296648;
  public static final int decor_content_parent = 2131296649;
  public static final int default_activity_button = 2131296650;
  public static final int deltaRelative = 2131296651;
  public static final int dependency_ordering = 2131296652;
  /**
   * description is a blank final set to 2131296653, between dependency_ordering (2131296652) and
   * design_bottom_sheet (2131296654). 'desc' sorts below 'desi' because 'c' precedes 'i'.
   */
  public static final int description;
  public static final int design_bottom_sheet = 2131296654;
  public static final int design_menu_item_action_area = 2131296655;
  public static final int design_menu_item_action_area_stub = 2131296656;
  public static final int design_menu_item_text = 2131296657;
  public static final int design_navigation_view = 2131296658;
  public static final int detailImageView = 2131296659;
  /**
   * Eight diagnose groups share one layout: the bare name, _description and _icon are blank
   * finals, and _text is inline. For alarm that is 2131296660, 2131296661 and 2131296662 in the
   * static initializer and 2131296663 here. Each following group adds four, so connectivity starts
   * at 2131296664 and widget at 2131296688.
   */
  public static final int diagnose_alarm;
  public static final int diagnose_alarm_description;
  public static final int diagnose_alarm_icon;
  public static final int diagnose_alarm_text = 2131296663;
  public static final int diagnose_connectivity;
  public static final int diagnose_connectivity_description;
  public static final int diagnose_connectivity_icon;
  public static final int diagnose_connectivity_text = 2131296667;
  public static final int diagnose_coverage;
  public static final int diagnose_coverage_description;
  public static final int diagnose_coverage_icon;
  public static final int diagnose_coverage_text = 2131296671;
  public static final int diagnose_gcm;
  public static final int diagnose_gcm_description;
  public static final int diagnose_gcm_icon;
  public static final int diagnose_gcm_text = 2131296675;
  public static final int diagnose_location;
  public static final int diagnose_location_description;
  public static final int diagnose_location_icon;
  public static final int diagnose_location_text = 2131296679;
  public static final int diagnose_time;
  public static final int diagnose_time_description;
  public static final int diagnose_time_icon;
  public static final int diagnose_time_text = 2131296683;
  public static final int diagnose_update;
  public static final int diagnose_update_description;
  public static final int diagnose_update_icon;
  public static final int diagnose_update_text = 2131296687;
  /**
   * Last diagnose group. widget, widget_description and widget_icon take 2131296688 to 2131296690
   * from the static initializer, and diagnose_widget_text holds 2131296691 inline, right before
   * dialog_button at 2131296692.
   */
  public static final int diagnose_widget;
  public static final int diagnose_widget_description;
  public static final int diagnose_widget_icon;
  public static final int diagnose_widget_text = 2131296691;
  public static final int dialog_button = 2131296692;
  public static final int dimensions = 2131296693;
  public static final int direct = 2131296694;
  public static final int disableHome = 2131296695;
  public static final int disableIntraAutoTransition = 2131296696;
  public static final int disablePostScroll = 2131296697;
  public static final int disableScroll = 2131296698;
  public static final int disabled = 2131296699;
  public static final int disjoint = 2131296700;
  /**
   * displays, distance and doneB (2131296701 to 2131296703) are blank finals. doneB precedes down
   * (2131296704) because 'n' sorts below 'w', and displays precedes distance because 'p' sorts
   * below 't'.
   */
  public static final int displays;
  public static final int distance;
  public static final int doneB;
  public static final int down = 2131296704;
  public static final int dragAnticlockwise = 2131296705;
  public static final int dragClockwise = 2131296706;
  public static final int dragDown = 2131296707;
  public static final int dragEnd = 2131296708;
  public static final int dragLeft = 2131296709;
  public static final int dragRight = 2131296710;
  public static final int dragStart = 2131296711;
  public static final int dragUp = 2131296712;
  public static final int dropdown = 2131296713;
  public static final int dropdown_menu = 2131296714;
  public static final int dynamic = 2131296715;
  public static final int easeIn = 2131296716;
  public static final int easeInOut = 2131296717;
  public static final int easeOut = 2131296718;
  public static final int east = 2131296719;
  public static final int edge = 2131296720;
  /**
   * edit is a blank final (2131296721) and sorts just before the inline edit_query (2131296722) as
   * the shorter prefix. edittext (2131296724) comes after edit_text_id (2131296723) because '_'
   * sorts below 't'.
   */
  public static final int edit;
  public static final int edit_query = 2131296722;
  public static final int edit_text_id = 2131296723;
  public static final int edittext = 2131296724;
  public static final int elastic = 2131296725;
  public static final int email_report_tv = 2131296726;
  public static final int embed = 2131296727;
  public static final int end = 2131296728;
  public static final int endToStart = 2131296729;
  public static final int end_padder = 2131296730;
  public static final int enterAlways = 2131296731;
  public static final int enterAlwaysCollapsed = 2131296732;
  public static final int entireSpace = 2131296733;
  public static final int escape = 2131296734;
  public static final int exitUntilCollapsed = 2131296735;
  public static final int expand_activities_button = 2131296736;
  public static final int expanded_menu = 2131296737;
  public static final int fade = 2131296738;
  /**
   * fakeLoading, fakeLoadingDismiss and fakeLoadingDismissHint take 2131296739 to 2131296741 from
   * the static initializer. fakeLoadingProgress is inline at 2131296742 because 'D' sorts below
   * 'P'.
   */
  public static final int fakeLoading;
  public static final int fakeLoadingDismiss;
  public static final int fakeLoadingDismissHint;
  public static final int fakeLoadingProgress = 2131296742;
  public static final int fill = 2131296743;
  public static final int fill_horizontal = 2131296744;
  public static final int fill_vertical = 2131296745;
  public static final int filled = 2131296746;
  /**
   * filler is set to 2131296747 in the static initializer, between filled (2131296746) and
   * fitCenter (2131296748). 'filled' sorts before 'filler' because 'd' sorts below 'r'.
   */
  public static final int filler;
  public static final int fitCenter = 2131296748;
  public static final int fitEnd = 2131296749;
  public static final int fitStart = 2131296750;
  public static final int fitToContents = 2131296751;
  public static final int fitXY = 2131296752;
  public static final int fixed = 2131296753;
  public static final int flip = 2131296754;
  public static final int floating = 2131296755;
  public static final int follow_system = 2131296756;
  public static final int footer = 2131296757;
  public static final int forecasts = 2131296758;
  public static final int forever = 2131296759;
  /**
   * fr_1 (2131296760) and fr_12 (2131296763) are blank finals, while fr_10, fr_11 and fr_2 to fr_9
   * are inline. With the textual numbering, fr_10 is 2131296761 and fr_2 is 2131296764, so which
   * style a member uses follows no numeric pattern.
   */
  public static final int fr_1;
  public static final int fr_10 = 2131296761;
  public static final int fr_11 = 2131296762;
  public static final int fr_12;
  public static final int fr_2 = 2131296764;
  public static final int fr_3 = 2131296765;
  public static final int fr_4 = 2131296766;
  public static final int fr_5 = 2131296767;
  public static final int fr_6 = 2131296768;
  public static final int fr_7 = 2131296769;
  public static final int fr_8 = 2131296770;
  public static final int fr_9 = 2131296771;
  /**
   * fragmentActivity is a blank final at 2131296772 and precedes fragment_container_view_tag
   * (2131296773) because 'A' sorts below '_'.
   */
  public static final int fragmentActivity;
  public static final int fragment_container_view_tag = 2131296773;
  public static final int frost = 2131296774;
  /**
   * full (2131296775) starts a run in which the full_ names (2131296776 to 2131296780) precede
   * fulls (2131296781), because '_' (95) sorts below 's' (115). The fulls_ names then fill
   * 2131296782 to 2131296786 inline.
   */
  public static final int full = 2131296775;
  public static final int full_delimiter = 2131296776;
  public static final int full_description = 2131296777;
  public static final int full_icon = 2131296778;
  public static final int full_name = 2131296779;
  public static final int full_price = 2131296780;
  public static final int fulls = 2131296781;
  public static final int fulls_delimiter = 2131296782;
  public static final int fulls_description = 2131296783;
  public static final int fulls_icon = 2131296784;
  public static final int fulls_name = 2131296785;
  public static final int fulls_price = 2131296786;
  public static final int fullscreen_header = 2131296787;
  public static final int ghost_view = 2131296788;
  public static final int ghost_view_holder = 2131296789;
  public static final int global_loading_spinner = 2131296790;
  public static final int gone = 2131296791;
  public static final int graph = 2131296792;
  public static final int graph_wrap = 2131296793;
  public static final int grid = 2131296794;
  /**
   * groupName is a blank final at 2131296795, ahead of group_divider (2131296796) because 'N'
   * sorts below '_'.
   */
  public static final int groupName;
  public static final int group_divider = 2131296796;
  public static final int grouping = 2131296797;
  public static final int groups = 2131296798;
  public static final int guideline = 2131296799;
  /**
   * handle (2131296800) and the seven header_ fields from header_fr (2131296801) to header_snow
   * (2131296807) are blank finals. header_title stays inline at 2131296808, the next value.
   */
  public static final int handle;
  public static final int header_fr;
  public static final int header_hail;
  public static final int header_intensity;
  public static final int header_mixed;
  public static final int header_radar;
  public static final int header_rain;
  public static final int header_snow;
  public static final int header_title = 2131296808;
  /**
   * The help_ run holds 2131296809 to 2131296829. All of it is assigned in the static initializer
   * except help_legalNoticesText, which is inline. Each topic has a bare name and a TV-suffixed
   * name one value apart, for example help_map at 2131296818 and help_mapTV at 2131296819.
   */
  public static final int help_diagnose;
  public static final int help_diagnoseTV;
  public static final int help_howto;
  public static final int help_howtoTV;
  public static final int help_info;
  public static final int help_infoTV;
  public static final int help_legal;
  /**
   * help_legalNoticesText (2131296816) falls between help_legal (2131296815) and help_legalTV
   * (2131296817) because 'N' sorts below 'T'. It is the only compile-time constant in the help_
   * run.
   */
  public static final int help_legalNoticesText = 2131296816;
  public static final int help_legalTV;
  public static final int help_map;
  public static final int help_mapTV;
  public static final int help_moreApps;
  public static final int help_moreAppsTV;
  public static final int help_news;
  public static final int help_newsTV;
  public static final int help_notification;
  public static final int help_notificationTV;
  public static final int help_privacy;
  public static final int help_privacyTV;
  public static final int help_widget;
  public static final int help_widgetTV;
  public static final int hidden = 2131296830;
  public static final int hide_ime_id = 2131296831;
  public static final int hideable = 2131296832;
  /**
   * hint is a blank final at 2131296833. The inline hintAdditionalDetails (2131296834) and
   * hintDetails (2131296835) follow it, ordered by 'A' before 'D'.
   */
  public static final int hint;
  public static final int hintAdditionalDetails = 2131296834;
  public static final int hintDetails = 2131296835;
  public static final int home = 2131296836;
  public static final int homeAsUp = 2131296837;
  public static final int honorRequest = 2131296838;
  public static final int horizontal = 2131296839;
  public static final int horizontal_only = 2131296840;
  /**
   * The howto_ fields are all inline and contiguous from 2131296841 to 2131296852. howto_time
   * (2131296842) precedes howto_time_button (2131296843) as a prefix. The _from names and their
   * suffixes come in order by the same rule, and so do the _to names.
   */
  public static final int howto_alarm = 2131296841;
  public static final int howto_time = 2131296842;
  public static final int howto_time_button = 2131296843;
  public static final int howto_time_from = 2131296844;
  public static final int howto_time_from_holder = 2131296845;
  public static final int howto_time_from_icon = 2131296846;
  public static final int howto_time_from_value = 2131296847;
  public static final int howto_time_icon = 2131296848;
  public static final int howto_time_to = 2131296849;
  public static final int howto_time_to_holder = 2131296850;
  public static final int howto_time_to_icon = 2131296851;
  public static final int howto_time_to_value = 2131296852;
  public static final int hsdp_service_prism_with_loading_indicator = 2131296853;
  public static final int hybrid = 2131296854;
  public static final int iap = 2131296855;
  public static final int iap_description = 2131296856;
  public static final int iap_icon = 2131296857;
  public static final int iap_name = 2131296858;
  public static final int iap_price = 2131296859;
  public static final int icon = 2131296860;
  public static final int icon_frame = 2131296861;
  public static final int icon_group = 2131296862;
  public static final int icon_only = 2131296863;
  public static final int ifRoom = 2131296864;
  public static final int ignore = 2131296865;
  public static final int ignoreRequest = 2131296866;
  /**
   * image, imageBom and imageForeca (2131296867 to 2131296869) are blank finals. The inline
   * imageView (2131296870) and image_view (2131296871) follow them, with 'V' sorting below '_'.
   */
  public static final int image;
  public static final int imageBom;
  public static final int imageForeca;
  public static final int imageView = 2131296870;
  public static final int image_view = 2131296871;
  public static final int immediateStop = 2131296872;
  public static final int included = 2131296873;
  public static final int included_part = 2131296874;
  public static final int indeterminate = 2131296875;
  public static final int indirect = 2131296876;
  public static final int info = 2131296877;
  /**
   * A run of seven contiguous inline ids from 2131296878 to 2131296884. The suffixes back,
   * bottom_bar, close, forward, loader_overlay, refresh and webview_container are ordered by their
   * letters.
   */
  public static final int inmobi_in_app_browser_back_slot = 2131296878;
  public static final int inmobi_in_app_browser_bottom_bar = 2131296879;
  public static final int inmobi_in_app_browser_close_slot = 2131296880;
  public static final int inmobi_in_app_browser_forward_slot = 2131296881;
  public static final int inmobi_in_app_browser_loader_overlay = 2131296882;
  public static final int inmobi_in_app_browser_refresh_slot = 2131296883;
  public static final int inmobi_in_app_browser_webview_container = 2131296884;
  /**
   * The twelve intensity_ fields are all inline and follow the textual numbering. intensity_1 is
   * 2131296885, intensity_10 to intensity_12 are 2131296886 to 2131296888, and intensity_2 to
   * intensity_9 take 2131296889 to 2131296896.
   */
  public static final int intensity_1 = 2131296885;
  public static final int intensity_10 = 2131296886;
  public static final int intensity_11 = 2131296887;
  public static final int intensity_12 = 2131296888;
  public static final int intensity_2 = 2131296889;
  public static final int intensity_3 = 2131296890;
  public static final int intensity_4 = 2131296891;
  public static final int intensity_5 = 2131296892;
  public static final int intensity_6 = 2131296893;
  public static final int intensity_7 = 2131296894;
  public static final int intensity_8 = 2131296895;
  public static final int intensity_9 = 2131296896;
  public static final int interstitial_control_button = 2131296897;
  public static final int interstitial_control_view = 2131296898;
  public static final int invisible = 2131296899;
  public static final int inward = 2131296900;
  public static final int italic = 2131296901;
  public static final int item = 2131296902;
  public static final int item_touch_helper_previous_elevation = 2131296903;
  public static final int jumpToEnd = 2131296904;
  public static final int jumpToStart = 2131296905;
  public static final int label = 2131296906;
  public static final int labeled = 2131296907;
  public static final int large = 2131296908;
  public static final int layout = 2131296909;
  public static final int left = 2131296910;
  public static final int leftToRight = 2131296911;
  public static final int legacy = 2131296912;
  public static final int light = 2131296913;
  public static final int line1 = 2131296914;
  public static final int line3 = 2131296915;
  public static final int linear = 2131296916;
  public static final int list = 2131296917;
  public static final int listMode = 2131296918;
  public static final int listView = 2131296919;
  public static final int list_item = 2131296920;
  public static final int locale = 2131296921;
  /**
   * location and locationB (2131296922 and 2131296923), then locations3, locations3main and
   * locations3more (2131296924 to 2131296926), are all blank finals. 'B' sorts below 's', and
   * locations3 comes before its longer forms as their prefix.
   */
  public static final int location;
  public static final int locationB;
  public static final int locations3;
  public static final int locations3main;
  public static final int locations3more;
  public static final int ltr = 2131296927;
  public static final int m3_side_sheet = 2131296928;
  public static final int main_actions = 2131296929;
  /**
   * main_additionalOverlay, main_basic, main_buttonsOverlay, main_time and main_zoom take
   * 2131296930 to 2131296934 from the static initializer. They come directly after the inline
   * main_actions (2131296929), which sorts first because 'c' precedes 'd' at the seventh letter.
   */
  public static final int main_additionalOverlay;
  public static final int main_basic;
  public static final int main_buttonsOverlay;
  public static final int main_time;
  public static final int main_zoom;
  /**
   * map, map_0 to map_2, map_zoom and mapmapmap are six blank finals holding 2131296935 to
   * 2131296940. The map_ names sort before mapmapmap because '_' (95) sorts below 'm' (109).
   */
  public static final int map;
  public static final int map_0;
  public static final int map_1;
  public static final int map_2;
  public static final int map_zoom;
  public static final int mapmapmap;
  public static final int marquee = 2131296941;
  public static final int masked = 2131296942;
  public static final int match_constraint = 2131296943;
  public static final int match_parent = 2131296944;
  public static final int material_clock_display = 2131296945;
  public static final int material_clock_display_and_toggle = 2131296946;
  public static final int material_clock_face = 2131296947;
  public static final int material_clock_hand = 2131296948;
  public static final int material_clock_level = 2131296949;
  public static final int material_clock_period_am_button = 2131296950;
  public static final int material_clock_period_pm_button = 2131296951;
  public static final int material_clock_period_toggle = 2131296952;
  public static final int material_hour_text_input = 2131296953;
  public static final int material_hour_tv = 2131296954;
  public static final int material_label = 2131296955;
  public static final int material_minute_text_input = 2131296956;
  public static final int material_minute_tv = 2131296957;
  public static final int material_textinput_timepicker = 2131296958;
  public static final int material_timepicker_cancel_button = 2131296959;
  public static final int material_timepicker_container = 2131296960;
  public static final int material_timepicker_mode_button = 2131296961;
  public static final int material_timepicker_ok_button = 2131296962;
  public static final int material_timepicker_view = 2131296963;
  public static final int material_value_index = 2131296964;
  /**
   * matrix is 2131296965 and the next field, one line down, holds 2131296969: no field in this
   * class holds 2131296966, 2131296967 or 2131296968. Values are therefore not contiguous across
   * the class, and code that steps from one id to the next by adding one would reach numbers that
   * have no field here.
   */
  public static final int matrix = 2131296965;
  /**
   * A long inline run follows, from 2131296969 to 2131297152: 184 consecutive values with no blank
   * finals. Ordering inside it follows the same character rule, so the _alertview_ names come
   * first and the _windwv_ names last.
   */
  public static final int mbridge_alertview_close_button = 2131296969;
  public static final int mbridge_alertview_contentview = 2131296970;
  public static final int mbridge_alertview_continue_button = 2131296971;
  public static final int mbridge_alertview_titleview = 2131296972;
  public static final int mbridge_animation_click_view = 2131296973;
  public static final int mbridge_bottom_finger_bg = 2131296974;
  public static final int mbridge_bottom_icon_iv = 2131296975;
  public static final int mbridge_bottom_item_rl = 2131296976;
  public static final int mbridge_bottom_iv = 2131296977;
  public static final int mbridge_bottom_play_bg = 2131296978;
  public static final int mbridge_bottom_ration = 2131296979;
  public static final int mbridge_bottom_title_tv = 2131296980;
  public static final int mbridge_bt_container = 2131296981;
  public static final int mbridge_bt_container_root = 2131296982;
  public static final int mbridge_center_view = 2131296983;
  public static final int mbridge_choice_frl = 2131296984;
  public static final int mbridge_choice_one_countdown_tv = 2131296985;
  public static final int mbridge_cta_layout = 2131296986;
  public static final int mbridge_ec_layout_center = 2131296987;
  public static final int mbridge_ec_layout_top = 2131296988;
  public static final int mbridge_full_animation_content = 2131296989;
  public static final int mbridge_full_animation_player = 2131296990;
  public static final int mbridge_full_iv_close = 2131296991;
  public static final int mbridge_full_pb_loading = 2131296992;
  public static final int mbridge_full_player_parent = 2131296993;
  public static final int mbridge_full_rl_close = 2131296994;
  public static final int mbridge_full_rl_playcontainer = 2131296995;
  public static final int mbridge_full_tv_display_content = 2131296996;
  public static final int mbridge_full_tv_display_description = 2131296997;
  public static final int mbridge_full_tv_display_icon = 2131296998;
  public static final int mbridge_full_tv_display_title = 2131296999;
  public static final int mbridge_full_tv_feeds_star = 2131297000;
  public static final int mbridge_full_tv_install = 2131297001;
  public static final int mbridge_interstitial_iv_close = 2131297002;
  public static final int mbridge_interstitial_pb = 2131297003;
  public static final int mbridge_interstitial_wv = 2131297004;
  public static final int mbridge_iv_adbanner = 2131297005;
  public static final int mbridge_iv_adbanner_bg = 2131297006;
  public static final int mbridge_iv_appicon = 2131297007;
  public static final int mbridge_iv_close = 2131297008;
  public static final int mbridge_iv_flag = 2131297009;
  public static final int mbridge_iv_icon = 2131297010;
  public static final int mbridge_iv_iconbg = 2131297011;
  public static final int mbridge_iv_link = 2131297012;
  public static final int mbridge_iv_logo = 2131297013;
  public static final int mbridge_iv_pause = 2131297014;
  public static final int mbridge_iv_play = 2131297015;
  public static final int mbridge_iv_playend_pic = 2131297016;
  public static final int mbridge_iv_sound = 2131297017;
  public static final int mbridge_iv_sound_animation = 2131297018;
  public static final int mbridge_iv_vastclose = 2131297019;
  public static final int mbridge_iv_vastok = 2131297020;
  public static final int mbridge_layout_bottomLayout = 2131297021;
  public static final int mbridge_ll_loading = 2131297022;
  public static final int mbridge_ll_playerview_container = 2131297023;
  public static final int mbridge_lv_desc_tv = 2131297024;
  public static final int mbridge_lv_icon_iv = 2131297025;
  public static final int mbridge_lv_item_rl = 2131297026;
  public static final int mbridge_lv_iv = 2131297027;
  public static final int mbridge_lv_iv_bg = 2131297028;
  public static final int mbridge_lv_iv_burl = 2131297029;
  public static final int mbridge_lv_iv_cover = 2131297030;
  public static final int mbridge_lv_sv_starlevel = 2131297031;
  public static final int mbridge_lv_title_tv = 2131297032;
  public static final int mbridge_lv_tv_install = 2131297033;
  public static final int mbridge_more_offer_ll_item = 2131297034;
  public static final int mbridge_moreoffer_hls = 2131297035;
  public static final int mbridge_my_big_img = 2131297036;
  public static final int mbridge_native_ec_controller = 2131297037;
  public static final int mbridge_native_ec_layer_layout = 2131297038;
  public static final int mbridge_native_ec_layout = 2131297039;
  public static final int mbridge_native_ec_rl = 2131297040;
  public static final int mbridge_native_endcard_feed_btn = 2131297041;
  public static final int mbridge_native_order_camp_controller = 2131297042;
  public static final int mbridge_native_order_camp_feed_btn = 2131297043;
  public static final int mbridge_native_pb = 2131297044;
  public static final int mbridge_native_rl_root = 2131297045;
  public static final int mbridge_nativex_webview_layout = 2131297046;
  public static final int mbridge_nativex_webview_layout_webview = 2131297047;
  public static final int mbridge_order_view_h_lv = 2131297048;
  public static final int mbridge_order_view_iv_close = 2131297049;
  public static final int mbridge_order_view_lv = 2131297050;
  public static final int mbridge_order_viewed_tv = 2131297051;
  public static final int mbridge_playercommon_ll_loading = 2131297052;
  public static final int mbridge_playercommon_ll_sur_container = 2131297053;
  public static final int mbridge_playercommon_rl_root = 2131297054;
  public static final int mbridge_progress = 2131297055;
  public static final int mbridge_progressBar = 2131297056;
  public static final int mbridge_progressBar1 = 2131297057;
  public static final int mbridge_reward_bottom_layout = 2131297058;
  public static final int mbridge_reward_bottom_widget = 2131297059;
  public static final int mbridge_reward_choice_one_like_iv = 2131297060;
  public static final int mbridge_reward_click_tv = 2131297061;
  public static final int mbridge_reward_cta_layout = 2131297062;
  public static final int mbridge_reward_desc_tv = 2131297063;
  public static final int mbridge_reward_end_card_item_iv = 2131297064;
  public static final int mbridge_reward_end_card_item_title_tv = 2131297065;
  public static final int mbridge_reward_end_card_like_tv = 2131297066;
  public static final int mbridge_reward_end_card_more_offer_rl = 2131297067;
  public static final int mbridge_reward_end_card_offer_title_rl = 2131297068;
  public static final int mbridge_reward_header_layout = 2131297069;
  public static final int mbridge_reward_icon_riv = 2131297070;
  public static final int mbridge_reward_logo_iv = 2131297071;
  public static final int mbridge_reward_popview = 2131297072;
  public static final int mbridge_reward_root_container = 2131297073;
  public static final int mbridge_reward_scale_webview_layout = 2131297074;
  public static final int mbridge_reward_segment_progressbar = 2131297075;
  public static final int mbridge_reward_stars_mllv = 2131297076;
  public static final int mbridge_reward_title_tv = 2131297077;
  public static final int mbridge_rl_content = 2131297078;
  public static final int mbridge_rl_mediaview_root = 2131297079;
  public static final int mbridge_rl_playing_close = 2131297080;
  public static final int mbridge_sound_switch = 2131297081;
  public static final int mbridge_splash_feedback = 2131297082;
  public static final int mbridge_splash_iv_foregroundimage = 2131297083;
  public static final int mbridge_splash_iv_icon = 2131297084;
  public static final int mbridge_splash_iv_image = 2131297085;
  public static final int mbridge_splash_iv_image_bg = 2131297086;
  public static final int mbridge_splash_iv_link = 2131297087;
  public static final int mbridge_splash_landscape_foreground = 2131297088;
  public static final int mbridge_splash_layout_appinfo = 2131297089;
  public static final int mbridge_splash_layout_foreground = 2131297090;
  public static final int mbridge_splash_topcontroller = 2131297091;
  public static final int mbridge_splash_tv_adcircle = 2131297092;
  public static final int mbridge_splash_tv_adrect = 2131297093;
  public static final int mbridge_splash_tv_app_desc = 2131297094;
  public static final int mbridge_splash_tv_appinfo = 2131297095;
  public static final int mbridge_splash_tv_click = 2131297096;
  public static final int mbridge_splash_tv_permission = 2131297097;
  public static final int mbridge_splash_tv_privacy = 2131297098;
  public static final int mbridge_splash_tv_skip = 2131297099;
  public static final int mbridge_splash_tv_title = 2131297100;
  public static final int mbridge_sv_starlevel = 2131297101;
  public static final int mbridge_tag_icon = 2131297102;
  public static final int mbridge_tag_title = 2131297103;
  public static final int mbridge_temp_container = 2131297104;
  public static final int mbridge_textView = 2131297105;
  public static final int mbridge_text_layout = 2131297106;
  public static final int mbridge_textureview = 2131297107;
  public static final int mbridge_title_layout = 2131297108;
  public static final int mbridge_top_control = 2131297109;
  public static final int mbridge_top_finger_bg = 2131297110;
  public static final int mbridge_top_icon_iv = 2131297111;
  public static final int mbridge_top_item_rl = 2131297112;
  public static final int mbridge_top_iv = 2131297113;
  public static final int mbridge_top_play_bg = 2131297114;
  public static final int mbridge_top_ration = 2131297115;
  public static final int mbridge_top_title_tv = 2131297116;
  public static final int mbridge_tv_appdesc = 2131297117;
  public static final int mbridge_tv_apptitle = 2131297118;
  public static final int mbridge_tv_count = 2131297119;
  public static final int mbridge_tv_cta = 2131297120;
  public static final int mbridge_tv_desc = 2131297121;
  public static final int mbridge_tv_flag = 2131297122;
  public static final int mbridge_tv_install = 2131297123;
  public static final int mbridge_tv_number = 2131297124;
  public static final int mbridge_tv_number_layout = 2131297125;
  public static final int mbridge_tv_reward_status = 2131297126;
  public static final int mbridge_tv_title = 2131297127;
  public static final int mbridge_tv_vasttag = 2131297128;
  public static final int mbridge_tv_vasttitle = 2131297129;
  public static final int mbridge_vec_btn = 2131297130;
  public static final int mbridge_vec_iv_close = 2131297131;
  public static final int mbridge_vec_iv_icon = 2131297132;
  public static final int mbridge_vec_tv_desc = 2131297133;
  public static final int mbridge_vec_tv_title = 2131297134;
  public static final int mbridge_vfpv = 2131297135;
  public static final int mbridge_vfpv_fl = 2131297136;
  public static final int mbridge_video_common_alertview_cancel_button = 2131297137;
  public static final int mbridge_video_common_alertview_confirm_button = 2131297138;
  public static final int mbridge_video_common_alertview_contentview = 2131297139;
  public static final int mbridge_video_common_alertview_contentview_scrollview = 2131297140;
  public static final int mbridge_video_common_alertview_private_action_button = 2131297141;
  public static final int mbridge_video_common_alertview_titleview = 2131297142;
  public static final int mbridge_video_progress_bar = 2131297143;
  public static final int mbridge_video_templete_container = 2131297144;
  public static final int mbridge_video_templete_progressbar = 2131297145;
  public static final int mbridge_video_templete_videoview = 2131297146;
  public static final int mbridge_video_templete_webview_parent = 2131297147;
  public static final int mbridge_videoview_bg = 2131297148;
  public static final int mbridge_view_cover = 2131297149;
  public static final int mbridge_viewgroup_ctaroot = 2131297150;
  public static final int mbridge_windwv_close = 2131297151;
  public static final int mbridge_windwv_content_rl = 2131297152;
  /**
   * media_actions is 2131297153 and medium is 2131297155, so 2131297154 has no field in this
   * class, a gap like the one after matrix.
   */
  public static final int media_actions = 2131297153;
  public static final int medium = 2131297155;
  public static final int menu = 2131297156;
  /**
   * The ten menu_ fields from menu_help to menu_weather hold 2131297157 to 2131297166 and are all
   * set in the static initializer, just after the inline menu (2131297156). menu_shop (2131297162)
   * precedes menu_shop_merch (2131297163) as its prefix.
   */
  public static final int menu_help;
  public static final int menu_palette;
  public static final int menu_refresh;
  public static final int menu_search;
  public static final int menu_settings;
  public static final int menu_shop;
  public static final int menu_shop_merch;
  public static final int menu_snooze;
  public static final int menu_subscription;
  public static final int menu_weather;
  /**
   * message (2131297167) and messageParent (2131297168) are blank finals. middle, at 2131297169,
   * is inline again.
   */
  public static final int message;
  public static final int messageParent;
  public static final int middle = 2131297169;
  public static final int mini = 2131297170;
  /**
   * mixed_ repeats the fr_ arrangement. mixed_1 (2131297171) and mixed_12 (2131297174) come from
   * the static initializer, while mixed_10, mixed_11 and mixed_2 to mixed_9 are inline, which
   * gives mixed_2 the value 2131297175 rather than 2131297172.
   */
  public static final int mixed_1;
  public static final int mixed_10 = 2131297172;
  public static final int mixed_11 = 2131297173;
  public static final int mixed_12;
  public static final int mixed_2 = 2131297175;
  public static final int mixed_3 = 2131297176;
  public static final int mixed_4 = 2131297177;
  public static final int mixed_5 = 2131297178;
  public static final int mixed_6 = 2131297179;
  public static final int mixed_7 = 2131297180;
  public static final int mixed_8 = 2131297181;
  public static final int mixed_9 = 2131297182;
  public static final int month_grid = 2131297183;
  public static final int month_navigation_bar = 2131297184;
  public static final int month_navigation_fragment_toggle = 2131297185;
  public static final int month_navigation_next = 2131297186;
  public static final int month_navigation_previous = 2131297187;
  public static final int month_title = 2131297188;
  public static final int motion_base = 2131297189;
  public static final int mrec_ad_view_container = 2131297190;
  public static final int mrec_control_button = 2131297191;
  public static final int mrec_control_view = 2131297192;
  public static final int mtrl_calendar_day_selector_frame = 2131297193;
  public static final int mtrl_calendar_days_of_week = 2131297194;
  public static final int mtrl_calendar_frame = 2131297195;
  public static final int mtrl_calendar_main_pane = 2131297196;
  public static final int mtrl_calendar_months = 2131297197;
  public static final int mtrl_calendar_selection_frame = 2131297198;
  public static final int mtrl_calendar_text_input_frame = 2131297199;
  public static final int mtrl_calendar_year_selector_frame = 2131297200;
  public static final int mtrl_card_checked_layer_id = 2131297201;
  public static final int mtrl_child_content_container = 2131297202;
  public static final int mtrl_internal_children_alpha_tag = 2131297203;
  public static final int mtrl_motion_snapshot_view = 2131297204;
  public static final int mtrl_picker_edit_text_date = 2131297205;
  public static final int mtrl_picker_edit_text_range_end = 2131297206;
  public static final int mtrl_picker_edit_text_range_start = 2131297207;
  public static final int mtrl_picker_fullscreen = 2131297208;
  public static final int mtrl_picker_header = 2131297209;
  public static final int mtrl_picker_header_selection_text = 2131297210;
  public static final int mtrl_picker_header_title_and_selection = 2131297211;
  public static final int mtrl_picker_header_toggle = 2131297212;
  public static final int mtrl_picker_text_input_date = 2131297213;
  public static final int mtrl_picker_text_input_range_end = 2131297214;
  public static final int mtrl_picker_text_input_range_start = 2131297215;
  public static final int mtrl_picker_title_text = 2131297216;
  public static final int mtrl_snackbar_close = 2131297217;
  public static final int mtrl_view_tag_bottom_padding = 2131297218;
  public static final int multiply = 2131297219;
  public static final int native_ad_view_container = 2131297220;
  public static final int native_banner_switch = 2131297221;
  public static final int native_control_button = 2131297222;
  public static final int native_control_view = 2131297223;
  public static final int native_mrec_switch = 2131297224;
  /**
   * navBarBackground is a blank final at 2131297225. It precedes the inline navigation_bar_ run
   * starting at 2131297226 because 'B' (66) sorts below 'i' (105).
   */
  public static final int navBarBackground;
  public static final int navigation_bar_item_active_indicator_view = 2131297226;
  public static final int navigation_bar_item_content_container = 2131297227;
  public static final int navigation_bar_item_icon_container = 2131297228;
  public static final int navigation_bar_item_icon_view = 2131297229;
  public static final int navigation_bar_item_inner_content_container = 2131297230;
  public static final int navigation_bar_item_labels_group = 2131297231;
  public static final int navigation_bar_item_large_label_view = 2131297232;
  public static final int navigation_bar_item_small_label_view = 2131297233;
  public static final int navigation_header_container = 2131297234;
  public static final int navigation_menu_subheader_label = 2131297235;
  public static final int nested_recycler_view_layout = 2131297236;
  public static final int never = 2131297237;
  public static final int neverCompleteToEnd = 2131297238;
  public static final int neverCompleteToStart = 2131297239;
  public static final int noScroll = 2131297240;
  public static final int noState = 2131297241;
  public static final int none = 2131297242;
  public static final int normal = 2131297243;
  public static final int north = 2131297244;
  public static final int notification_background = 2131297245;
  public static final int notification_main_column = 2131297246;
  public static final int notification_main_column_container = 2131297247;
  public static final int off = 2131297248;
  public static final int offline_dialog_advertiser_name = 2131297249;
  public static final int offline_dialog_image = 2131297250;
  public static final int offline_dialog_text = 2131297251;
  public static final int on = 2131297252;
  public static final int onInterceptTouchReturnSwipe = 2131297253;
  /**
   * Twelve of the thirteen ooo fields, from oooButton (2131297254) to oooRecycler (2131297266),
   * are blank finals; only oooEmptyIcon (2131297256) is inline. oooEmptyIcon precedes
   * oooEmptyItemIcon because 'c' sorts below 't' right after 'oooEmptyI'.
   */
  public static final int oooButton;
  public static final int oooEmptyDescription;
  public static final int oooEmptyIcon = 2131297256;
  public static final int oooEmptyItemIcon;
  public static final int oooEmptyItemText;
  public static final int oooEmptyRow;
  public static final int oooForecastDivider;
  public static final int oooForecastIcon;
  public static final int oooForecastRow;
  public static final int oooForecastTitle;
  public static final int oooIndicator;
  public static final int oooProgressRing;
  public static final int oooRecycler;
  public static final int open_search_bar_placeholder_text_view = 2131297267;
  public static final int open_search_bar_text_view = 2131297268;
  public static final int open_search_bar_text_view_container = 2131297269;
  public static final int open_search_view_background = 2131297270;
  public static final int open_search_view_clear_button = 2131297271;
  public static final int open_search_view_content_container = 2131297272;
  public static final int open_search_view_divider = 2131297273;
  public static final int open_search_view_dummy_text_view = 2131297274;
  public static final int open_search_view_dummy_toolbar = 2131297275;
  public static final int open_search_view_edit_text = 2131297276;
  public static final int open_search_view_header_container = 2131297277;
  public static final int open_search_view_root = 2131297278;
  public static final int open_search_view_scrim = 2131297279;
  public static final int open_search_view_search_prefix = 2131297280;
  public static final int open_search_view_status_bar_spacer = 2131297281;
  public static final int open_search_view_text_container = 2131297282;
  public static final int open_search_view_toolbar = 2131297283;
  public static final int open_search_view_toolbar_container = 2131297284;
  /**
   * outageInfo, outagePatience and outer (2131297285 to 2131297287) are blank finals. They come
   * after the inline open_search_ run, which ends at 2131297284, because 'ou' sorts after 'op'.
   */
  public static final int outageInfo;
  public static final int outagePatience;
  public static final int outer;
  public static final int outline = 2131297288;
  public static final int outward = 2131297289;
  public static final int overflow_button = 2131297290;
  public static final int overshoot = 2131297291;
  public static final int packed = 2131297292;
  public static final int page2 = 2131297293;
  /**
   * paletteGroup, palette_intensity and palette_type hold 2131297294 to 2131297296 from the static
   * initializer, with 'G' before '_' and 'i' before 't'.
   */
  public static final int paletteGroup;
  public static final int palette_intensity;
  public static final int palette_type;
  public static final int parallax = 2131297297;
  public static final int parent = 2131297298;
  public static final int parentPanel = 2131297299;
  public static final int parentRelative = 2131297300;
  public static final int parent_matrix = 2131297301;
  public static final int password_toggle = 2131297302;
  public static final int path = 2131297303;
  public static final int pathRelative = 2131297304;
  public static final int peekHeight = 2131297305;
  public static final int percent = 2131297306;
  /**
   * picker is a blank final at 2131297307, between percent (2131297306) and pin (2131297308).
   */
  public static final int picker;
  public static final int pin = 2131297308;
  public static final int placeholder_loading = 2131297309;
  public static final int play_prism = 2131297310;
  public static final int position = 2131297311;
  public static final int postLayout = 2131297312;
  public static final int preference = 2131297313;
  public static final int preferences_detail = 2131297314;
  public static final int preferences_header = 2131297315;
  public static final int preferences_sliding_pane_layout = 2131297316;
  public static final int pressed = 2131297317;
  public static final int preview = 2131297318;
  public static final int preview_frame = 2131297319;
  public static final int preview_icon = 2131297320;
  public static final int preview_lock = 2131297321;
  public static final int preview_lock_scrim = 2131297322;
  public static final int preview_temperature = 2131297323;
  public static final int preview_wind = 2131297324;
  public static final int primarySwitch = 2131297325;
  public static final int privacy2_buttons = 2131297326;
  public static final int privacy2_yes = 2131297327;
  public static final int privacy_buttons = 2131297328;
  public static final int privacy_no = 2131297329;
  public static final int privacy_yes = 2131297330;
  public static final int product_description = 2131297331;
  public static final int product_iap = 2131297332;
  public static final int product_icon = 2131297333;
  public static final int product_name = 2131297334;
  public static final int product_price = 2131297335;
  public static final int progress = 2131297336;
  /**
   * progressDeterminate (2131297337, static) and progressDeterminateHolder (2131297338, inline)
   * differ in style even though they are adjacent. progressHolder (2131297339) and
   * progressIndeterminate (2131297340) are static, and progress_circular (2131297341) is inline,
   * since uppercase letters sort below '_'.
   */
  public static final int progressDeterminate;
  public static final int progressDeterminateHolder = 2131297338;
  public static final int progressHolder;
  public static final int progressIndeterminate;
  public static final int progress_circular = 2131297341;
  public static final int progress_horizontal = 2131297342;
  public static final int progress_number = 2131297343;
  public static final int progress_percent = 2131297344;
  public static final int protection_layout = 2131297345;
  /**
   * In the proximity group, proximity, proximityText, proximityTrend, proximityValue and
   * proximity_arrow (2131297346 to 2131297350) are blank finals. proximity_holder (2131297351) is
   * inline, and proximity_less through proximity_x (2131297352 to 2131297356) return to the static
   * initializer, the same shape as the area and strength groups.
   */
  public static final int proximity;
  public static final int proximityText;
  public static final int proximityTrend;
  public static final int proximityValue;
  public static final int proximity_arrow;
  public static final int proximity_holder = 2131297351;
  public static final int proximity_less;
  public static final int proximity_less_x;
  public static final int proximity_more;
  public static final int proximity_more_x;
  public static final int proximity_x;
  public static final int radio = 2131297357;
  public static final int radio_button = 2131297358;
  /**
   * radius, rain and all twelve rain_ fields (2131297359 to 2131297372) are blank finals, so
   * unlike the intensity_ fields none of them can be a switch case label. rain_10 to rain_12 still
   * take 2131297362 to 2131297364, ahead of rain_2 at 2131297365.
   */
  public static final int radius;
  public static final int rain;
  public static final int rain_1;
  public static final int rain_10;
  public static final int rain_11;
  public static final int rain_12;
  public static final int rain_2;
  public static final int rain_3;
  public static final int rain_4;
  public static final int rain_5;
  public static final int rain_6;
  public static final int rain_7;
  public static final int rain_8;
  public static final int rain_9;
  public static final int ratio = 2131297373;
  public static final int rectangles = 2131297374;
  /**
   * recycler (2131297375) is a blank final and recycler_view (2131297376) is inline. refresh and
   * regionName (2131297377 and 2131297378) again come from the static initializer.
   */
  public static final int recycler;
  public static final int recycler_view = 2131297376;
  public static final int refresh;
  public static final int regionName;
  public static final int report_ad_button = 2131297379;
  public static final int report_drawn = 2131297380;
  public static final int retreat = 2131297381;
  public static final int reverseSawtooth = 2131297382;
  public static final int rewarded = 2131297383;
  public static final int rewarded_control_button = 2131297384;
  public static final int rewarded_control_view = 2131297385;
  public static final int rewarded_delimiter = 2131297386;
  public static final int rewarded_description = 2131297387;
  public static final int rewarded_icon = 2131297388;
  public static final int rewarded_name = 2131297389;
  public static final int rewarded_price = 2131297390;
  public static final int right = 2131297391;
  public static final int rightToLeft = 2131297392;
  public static final int right_icon = 2131297393;
  public static final int right_side = 2131297394;
  /**
   * root (2131297395) and rowDivider (2131297397) are blank finals on either side of the inline
   * rounded (2131297396). rowDivider precedes row_index_key (2131297398) because 'D' sorts below
   * '_'.
   */
  public static final int root;
  public static final int rounded = 2131297396;
  public static final int rowDivider;
  public static final int row_index_key = 2131297398;
  public static final int rtl = 2131297399;
  public static final int rv_focus_area = 2131297400;
  public static final int satellite = 2131297401;
  public static final int save_non_transition_alpha = 2131297402;
  public static final int save_overlay_view = 2131297403;
  public static final int sawtooth = 2131297404;
  public static final int scale = 2131297405;
  public static final int screen = 2131297406;
  public static final int scroll = 2131297407;
  public static final int scrollIndicatorDown = 2131297408;
  public static final int scrollIndicatorUp = 2131297409;
  public static final int scrollView = 2131297410;
  public static final int scrollable = 2131297411;
  public static final int scrollview = 2131297412;
  public static final int scrollview2 = 2131297413;
  public static final int sdk_dismiss_button = 2131297414;
  public static final int search = 2131297415;
  public static final int search_badge = 2131297416;
  public static final int search_bar = 2131297417;
  public static final int search_button = 2131297418;
  public static final int search_close_btn = 2131297419;
  public static final int search_edit_frame = 2131297420;
  public static final int search_go_btn = 2131297421;
  /**
   * search_location_subscription is a blank final at 2131297422 inside an inline search_ run.
   * 'sub' sorts before 'sug', so it comes just ahead of search_location_suggestion_icon
   * (2131297423).
   */
  public static final int search_location_subscription;
  public static final int search_location_suggestion_icon = 2131297423;
  public static final int search_location_suggestion_primary = 2131297424;
  public static final int search_location_suggestion_secondary = 2131297425;
  public static final int search_mag_icon = 2131297426;
  public static final int search_plate = 2131297427;
  public static final int search_src_text = 2131297428;
  public static final int search_voice_btn = 2131297429;
  public static final int seek_bar = 2131297430;
  public static final int seek_bar_text_left = 2131297431;
  public static final int seek_bar_text_right = 2131297432;
  public static final int seek_bar_text_top = 2131297433;
  public static final int seekbar = 2131297434;
  public static final int seekbar_value = 2131297435;
  public static final int seekbardialog = 2131297436;
  public static final int select_dialog_listview = 2131297437;
  public static final int selected = 2131297438;
  public static final int selection_type = 2131297439;
  public static final int shape_bacground = 2131297440;
  public static final int sharedValueSet = 2131297441;
  public static final int sharedValueUnset = 2131297442;
  public static final int shop = 2131297443;
  public static final int shop_content = 2131297444;
  public static final int shop_products = 2131297445;
  public static final int shortcut = 2131297446;
  public static final int showCustom = 2131297447;
  public static final int showHome = 2131297448;
  public static final int showTitle = 2131297449;
  public static final int show_mrec_button = 2131297450;
  public static final int show_name = 2131297451;
  public static final int show_native_button = 2131297452;
  public static final int sin = 2131297453;
  public static final int skipCollapsed = 2131297454;
  public static final int skipped = 2131297455;
  public static final int slide = 2131297456;
  public static final int small = 2131297457;
  /**
   * snackbarHolder is a blank final at 2131297458, ahead of snackbar_action (2131297459) because
   * 'H' sorts below '_'.
   */
  public static final int snackbarHolder;
  public static final int snackbar_action = 2131297459;
  public static final int snackbar_text = 2131297460;
  public static final int snap = 2131297461;
  public static final int snapMargins = 2131297462;
  /**
   * All twelve snow_ fields are blank finals holding 2131297463 to 2131297474. snow_1 is
   * 2131297463, snow_10 to snow_12 follow, and snow_9 ends the run at 2131297474, just before the
   * inline south.
   */
  public static final int snow_1;
  public static final int snow_10;
  public static final int snow_11;
  public static final int snow_12;
  public static final int snow_2;
  public static final int snow_3;
  public static final int snow_4;
  public static final int snow_5;
  public static final int snow_6;
  public static final int snow_7;
  public static final int snow_8;
  public static final int snow_9;
  public static final int south = 2131297475;
  public static final int spacer = 2131297476;
  public static final int spacer_above_loading_spinner = 2131297477;
  public static final int special_effects_controller_view_tag = 2131297478;
  public static final int spinner = 2131297479;
  public static final int spline = 2131297480;
  public static final int split_action_bar = 2131297481;
  public static final int spread = 2131297482;
  public static final int spread_inside = 2131297483;
  public static final int spring = 2131297484;
  public static final int square = 2131297485;
  public static final int src_atop = 2131297486;
  public static final int src_in = 2131297487;
  public static final int src_over = 2131297488;
  public static final int standard = 2131297489;
  /**
   * start is a blank final at 2131297490. The inline startHorizontal (2131297491), startToEnd and
   * startVertical follow it, then start_center (2131297494) after the names with an uppercase
   * letter.
   */
  public static final int start;
  public static final int startHorizontal = 2131297491;
  public static final int startToEnd = 2131297492;
  public static final int startVertical = 2131297493;
  public static final int start_center = 2131297494;
  public static final int staticLayout = 2131297495;
  public static final int staticPostLayout = 2131297496;
  public static final int status_bar_latest_event_content = 2131297497;
  public static final int status_icon = 2131297498;
  public static final int status_text = 2131297499;
  public static final int status_textview = 2131297500;
  public static final int stop = 2131297501;
  /**
   * strength mirrors proximity. strength through strength_drop (2131297502 to 2131297506) are
   * static, strength_holder (2131297507) is inline, and strength_less to strength_x (2131297508 to
   * 2131297512) are static, with the suffix letters d, h, l, m and x setting the order.
   */
  public static final int strength;
  public static final int strengthText;
  public static final int strengthTrend;
  public static final int strengthValue;
  public static final int strength_drop;
  public static final int strength_holder = 2131297507;
  public static final int strength_less;
  public static final int strength_less_x;
  public static final int strength_more;
  public static final int strength_more_x;
  public static final int strength_x;
  public static final int stretch = 2131297513;
  public static final int submenuarrow = 2131297514;
  public static final int submit_area = 2131297515;
  public static final int sunrise = 2131297516;
  public static final int sunriseDescription = 2131297517;
  public static final int sunset = 2131297518;
  public static final int sunsetDescription = 2131297519;
  public static final int supportScrollUp = 2131297520;
  public static final int switchWidget = 2131297521;
  public static final int tabMode = 2131297522;
  /**
   * table is a blank final at 2131297523. It comes before the inline tag_ run (2131297524 to
   * 2131297538) because 'b' sorts below 'g'.
   */
  public static final int table;
  public static final int tag_accessibility_actions = 2131297524;
  public static final int tag_accessibility_clickable_spans = 2131297525;
  public static final int tag_accessibility_heading = 2131297526;
  public static final int tag_accessibility_pane_title = 2131297527;
  public static final int tag_compat_insets_dispatch = 2131297528;
  public static final int tag_on_apply_window_listener = 2131297529;
  public static final int tag_on_receive_content_listener = 2131297530;
  public static final int tag_on_receive_content_mime_types = 2131297531;
  public static final int tag_screen_reader_focusable = 2131297532;
  public static final int tag_state_description = 2131297533;
  public static final int tag_system_bar_state_monitor = 2131297534;
  public static final int tag_transition_group = 2131297535;
  public static final int tag_unhandled_key_event_manager = 2131297536;
  public static final int tag_unhandled_key_listeners = 2131297537;
  public static final int tag_window_insets_animation_callback = 2131297538;
  public static final int terrain = 2131297539;
  /**
   * text is a blank final at 2131297540. text2 (2131297541) and its suffixed forms are inline and
   * follow it, because a prefix sorts first and '2' (50) sorts below the uppercase letter that
   * starts textEnd.
   */
  public static final int text;
  public static final int text2 = 2131297541;
  public static final int text2_analytics = 2131297542;
  public static final int text2_config = 2131297543;
  public static final int text2_config_buttons = 2131297544;
  public static final int textEnd = 2131297545;
  public static final int textSpacerNoButtons = 2131297546;
  public static final int textSpacerNoTitle = 2131297547;
  public static final int textStart = 2131297548;
  public static final int textTop = 2131297549;
  public static final int textView = 2131297550;
  public static final int text_ads = 2131297551;
  public static final int text_crash = 2131297552;
  public static final int text_input_end_icon = 2131297553;
  public static final int text_input_error_icon = 2131297554;
  public static final int text_input_start_icon = 2131297555;
  public static final int text_location = 2131297556;
  public static final int text_push = 2131297557;
  public static final int textbox = 2131297558;
  public static final int textinput_counter = 2131297559;
  public static final int textinput_error = 2131297560;
  public static final int textinput_helper_text = 2131297561;
  public static final int textinput_placeholder = 2131297562;
  public static final int textinput_prefix_text = 2131297563;
  public static final int textinput_suffix_text = 2131297564;
  /**
   * time, timeProgress and timeProgressSeek take 2131297565 to 2131297567 from the static
   * initializer. title (2131297568) is inline.
   */
  public static final int time;
  public static final int timeProgress;
  public static final int timeProgressSeek;
  public static final int title = 2131297568;
  public static final int titleDividerNoCustom = 2131297569;
  public static final int title_price_bottom = 2131297570;
  public static final int title_template = 2131297571;
  public static final int toggle = 2131297572;
  /**
   * toolbar is a blank final at 2131297573, just before the inline top (2131297574).
   */
  public static final int toolbar;
  public static final int top = 2131297574;
  public static final int topPanel = 2131297575;
  public static final int top_center = 2131297576;
  /**
   * topbar and its six topbar_ variants hold 2131297577 to 2131297583, all from the static
   * initializer. They follow top_center (2131297576) because '_' (95) sorts below 'b' (98).
   */
  public static final int topbar;
  public static final int topbar_alternative;
  public static final int topbar_down;
  public static final int topbar_edit;
  public static final int topbar_location;
  public static final int topbar_share;
  public static final int topbar_weatherWidget;
  public static final int touch_outside = 2131297584;
  public static final int transitionToEnd = 2131297585;
  public static final int transitionToStart = 2131297586;
  public static final int transition_clip = 2131297587;
  public static final int transition_current_scene = 2131297588;
  public static final int transition_image_transform = 2131297589;
  public static final int transition_layout_save = 2131297590;
  public static final int transition_pause_alpha = 2131297591;
  public static final int transition_position = 2131297592;
  public static final int transition_scene_layoutid_cache = 2131297593;
  public static final int transition_transform = 2131297594;
  public static final int triangle = 2131297595;
  public static final int twoaction = 2131297596;
  public static final int twoactionicon = 2131297597;
  public static final int twoactionswitch = 2131297598;
  public static final int twoactiontext = 2131297599;
  public static final int twoactiontextborderless = 2131297600;
  /**
   * type is a blank final at 2131297601, between twoactiontextborderless (2131297600) and umbrella
   * (2131297602).
   */
  public static final int type;
  public static final int umbrella = 2131297602;
  public static final int umbrella_0 = 2131297603;
  public static final int umbrella_100 = 2131297604;
  public static final int umbrella_25 = 2131297605;
  public static final int umbrella_50 = 2131297606;
  public static final int umbrella_75 = 2131297607;
  public static final int umbrella_dark = 2131297608;
  public static final int unchecked = 2131297609;
  public static final int uniform = 2131297610;
  /**
   * unitGroup, unit_in and unit_mm take 2131297611 to 2131297613 from the static initializer, with
   * 'G' before '_' and 'i' before 'm'.
   */
  public static final int unitGroup;
  public static final int unit_in;
  public static final int unit_mm;
  public static final int unlabeled = 2131297614;
  public static final int up = 2131297615;
  /**
   * updateTime is a blank final at 2131297616, between up (2131297615) and useLogo (2131297617).
   */
  public static final int updateTime;
  public static final int useLogo = 2131297617;
  public static final int vertical = 2131297618;
  public static final int vertical_only = 2131297619;
  public static final int viewSwitcher = 2131297620;
  public static final int view_offset_helper = 2131297621;
  public static final int view_transition = 2131297622;
  public static final int view_tree_disjoint_parent = 2131297623;
  public static final int view_tree_lifecycle_owner = 2131297624;
  public static final int view_tree_on_back_pressed_dispatcher_owner = 2131297625;
  public static final int view_tree_saved_state_registry_owner = 2131297626;
  public static final int view_tree_view_model_store_owner = 2131297627;
  /**
   * viewx is a blank final at 2131297628. It comes after every view_ field, the last being
   * view_tree_view_model_store_owner at 2131297627, because '_' sorts below 'x'.
   */
  public static final int viewx;
  /**
   * visibilityGroup, visibility_hide and visibility_show (2131297629 to 2131297631) are blank
   * finals. visible (2131297632) is inline and sorts after them because 'i' (105) sorts below 'l'
   * (108) at the sixth letter.
   */
  public static final int visibilityGroup;
  public static final int visibility_hide;
  public static final int visibility_show;
  public static final int visible = 2131297632;
  public static final int visible_removing_fragment_view_tag = 2131297633;
  public static final int warnings = 2131297634;
  public static final int warningsHolder = 2131297635;
  /**
   * weather is a blank final at 2131297636. The inline weather_ run that follows spans 2131297637
   * to 2131297726, ordered by suffix text, so weather_list (2131297655) precedes
   * weather_list_medium and weather_list_minimal.
   */
  public static final int weather;
  public static final int weather_attribution = 2131297637;
  public static final int weather_compact_current = 2131297638;
  public static final int weather_compact_current_divider = 2131297639;
  public static final int weather_compact_current_unwx_click = 2131297640;
  public static final int weather_compact_current_unwx_clicks = 2131297641;
  public static final int weather_details_description_extra_wide = 2131297642;
  public static final int weather_details_description_width3 = 2131297643;
  public static final int weather_details_maximum_anchor = 2131297644;
  public static final int weather_details_medium = 2131297645;
  public static final int weather_details_narrow = 2131297646;
  public static final int weather_details_wide = 2131297647;
  public static final int weather_details_wide_below = 2131297648;
  public static final int weather_humidity_icon_medium = 2131297649;
  public static final int weather_humidity_icon_narrow = 2131297650;
  public static final int weather_humidity_icon_wide = 2131297651;
  public static final int weather_humidity_medium = 2131297652;
  public static final int weather_humidity_narrow = 2131297653;
  public static final int weather_humidity_wide = 2131297654;
  public static final int weather_list = 2131297655;
  public static final int weather_list_medium = 2131297656;
  public static final int weather_list_minimal = 2131297657;
  public static final int weather_medium_current_divider = 2131297658;
  public static final int weather_medium_current_symbol = 2131297659;
  public static final int weather_medium_current_temperature = 2131297660;
  public static final int weather_medium_current_unwx = 2131297661;
  public static final int weather_medium_current_wind = 2131297662;
  public static final int weather_medium_summary_divider = 2131297663;
  public static final int weather_medium_summary_label = 2131297664;
  public static final int weather_medium_summary_maximum = 2131297665;
  public static final int weather_medium_summary_minimum = 2131297666;
  public static final int weather_medium_summary_symbol = 2131297667;
  public static final int weather_more_medium = 2131297668;
  public static final int weather_more_narrow = 2131297669;
  public static final int weather_more_wide = 2131297670;
  public static final int weather_narrow_summary_divider = 2131297671;
  public static final int weather_narrow_summary_label = 2131297672;
  public static final int weather_narrow_summary_maximum = 2131297673;
  public static final int weather_narrow_summary_minimum = 2131297674;
  public static final int weather_narrow_summary_symbol = 2131297675;
  public static final int weather_precipitation_holder_medium = 2131297676;
  public static final int weather_precipitation_holder_narrow = 2131297677;
  public static final int weather_precipitation_holder_wide = 2131297678;
  public static final int weather_precipitation_icon_medium = 2131297679;
  public static final int weather_precipitation_icon_narrow = 2131297680;
  public static final int weather_precipitation_icon_wide = 2131297681;
  public static final int weather_precipitation_medium = 2131297682;
  public static final int weather_precipitation_narrow = 2131297683;
  public static final int weather_precipitation_wide = 2131297684;
  public static final int weather_row = 2131297685;
  public static final int weather_row_label = 2131297686;
  public static final int weather_row_secondary = 2131297687;
  public static final int weather_row_status_divider = 2131297688;
  public static final int weather_row_status_divider_container = 2131297689;
  public static final int weather_row_status_icon = 2131297690;
  public static final int weather_static = 2131297691;
  public static final int weather_static_clicks = 2131297692;
  public static final int weather_static_current_four_items_click = 2131297693;
  public static final int weather_static_current_grid_unwx_click = 2131297694;
  public static final int weather_static_current_grid_unwx_clicks = 2131297695;
  public static final int weather_static_current_horizontal_unwx_click = 2131297696;
  public static final int weather_static_current_horizontal_unwx_clicks = 2131297697;
  public static final int weather_static_current_three_items_click = 2131297698;
  public static final int weather_static_current_unwx_click = 2131297699;
  public static final int weather_static_day_clicks = 2131297700;
  public static final int weather_static_day_target = 2131297701;
  public static final int weather_summary_description = 2131297702;
  public static final int weather_summary_description_holder = 2131297703;
  public static final int weather_summary_description_width3 = 2131297704;
  public static final int weather_summary_description_width3_holder = 2131297705;
  public static final int weather_summary_label = 2131297706;
  public static final int weather_summary_maximum = 2131297707;
  public static final int weather_summary_minimum = 2131297708;
  public static final int weather_summary_symbol = 2131297709;
  public static final int weather_summary_symbol_holder = 2131297710;
  public static final int weather_summary_unwx = 2131297711;
  public static final int weather_sunrise = 2131297712;
  public static final int weather_sunrise_icon = 2131297713;
  public static final int weather_sunset = 2131297714;
  public static final int weather_sunset_icon = 2131297715;
  public static final int weather_wide_unwx_content = 2131297716;
  public static final int weather_wide_unwx_icon = 2131297717;
  public static final int weather_wide_unwx_icons = 2131297718;
  public static final int weather_wide_unwx_label = 2131297719;
  public static final int weather_widget_buy = 2131297720;
  public static final int weather_wind_icon_medium = 2131297721;
  public static final int weather_wind_icon_narrow = 2131297722;
  public static final int weather_wind_icon_wide = 2131297723;
  public static final int weather_wind_medium = 2131297724;
  public static final int weather_wind_narrow = 2131297725;
  public static final int weather_wind_wide = 2131297726;
  public static final int west = 2131297727;
  public static final int wide = 2131297728;
  /**
   * widgetTheme_full and widgetTheme_full_divider (2131297729 and 2131297730) are blank finals,
   * and widgetTheme_full_icon (2131297731) is inline because 'd' sorts below 'i'. The whole
   * widgetTheme block sorts before widget_icon because 'T' is below '_'.
   */
  public static final int widgetTheme_full;
  public static final int widgetTheme_full_divider;
  public static final int widgetTheme_full_icon = 2131297731;
  public static final int widgetTheme_inner = 2131297732;
  public static final int widgetTheme_scroll = 2131297733;
  /**
   * widget_icon (2131297734) and widget_icon2 (2131297735) are blank finals, while widget_status
   * (2131297736) is inline. widget_icon2 follows widget_icon as the longer name with the same
   * prefix.
   */
  public static final int widget_icon;
  public static final int widget_icon2;
  public static final int widget_status = 2131297736;
  public static final int withText = 2131297737;
  public static final int with_icon = 2131297738;
  public static final int withinBounds = 2131297739;
  public static final int wrap = 2131297740;
  public static final int wrap_content = 2131297741;
  public static final int wrap_content_constrained = 2131297742;
  public static final int x_left = 2131297743;
  public static final int x_right = 2131297744;
  /**
   * zoomIn (2131297745) and zoomOut (2131297746) are blank finals and hold the largest values in
   * the class. 2131297746 is 16185901 below Integer.MAX_VALUE (2147483647), so every value here
   * fits in an int as a positive number.
   */
  public static final int zoomIn;
  public static final int zoomOut;

  static {
    // Runs once, when the class is initialized, which happens on the first read of any field
    // assigned here; reading an inline constant does not trigger it. Each blank final must be
    // assigned exactly once in this block, or compilation fails under the definite assignment
    // rules. No assignment reads another field, so the order of these statements does not affect
    // any value.
    accessibility_action_move_alarm_down = 2131296283;
    accessibility_action_move_alarm_up = 2131296284;
    alarm_notificationColorSpinner = 2131296365;
    animation = 2131296377;
    animationB = 2131296378;
    animation_0 = 2131296380;
    animation_1 = 2131296381;
    animation_2 = 2131296382;
    area = 2131296404;
    areaText = 2131296405;
    areaTrend = 2131296406;
    areaValue = 2131296407;
    area_cloud = 2131296418;
    area_less = 2131296420;
    area_less_x = 2131296421;
    area_more = 2131296422;
    area_more_x = 2131296423;
    area_x = 2131296424;
    bg = 2131296446;
    bottom_ticker = 2131296452;
    config_radius = 2131296587;
    config_radius_minus = 2131296588;
    config_radius_plus = 2131296589;
    config_sector_from = 2131296590;
    config_sector_from_minus = 2131296591;
    config_sector_from_plus = 2131296592;
    config_sector_sector = 2131296593;
    config_sector_to = 2131296594;
    config_sector_to_minus = 2131296595;
    config_sector_to_plus = 2131296596;
    contact = 2131296600;
    contactBar = 2131296601;
    copyright = 2131296609;
    coverageIcon = 2131296612;
    coverage_bottom = 2131296613;
    coverage_top = 2131296616;
    description = 2131296653;
    diagnose_alarm = 2131296660;
    diagnose_alarm_description = 2131296661;
    diagnose_alarm_icon = 2131296662;
    diagnose_connectivity = 2131296664;
    diagnose_connectivity_description = 2131296665;
    diagnose_connectivity_icon = 2131296666;
    diagnose_coverage = 2131296668;
    diagnose_coverage_description = 2131296669;
    diagnose_coverage_icon = 2131296670;
    diagnose_gcm = 2131296672;
    diagnose_gcm_description = 2131296673;
    diagnose_gcm_icon = 2131296674;
    diagnose_location = 2131296676;
    diagnose_location_description = 2131296677;
    diagnose_location_icon = 2131296678;
    diagnose_time = 2131296680;
    diagnose_time_description = 2131296681;
    diagnose_time_icon = 2131296682;
    diagnose_update = 2131296684;
    diagnose_update_description = 2131296685;
    diagnose_update_icon = 2131296686;
    diagnose_widget = 2131296688;
    diagnose_widget_description = 2131296689;
    diagnose_widget_icon = 2131296690;
    displays = 2131296701;
    distance = 2131296702;
    doneB = 2131296703;
    edit = 2131296721;
    fakeLoading = 2131296739;
    fakeLoadingDismiss = 2131296740;
    fakeLoadingDismissHint = 2131296741;
    filler = 2131296747;
    // Only fr_1 and fr_12 of the fr_ group are assigned here. The inline fr_10 and fr_11 fill
    // 2131296761 and 2131296762 between them, and fr_2 onward start at 2131296764.
    fr_1 = 2131296760;
    fr_12 = 2131296763;
    fragmentActivity = 2131296772;
    groupName = 2131296795;
    handle = 2131296800;
    header_fr = 2131296801;
    header_hail = 2131296802;
    header_intensity = 2131296803;
    header_mixed = 2131296804;
    header_radar = 2131296805;
    header_rain = 2131296806;
    header_snow = 2131296807;
    help_diagnose = 2131296809;
    help_diagnoseTV = 2131296810;
    help_howto = 2131296811;
    help_howtoTV = 2131296812;
    help_info = 2131296813;
    help_infoTV = 2131296814;
    help_legal = 2131296815;
    help_legalTV = 2131296817;
    help_map = 2131296818;
    help_mapTV = 2131296819;
    help_moreApps = 2131296820;
    help_moreAppsTV = 2131296821;
    help_news = 2131296822;
    help_newsTV = 2131296823;
    help_notification = 2131296824;
    help_notificationTV = 2131296825;
    help_privacy = 2131296826;
    help_privacyTV = 2131296827;
    help_widget = 2131296828;
    help_widgetTV = 2131296829;
    hint = 2131296833;
    image = 2131296867;
    imageBom = 2131296868;
    imageForeca = 2131296869;
    location = 2131296922;
    locationB = 2131296923;
    locations3 = 2131296924;
    locations3main = 2131296925;
    locations3more = 2131296926;
    main_additionalOverlay = 2131296930;
    main_basic = 2131296931;
    main_buttonsOverlay = 2131296932;
    main_time = 2131296933;
    main_zoom = 2131296934;
    map = 2131296935;
    map_0 = 2131296936;
    map_1 = 2131296937;
    map_2 = 2131296938;
    map_zoom = 2131296939;
    mapmapmap = 2131296940;
    // These ten statements give menu_help through menu_weather consecutive values from 2131297157.
    // They are the only menu_ fields, so code that branches on a menu_ id compares against values
    // read at run time.
    menu_help = 2131297157;
    menu_palette = 2131297158;
    menu_refresh = 2131297159;
    menu_search = 2131297160;
    menu_settings = 2131297161;
    menu_shop = 2131297162;
    menu_shop_merch = 2131297163;
    menu_snooze = 2131297164;
    menu_subscription = 2131297165;
    menu_weather = 2131297166;
    message = 2131297167;
    messageParent = 2131297168;
    // mixed_1 and mixed_12 get 2131297171 and 2131297174, three apart because the inline mixed_10
    // and mixed_11 sit between them.
    mixed_1 = 2131297171;
    mixed_12 = 2131297174;
    navBarBackground = 2131297225;
    oooButton = 2131297254;
    oooEmptyDescription = 2131297255;
    oooEmptyItemIcon = 2131297257;
    oooEmptyItemText = 2131297258;
    oooEmptyRow = 2131297259;
    oooForecastDivider = 2131297260;
    oooForecastIcon = 2131297261;
    oooForecastRow = 2131297262;
    oooForecastTitle = 2131297263;
    oooIndicator = 2131297264;
    oooProgressRing = 2131297265;
    oooRecycler = 2131297266;
    outageInfo = 2131297285;
    outagePatience = 2131297286;
    outer = 2131297287;
    paletteGroup = 2131297294;
    palette_intensity = 2131297295;
    palette_type = 2131297296;
    picker = 2131297307;
    progressDeterminate = 2131297337;
    progressHolder = 2131297339;
    progressIndeterminate = 2131297340;
    proximity = 2131297346;
    proximityText = 2131297347;
    proximityTrend = 2131297348;
    proximityValue = 2131297349;
    proximity_arrow = 2131297350;
    proximity_less = 2131297352;
    proximity_less_x = 2131297353;
    proximity_more = 2131297354;
    proximity_more_x = 2131297355;
    proximity_x = 2131297356;
    radius = 2131297359;
    rain = 2131297360;
    // rain_1 through rain_9 are assigned here in textual order, so the numbers rise by one per
    // statement from 2131297361 even though the suffixes run 1, 10, 11, 12, 2 and onward.
    rain_1 = 2131297361;
    rain_10 = 2131297362;
    rain_11 = 2131297363;
    rain_12 = 2131297364;
    rain_2 = 2131297365;
    rain_3 = 2131297366;
    rain_4 = 2131297367;
    rain_5 = 2131297368;
    rain_6 = 2131297369;
    rain_7 = 2131297370;
    rain_8 = 2131297371;
    rain_9 = 2131297372;
    recycler = 2131297375;
    refresh = 2131297377;
    regionName = 2131297378;
    root = 2131297395;
    rowDivider = 2131297397;
    search_location_subscription = 2131297422;
    snackbarHolder = 2131297458;
    snow_1 = 2131297463;
    snow_10 = 2131297464;
    snow_11 = 2131297465;
    snow_12 = 2131297466;
    snow_2 = 2131297467;
    snow_3 = 2131297468;
    snow_4 = 2131297469;
    snow_5 = 2131297470;
    snow_6 = 2131297471;
    snow_7 = 2131297472;
    snow_8 = 2131297473;
    snow_9 = 2131297474;
    start = 2131297490;
    strength = 2131297502;
    strengthText = 2131297503;
    strengthTrend = 2131297504;
    strengthValue = 2131297505;
    strength_drop = 2131297506;
    strength_less = 2131297508;
    strength_less_x = 2131297509;
    strength_more = 2131297510;
    strength_more_x = 2131297511;
    strength_x = 2131297512;
    table = 2131297523;
    text = 2131297540;
    time = 2131297565;
    timeProgress = 2131297566;
    timeProgressSeek = 2131297567;
    toolbar = 2131297573;
    topbar = 2131297577;
    topbar_alternative = 2131297578;
    topbar_down = 2131297579;
    topbar_edit = 2131297580;
    topbar_location = 2131297581;
    topbar_share = 2131297582;
    topbar_weatherWidget = 2131297583;
    type = 2131297601;
    unitGroup = 2131297611;
    unit_in = 2131297612;
    unit_mm = 2131297613;
    updateTime = 2131297616;
    viewx = 2131297628;
    visibilityGroup = 2131297629;
    visibility_hide = 2131297630;
    visibility_show = 2131297631;
    weather = 2131297636;
    widgetTheme_full = 2131297729;
    widgetTheme_full_divider = 2131297730;
    widget_icon = 2131297734;
    widget_icon2 = 2131297735;
    // zoomOut gets 2131297746, the last assignment and the largest value in the class. Like every
    // statement in this block it assigns a literal, so none of these lines can throw while the
    // class initializes.
    zoomIn = 2131297745;
    zoomOut = 2131297746;
  }
}
