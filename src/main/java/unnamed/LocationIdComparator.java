package unnamed;

import java.util.Comparator;

/**
 * Orders location ids by their number ("2" before "10").
 */
public class LocationIdComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
    }
}
