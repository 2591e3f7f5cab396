/*
 * Holds two values fixed at construction. equals and hashCode both go through java.util.Objects
 * over the two values, so null members are allowed and equal pairs hash alike.
 */
package ch.zalvorio.util;

/**
 * An immutable pair of two values, compared by both.
 */
public class Pair<F, S> {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Type arguments are not compared, only the values.
		if (!(o instanceof Pair)) return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
