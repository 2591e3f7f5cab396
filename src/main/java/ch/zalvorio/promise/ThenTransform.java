/*
 * Maps a resolved value directly to the output promise's value.
 */
package ch.zalvorio.promise;

public interface ThenTransform<T, TO> {

    TO then(T value);
}
