/*
 * Base for catch callbacks whose exception handler rethrows the exception unchanged.
 */
package ch.zalvorio.promise;

public abstract class DefaultCatchCallback<C> implements CatchCallback<C> {

    @Override
    public C exception(RuntimeException e) {

        throw e;
    }
}
