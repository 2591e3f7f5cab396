/*
 * Checks that TimeSeries row and column slices and row and column concatenation keep data and
 * index aligned, and that concatenation refuses series with mismatched columns or instants. Data
 * is given flat, row by row.
 */
package ch.zalvorio.firmware.api.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.zalvorio.util.MicroTimestamp;

import java.security.InvalidParameterException;

import org.junit.Test;

public class TimeSeriesTest {

    /**
     * Three shared instants, 1000 microseconds apart.
     */
    private static final MicroTimestamp[] INDEX = {
            new MicroTimestamp(0), new MicroTimestamp(1000), new MicroTimestamp(2000)};

    @Test
    @SuppressWarnings("unchecked")
    public void sliceAndConcatRowsAndColumns() {
        // Three rows of two: {1,2}, {3,4}, {5,6}.
        TimeSeriesDTDouble ts = new TimeSeriesDTDouble(3, 2, INDEX, new Double[]{1.0, 2.0, 3.0, 4.0, 5.0, 6.0});

        // The end is exclusive: slice(1, 3) keeps rows 1 and 2, and the index moves with them, so
        // row 0 now carries INDEX[1].
        TimeSeries<MicroTimestamp, Double> rows = ts.slice(1, 3);
        assertArrayEquals(new int[]{2, 2}, rows.getShape());
        assertArrayEquals(new Double[][]{{3.0, 4.0}, {5.0, 6.0}}, rows.getData());
        assertEquals(INDEX[1], rows.getIndex()[0]);

        TimeSeries<MicroTimestamp, Double> column = ts.sliceColumns(1, 2);
        assertArrayEquals(new Double[][]{{2.0}, {4.0}, {6.0}}, column.getData());

        // Rows are appended: 3 + 2 = 5 rows, and the last row is {5,6} from the slice.
        TimeSeries<MicroTimestamp, Double> both = ts.concat(new TimeSeries[]{rows});
        assertEquals(5, both.getLength());
        assertArrayEquals(new Double[]{5.0, 6.0}, both.getData()[4]);

        TimeSeriesDTS32 counts = new TimeSeriesDTS32(3, 1, INDEX, new Integer[]{7, 8, 9});
        // One column plus its own one-column slice gives two equal columns.
        TimeSeries<MicroTimestamp, Integer> wide = counts.concatColumns(new TimeSeries[]{counts.sliceColumns(0, 1)});
        assertArrayEquals(new Integer[][]{{7, 7}, {8, 8}, {9, 9}}, wide.getData());

        try {
            // A one-column series cannot be appended below a two-column one.
            ts.concat(new TimeSeries[]{column});
            fail("concat took a series with other columns");
        } catch (InvalidParameterException expected) {
        }
    }

    private static MicroTimestamp[] instants(long... microseconds) {
        MicroTimestamp[] index = new MicroTimestamp[microseconds.length];
        for (int i = 0; i < index.length; i++) {
            index[i] = new MicroTimestamp(microseconds[i]);
        }
        return index;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void concatColumnsTakesSeriesMadeApartOnTheSameInstants() {
        // Twelve null entries fill four rows of three; only the shape matters here.
        TimeSeriesDTDouble left = new TimeSeriesDTDouble(4, 3, instants(10, 20, 30, 40), new Double[12]);
        TimeSeriesDTDouble right = new TimeSeriesDTDouble(4, 2, instants(10, 20, 30, 40), new Double[8]);
        // Columns add up, 3 + 2 = 5, because both series share the same four instants.
        assertArrayEquals(new int[]{4, 5}, left.concatColumns(new TimeSeries[]{right}).getShape());
        try {
            // The last instant is 41 instead of 40, so the columns are refused.
            left.concatColumns(new TimeSeries[]{new TimeSeriesDTDouble(4, 2, instants(10, 20, 30, 41), new Double[8])});
            fail("concatColumns took other instants");
        } catch (InvalidParameterException expected) {
        }
    }
}
