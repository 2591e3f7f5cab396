/*
 * Callback given the resolved value of a promise, registered through Promise.then.
 */
package ch.zalvorio.promise;

public interface ThenCallback<T> {

    public void then(T t);

}
