/*
 * Progress transform that passes each progress value through unchanged.
 */
package ch.zalvorio.promise;

public class IdentityProgressTransform<P> implements ProgressTransform<P, P> {

    @Override
    public P progress(P p) {

        return p;
    }
}
