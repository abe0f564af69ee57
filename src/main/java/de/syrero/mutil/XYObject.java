package de.syrero.mutil;

/**
 * A tile position. Equal positions are equal keys, whatever the subclass.
 */
public class XYObject {
	public int x;
	public int y;

	public XYObject(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof XYObject && ((XYObject) other).x == x && ((XYObject) other).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
