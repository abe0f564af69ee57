/*
 * Copies the drawable ids a widget theme dialog picks from into int fields named after their
 * R.drawable entries, keeping each value equal to its R id. Only constants live here, with no
 * state or logic.
 */
package unnamed;

/**
 * The drawable resources that WidgetThemeDialogFragment names, as the generated {@code R} gives
 * them.
 */
public final class Drawables {
    /**
     * The bubble chart, keyboard tab and pie chart icons each come as four ids: 18dp and 36dp,
     * each in black and white.
     */
    public static final int bubble_chart_18dp_black = R.drawable.bubble_chart_18dp_black;
    public static final int bubble_chart_18dp_white = R.drawable.bubble_chart_18dp_white;
    public static final int bubble_chart_36dp_black = R.drawable.bubble_chart_36dp_black;
    public static final int bubble_chart_36dp_white = R.drawable.bubble_chart_36dp_white;
    /**
     * DrawableRes holds a field of the same name; both copy R.drawable.ic_mode_edit_white_24dp, so
     * the two values are equal.
     */
    public static final int ic_mode_edit_white_24dp = R.drawable.ic_mode_edit_white_24dp;
    public static final int keyboard_tab_18dp_black = R.drawable.keyboard_tab_18dp_black;
    public static final int keyboard_tab_18dp_white = R.drawable.keyboard_tab_18dp_white;
    public static final int keyboard_tab_36dp_black = R.drawable.keyboard_tab_36dp_black;
    public static final int keyboard_tab_36dp_white = R.drawable.keyboard_tab_36dp_white;
    public static final int pie_chart_18dp_black = R.drawable.pie_chart_18dp_black;
    public static final int pie_chart_18dp_white = R.drawable.pie_chart_18dp_white;
    public static final int pie_chart_36dp_black = R.drawable.pie_chart_36dp_black;
    public static final int pie_chart_36dp_white = R.drawable.pie_chart_36dp_white;
    /**
     * The shape ids group by suffix: plain, darkblue, lightblue and white, repeated for the holo
     * and material groups; transparent exists only without holo or material.
     */
    public static final int shape = R.drawable.shape;
    public static final int shape_darkblue = R.drawable.shape_darkblue;
    public static final int shape_holo = R.drawable.shape_holo;
    public static final int shape_holo_darkblue = R.drawable.shape_holo_darkblue;
    public static final int shape_holo_lightblue = R.drawable.shape_holo_lightblue;
    public static final int shape_holo_white = R.drawable.shape_holo_white;
    public static final int shape_lightblue = R.drawable.shape_lightblue;
    public static final int shape_material = R.drawable.shape_material;
    public static final int shape_material_darkblue = R.drawable.shape_material_darkblue;
    public static final int shape_material_lightblue = R.drawable.shape_material_lightblue;
    public static final int shape_material_white = R.drawable.shape_material_white;
    public static final int shape_transparent = R.drawable.shape_transparent;
    public static final int shape_white = R.drawable.shape_white;
    /**
     * The umbrella drawable has a plain id and a _black id, with no white suffix on the plain one.
     */
    public static final int widget_umbrella_100 = R.drawable.widget_umbrella_100;
    public static final int widget_umbrella_100_black = R.drawable.widget_umbrella_100_black;
}
