package de.syrero.mutil;

/**
 * A tile position with its zoom. Equal positions are equal keys, whatever the subclass.
 */
public class XYZObject {
	public int x;
	public int y;
	public int z;

	public XYZObject(final int x, final int y, final int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof XYZObject && ((XYZObject) other).x == x && ((XYZObject) other).y == y
				&& ((XYZObject) other).z == z;
	}

	@Override
	public int hashCode() {
		return (31 * x + y) * 31 + z;
	}
}
