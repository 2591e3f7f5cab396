package ch.zalvorio.util;

/**
 * Represents a function that accepts one argument and produces a result.
 *
 * @param <T> the type of the input to the function
 * @param <R> the type of the result of the function
 *
 */
public abstract class Function<T, R> {

	/**
	 * Calls this function using the given argument and returns the function's result
	 *
	 * @param t the input argument
	 *
	 * @return the result of the function
	 */
	public abstract R apply(T t);

}
