/*
 * Copies selected R.string ids into constants of the same names, so the classes named below can
 * reach these strings through one class. Each field holds exactly the id of its R.string namesake
 * and nothing else.
 */
package unnamed;

/**
 * The string resources that AlarmsPreferenceFragment, HowToOooFragment,
 * ShopAlarmsPreferenceFragment name, as the generated {@code R} gives them.
 */
public final class ResStrings {
    public static final int config_alarm_disabled = R.string.config_alarm_disabled;
    public static final int config_alarm_enabled = R.string.config_alarm_enabled;
    public static final int config_alarms = R.string.config_alarms;
    public static final int config_alarms_priority = R.string.config_alarms_priority;
    /**
     * The same id is also available as StringRes2.config_location_noname.
     */
    public static final int config_location_noname = R.string.config_location_noname;
    public static final int help_grey_dark_description = R.string.help_grey_dark_description;
    /**
     * main_available and main_notAvailable form a pair. StringIds also carries main_notAvailable.
     */
    public static final int main_available = R.string.main_available;
    public static final int main_notAvailable = R.string.main_notAvailable;
    /**
     * StringIds offers this id too.
     */
    public static final int play_plus = R.string.play_plus;
    public static final int provider_distance = R.string.provider_distance;
    public static final int provider_group_with_country = R.string.provider_group_with_country;
    public static final int provider_outage_info = R.string.provider_outage_info;
    /**
     * The two provider_outage_* strings belong together, as do the provider_* strings above them.
     */
    public static final int provider_outage_patience = R.string.provider_outage_patience;
    public static final int provider_overall = R.string.provider_overall;
    public static final int settings_menu_add = R.string.settings_menu_add;
    public static final int shop = R.string.shop;
    public static final int shopHint = R.string.shopHint;
    /**
     * shop, shopHint and sku_alarms are the shop-related ids in this set.
     */
    public static final int sku_alarms = R.string.sku_alarms;
}
