/*
 * Converts Math's rounding, flooring and ceiling of a double to int.
 */
package de.syrero.mutil;

/**
 * Rounding to int.
 */
public final class MMath {
	private MMath() {
	}

	/**
	 * Math.round returns a long, so outside the int range the cast keeps only its low 32 bits.
	 */
	public static int round(final double value) {
		return (int) Math.round(value);
	}

	public static int floor(final double value) {
		return (int) Math.floor(value);
	}

	public static int ceil(final double value) {
		return (int) Math.ceil(value);
	}
}
