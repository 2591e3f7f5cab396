/*
 * Receives the new deferred from PromiseFactory.promise and is expected to settle it.
 */
package ch.zalvorio.promise;

public interface StartCallback<T, C, P> {

    void start(Deferred<T, C, P> deferred);
}
