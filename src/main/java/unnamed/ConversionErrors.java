/*
 * Always throws IllegalArgumentException reading, for example, "A to B unknown" for origin A and
 * dest B.
 */
package unnamed;

public final class ConversionErrors {

	public static void throwUnknownConversion(Object origin, Object dest) {
		throw new IllegalArgumentException(origin + " to " + dest + " unknown");
    }

}
