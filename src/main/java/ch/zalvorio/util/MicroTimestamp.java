package ch.zalvorio.util;

import java.util.Date;

public class MicroTimestamp {

	public final long ts;

	/**
	 * Create a Microtimestamp with the given number of microseconds
	 *
	 * @param microseconds the timestamp in microseconds
	 */
	public MicroTimestamp(long microseconds) {
		this.ts = microseconds;
	}

	/**
	 * Returns the Date object corresponding to this timestamp
	 *
	 * @return the Date object (resolution is milliseconds)
	 */
	Date getDate() {
		// Integer division truncates: 1,500,999 microseconds gives 1,500 milliseconds.
		return new Date(ts / 1000);
	}

	/**
	 * Returns the time in seconds since the epoch
	 *
	 * @return the time in seconds since the epoch (resolution is microseconds)
	 */
	public double getTimeSeconds() {
		return ((double)ts) / 1000000.0;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MicroTimestamp && ((MicroTimestamp) other).ts == ts;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(ts);
	}
}
