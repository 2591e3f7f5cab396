package ch.zalvorio.firmware.api.timeseries;

import ch.zalvorio.util.MicroTimestamp;

import java.lang.reflect.Array;

/**
 * Time series indexed by MicroTimestamp with Double cells.
 */
public class TimeSeriesDTDouble extends AbstractTimeSeries<MicroTimestamp, Double> {

    /**
     * Empty series: shape {0, 0} with null index and data.
     */
    TimeSeriesDTDouble() {
        super();
    }

    /**
     * Fresh arrays whose entries are null until filled. createTimeSeries uses this for concat and
     * slice results.
     */
    TimeSeriesDTDouble(int length, int columns) {
        // Array.newInstance builds a rectangular length x columns array. Its Object result needs
        // the cast.
        super(length, columns, new MicroTimestamp[length],
                (Double[][]) Array.newInstance(Double.class, length, columns));
    }

    /*!
     * Array copy constructor.
     *
     * @throws InvalidParameterException
     *         if index or data size doesn't match the actual shape
     */
    public TimeSeriesDTDouble(int length, int columns, MicroTimestamp[] index, Double[][] data) {
        // Copies the caller's arrays into new ones, so later changes to the arguments do not
        // affect this series.
        super(length, columns, index, data,
                new MicroTimestamp[length], (Double[][]) Array.newInstance(Double.class, length, columns) );
    }

    /*!
     * Array copy constructor.
     *
     * @throws InvalidParameterException
     *         if index or data size doesn't match the actual shape
     */
    public TimeSeriesDTDouble(int length, int columns, MicroTimestamp[] index, Double[] data) {
        // data is flat and row-major and must hold exactly length*columns values.
        super(length, columns, index, data,
                new MicroTimestamp[length], (Double[][]) Array.newInstance(Double.class, length, columns));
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
    Double[][] allocateDataArray(int rows, int cols) { return (Double[][]) Array.newInstance(Double.class, rows, cols); }

    /*!
     * Create a new TimeSeries given shape.
     */
    @Override
    AbstractTimeSeries<MicroTimestamp, Double> createTimeSeries(int length, int columns) {
        // Cells stay null until the calling operation copies data in.
        return new TimeSeriesDTDouble(length, columns);
    }

}
