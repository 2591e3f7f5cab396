/*
 * Base catch transform that rethrows exceptions unchanged, so subclasses implement only capture.
 */
package ch.zalvorio.promise;

public abstract class DefaultCatchTransform<C, CO> implements CatchTransform<C, CO> {

    @Override
    public CO exception(RuntimeException e) {

        throw e;
    }
}
