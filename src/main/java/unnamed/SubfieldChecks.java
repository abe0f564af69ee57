/*
 * Always throws an IllegalStateException naming the subfield number and the object's string form.
 * capacity only presizes the StringBuilder and does not limit the message.
 */
package unnamed;

public final class SubfieldChecks {
    public static void throwSubfieldNull(int capacity, int subfield, Object thisObject) {
        throw new IllegalStateException(
                new StringBuilder(capacity)
                        .append("Source subfield ")
                        .append(subfield)
                        .append(" is present but null: ")
                        .append(thisObject)
                        .toString());
    }
}
