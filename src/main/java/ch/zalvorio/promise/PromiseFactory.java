package ch.zalvorio.promise;

import java.util.concurrent.Executor;

/**
 * Creates promises of one fixed type triple. Pipes receive a factory so that they can build their
 * result promise with the correct types.
 */
public interface PromiseFactory<T, C, P> {

    /**
     * Settles with an exception rather than with a reason of type C.
     */
    Promise<T, C, P> excepted(RuntimeException e);

    /**
     * Generate a promise from a value.
     *
     * @param value a value
     *
     * @return the resolved promise.
     */
    Promise<T, C, P> resolved(T value);

    /**
     * Generate a promise from a reason.
     *
     * @param reason The reason to reject the returned promise with.
     *
     * @return the promise, immediately <b>rejected</b>.
     */
    Promise<T, C, P> rejected(C reason);

    /**
     * Generates and returns a promise that will be resolved/rejected
     * using the given callback. The given callback will be invoked immediately
     * on the caller thread. In case the callback throws a
     * {@link RuntimeException}, it is routed on the returned promise.
     *
     * @param callback Will be called with deferred as the argument and is
     *                 expected to call {@code deferred.resolve()} or
     *                 {@code deferred.reject()}.
     *
     * @return the resulting {@code Promise}.
     */
    Promise<T, C, P> promise(StartCallback<T, C, P> callback);

    /**
     * PromiseTools.all hands this executor to the callbacks it attaches to pending inputs.
     */
    Executor getExecutor();

    /**
     * The manager that supplies the local executor.
     */
    PromiseManager getManager();

}
