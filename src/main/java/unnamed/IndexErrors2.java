/*
 * Always throws IllegalArgumentException with a message such as "endIndex=12 > length(10)" for
 * endIndex 12 and length 10.
 */
package unnamed;

public final class IndexErrors2 {

    public static void throwEndIndexError(int endIndex, int length) {
        throw new IllegalArgumentException(
            new StringBuilder().append("endIndex=").append(endIndex).append(" > length(").append(length).append(")")
                .toString());
    }

}
