/*
 * Base catch pipe whose exception handler rethrows the exception unchanged, so subclasses supply
 * only capture.
 */
package ch.zalvorio.promise;

public abstract class DefaultCatchPipe<C, TO, CO, PO> implements CatchPipe<C, TO, CO, PO> {

    @Override
    public Promise<TO, CO, PO> exception(RuntimeException e, PromiseFactory<TO, CO, PO> f) {

        throw e;
    }
}
