package unnamed;

import java.util.List;

public final class ListUtils {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List asList(Object object) {
        // Wraps the single object in a one-element array before handing it to ArrayLists.
        return ArrayLists.asList(new Object[]{object});
    }
}
