package ch.zalvorio.firmware.api.timeseries;

/**
 * Interface to hold time series data.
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
public interface TimeSeries<T, V> {

    /**
     * Data Shape
     *
     * @return the number of rows and columns
     */
    int[] getShape();

    /**
     * Number of rows, equal to getShape()[0].
     */
    int getLength();

    // Index
    /*!
     * Index, e.g. integer or timestamp
     */
    T[] getIndex();

    /*!
     * Slice the time series.
     *
     * @param begin inclusive
     * @param end exclusive
     *
     * @return A new TimeSeries T' == this [begin .. end)
     */
    TimeSeries slice(Integer begin, Integer end);

    /*!
     * Slice the time series columns.
     *
     * @param begin inclusive
     * @param end exclusive
     *
     * @return A new TimeSeries T' == this [*, begin .. end)
     */
    TimeSeries sliceColumns(Integer begin, Integer end);

    /*!
     * Concatenate columns of other to this (column index must match).
     *
     * @param other time series whose columns are appended
     *
     * @return A new TimeSeries T == merge columns between this + other(1..number)
     */
    TimeSeries concatColumns(TimeSeries<T, V>[] other);

    /*!
     * Concatenate other to this.
     *
     * @param other time series to append
     *
     * @return A new TimeSeries T == this + other(1st) + .. + other(nth)
     */
    TimeSeries concat(TimeSeries<T, V>[] other);

    /**
     * Get data.
     */
    V[][] getData();
}
