package unnamed;

public final class RuntimeErrors {

	/**
	 * Always throws an unchecked RuntimeException carrying the given message.
	 */
	public static void throwRuntime(String message) {
		throw new RuntimeException(message);
    }

}
