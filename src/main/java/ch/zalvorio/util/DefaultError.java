/*
 * Holds an error as an id and a message, built from two strings or from a runtime exception.
 */
package ch.zalvorio.util;

public class DefaultError {

	public final String errorId;
	public final String message;

	public DefaultError(String errorId, String message) {
		this.errorId = errorId;
		this.message = message;
	}

	public DefaultError(RuntimeException e) {
		this.errorId = "";
		// The message comes from getMessage, which can be null, so message may be null here.
		this.message = e.getMessage();
	}
}
