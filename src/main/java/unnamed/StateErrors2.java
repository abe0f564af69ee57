/*
 * Always throws IllegalStateException with message followed directly by the integer code.
 */
package unnamed;

public final class StateErrors2 {

	public static void throwIllegalState(String message, int code) {
		throw new IllegalStateException(message + code);
    }

}
