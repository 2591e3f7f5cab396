/*
 * Aggregates values passed to feed over time windows and reports each window through log:
 * THROUGHPUT divides the sum by the window length in seconds, AVERAGE by the number of values,
 * both with the window's minimum and maximum. Subclasses supply the arithmetic; Double does so for
 * doubles, leaving only log abstract.
 */
package ch.zalvorio.android.firmware.api.link;

import android.os.SystemClock;

public abstract class StatisticsLogger<T extends Comparable<T>> {

    public enum Type {
        THROUGHPUT, AVERAGE
    };

    final Type type;
    final long period;
    T accumulator;
    long counter;
    T min = null;
    T max = null;
    long start_t;

    public abstract T zero();
    public abstract T add(T a, T b);
    public abstract T divide(T a, double v);
    public abstract void log(T value, double delta_t, T min, T max);

    public void feed(T value) {
        long now_t = SystemClock.uptimeMillis();

        counter++;

        if (min == null || min.compareTo(value) > 0) min = value;
        if (max == null || max.compareTo(value) < 0) max = value;

        accumulator = add(accumulator, value);

        long delta = now_t - start_t;

        // A window closes only when a value arrives more than period ms after it started. With
        // period 1000, a sum of 3000 closed at 1500 ms logs 2000 for THROUGHPUT, and 4 values
        // summing to 10 log 2.5 for AVERAGE.
        if (delta > period) {

            double delta_t = delta * 0.001;

            switch (type) {
                case THROUGHPUT: {
                    log(divide(accumulator, delta_t), delta_t, min, max);
                    break;
                }
                case AVERAGE: {
                    if (counter > 0) {
                        log(divide(accumulator, counter), delta_t, min, max);
                    }
                    else {
                        log(accumulator, delta_t, min, max);
                    }
                    break;
                }
            }

            // The triggering value counts in the closed window; the next window starts empty at
            // now_t.
            counter = 0;
            accumulator = zero();
            min = null;
            max = null;
            start_t = now_t;
        }
    }

    public StatisticsLogger(Type type, long period) {
        super();
        this.type = type;
        this.period = period;
        // zero() runs here before subclass fields are initialized, so overrides must not depend on
        // them.
        accumulator = zero();
        counter = 0;
        start_t = SystemClock.uptimeMillis();
    }

    /**
     * Inside StatisticsLogger the nested name hides java.lang.Double, hence the fully qualified
     * boxed type.
     */
    public static abstract class Double extends StatisticsLogger<java.lang.Double> {
        @Override
        public java.lang.Double zero() {
            return 0.0;
        }

        @Override
        public java.lang.Double add(java.lang.Double a, java.lang.Double b) {
            return a + b;
        }

        @Override
        public java.lang.Double divide(java.lang.Double a, double v) {
            return a / v;
        }

        public Double(Type type, long period) {
            super(type, period);
        }
    }
}
