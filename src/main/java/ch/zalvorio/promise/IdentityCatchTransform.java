/*
 * Catch transform returning the rejection reason unchanged; exceptions still rethrow through its
 * base.
 */
package ch.zalvorio.promise;

public class IdentityCatchTransform<C> extends DefaultCatchTransform<C, C> {

    @Override
    public C capture(C c) {

        return c;
    }
}
