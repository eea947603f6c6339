package ch.idinfo.android.lib.util;

import java.util.ArrayList;
import java.util.Collections;

public final class CollectionUtils {

	public static <E> ArrayList<E> newArrayList(E... elements) {
		int capacity = computeArrayListCapacity(elements.length);
		ArrayList<E> list = new ArrayList<E>(capacity);
		Collections.addAll(list, elements);
		return list;
	}

	/**
	 * Returns a capacity that is sufficiently large to be optimal for the
	 * construction of an array list that will have the specified size,
	 * accounting for the array list implementation's ratio between size and
	 * capacity
	 */
	private static int computeArrayListCapacity(int arraySize) {
		return (int) Math.min(5L + arraySize + (arraySize / 10), Integer.MAX_VALUE);
	}
}
