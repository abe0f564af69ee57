package unnamed;

/**
 * Widget size rules.
 */
public class WidgetConfig {

    /**
     * A widget of at least three cells each way (180 dp); size is {width, height} in dp.
     */
    public static boolean isLarge(int[] size) {
        return size[0] >= 180 && size[1] >= 180;
    }
}
