/*
 * An untyped ArrayList that adds a forward search starting at a given index.
 */
package de.syrero.rain.core.util;

import java.util.ArrayList;
import java.util.Collection;

public class MyArrayList extends ArrayList {
	private static final long serialVersionUID = -4699301190561227396L;

	public MyArrayList() {
		super();
	}

	public MyArrayList(int size) {
		super(size);
	}

	public MyArrayList(Collection collection) {
		super(collection);
	}

	/**
	 * Scans a copy of the contents from start, finding null with == and other values with equals.
	 * A start at or past the size returns -1, and a negative start throws.
	 */
	public int indexOf(Object object, int start) {
		int size = size();
		int result = -1;
		Object[] array = toArray();
		
		if (object == null) {
			for (int i = start; i < size; i++) {
				if (array[i] == null) {
					result = i;
					break;
				}
			}
		} else {
			for (int i = start; i < size; i++) {
				if (object.equals(array[i])) {
					result = i;
					break;
				}
			}
		}
		
		return result;
	}
}
