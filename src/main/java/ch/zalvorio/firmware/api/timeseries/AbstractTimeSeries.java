package ch.zalvorio.firmware.api.timeseries;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Abstract class to hold time series data.
 *
 * <table>
 * <tr>
 *     <th>column</th><th>0    valued  ...  n</th>
 * </tr>
 * <tr><th>index</th><th></th><th></th><th></th></tr>
 * <tr><td>0</td><td></td><td></td><td></td></tr>
 * <tr><td>1</td><td></td><td></td><td></td></tr>
 * <tr><td></td><td></td><td>       .        </td><td></td></tr>
 * <tr><td></td><td></td><td>       .        </td><td></td></tr>
 * <tr><td></td><td></td><td>       .        </td><td></td></tr>
 * <tr><td>m</td><td></td><td></td><td></td></tr>
 * </table>
 * <p>The data is organized in rows.</p>
 *
 * <p>Rows and columns are enumerated starting with zero from top- left corner and incrementing as shown above.
 * The tabular nature is represented by a two- dimensional array of NxM elements, where N
 * is the number of rows and M the number of columns.</p>
 */
public abstract class AbstractTimeSeries<T, V> implements TimeSeries<T, V> {

    /**
     * Sets up an empty time series without index and data.
     */
    protected AbstractTimeSeries() {
        // Shape is {0, 0}, but index and data stay null, unlike a zero-row series from
        // createTimeSeries, which has empty arrays.
        shape = new int[]{0, 0};
        this.length = shape[0];
        index = null;
        data = null;
    }


    /**
     * Sets up a time series using the given index and data arrays.
     */
    protected AbstractTimeSeries(int length, int columns,
                                 T[] index, V[][] data) {
        // The arrays are stored, not copied, and their sizes are not checked against length and
        // columns.
        this.shape = new int[]{length, columns};
        this.length = length;
        this.index = index;
        this.data = data;
    }

    /**
     * Array copy constructor.
     *
     * @throws InvalidParameterException if sourceIndex or sourceData doesn't match the shape
     */
    protected AbstractTimeSeries(int length, int columns,
                                 T[] sourceIndex, V[] sourceData,
                                 T[] index, V[][] data) {

        // sourceData is flat and row-major with length*columns values. For example, length 2 and
        // columns 3 need 6 values, and row 1 is sourceData[3..5].
        if (length != sourceIndex.length || (length * columns != sourceData.length)) {
            throw new InvalidParameterException("row and columns must match");
        }
        this.shape = new int[2];
        this.shape[0] = length;
        this.shape[1] = columns;
        this.length = length;

        // The destination arrays must hold at least length entries and length x columns cells.
        this.index = index;
        System.arraycopy(sourceIndex, 0, index, 0, length);

        this.data = data;
        for (int i = 0; i < shape[0]; ++i) {
            // Row i starts at offset i*columns in the flat source.
            System.arraycopy(sourceData, i * shape[1], this.data[i], 0, shape[1]);
        }
    }

    /**
     * Array copy constructor.
     *
     * @throws InvalidParameterException if sourceIndex or sourceData doesn't match the shape
     */
    protected AbstractTimeSeries(int length, int columns,
                                 T[] sourceIndex, V[][] sourceData,
                                 T[] index, V[][] data) {

        // Only the first row's width is checked. With length 0 that check is skipped, because
        // sourceData[0] does not exist.
        if (length != sourceIndex.length ||
                length != sourceData.length ||
                (length > 0 && columns != sourceData[0].length)) {
            throw new InvalidParameterException("row and columns must match");
        }
        this.shape = new int[2];
        this.shape[0] = length;
        this.shape[1] = columns;
        this.length = length;

        this.index = index;
        System.arraycopy(sourceIndex, 0, index, 0, length);

        this.data = data;
        for (int i = 0; i < shape[0]; ++i) {
            System.arraycopy(sourceData[i], 0, this.data[i], 0, shape[1]);
        }
    }


    private final int[] shape;
    private final int length; // convenience, shape[0]

    private final T[] index;
    private final V[][] data;

    /**
     * Returns the internal array. Writing to it changes the shape but not getLength.
     */
    public int[] getShape() {
        return shape;
    }


    public int getLength() {
        return length;
    }


    /**
     * The internal arrays are returned, not copies, so changes show up in this series.
     */
    public T[] getIndex() {
        return index;
    }


    public V[][] getData() {
        return data;
    }


    /**
     * Concatenate other to this.
     *
     * @param other time series to append
     * @return A new TimeSeries T == this + other(1st) + .. + other(nth)
     */
    @Override
    public TimeSeries concat(TimeSeries<T, V>[] other) {
        // The result has the sum of all lengths, and every input must have this.shape[1] columns.
        // For example, 3, 2 and 4 rows give 9 rows.
        int resultLength = this.length;

        for (TimeSeries<T, V> t : other) {
            if (this.shape[1] != t.getShape()[1]) {
                throw new InvalidParameterException("Time series to be concatenated must have the same shape[1]");
            }
            resultLength += t.getLength();
        }
        TimeSeries<T, V> result = createTimeSeries(resultLength, this.shape[1]);

        // copy index
        System.arraycopy(this.index, 0, result.getIndex(), 0, this.length);

        // destPos marks the next free row of the result index.
        int destPos = this.length;
        for (TimeSeries<T, V> t : other) {
            System.arraycopy(t.getIndex(), 0, result.getIndex(), destPos, t.getLength());
            destPos += t.getLength();
        }

        // copy data
        V[][] resultData = result.getData();

        // This series' rows come first, starting at row 0.
        int destRow = 0;
        for (int i = 0; i < this.length; ++i) {
            System.arraycopy(this.data[i], 0, resultData[destRow + i], 0, this.shape[1]);
        }
        destRow += this.length;

        // Each following series starts right after the rows already copied. Cells are copied by
        // reference.
        for (TimeSeries<T, V> t : other) {
            V[][] values = t.getData();
            int cur_cols = t.getShape()[1];

            for (int i = 0; i < t.getLength(); ++i) {
                System.arraycopy(values[i], 0, resultData[destRow + i],
                        0, cur_cols);
            }
            destRow += t.getLength();
        }
        return result;
    }


    /**
     * Concatenate columns of other to this (column index must match).
     *
     * @param other time series whose columns are appended
     * @return A new TimeSeries T == merge columns between this + other(1..number)
     */
    @Override
    public TimeSeries concatColumns(TimeSeries<T, V>[] other) {
        // Every input needs the same row count and an equal index, compared element by element
        // with equals. The columns add up: 2 and 3 columns give 5, and the second series fills
        // columns 2..4.
        int resultColumns = this.shape[1];

        for (TimeSeries<T, V> t : other) {
            if (this.shape[0] != t.getShape()[0]) {
                throw new InvalidParameterException("TimeSeries to be concatenated columnwise must have the same shape[0]");
            }
            if (!Arrays.equals(this.index, t.getIndex())) {
                throw new InvalidParameterException("TimeSeries to be concatenated columnwise must have the same indices");
            }
            resultColumns += t.getShape()[1];
        }
        TimeSeries<T, V> result = createTimeSeries(this.length, resultColumns);

        // copy index
        System.arraycopy(this.index, 0, result.getIndex(), 0, this.length);

        V[][] resultData = result.getData();

        // copy existing data
        for (int k = 0; k < this.length; ++k) {
            System.arraycopy(this.data[k], 0, resultData[k], 0, this.shape[1]);
        }

        // The next series starts right after the columns already written.
        int destCol = this.shape[1];
        for (TimeSeries<T, V> t : other) {
            V[][] sourceData = t.getData();
            int sourceCols = t.getShape()[1];

            for (int i = 0; i < t.getLength(); ++i) {
                System.arraycopy(sourceData[i], 0, resultData[i], destCol, sourceCols);
            }

            destCol += sourceCols;
        }
        return result;
    }


    /**
     * Slice the time series.
     *
     * @param begin inclusive
     * @param end   exclusive
     * @return A new TimeSeries T' == this [begin .. end)
     */
    @Override
    public TimeSeries slice(Integer begin, Integer end) {
        // Requires 0 <= begin <= end <= length. begin == end gives an empty series with the same
        // column count. For example, slice(1, 4) on 5 rows keeps rows 1, 2 and 3. A null bound
        // throws on unboxing.
        if (begin > end || begin < 0 || end > this.length) {
            throw new InvalidParameterException("Start and end indices must satisfy 0 <= start <= end <= shape[0]");
        }
        int sliceLength = end - begin;
        TimeSeries result = createTimeSeries(sliceLength, this.shape[1]);

        System.arraycopy(this.index, begin, result.getIndex(), 0, sliceLength);

        V[][] sliceData = (V[][]) result.getData();
        for (int i = 0; i < sliceLength; ++i) {
            System.arraycopy(this.data[begin + i], 0, sliceData[i], 0, this.shape[1]);
        }

        return result;
    }


    /**
     * Slice the time series columns.
     *
     * @param begin inclusive
     * @param end   exclusive
     * @return A new TimeSeries T' == this [*, begin .. end)
     */
    @Override
    public TimeSeries sliceColumns(Integer begin, Integer end) {
        // Same bounds as slice, checked against the column count. The full index is kept.
        if (begin > end || begin < 0 || end > this.shape[1]) {
            throw new InvalidParameterException("Start and end indices must satisfy 0 <= start <= end <= shape[1]");
        }

        int sliceLength = end - begin;
        TimeSeries result = createTimeSeries(this.shape[0], sliceLength);

        System.arraycopy(this.index, 0, result.getIndex(), 0, this.length);

        V[][] sliceData = (V[][]) result.getData();
        for (int i = 0; i < this.length; ++i) {
            System.arraycopy(this.data[i], begin, sliceData[i], 0, sliceLength);
        }

        return result;
    }

    /**
     * Subclass hooks for typed arrays, since a generic array cannot be created here.
     */
    abstract V[][] allocateDataArray(int rows, int cols);

    abstract T[] allocateIndexArray(int length);

    /**
     * Must return a series whose index has length entries and whose data is length x columns,
     * because concat and slice copy straight into them.
     */
    abstract AbstractTimeSeries<T, V> createTimeSeries(int length, int columns);

}
