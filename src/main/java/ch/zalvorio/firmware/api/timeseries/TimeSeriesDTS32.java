package ch.zalvorio.firmware.api.timeseries;

import ch.zalvorio.util.MicroTimestamp;

import java.lang.reflect.Array;

/**
 * Time series indexed by MicroTimestamp with Integer cells.
 */
public class TimeSeriesDTS32 extends AbstractTimeSeries<MicroTimestamp, Integer> {

    /**
     * Empty series: shape {0, 0} with null index and data.
     */
    TimeSeriesDTS32() {
        super();
    }

    /**
     * Fresh arrays whose entries are null until filled. createTimeSeries uses this for concat and
     * slice results.
     */
    TimeSeriesDTS32(int length, int columns) {
        super(length, columns, new MicroTimestamp[length],
                (Integer[][]) Array.newInstance(Integer.class, length, columns));
    }

    /*!
     * Array copy constructor.
     *
     * @throws InvalidParameterException
     *         if index or data size doesn't match the actual shape
     */
    public TimeSeriesDTS32(int length, int columns, MicroTimestamp[] index, Integer[][] data) {
        // Copies the caller's arrays into new ones, so later changes to the arguments do not
        // affect this series.
        super(length, columns, index, data,
                new MicroTimestamp[length], (Integer[][]) Array.newInstance(Integer.class, length, columns) );
    }

    /*!
     * Array copy constructor.
     *
     * @throws InvalidParameterException
     *         if index or data size doesn't match the actual shape
     */
    public TimeSeriesDTS32(int length, int columns, MicroTimestamp[] index, Integer[] data) {
        // data is flat and row-major and must hold exactly length*columns values.
        super(length, columns, index, data,
                new MicroTimestamp[length], (Integer[][]) Array.newInstance(Integer.class, length, columns));
    }

    /*!
     * Allocate a new index array.
     */
    @Override
    MicroTimestamp[] allocateIndexArray(int length) { return new MicroTimestamp[length]; }

    /*!
     * Allocate a new data array.
     */
    @Override
    Integer[][] allocateDataArray(int rows, int cols) { return (Integer[][]) Array.newInstance(Integer.class, rows, cols); }


    /*!
     * Create a new TimeSeries given shape.
     */
    @Override
    AbstractTimeSeries<MicroTimestamp, Integer> createTimeSeries(int length, int columns) {
        // Cells stay null until the calling operation copies data in.
        return new TimeSeriesDTS32(length, columns);
    }
}
