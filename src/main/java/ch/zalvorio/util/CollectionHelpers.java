package ch.zalvorio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.TreeMap;

public class CollectionHelpers {

	/**
	 * Applies the given transform function on each entry of src and adds the return value to dest. If the return value is null, nothing is added.
	 *
	 * @param src the source list, whose entries get converted using tfn
	 * @param tfn the transform function applied to each entry of src
	 * @param dest the destination collection
	 *
	 * @return returns dest, for chaining
	 */
	public static <T, R, C extends Collection<R>> C transform(Iterable<T> src, Function<T, R> tfn, C dest) {
		// Null results are dropped, so dest may end up smaller than src.
		for (T element : src) {	// use iterator here as we don't know whether we have a list with nonlinear RandomAccess or a set
			R ret = tfn.apply(element);
			if (ret != null)
				dest.add(ret);
		}
		return dest;
	}

	/**
	 * Iterates over the elements of iter and calls the {@link Consumer#accept} method on each element.
	 *
	 * @param iter the iterable providing the elements
	 * @param consumer the callback getting called once for each element
	 */
	public static <T> void foreEach(Iterable<T> iter, Consumer<T> consumer) {
		for (T element : iter) {
			consumer.accept(element);
		}
	}

	/**
	 * Returns a sequence of "move left(right) index1 to index2" Commands to go from L1 to L2.
	 * Indices are 0-based.
	 *
	 * @param oldList the old list to be transformed
	 * @param newList the new list to be transformed
	 * @param comparator the comparator used to match elements of both lists
	 */
	public static <T, L1 extends List<T> & RandomAccess, L2 extends List<T> & RandomAccess> Collection<Pair<Integer, Integer>> calculatePermutationSequence(L1 oldList, L2 newList, final Comparator<T> comparator) {
		// make a sorted container of tuples (T, oldIndex, newIndex), where newIndex is < 0 for elements only in oldList, and oldIndex is < 0 for elements only in newList
		Map<T, Pair<Integer, Integer>> permap = new TreeMap<>(comparator);

		// Elements must be unique under comparator; duplicates share one map entry, and the later
		// index overwrites the earlier.
		for (int i = 0; i < oldList.size(); ++i)
			permap.put(oldList.get(i), new Pair<>(i, -1));
		for (int i = 0; i < newList.size(); ++i) {
			T it = newList.get(i);
			Pair<Integer, Integer> entry = permap.get(it);
			if (entry == null)
				permap.put(it, new Pair<>(-1 - i, i));
			else
				permap.put(it, new Pair<Integer, Integer>(entry.getFirst(), i));
		}
		List<Pair<Integer, Integer>> move_graph = new ArrayList<>(permap.values());
		// Resulting order is deletions by old index, then kept elements by new index, then
		// insertions by new index.
		Collections.sort(move_graph, new Comparator<Pair<Integer, Integer>>() {
			@Override
			public int compare(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
				if (a.getSecond() < 0) {
					if (b.getSecond() < 0)
						return a.getFirst().compareTo(b.getFirst());		// both undefined src, sort old indices (also to determine index for insertion list!)
					else
						return -1;			// a undefined src, b defined (unordered to order)
				} else {
					if (b.getSecond() < 0)
						return 1;			// a defined, b undefined src (unordered to order)
					else {
						if (a.getFirst() < 0) {
							if (b.getFirst() < 0)
								return a.getSecond().compareTo(b.getSecond());
							else
								return 1;		// a undefined, b defined (unordered to order)
						} else {
							if (b.getFirst() < 0)
								return -1;	// a defined, b undefined (unordered to order)
							else {
								int ret = a.getSecond().compareTo(b.getSecond());
								if (ret != 0)
									return ret;
								else
									return a.getFirst().compareTo(b.getFirst());		//both defined ordered (by new index, so a later move never shifts one already placed)
							}
						}
					}
				}
			}
		});

		// now handle deletions in old list (marked by new index being < 0)
		for (int i = 0; i< move_graph.size(); ++i) {
			Pair<Integer, Integer> it = move_graph.get(i);
			if (it.getSecond() < 0) {				// undefined new, decrease follower old indices
				int id_src = it.getFirst();
				for (int j = i + 1; j < move_graph.size(); ++j) {
					Pair<Integer, Integer> it2 = move_graph.get(j);
					if (id_src < it2.getFirst()) {
						move_graph.set(j, new Pair<>(it2.getFirst() - 1, it2.getSecond()));
					}
				}
			}
		}

		// now handle insertions and fix moves
		for (int i = move_graph.size() - 1; i >= 0; --i) {
			Pair<Integer, Integer> it = move_graph.get(i);
			if (it.getFirst() < 0) {					// Insertions go forward (from left to right)
				int id_next = it.getSecond();
				for (int j = i - 1; j >= 0; --j) {
					Pair<Integer, Integer> it2 = move_graph.get(j);
					if (id_next < it2.getSecond()) {
						move_graph.set(j, new Pair<>(it2.getFirst(), it2.getSecond() - 1));
					}
				}
			}
		}

		// now every entry is of the form <a_i, a_j> with i == j --> nothing to do, i < j (move right) or i > j (move left)
		for (int i = 0; i < move_graph.size(); ++i) {
			Pair<Integer, Integer> it = move_graph.get(i);
			if ((it.getFirst() >= 0) && (it.getSecond() >= 0)) {
				int id_s = it.getFirst();
				int idn = it.getSecond();

				for (int j = i + 1; j < move_graph.size(); ++j) {
					Pair<Integer, Integer> it2 = move_graph.get(j);
					int x = it2.getFirst();
					if (x > id_s) --x;
					if (x >= idn) ++x;
					move_graph.set(j, new Pair<>(x, it2.getSecond()));
				}
				for (int j = i - 1; j >= 0; --j) {
					Pair<Integer, Integer> it2 = move_graph.get(j);
					int x = it2.getSecond();
					if (x > id_s) --x;
					if (x >= idn) ++x;
					move_graph.set(j, new Pair<>(it2.getFirst(), x));
				}
			}
		}
		// Pairs that move to their own position are dropped; removing from the back keeps the
		// remaining indices valid.
		for (int i = move_graph.size() - 1; i >= 0; --i) {
			Pair<Integer, Integer> it = move_graph.get(i);
			if (it.getFirst().equals(it.getSecond()))
				move_graph.remove(i);
		}

		return move_graph;
	}

	public static abstract class IteratorConverter<T, E> implements Iterator<E> {
		Iterator<T> wrap;

		public IteratorConverter(Iterator<T> wrap) {
			this.wrap = wrap;
		}

		public boolean hasNext() {
			return wrap.hasNext();
		}

		public E next() {
			return convert(wrap.next());
		}

		public void remove() {
			wrap.remove();
		}

		public abstract E convert(T elem);
	}


	public final static class Entry<K, V> implements Map.Entry<K, V> {
		private Pair<K, V> pair;

		public Entry(K key, V value) {
			this.pair = new Pair(key, value);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Entry<?, ?> entry = (Entry<?, ?>) o;

			return pair.equals(entry.pair);

		}

		@Override
		public int hashCode() {
			return pair.hashCode();
		}

		public K getKey() {
			return pair.getFirst();
		}

		public V getValue() {
			return pair.getSecond();
		}

		@SuppressWarnings("unchecked")
		public V setValue(V value) {
			Pair<K,V> po = pair;
			// The pair is replaced rather than changed in place; the old value is returned.
			pair = new Pair(pair.getFirst(), value);
			return po.getSecond();
		}

		@Override
		public String toString() {
			return pair.toString();
		}
	}
}
