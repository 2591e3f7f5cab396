/*
 * Maps a resolved value to a new promise, built with the supplied factory.
 */
package ch.zalvorio.promise;

public interface ThenPipe<T, TO, CO, PO> {

    Promise<TO, CO, PO> then(T value, PromiseFactory<TO, CO, PO> f);

}
