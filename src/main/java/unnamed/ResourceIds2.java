/*
 * Defines 787 named int constants and nothing else: no methods, no mutable state, so there is no
 * call order to follow. Every value is a compile-time constant, so the compiler inlines it into
 * each class that reads it, and a changed value only reaches those classes once they are
 * recompiled. All values share the upper sixteen bits 0x7F09 and lie between 0x7F090000 and
 * 0x7F0905D0. Names are sorted by character code, with uppercase before lowercase and '_' between
 * them. Values rise strictly in that same declaration order, so no two constants are equal.
 */
package unnamed;

/**
 * Being final, the class cannot be subclassed, and every member is static, so callers read the
 * constants through the class name without an instance. Because all values differ, any of them can
 * sit together as case labels in one switch; a duplicate value would make such a switch fail to
 * compile.
 */
public final class ResourceIds2 {

    /**
     * The fourteen uppercase names come first because uppercase letters have lower character codes
     * than lowercase ones. They take the contiguous offsets 0x0 to 0xD, so ALT is exactly the base
     * 0x7F090000, which is 127 × 16777216 + 9 × 65536 = 2130706432 + 589824 = 2131296256 in
     * decimal.
     */
    public static final int ALT = 0x7F090000;

    /**
     * Each value in the uppercase run is one above the previous, so BOTTOM_END is 2131296257. It
     * precedes BOTTOM_START because 'E' sorts before 'S'.
     */
    public static final int BOTTOM_END = 0x7F090001;

    public static final int BOTTOM_START = 0x7F090002;

    public static final int CTRL = 0x7F090003;

    public static final int FUNCTION = 0x7F090004;

    public static final int META = 0x7F090005;

    public static final int NO_DEBUG = 0x7F090006;

    public static final int SHIFT = 0x7F090007;

    /**
     * SHIFT precedes SHOW_ALL because 'I' sorts before 'O'. The three SHOW_ names then order by
     * suffix (ALL, PATH, PROGRESS) and take offsets 0x8, 0x9 and 0xA.
     */
    public static final int SHOW_ALL = 0x7F090008;

    public static final int SHOW_PATH = 0x7F090009;

    public static final int SHOW_PROGRESS = 0x7F09000A;

    public static final int SYM = 0x7F09000B;

    public static final int TOP_END = 0x7F09000C;

    /**
     * TOP_START closes the uppercase run at offset 0xD = 13, and the next value, at 0x18 = 24,
     * leaves offsets 14 to 23 unassigned here. Code must therefore not assume that neighbouring
     * declarations differ by one.
     */
    public static final int TOP_START = 0x7F09000D;

    /**
     * Lowercase names start here and keep the same character-code order, so a name can be found by
     * scanning the declarations alphabetically, and the values still ascend.
     */
    public static final int above = 0x7F090018;

    public static final int accelerate = 0x7F090019;

    /**
     * The next value, accessibility_custom_action_0 at 0x1D, sits three above this one at 0x1A,
     * leaving offsets 0x1B and 0x1C unassigned.
     */
    public static final int accessibility_action_clickable_span = 0x7F09001A;

    /**
     * The thirty-two custom_action names fill the unbroken offsets 0x1D to 0x3C (29 to 60). They
     * follow string order, not the numeric order of their suffixes, so the value for suffix n is
     * not _0 plus n. For example, _2 is 0x7F090029, which is _0 plus 12.
     */
    public static final int accessibility_custom_action_0 = 0x7F09001D;

    public static final int accessibility_custom_action_1 = 0x7F09001E;

    /**
     * Suffix 10 comes straight after suffix 1, at offset 0x1F = 31, because "1" is a prefix of
     * "10" and a prefix sorts before any longer string that starts with it.
     */
    public static final int accessibility_custom_action_10 = 0x7F09001F;

    public static final int accessibility_custom_action_11 = 0x7F090020;

    public static final int accessibility_custom_action_12 = 0x7F090021;

    public static final int accessibility_custom_action_13 = 0x7F090022;

    public static final int accessibility_custom_action_14 = 0x7F090023;

    public static final int accessibility_custom_action_15 = 0x7F090024;

    public static final int accessibility_custom_action_16 = 0x7F090025;

    public static final int accessibility_custom_action_17 = 0x7F090026;

    public static final int accessibility_custom_action_18 = 0x7F090027;

    public static final int accessibility_custom_action_19 = 0x7F090028;

    /**
     * _2 comes only after all ten two-digit names beginning with 1, so its offset 0x29 = 41 is
     * twelve above the offset 29 of _0.
     */
    public static final int accessibility_custom_action_2 = 0x7F090029;

    public static final int accessibility_custom_action_20 = 0x7F09002A;

    public static final int accessibility_custom_action_21 = 0x7F09002B;

    public static final int accessibility_custom_action_22 = 0x7F09002C;

    public static final int accessibility_custom_action_23 = 0x7F09002D;

    public static final int accessibility_custom_action_24 = 0x7F09002E;

    public static final int accessibility_custom_action_25 = 0x7F09002F;

    public static final int accessibility_custom_action_26 = 0x7F090030;

    public static final int accessibility_custom_action_27 = 0x7F090031;

    public static final int accessibility_custom_action_28 = 0x7F090032;

    public static final int accessibility_custom_action_29 = 0x7F090033;

    /**
     * _3 at 0x34 = 52 follows _2 and the ten names _20 to _29. _30 and _31 come right after it,
     * ahead of _4.
     */
    public static final int accessibility_custom_action_3 = 0x7F090034;

    public static final int accessibility_custom_action_30 = 0x7F090035;

    public static final int accessibility_custom_action_31 = 0x7F090036;

    public static final int accessibility_custom_action_4 = 0x7F090037;

    public static final int accessibility_custom_action_5 = 0x7F090038;

    public static final int accessibility_custom_action_6 = 0x7F090039;

    public static final int accessibility_custom_action_7 = 0x7F09003A;

    public static final int accessibility_custom_action_8 = 0x7F09003B;

    /**
     * _9 closes the run at 0x3C = 60; 60 − 29 = 31, one less than the count of thirty-two, so the
     * run has no holes. Mapping a number to one of these values must still go through the names,
     * not through arithmetic on the value of _0.
     */
    public static final int accessibility_custom_action_9 = 0x7F09003C;

    /**
     * actionDown, actionDownUp and actionUp precede every action_ name because 'D' (0x44) and 'U'
     * (0x55) have lower codes than '_' (0x5F). They take offsets 0x3E to 0x40.
     */
    public static final int actionDown = 0x7F09003E;

    public static final int actionDownUp = 0x7F09003F;

    public static final int actionUp = 0x7F090040;

    /**
     * The seven action_bar names run without a break from 0x41 to 0x47. action_bar itself comes
     * first because a name that is a prefix of another sorts before it.
     */
    public static final int action_bar = 0x7F090041;

    public static final int action_bar_activity_content = 0x7F090042;

    public static final int action_bar_container = 0x7F090043;

    public static final int action_bar_root = 0x7F090044;

    public static final int action_bar_spinner = 0x7F090045;

    public static final int action_bar_subtitle = 0x7F090046;

    public static final int action_bar_title = 0x7F090047;

    /**
     * action_container is at 0x49, two above action_bar_title at 0x47, so offset 0x48 is
     * unassigned between them.
     */
    public static final int action_container = 0x7F090049;

    public static final int action_context_bar = 0x7F09004A;

    public static final int action_divider = 0x7F09004B;

    public static final int action_image = 0x7F09004C;

    public static final int action_menu_divider = 0x7F09004D;

    public static final int action_menu_presenter = 0x7F09004E;

    public static final int action_mode_bar = 0x7F09004F;

    public static final int action_mode_bar_stub = 0x7F090050;

    public static final int action_mode_close_button = 0x7F090051;

    /**
     * action_text at 0x53 skips 0x52 after action_mode_close_button at 0x51, and actions at 0x55
     * skips 0x54 in the same way.
     */
    public static final int action_text = 0x7F090053;

    public static final int actions = 0x7F090055;

    public static final int activity_chooser_view_content = 0x7F090056;

    /**
     * The ten ad_ names span 0x57 to 0x63, which is thirteen values. Offsets 0x5C, 0x5D and 0x61
     * inside that span are unassigned, so the run cannot be walked by adding one.
     */
    public static final int ad_advertiser = 0x7F090057;

    public static final int ad_attribution = 0x7F090058;

    public static final int ad_background = 0x7F090059;

    public static final int ad_body = 0x7F09005A;

    public static final int ad_call_to_action = 0x7F09005B;

    public static final int ad_headline = 0x7F09005E;

    public static final int ad_icon = 0x7F09005F;

    public static final int ad_media = 0x7F090060;

    public static final int ad_stars = 0x7F090062;

    public static final int ad_view = 0x7F090063;

    /**
     * add at 0x65 sorts after ad_view at 0x63 because 'd' (0x64) has a higher code than '_'
     * (0x5F).
     */
    public static final int add = 0x7F090065;

    public static final int adjust_height = 0x7F090066;

    public static final int adjust_width = 0x7F090067;

    /**
     * The four ads_personalized names are contiguous at 0x68 to 0x6B. The bare prefix comes first,
     * then _buttons, _no and _yes in letter order.
     */
    public static final int ads_personalized = 0x7F090068;

    public static final int ads_personalized_buttons = 0x7F090069;

    public static final int ads_personalized_no = 0x7F09006A;

    public static final int ads_personalized_yes = 0x7F09006B;

    public static final int advance = 0x7F09006C;

    public static final int alertTitle = 0x7F09006E;

    public static final int aligned = 0x7F09006F;

    public static final int all = 0x7F090070;

    public static final int allStates = 0x7F090071;

    public static final int always = 0x7F090072;

    /**
     * The three analytics_ names are contiguous at 0x73 to 0x75, ordered buttons, no, yes, just
     * like the ads_personalized and config_ groups.
     */
    public static final int analytics_buttons = 0x7F090073;

    public static final int analytics_no = 0x7F090074;

    public static final int analytics_yes = 0x7F090075;

    public static final int animateToEnd = 0x7F090077;

    public static final int animateToStart = 0x7F090078;

    /**
     * antiClockwise at 0x7F sorts before anticipate at 0x80 because uppercase 'C' (0x43) is lower
     * than lowercase 'c' (0x63). Sorting is by code, not case-insensitive.
     */
    public static final int antiClockwise = 0x7F09007F;

    public static final int anticipate = 0x7F090080;

    /**
     * arc at 0x93 = 147 is nineteen above anticipate at 0x80 = 128, and asConfigured at 0xA9 = 169
     * is twenty-two further on.
     */
    public static final int arc = 0x7F090093;

    public static final int asConfigured = 0x7F0900A9;

    public static final int async = 0x7F0900AA;

    public static final int auto = 0x7F0900AB;

    /**
     * auto at 0xAB is followed by its camel-case extensions autoComplete, autoCompleteToEnd and
     * autoCompleteToStart at 0xAC to 0xAE. Each is a prefix of the next or shares the longer
     * prefix.
     */
    public static final int autoComplete = 0x7F0900AC;

    public static final int autoCompleteToEnd = 0x7F0900AD;

    public static final int autoCompleteToStart = 0x7F0900AE;

    public static final int autoHide = 0x7F0900AF;

    public static final int autoLimit = 0x7F0900B0;

    public static final int availableSpace = 0x7F0900B1;

    public static final int axisRelative = 0x7F0900B2;

    /**
     * background at 0xB3 = 179 is followed by baseline at 0xB9 = 185, leaving five unassigned
     * offsets between them.
     */
    public static final int background = 0x7F0900B3;

    public static final int baseline = 0x7F0900B9;

    public static final int beginning = 0x7F0900BB;

    public static final int below = 0x7F0900BC;

    public static final int bestChoice = 0x7F0900BD;

    public static final int blocking = 0x7F0900BF;

    public static final int body = 0x7F0900C0;

    public static final int bottom = 0x7F0900C3;

    public static final int bottom_ticker = 0x7F0900C4;

    /**
     * bottom_tickerWrapper directly follows bottom_ticker at 0xC5 because bottom_ticker is its
     * prefix. bounce at 0xC6 then follows because '_' sorts below 'n'.
     */
    public static final int bottom_tickerWrapper = 0x7F0900C5;

    public static final int bounce = 0x7F0900C6;

    /**
     * The five browser_actions_ names are contiguous from 0xCA to 0xCE.
     */
    public static final int browser_actions_header_text = 0x7F0900CA;

    public static final int browser_actions_menu_item_icon = 0x7F0900CB;

    public static final int browser_actions_menu_item_text = 0x7F0900CC;

    /**
     * menu_items follows menu_item_text because, after the shared "menu_item", '_' (0x5F) is lower
     * than 's' (0x73).
     */
    public static final int browser_actions_menu_items = 0x7F0900CD;

    public static final int browser_actions_menu_view = 0x7F0900CE;

    public static final int buttonPanel = 0x7F0900CF;

    public static final int callMeasure = 0x7F0900D1;

    public static final int cancel_button = 0x7F0900D3;

    /**
     * cardView at 0x132 = 306 is 95 above cancel_button at 0xD3 = 211, so a reader may not infer
     * anything from how far apart two neighbouring values are.
     */
    public static final int cardView = 0x7F090132;

    public static final int carryVelocity = 0x7F090133;

    /**
     * centerCrop and centerInside at 0x136 and 0x137 come before center_horizontal at 0x138
     * because uppercase letters have lower codes than '_'.
     */
    public static final int center = 0x7F090135;

    public static final int centerCrop = 0x7F090136;

    public static final int centerInside = 0x7F090137;

    public static final int center_horizontal = 0x7F090138;

    public static final int center_vertical = 0x7F090139;

    public static final int chain = 0x7F09013A;

    /**
     * chain2 sits right after chain at 0x13B: a digit suffix sorts right after the bare prefix,
     * and before checkbox because '2' is lower than 'e'.
     */
    public static final int chain2 = 0x7F09013B;

    public static final int checkbox = 0x7F09013D;

    public static final int checked = 0x7F09013E;

    public static final int chronometer = 0x7F09013F;

    public static final int circle_center = 0x7F090140;

    public static final int circular = 0x7F090141;

    public static final int clear_text = 0x7F090142;

    public static final int clip_horizontal = 0x7F090143;

    public static final int clip_vertical = 0x7F090144;

    public static final int clockwise = 0x7F090145;

    public static final int closest = 0x7F090146;

    public static final int collapseActionView = 0x7F090147;

    public static final int compress = 0x7F090148;

    /**
     * config_buttons and config_no are adjacent at 0x149 and 0x14A, but config_yes at 0x155 is
     * eleven higher. Unlike analytics_ and ads_personalized, the three config_ values are not one
     * contiguous run.
     */
    public static final int config_buttons = 0x7F090149;

    public static final int config_no = 0x7F09014A;

    public static final int config_yes = 0x7F090155;

    public static final int confirm_button = 0x7F090156;

    public static final int constraint = 0x7F090157;

    public static final int container = 0x7F09015A;

    public static final int content = 0x7F09015B;

    public static final int contentPanel = 0x7F09015C;

    public static final int content_frame = 0x7F09015D;

    public static final int contiguous = 0x7F09015E;

    public static final int continuousVelocity = 0x7F09015F;

    public static final int coordinator = 0x7F090160;

    public static final int cos = 0x7F090162;

    public static final int counterclockwise = 0x7F090163;

    public static final int cradle = 0x7F090169;

    public static final int currentState = 0x7F09016A;

    public static final int custom = 0x7F09016B;

    public static final int customPanel = 0x7F09016C;

    public static final int cut = 0x7F09016D;

    public static final int dark = 0x7F09016E;

    public static final int date_picker_actions = 0x7F09016F;

    public static final int day = 0x7F090170;

    /**
     * The fourteen day1 names fill 0x171 to 0x17E with no hole: 0x17E − 0x171 = 13. The run starts
     * with day1 and its day1_ suffixes and ends with day1more.
     */
    public static final int day1 = 0x7F090171;

    public static final int day1_below = 0x7F090172;

    public static final int day1_expand = 0x7F090173;

    public static final int day1_humidity = 0x7F090174;

    public static final int day1_main = 0x7F090175;

    public static final int day1_precipitation = 0x7F090176;

    public static final int day1_precipitationHolder = 0x7F090177;

    public static final int day1_right = 0x7F090178;

    public static final int day1_symbol = 0x7F090179;

    public static final int day1_symbolDescription = 0x7F09017A;

    public static final int day1_temperatureMax = 0x7F09017B;

    public static final int day1_temperatureMin = 0x7F09017C;

    public static final int day1_wind = 0x7F09017D;

    /**
     * day1more sorts after every day1_ name because '_' (0x5F) is lower than 'm' (0x6D).
     */
    public static final int day1more = 0x7F09017E;

    /**
     * Every day1 name precedes every day_ name because '1' (0x31) is lower than '_'. The eight
     * day_ names then run contiguously from 0x17F to 0x186.
     */
    public static final int day_details = 0x7F09017F;

    public static final int day_expand = 0x7F090180;

    public static final int day_main = 0x7F090181;

    public static final int day_right = 0x7F090182;

    public static final int day_symbol = 0x7F090183;

    public static final int day_symbolDescription = 0x7F090184;

    public static final int day_temperatureMax = 0x7F090185;

    public static final int day_temperatureMin = 0x7F090186;

    /**
     * decelerate at 0x187 continues directly after day_temperatureMin at 0x186, because 'e' sorts
     * after 'a' at the third character.
     */
    public static final int decelerate = 0x7F090187;

    public static final int decelerateAndComplete = 0x7F090188;

    public static final int decor_content_parent = 0x7F090189;

    public static final int default_activity_button = 0x7F09018A;

    public static final int deltaRelative = 0x7F09018B;

    /**
     * The five design_ names are contiguous at 0x18E to 0x192.
     */
    public static final int design_bottom_sheet = 0x7F09018E;

    public static final int design_menu_item_action_area = 0x7F09018F;

    /**
     * design_menu_item_action_area_stub follows design_menu_item_action_area because the shorter
     * name is its prefix.
     */
    public static final int design_menu_item_action_area_stub = 0x7F090190;

    public static final int design_menu_item_text = 0x7F090191;

    public static final int design_navigation_view = 0x7F090192;

    /**
     * dialog_button at 0x1B4 = 436 is 34 above design_navigation_view at 0x192 = 402.
     */
    public static final int dialog_button = 0x7F0901B4;

    public static final int direct = 0x7F0901B6;

    public static final int disableHome = 0x7F0901B7;

    public static final int disabled = 0x7F0901BB;

    public static final int disjoint = 0x7F0901BC;

    /**
     * The eight drag names are contiguous at 0x1C1 to 0x1C8 in letter order: Anticlockwise,
     * Clockwise, Down, End, Left, Right, Start, Up.
     */
    public static final int dragAnticlockwise = 0x7F0901C1;

    public static final int dragClockwise = 0x7F0901C2;

    public static final int dragDown = 0x7F0901C3;

    public static final int dragEnd = 0x7F0901C4;

    public static final int dragLeft = 0x7F0901C5;

    public static final int dragRight = 0x7F0901C6;

    public static final int dragStart = 0x7F0901C7;

    public static final int dragUp = 0x7F0901C8;

    public static final int dropdown_menu = 0x7F0901CA;

    public static final int dynamic = 0x7F0901CB;

    /**
     * easeIn, easeInOut and easeOut take the consecutive offsets 0x1CC to 0x1CE. easeInOut follows
     * easeIn because easeIn is its prefix, and easeOut follows because 'O' is higher than 'I'.
     */
    public static final int easeIn = 0x7F0901CC;

    public static final int easeInOut = 0x7F0901CD;

    public static final int easeOut = 0x7F0901CE;

    public static final int east = 0x7F0901CF;

    public static final int edge = 0x7F0901D0;

    public static final int edit_query = 0x7F0901D2;

    public static final int edit_text_id = 0x7F0901D3;

    public static final int elastic = 0x7F0901D5;

    public static final int embed = 0x7F0901D7;

    /**
     * end at 0x1D8 and endToStart at 0x1D9 are adjacent. Offset 0x1DA is unassigned before
     * enterAlways at 0x1DB.
     */
    public static final int end = 0x7F0901D8;

    public static final int endToStart = 0x7F0901D9;

    public static final int enterAlways = 0x7F0901DB;

    public static final int enterAlwaysCollapsed = 0x7F0901DC;

    public static final int entireSpace = 0x7F0901DD;

    public static final int escape = 0x7F0901DE;

    public static final int exitUntilCollapsed = 0x7F0901DF;

    public static final int expand_activities_button = 0x7F0901E0;

    public static final int expanded_menu = 0x7F0901E1;

    public static final int fade = 0x7F0901E2;

    /**
     * fill, fill_horizontal, fill_vertical and filled take 0x1E7 to 0x1EA. filled comes after the
     * fill_ names because '_' is lower than 'e'.
     */
    public static final int fill = 0x7F0901E7;

    public static final int fill_horizontal = 0x7F0901E8;

    public static final int fill_vertical = 0x7F0901E9;

    public static final int filled = 0x7F0901EA;

    public static final int fitCenter = 0x7F0901EC;

    public static final int fitEnd = 0x7F0901ED;

    public static final int fitStart = 0x7F0901EE;

    public static final int fitToContents = 0x7F0901EF;

    public static final int fitXY = 0x7F0901F0;

    public static final int fixed = 0x7F0901F1;

    public static final int flip = 0x7F0901F2;

    public static final int floating = 0x7F0901F3;

    public static final int footer = 0x7F0901F5;

    public static final int forecasts = 0x7F0901F6;

    public static final int forever = 0x7F0901F7;

    public static final int fragmentActivity = 0x7F090204;

    public static final int fragment_container_view_tag = 0x7F090205;

    public static final int frost = 0x7F090206;

    /**
     * full and fulls each head a run of six names with the same suffix order (delimiter,
     * description, icon, name, price), at 0x207 to 0x20C and 0x20D to 0x212. So for these six
     * pairs each fulls value equals its full counterpart plus 6, for example 0x208 + 6 = 0x20E.
     */
    public static final int full = 0x7F090207;

    public static final int full_delimiter = 0x7F090208;

    public static final int full_description = 0x7F090209;

    public static final int full_icon = 0x7F09020A;

    public static final int full_name = 0x7F09020B;

    public static final int full_price = 0x7F09020C;

    /**
     * fulls at 0x20D sorts after full_price because 's' (0x73) is higher than '_'.
     */
    public static final int fulls = 0x7F09020D;

    public static final int fulls_delimiter = 0x7F09020E;

    public static final int fulls_description = 0x7F09020F;

    public static final int fulls_icon = 0x7F090210;

    public static final int fulls_name = 0x7F090211;

    public static final int fulls_price = 0x7F090212;

    /**
     * fullscreen_header at 0x213 sorts after every fulls_ name because, at the sixth character,
     * '_' (0x5F) is lower than 'c' (0x63).
     */
    public static final int fullscreen_header = 0x7F090213;

    public static final int ghost_view = 0x7F090214;

    public static final int ghost_view_holder = 0x7F090215;

    public static final int global_loading_spinner = 0x7F090216;

    public static final int gone = 0x7F090217;

    public static final int group_divider = 0x7F09021C;

    public static final int guideline = 0x7F09021F;

    public static final int header_title = 0x7F090228;

    public static final int help_legalNoticesText = 0x7F090230;

    public static final int hidden = 0x7F09023E;

    public static final int hide_ime_id = 0x7F09023F;

    public static final int hideable = 0x7F090240;

    public static final int hint = 0x7F090241;

    public static final int hintAdditionalDetails = 0x7F090242;

    public static final int hintDetails = 0x7F090243;

    public static final int home = 0x7F090244;

    public static final int homeAsUp = 0x7F090245;

    public static final int honorRequest = 0x7F090246;

    public static final int horizontal = 0x7F090247;

    public static final int horizontal_only = 0x7F090248;

    /**
     * The twelve howto_ names run without a break from 0x249 to 0x254: 0x254 − 0x249 = 11.
     */
    public static final int howto_alarm = 0x7F090249;

    public static final int howto_time = 0x7F09024A;

    public static final int howto_time_button = 0x7F09024B;

    /**
     * The from group at 0x24C to 0x24F and the to group at 0x251 to 0x254 share the same internal
     * order, with howto_time_icon at 0x250 between them. Each to value is therefore its from
     * counterpart plus 5, for example howto_time_from_value 0x24F + 5 = 0x254.
     */
    public static final int howto_time_from = 0x7F09024C;

    public static final int howto_time_from_holder = 0x7F09024D;

    public static final int howto_time_from_icon = 0x7F09024E;

    public static final int howto_time_from_value = 0x7F09024F;

    public static final int howto_time_icon = 0x7F090250;

    public static final int howto_time_to = 0x7F090251;

    public static final int howto_time_to_holder = 0x7F090252;

    public static final int howto_time_to_icon = 0x7F090253;

    public static final int howto_time_to_value = 0x7F090254;

    public static final int hsdp_service_prism_with_loading_indicator = 0x7F090255;

    /**
     * The five iap names take 0x257 to 0x25B with the bare prefix first. They are followed
     * directly by icon at 0x25C, since "iap" sorts before "icon" at the second character.
     */
    public static final int iap = 0x7F090257;

    public static final int iap_description = 0x7F090258;

    public static final int iap_icon = 0x7F090259;

    public static final int iap_name = 0x7F09025A;

    public static final int iap_price = 0x7F09025B;

    public static final int icon = 0x7F09025C;

    public static final int icon_frame = 0x7F09025D;

    public static final int icon_group = 0x7F09025E;

    public static final int icon_only = 0x7F09025F;

    public static final int ifRoom = 0x7F090260;

    public static final int ignore = 0x7F090261;

    public static final int ignoreRequest = 0x7F090262;

    public static final int image = 0x7F090263;

    public static final int immediateStop = 0x7F090268;

    public static final int included = 0x7F090269;

    public static final int indeterminate = 0x7F09026B;

    public static final int indirect = 0x7F09026C;

    public static final int info = 0x7F09026D;

    /**
     * invisible at 0x283 = 643 is twenty-two above info at 0x26D = 621.
     */
    public static final int invisible = 0x7F090283;

    public static final int inward = 0x7F090284;

    public static final int italic = 0x7F090285;

    public static final int item_touch_helper_previous_elevation = 0x7F090287;

    public static final int jumpToEnd = 0x7F090288;

    public static final int jumpToStart = 0x7F090289;

    public static final int label = 0x7F09028A;

    public static final int labeled = 0x7F09028B;

    public static final int layout = 0x7F09028D;

    public static final int left = 0x7F09028E;

    public static final int leftToRight = 0x7F09028F;

    public static final int legacy = 0x7F090290;

    public static final int light = 0x7F090291;

    /**
     * line1 and line3 are adjacent at 0x292 and 0x293, so the numbers in their names do not carry
     * over into the values.
     */
    public static final int line1 = 0x7F090292;

    public static final int line3 = 0x7F090293;

    public static final int linear = 0x7F090294;

    public static final int listMode = 0x7F090296;

    public static final int list_item = 0x7F090298;

    public static final int location = 0x7F09029A;

    /**
     * locations3, locations3main and locations3more take 0x29C to 0x29E in prefix-then-letter
     * order.
     */
    public static final int locations3 = 0x7F09029C;

    public static final int locations3main = 0x7F09029D;

    public static final int locations3more = 0x7F09029E;

    public static final int m3_side_sheet = 0x7F0902A0;

    public static final int marquee = 0x7F0902AD;

    public static final int masked = 0x7F0902AE;

    public static final int match_constraint = 0x7F0902AF;

    public static final int match_parent = 0x7F0902B0;

    /**
     * The twenty material_ names fill 0x2B1 to 0x2C4 without a gap: 0x2C4 − 0x2B1 = 19.
     */
    public static final int material_clock_display = 0x7F0902B1;

    public static final int material_clock_display_and_toggle = 0x7F0902B2;

    public static final int material_clock_face = 0x7F0902B3;

    public static final int material_clock_hand = 0x7F0902B4;

    public static final int material_clock_level = 0x7F0902B5;

    /**
     * The am and pm button names are adjacent at 0x2B6 and 0x2B7 and are followed by the toggle at
     * 0x2B8, since 'a' < 'p' < 't' at the differing character.
     */
    public static final int material_clock_period_am_button = 0x7F0902B6;

    public static final int material_clock_period_pm_button = 0x7F0902B7;

    public static final int material_clock_period_toggle = 0x7F0902B8;

    public static final int material_hour_text_input = 0x7F0902B9;

    public static final int material_hour_tv = 0x7F0902BA;

    public static final int material_label = 0x7F0902BB;

    public static final int material_minute_text_input = 0x7F0902BC;

    public static final int material_minute_tv = 0x7F0902BD;

    public static final int material_textinput_timepicker = 0x7F0902BE;

    public static final int material_timepicker_cancel_button = 0x7F0902BF;

    public static final int material_timepicker_container = 0x7F0902C0;

    public static final int material_timepicker_mode_button = 0x7F0902C1;

    public static final int material_timepicker_ok_button = 0x7F0902C2;

    public static final int material_timepicker_view = 0x7F0902C3;

    public static final int material_value_index = 0x7F0902C4;

    public static final int matrix = 0x7F0902C5;

    /**
     * menu at 0x384 = 900 is 191 above matrix at 0x2C5 = 709, the widest jump between neighbouring
     * values in the class.
     */
    public static final int menu = 0x7F090384;

    public static final int message = 0x7F09038F;

    public static final int middle = 0x7F090391;

    public static final int mini = 0x7F090392;

    public static final int month_grid = 0x7F09039F;

    public static final int month_navigation_bar = 0x7F0903A0;

    public static final int month_navigation_fragment_toggle = 0x7F0903A1;

    public static final int month_navigation_next = 0x7F0903A2;

    public static final int month_navigation_previous = 0x7F0903A3;

    public static final int month_title = 0x7F0903A4;

    public static final int motion_base = 0x7F0903A5;

    /**
     * The twenty-six mtrl_ names fill 0x3A9 to 0x3C2 without a gap: 0x3C2 − 0x3A9 = 25.
     */
    public static final int mtrl_calendar_day_selector_frame = 0x7F0903A9;

    public static final int mtrl_calendar_days_of_week = 0x7F0903AA;

    public static final int mtrl_calendar_frame = 0x7F0903AB;

    public static final int mtrl_calendar_main_pane = 0x7F0903AC;

    public static final int mtrl_calendar_months = 0x7F0903AD;

    public static final int mtrl_calendar_selection_frame = 0x7F0903AE;

    public static final int mtrl_calendar_text_input_frame = 0x7F0903AF;

    public static final int mtrl_calendar_year_selector_frame = 0x7F0903B0;

    public static final int mtrl_card_checked_layer_id = 0x7F0903B1;

    public static final int mtrl_child_content_container = 0x7F0903B2;

    public static final int mtrl_internal_children_alpha_tag = 0x7F0903B3;

    public static final int mtrl_motion_snapshot_view = 0x7F0903B4;

    public static final int mtrl_picker_edit_text_date = 0x7F0903B5;

    public static final int mtrl_picker_edit_text_range_end = 0x7F0903B6;

    public static final int mtrl_picker_edit_text_range_start = 0x7F0903B7;

    public static final int mtrl_picker_fullscreen = 0x7F0903B8;

    public static final int mtrl_picker_header = 0x7F0903B9;

    public static final int mtrl_picker_header_selection_text = 0x7F0903BA;

    public static final int mtrl_picker_header_title_and_selection = 0x7F0903BB;

    public static final int mtrl_picker_header_toggle = 0x7F0903BC;

    public static final int mtrl_picker_text_input_date = 0x7F0903BD;

    public static final int mtrl_picker_text_input_range_end = 0x7F0903BE;

    public static final int mtrl_picker_text_input_range_start = 0x7F0903BF;

    public static final int mtrl_picker_title_text = 0x7F0903C0;

    public static final int mtrl_snackbar_close = 0x7F0903C1;

    public static final int mtrl_view_tag_bottom_padding = 0x7F0903C2;

    public static final int multiply = 0x7F0903C3;

    /**
     * The eight navigation_bar_item_ names fill 0x3CA to 0x3D1. The two navigation_ names that
     * follow continue the run to 0x3D3.
     */
    public static final int navigation_bar_item_active_indicator_view = 0x7F0903CA;

    public static final int navigation_bar_item_content_container = 0x7F0903CB;

    public static final int navigation_bar_item_icon_container = 0x7F0903CC;

    public static final int navigation_bar_item_icon_view = 0x7F0903CD;

    public static final int navigation_bar_item_inner_content_container = 0x7F0903CE;

    public static final int navigation_bar_item_labels_group = 0x7F0903CF;

    public static final int navigation_bar_item_large_label_view = 0x7F0903D0;

    public static final int navigation_bar_item_small_label_view = 0x7F0903D1;

    public static final int navigation_header_container = 0x7F0903D2;

    public static final int navigation_menu_subheader_label = 0x7F0903D3;

    /**
     * never, neverCompleteToEnd and neverCompleteToStart take 0x3D5 to 0x3D7, the bare word first
     * and then the longer names that start with it.
     */
    public static final int never = 0x7F0903D5;

    public static final int neverCompleteToEnd = 0x7F0903D6;

    public static final int neverCompleteToStart = 0x7F0903D7;

    public static final int noScroll = 0x7F0903D8;

    public static final int noState = 0x7F0903D9;

    public static final int none = 0x7F0903DA;

    public static final int normal = 0x7F0903DB;

    public static final int north = 0x7F0903DC;

    public static final int notification_background = 0x7F0903DD;

    public static final int notification_main_column = 0x7F0903DE;

    public static final int notification_main_column_container = 0x7F0903DF;

    public static final int off = 0x7F0903E0;

    /**
     * The three offline_dialog_ names at 0x3E1 to 0x3E3 sit between off at 0x3E0 and on at 0x3E4,
     * because "off" is their shared prefix and sorts first.
     */
    public static final int offline_dialog_advertiser_name = 0x7F0903E1;

    public static final int offline_dialog_image = 0x7F0903E2;

    public static final int offline_dialog_text = 0x7F0903E3;

    public static final int on = 0x7F0903E4;

    /**
     * The eighteen open_search_ names fill 0x3F3 to 0x404 without a gap. The bar names sort before
     * the view names because 'b' is lower than 'v'.
     */
    public static final int open_search_bar_placeholder_text_view = 0x7F0903F3;

    public static final int open_search_bar_text_view = 0x7F0903F4;

    public static final int open_search_bar_text_view_container = 0x7F0903F5;

    public static final int open_search_view_background = 0x7F0903F6;

    public static final int open_search_view_clear_button = 0x7F0903F7;

    public static final int open_search_view_content_container = 0x7F0903F8;

    public static final int open_search_view_divider = 0x7F0903F9;

    public static final int open_search_view_dummy_text_view = 0x7F0903FA;

    public static final int open_search_view_dummy_toolbar = 0x7F0903FB;

    public static final int open_search_view_edit_text = 0x7F0903FC;

    public static final int open_search_view_header_container = 0x7F0903FD;

    public static final int open_search_view_root = 0x7F0903FE;

    public static final int open_search_view_scrim = 0x7F0903FF;

    public static final int open_search_view_search_prefix = 0x7F090400;

    public static final int open_search_view_status_bar_spacer = 0x7F090401;

    public static final int open_search_view_text_container = 0x7F090402;

    public static final int open_search_view_toolbar = 0x7F090403;

    public static final int open_search_view_toolbar_container = 0x7F090404;

    public static final int outline = 0x7F090408;

    public static final int outward = 0x7F090409;

    public static final int overflow_button = 0x7F09040A;

    public static final int overshoot = 0x7F09040B;

    /**
     * page2 at 0x40D follows packed at 0x40C because 'g' is higher than 'c'. parallax then jumps
     * to 0x411, leaving three offsets unassigned.
     */
    public static final int packed = 0x7F09040C;

    public static final int page2 = 0x7F09040D;

    public static final int parallax = 0x7F090411;

    public static final int parent = 0x7F090412;

    public static final int parentPanel = 0x7F090413;

    public static final int parentRelative = 0x7F090414;

    public static final int parent_matrix = 0x7F090415;

    public static final int password_toggle = 0x7F090416;

    public static final int path = 0x7F090417;

    public static final int pathRelative = 0x7F090418;

    public static final int peekHeight = 0x7F090419;

    public static final int percent = 0x7F09041A;

    public static final int picker = 0x7F09041B;

    public static final int pin = 0x7F09041C;

    public static final int placeholder_loading = 0x7F09041D;

    public static final int play_prism = 0x7F09041E;

    public static final int position = 0x7F09041F;

    public static final int postLayout = 0x7F090420;

    public static final int preferences_detail = 0x7F090422;

    public static final int preferences_header = 0x7F090423;

    public static final int preferences_sliding_pane_layout = 0x7F090424;

    public static final int pressed = 0x7F090425;

    /**
     * The seven preview names are contiguous at 0x426 to 0x42C.
     */
    public static final int preview = 0x7F090426;

    public static final int preview_frame = 0x7F090427;

    public static final int preview_icon = 0x7F090428;

    public static final int preview_lock = 0x7F090429;

    public static final int preview_lock_scrim = 0x7F09042A;

    public static final int preview_temperature = 0x7F09042B;

    public static final int preview_wind = 0x7F09042C;

    /**
     * privacy2_buttons and privacy2_yes precede every privacy_ name because '2' (0x32) has a lower
     * code than '_'.
     */
    public static final int privacy2_buttons = 0x7F09042E;

    public static final int privacy2_yes = 0x7F09042F;

    public static final int privacy_buttons = 0x7F090430;

    public static final int privacy_no = 0x7F090431;

    public static final int privacy_yes = 0x7F090432;

    public static final int product_description = 0x7F090433;

    public static final int product_iap = 0x7F090434;

    public static final int product_icon = 0x7F090435;

    public static final int product_name = 0x7F090436;

    public static final int product_price = 0x7F090437;

    /**
     * progress at 0x438 and progressIndeterminate at 0x43C are four apart. The progress_ names
     * that follow are contiguous at 0x43D to 0x440.
     */
    public static final int progress = 0x7F090438;

    public static final int progressIndeterminate = 0x7F09043C;

    public static final int progress_circular = 0x7F09043D;

    public static final int progress_horizontal = 0x7F09043E;

    public static final int progress_number = 0x7F09043F;

    public static final int progress_percent = 0x7F090440;

    public static final int protection_layout = 0x7F090441;

    public static final int radio = 0x7F09044D;

    public static final int rectangles = 0x7F09045E;

    public static final int recycler_view = 0x7F090460;

    public static final int refresh = 0x7F090461;

    public static final int report_drawn = 0x7F090464;

    public static final int retreat = 0x7F090465;

    public static final int reverseSawtooth = 0x7F090466;

    /**
     * The rewarded_ suffixes follow the same order as the full_ ones, but rewarded_delimiter at
     * 0x46A is three above rewarded at 0x467, whereas full_delimiter is only one above full. The
     * two groups therefore cannot be mapped onto each other by one fixed offset.
     */
    public static final int rewarded = 0x7F090467;

    public static final int rewarded_delimiter = 0x7F09046A;

    public static final int rewarded_description = 0x7F09046B;

    public static final int rewarded_icon = 0x7F09046C;

    public static final int rewarded_name = 0x7F09046D;

    public static final int rewarded_price = 0x7F09046E;

    public static final int right = 0x7F09046F;

    public static final int rightToLeft = 0x7F090470;

    public static final int right_icon = 0x7F090471;

    public static final int right_side = 0x7F090472;

    public static final int rounded = 0x7F090474;

    public static final int row_index_key = 0x7F090476;

    public static final int save_non_transition_alpha = 0x7F09047A;

    public static final int save_overlay_view = 0x7F09047B;

    public static final int sawtooth = 0x7F09047C;

    public static final int scale = 0x7F09047D;

    public static final int screen = 0x7F09047E;

    public static final int scroll = 0x7F09047F;

    public static final int scrollIndicatorDown = 0x7F090480;

    public static final int scrollIndicatorUp = 0x7F090481;

    /**
     * scrollView at 0x482, scrollable at 0x483 and scrollview at 0x484 show that the ordering is
     * case-sensitive: 'V' (0x56) < 'a' (0x61) < 'v' (0x76).
     */
    public static final int scrollView = 0x7F090482;

    public static final int scrollable = 0x7F090483;

    public static final int scrollview = 0x7F090484;

    public static final int scrollview2 = 0x7F090485;

    public static final int sdk_dismiss_button = 0x7F090486;

    /**
     * The search_ names run from 0x488 to 0x495, with offset 0x48E left unassigned between
     * search_go_btn and the search_location_suggestion_ names.
     */
    public static final int search_badge = 0x7F090488;

    public static final int search_bar = 0x7F090489;

    public static final int search_button = 0x7F09048A;

    public static final int search_close_btn = 0x7F09048B;

    public static final int search_edit_frame = 0x7F09048C;

    public static final int search_go_btn = 0x7F09048D;

    public static final int search_location_suggestion_icon = 0x7F09048F;

    public static final int search_location_suggestion_primary = 0x7F090490;

    public static final int search_location_suggestion_secondary = 0x7F090491;

    public static final int search_mag_icon = 0x7F090492;

    public static final int search_plate = 0x7F090493;

    public static final int search_src_text = 0x7F090494;

    public static final int search_voice_btn = 0x7F090495;

    public static final int seekbar = 0x7F09049A;

    public static final int seekbar_value = 0x7F09049B;

    public static final int select_dialog_listview = 0x7F09049D;

    public static final int selected = 0x7F09049E;

    public static final int selection_type = 0x7F09049F;

    public static final int shape_bacground = 0x7F0904A0;

    public static final int sharedValueSet = 0x7F0904A1;

    public static final int sharedValueUnset = 0x7F0904A2;

    public static final int shop = 0x7F0904A3;

    public static final int shop_content = 0x7F0904A4;

    public static final int shop_products = 0x7F0904A5;

    public static final int shortcut = 0x7F0904A6;

    public static final int showCustom = 0x7F0904A7;

    public static final int showHome = 0x7F0904A8;

    public static final int showTitle = 0x7F0904A9;

    public static final int show_name = 0x7F0904AB;

    public static final int sin = 0x7F0904AD;

    public static final int skipCollapsed = 0x7F0904AE;

    public static final int skipped = 0x7F0904AF;

    public static final int slide = 0x7F0904B0;

    public static final int snackbarHolder = 0x7F0904B2;

    public static final int snackbar_action = 0x7F0904B3;

    public static final int snackbar_text = 0x7F0904B4;

    public static final int snap = 0x7F0904B5;

    public static final int snapMargins = 0x7F0904B6;

    /**
     * south at 0x4C3 is thirteen above snapMargins at 0x4B6.
     */
    public static final int south = 0x7F0904C3;

    public static final int spacer = 0x7F0904C4;

    public static final int spacer_above_loading_spinner = 0x7F0904C5;

    public static final int special_effects_controller_view_tag = 0x7F0904C6;

    public static final int spinner = 0x7F0904C7;

    public static final int spline = 0x7F0904C8;

    public static final int split_action_bar = 0x7F0904C9;

    public static final int spread = 0x7F0904CA;

    public static final int spread_inside = 0x7F0904CB;

    public static final int spring = 0x7F0904CC;

    public static final int square = 0x7F0904CD;

    /**
     * src_atop, src_in and src_over are adjacent at 0x4CE to 0x4D0 in letter order of their
     * suffixes.
     */
    public static final int src_atop = 0x7F0904CE;

    public static final int src_in = 0x7F0904CF;

    public static final int src_over = 0x7F0904D0;

    public static final int standard = 0x7F0904D1;

    public static final int start = 0x7F0904D2;

    public static final int startHorizontal = 0x7F0904D3;

    public static final int startToEnd = 0x7F0904D4;

    public static final int startVertical = 0x7F0904D5;

    public static final int start_center = 0x7F0904D6;

    public static final int staticLayout = 0x7F0904D7;

    public static final int staticPostLayout = 0x7F0904D8;

    public static final int status_icon = 0x7F0904DA;

    public static final int status_text = 0x7F0904DB;

    public static final int stop = 0x7F0904DD;

    public static final int stretch = 0x7F0904E9;

    public static final int submenuarrow = 0x7F0904EA;

    public static final int submit_area = 0x7F0904EB;

    public static final int sunrise = 0x7F0904EC;

    public static final int sunriseDescription = 0x7F0904ED;

    public static final int sunset = 0x7F0904EE;

    public static final int sunsetDescription = 0x7F0904EF;

    public static final int switchWidget = 0x7F0904F1;

    public static final int tabMode = 0x7F0904F2;

    public static final int table = 0x7F0904F3;

    /**
     * The fifteen tag_ names fill 0x4F4 to 0x502 without a gap: 0x502 − 0x4F4 = 14.
     */
    public static final int tag_accessibility_actions = 0x7F0904F4;

    public static final int tag_accessibility_clickable_spans = 0x7F0904F5;

    public static final int tag_accessibility_heading = 0x7F0904F6;

    public static final int tag_accessibility_pane_title = 0x7F0904F7;

    public static final int tag_compat_insets_dispatch = 0x7F0904F8;

    public static final int tag_on_apply_window_listener = 0x7F0904F9;

    public static final int tag_on_receive_content_listener = 0x7F0904FA;

    public static final int tag_on_receive_content_mime_types = 0x7F0904FB;

    public static final int tag_screen_reader_focusable = 0x7F0904FC;

    public static final int tag_state_description = 0x7F0904FD;

    public static final int tag_system_bar_state_monitor = 0x7F0904FE;

    public static final int tag_transition_group = 0x7F0904FF;

    public static final int tag_unhandled_key_event_manager = 0x7F090500;

    public static final int tag_unhandled_key_listeners = 0x7F090501;

    public static final int tag_window_insets_animation_callback = 0x7F090502;

    /**
     * text and text2 come before textEnd through textTop because a prefix sorts first and '2'
     * sorts before 'E'. All of these precede text_ads at 0x50F because uppercase letters sort
     * below '_'.
     */
    public static final int text = 0x7F090504;

    public static final int text2 = 0x7F090505;

    public static final int text2_analytics = 0x7F090506;

    public static final int text2_config = 0x7F090507;

    public static final int text2_config_buttons = 0x7F090508;

    public static final int textEnd = 0x7F090509;

    public static final int textSpacerNoButtons = 0x7F09050A;

    public static final int textSpacerNoTitle = 0x7F09050B;

    public static final int textStart = 0x7F09050C;

    public static final int textTop = 0x7F09050D;

    public static final int text_ads = 0x7F09050F;

    public static final int text_crash = 0x7F090510;

    /**
     * The three text_input_ names at 0x511 to 0x513 precede the textinput_ names at 0x517 to 0x51C
     * because '_' is lower than 'i'.
     */
    public static final int text_input_end_icon = 0x7F090511;

    public static final int text_input_error_icon = 0x7F090512;

    public static final int text_input_start_icon = 0x7F090513;

    public static final int text_location = 0x7F090514;

    public static final int text_push = 0x7F090515;

    public static final int textinput_counter = 0x7F090517;

    public static final int textinput_error = 0x7F090518;

    public static final int textinput_helper_text = 0x7F090519;

    public static final int textinput_placeholder = 0x7F09051A;

    public static final int textinput_prefix_text = 0x7F09051B;

    public static final int textinput_suffix_text = 0x7F09051C;

    public static final int time = 0x7F09051D;

    public static final int title = 0x7F090520;

    public static final int titleDividerNoCustom = 0x7F090521;

    public static final int title_price_bottom = 0x7F090522;

    public static final int title_template = 0x7F090523;

    public static final int toolbar = 0x7F090525;

    public static final int top = 0x7F090526;

    public static final int topPanel = 0x7F090527;

    public static final int top_center = 0x7F090528;

    public static final int touch_outside = 0x7F090530;

    /**
     * The eight transition_ names are contiguous at 0x533 to 0x53A.
     */
    public static final int transition_clip = 0x7F090533;

    public static final int transition_current_scene = 0x7F090534;

    public static final int transition_image_transform = 0x7F090535;

    public static final int transition_layout_save = 0x7F090536;

    public static final int transition_pause_alpha = 0x7F090537;

    public static final int transition_position = 0x7F090538;

    public static final int transition_scene_layoutid_cache = 0x7F090539;

    public static final int transition_transform = 0x7F09053A;

    public static final int triangle = 0x7F09053B;

    public static final int unchecked = 0x7F090549;

    public static final int uniform = 0x7F09054A;

    public static final int unlabeled = 0x7F09054E;

    public static final int up = 0x7F09054F;

    public static final int useLogo = 0x7F090551;

    public static final int vertical = 0x7F090552;

    public static final int vertical_only = 0x7F090553;

    public static final int viewSwitcher = 0x7F090554;

    public static final int view_offset_helper = 0x7F090555;

    public static final int view_transition = 0x7F090556;

    /**
     * The five view_tree_ names are contiguous at 0x557 to 0x55B.
     */
    public static final int view_tree_disjoint_parent = 0x7F090557;

    public static final int view_tree_lifecycle_owner = 0x7F090558;

    public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7F090559;

    public static final int view_tree_saved_state_registry_owner = 0x7F09055A;

    public static final int view_tree_view_model_store_owner = 0x7F09055B;

    public static final int visible = 0x7F090560;

    public static final int visible_removing_fragment_view_tag = 0x7F090561;

    public static final int warnings = 0x7F090562;

    public static final int warningsHolder = 0x7F090563;

    /**
     * The ninety weather_ names form one unbroken run from 0x565 = 1381 to 0x5BE = 1470. That run
     * continues through west, wide and the widgetTheme_ names to 0x5C4.
     */
    public static final int weather_attribution = 0x7F090565;

    public static final int weather_compact_current = 0x7F090566;

    public static final int weather_compact_current_divider = 0x7F090567;

    public static final int weather_compact_current_unwx_click = 0x7F090568;

    public static final int weather_compact_current_unwx_clicks = 0x7F090569;

    public static final int weather_details_description_extra_wide = 0x7F09056A;

    public static final int weather_details_description_width3 = 0x7F09056B;

    public static final int weather_details_maximum_anchor = 0x7F09056C;

    public static final int weather_details_medium = 0x7F09056D;

    public static final int weather_details_narrow = 0x7F09056E;

    public static final int weather_details_wide = 0x7F09056F;

    public static final int weather_details_wide_below = 0x7F090570;

    /**
     * For humidity, precipitation and wind alike, each weather_X_medium value is its
     * weather_X_icon_medium value plus 3. For example, humidity_icon_medium 0x571 + 3 = 0x574 =
     * humidity_medium. The same holds for the narrow and wide pairs.
     */
    public static final int weather_humidity_icon_medium = 0x7F090571;

    public static final int weather_humidity_icon_narrow = 0x7F090572;

    public static final int weather_humidity_icon_wide = 0x7F090573;

    public static final int weather_humidity_medium = 0x7F090574;

    public static final int weather_humidity_narrow = 0x7F090575;

    public static final int weather_humidity_wide = 0x7F090576;

    public static final int weather_list = 0x7F090577;

    public static final int weather_list_medium = 0x7F090578;

    public static final int weather_list_minimal = 0x7F090579;

    public static final int weather_medium_current_divider = 0x7F09057A;

    public static final int weather_medium_current_symbol = 0x7F09057B;

    public static final int weather_medium_current_temperature = 0x7F09057C;

    public static final int weather_medium_current_unwx = 0x7F09057D;

    public static final int weather_medium_current_wind = 0x7F09057E;

    public static final int weather_medium_summary_divider = 0x7F09057F;

    public static final int weather_medium_summary_label = 0x7F090580;

    public static final int weather_medium_summary_maximum = 0x7F090581;

    public static final int weather_medium_summary_minimum = 0x7F090582;

    public static final int weather_medium_summary_symbol = 0x7F090583;

    public static final int weather_more_medium = 0x7F090584;

    public static final int weather_more_narrow = 0x7F090585;

    public static final int weather_more_wide = 0x7F090586;

    public static final int weather_narrow_summary_divider = 0x7F090587;

    public static final int weather_narrow_summary_label = 0x7F090588;

    public static final int weather_narrow_summary_maximum = 0x7F090589;

    public static final int weather_narrow_summary_minimum = 0x7F09058A;

    public static final int weather_narrow_summary_symbol = 0x7F09058B;

    /**
     * The precipitation holder names at 0x58C to 0x58E sort before the precipitation icon names at
     * 0x58F to 0x591 because 'h' is lower than 'i'.
     */
    public static final int weather_precipitation_holder_medium = 0x7F09058C;

    public static final int weather_precipitation_holder_narrow = 0x7F09058D;

    public static final int weather_precipitation_holder_wide = 0x7F09058E;

    public static final int weather_precipitation_icon_medium = 0x7F09058F;

    public static final int weather_precipitation_icon_narrow = 0x7F090590;

    public static final int weather_precipitation_icon_wide = 0x7F090591;

    public static final int weather_precipitation_medium = 0x7F090592;

    public static final int weather_precipitation_narrow = 0x7F090593;

    public static final int weather_precipitation_wide = 0x7F090594;

    public static final int weather_row = 0x7F090595;

    public static final int weather_row_label = 0x7F090596;

    public static final int weather_row_secondary = 0x7F090597;

    public static final int weather_row_status_divider = 0x7F090598;

    public static final int weather_row_status_divider_container = 0x7F090599;

    public static final int weather_row_status_icon = 0x7F09059A;

    /**
     * weather_static at 0x59B is followed by its ten weather_static_ names, contiguous through
     * 0x5A5.
     */
    public static final int weather_static = 0x7F09059B;

    public static final int weather_static_clicks = 0x7F09059C;

    public static final int weather_static_current_four_items_click = 0x7F09059D;

    public static final int weather_static_current_grid_unwx_click = 0x7F09059E;

    public static final int weather_static_current_grid_unwx_clicks = 0x7F09059F;

    public static final int weather_static_current_horizontal_unwx_click = 0x7F0905A0;

    public static final int weather_static_current_horizontal_unwx_clicks = 0x7F0905A1;

    public static final int weather_static_current_three_items_click = 0x7F0905A2;

    public static final int weather_static_current_unwx_click = 0x7F0905A3;

    public static final int weather_static_day_clicks = 0x7F0905A4;

    public static final int weather_static_day_target = 0x7F0905A5;

    public static final int weather_summary_description = 0x7F0905A6;

    public static final int weather_summary_description_holder = 0x7F0905A7;

    public static final int weather_summary_description_width3 = 0x7F0905A8;

    public static final int weather_summary_description_width3_holder = 0x7F0905A9;

    public static final int weather_summary_label = 0x7F0905AA;

    public static final int weather_summary_maximum = 0x7F0905AB;

    public static final int weather_summary_minimum = 0x7F0905AC;

    public static final int weather_summary_symbol = 0x7F0905AD;

    public static final int weather_summary_symbol_holder = 0x7F0905AE;

    public static final int weather_summary_unwx = 0x7F0905AF;

    /**
     * weather_sunrise, weather_sunrise_icon, weather_sunset and weather_sunset_icon take 0x5B0 to
     * 0x5B3: each bare name is followed by its _icon form.
     */
    public static final int weather_sunrise = 0x7F0905B0;

    public static final int weather_sunrise_icon = 0x7F0905B1;

    public static final int weather_sunset = 0x7F0905B2;

    public static final int weather_sunset_icon = 0x7F0905B3;

    public static final int weather_wide_unwx_content = 0x7F0905B4;

    public static final int weather_wide_unwx_icon = 0x7F0905B5;

    public static final int weather_wide_unwx_icons = 0x7F0905B6;

    public static final int weather_wide_unwx_label = 0x7F0905B7;

    public static final int weather_widget_buy = 0x7F0905B8;

    public static final int weather_wind_icon_medium = 0x7F0905B9;

    public static final int weather_wind_icon_narrow = 0x7F0905BA;

    public static final int weather_wind_icon_wide = 0x7F0905BB;

    public static final int weather_wind_medium = 0x7F0905BC;

    public static final int weather_wind_narrow = 0x7F0905BD;

    public static final int weather_wind_wide = 0x7F0905BE;

    public static final int west = 0x7F0905BF;

    public static final int wide = 0x7F0905C0;

    public static final int widgetTheme_full = 0x7F0905C1;

    public static final int widgetTheme_full_divider = 0x7F0905C2;

    public static final int widgetTheme_full_icon = 0x7F0905C3;

    public static final int widgetTheme_inner = 0x7F0905C4;

    /**
     * widget_status at 0x5C8 sorts after every widgetTheme_ name because 'T' (0x54) is lower than
     * '_'. Offsets 0x5C5 to 0x5C7 are unassigned.
     */
    public static final int widget_status = 0x7F0905C8;

    public static final int withText = 0x7F0905C9;

    public static final int with_icon = 0x7F0905CA;

    public static final int withinBounds = 0x7F0905CB;

    public static final int wrap = 0x7F0905CC;

    public static final int wrap_content = 0x7F0905CD;

    public static final int wrap_content_constrained = 0x7F0905CE;

    public static final int x_left = 0x7F0905CF;

    /**
     * x_right is the highest value, 0x7F0905D0 = 2131296256 + 1488 = 2131297744. Every value fits
     * in a positive int, and the largest difference between two of them is 1488, so subtracting or
     * comparing any two of them cannot overflow.
     */
    public static final int x_right = 0x7F0905D0;
}
