/*
 * Then pipe forwarding the value unchanged as an already resolved promise from the factory.
 */
package ch.zalvorio.promise;

public class IdentityThenPipe<T, CO, PO> implements ThenPipe<T, T, CO, PO> {

    @Override
    public Promise<T, CO, PO> then(T t, PromiseFactory<T, CO, PO> f) {

        return f.resolved(t);
    }
}
