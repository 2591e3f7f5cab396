package ch.zalvorio.util;

import java.util.Comparator;

public class NaturalComparator <T extends Comparable<? super T>> implements Comparator<T> {

	/**
	 * Compare two objects using comparable
	 *
	 * @param first the first item to compare
	 * @param second the seconde item to compare
	 */
	public int compare(T first, T second) {
		return first.compareTo(second);
	}

	@Override
	public boolean equals(Object o) {
		// Identity equality, the same as inherited from Object.
		return super.equals(o);
	}
}
