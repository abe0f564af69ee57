package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListUtils {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List asList(Object object) {
        // Wraps the single object in a one-element array before handing it to Arrays.
        return Arrays.asList(new Object[]{object});
    }
}
