package unnamed;

/**
 * The style resources that PremiseFragment names, as the generated {@code R} gives them.
 */
public final class StyleIds {
    public static final int Widget_Material3_Button_OutlinedButton = R.style.Widget_Material3_Button_OutlinedButton;
}
