/*
 * Holds layout resource ids as static int fields, each copied from the R.layout entry of the same
 * name, so the screens and dialogs that use them reach their layouts through one class. It has no
 * methods and no state beyond these values.
 */
package unnamed;

/**
 * The layout resources that Help2, HelpDiagnose, HowToNotificationFragment, HowToOooFragment,
 * MapWidgetThemeDialog name, as the generated {@code R} gives them.
 */
public final class LayoutIds2 {
    /**
     * Each field refers to R.layout directly, so a renamed or deleted layout file stops the build
     * at this class rather than in its callers.
     */
    public static final int about_dialog = R.layout.about_dialog;
    public static final int help2 = R.layout.help2;
    public static final int help_diagnose = R.layout.help_diagnose;
    public static final int howto_dialog = R.layout.howto_dialog;
    public static final int howto_notification = R.layout.howto_notification;
    /**
     * The fullscreen fields are separate resources from the ones without the suffix, so each pair
     * is chosen by the caller.
     */
    public static final int howto_notification_fullscreen = R.layout.howto_notification_fullscreen;
    public static final int howto_ooo = R.layout.howto_ooo;
    public static final int howto_ooo_fullscreen = R.layout.howto_ooo_fullscreen;
    public static final int howto_widget_dialog = R.layout.howto_widget_dialog;
    public static final int howto_widget_dialog_classic = R.layout.howto_widget_dialog_classic;
    public static final int howto_widget_dialog_gingerbread = R.layout.howto_widget_dialog_gingerbread;
    public static final int howto_widget_dialog_holo = R.layout.howto_widget_dialog_holo;
    public static final int howto_widget_dialog_material = R.layout.howto_widget_dialog_material;
    public static final int howto_widget_dialog_umbrella = R.layout.howto_widget_dialog_umbrella;
    public static final int map_widget_theme = R.layout.map_widget_theme;
    public static final int ooo_empty_item = R.layout.ooo_empty_item;
    public static final int ooo_provider_item = R.layout.ooo_provider_item;
    public static final int text_dialog_hint = R.layout.text_dialog_hint;
    public static final int widget_map = R.layout.widget_map;
    public static final int widget_map_thin = R.layout.widget_map_thin;
}
