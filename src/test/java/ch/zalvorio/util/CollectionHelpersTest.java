/*
 * Checks that the moves from calculatePermutationSequence, replayed by apply on a copy of the old
 * list, give the new list, for two fixed cases and 2000 seeded random pairs of lists of distinct
 * values.
 */
package ch.zalvorio.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class CollectionHelpersTest {

    /** Applies the moves as RecyclerView's move, remove and insert notifications do. */
    private static List<Integer> apply(List<Integer> oldList, List<Integer> newList) {
        List<Integer> list = new ArrayList<>(oldList);
        for (Pair<Integer, Integer> move : CollectionHelpers.calculatePermutationSequence(
                new ArrayList<>(oldList), new ArrayList<>(newList), Comparator.<Integer>naturalOrder())) {
            int from = move.getFirst();
            int to = move.getSecond();
            // A negative first index means an insert, a negative second index a removal, and
            // anything else a move.
            if (from < 0) {
                list.add(to, newList.get(to));
            } else if (to < 0) {
                list.remove(from);
            } else {
                // The removal comes first, so to indexes the shortened list: moving (0, 2) in [0,
                // 1, 2] gives [1, 2, 0].
                list.add(to, list.remove(from));
            }
        }
        return list;
    }

    @Test
    public void movesTurnTheOldListIntoTheNewOne() {
        assertEquals(Arrays.asList(3, 2, 0, 1), apply(Arrays.asList(0, 1, 2, 3), Arrays.asList(3, 2, 0, 1)));
        assertEquals(Arrays.asList(5, 2, 0), apply(Arrays.asList(0, 1, 2, 3), Arrays.asList(5, 2, 0)));
        Random random = new Random(1);
        for (int run = 0; run < 2000; run++) {
            List<Integer> pool = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7));
            Collections.shuffle(pool, random);
            // nextInt(8) gives 0 to 7 elements, so empty lists occur, and taking them from the
            // shuffled pool keeps the values distinct.
            List<Integer> oldList = new ArrayList<>(pool.subList(0, random.nextInt(8)));
            Collections.shuffle(pool, random);
            List<Integer> newList = new ArrayList<>(pool.subList(0, random.nextInt(8)));
            assertEquals(oldList + " -> " + newList, newList, apply(oldList, newList));
        }
    }
}
