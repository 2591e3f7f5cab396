/*
 * Catch pipe that passes a rejection on unchanged, as an already rejected promise with the same
 * reason.
 */
package ch.zalvorio.promise;

public class IdentityCatchPipe<C, TO, PO> extends DefaultCatchPipe<C, TO, C, PO> {

    @Override
    public Promise<TO, C, PO> capture(C c, PromiseFactory<TO, C, PO> f) {

        return f.rejected(c);
    }
}
