package ch.zalvorio.util;

/**
 * An object that accepts a single input argument and returns no result.
 * {@code Consumer} is expected to operate via side-effects.
 *
 * @param <T> the type of the input to the operation
 *
 */
public abstract class Consumer<T> {

	/**
	 * Performs this operation on the given argument.
	 *
	 * @param t the input argument
	 */
	public abstract void accept(T t);

}
