package ch.zalvorio.promise;

/**
 * Handler for a failed source promise that returns a promise rather than a plain value, so
 * recovery may itself be asynchronous. C is the incoming reason; TO, CO and PO are the value,
 * reason and progress types of the intermediate promise. Either method can resolve, reject or
 * except that promise.
 */
public interface CatchPipe<C, TO, CO, PO> {

    /**
     * Executed if the {@link Promise} is <b>rejected</b>.
     *
     * <p>When the tap is created, the intermediate {@code Promise} is pending.
     * {@code capture} is immediately called when the promise resolves to a
     * <b>rejected</b> value.
     *
     * <p>If the {@code capture()} method successfully produces a result (either
     * by returning or by returning a <b>resolved</b> promise), the value will
     * be used to resolve the intermediate promise created when the
     * {@code PromiseFactory} was tapped with this pipe.
     *
     * <p>If the {@code capture()} method returns a <b>rejected</b> promise,
     * the reason will be used to <b>reject</b> the intermediate promise.
     *
     * <p>If the {@code capture()} method throws an exception, the exception
     * will propagate to the intermediate promise as well.
     *
     * @param c The reason that the input {@code Promise} was rejected with.
     * @param f A {@code PromiseFactory} that can be used to construct promises
     *          from the reason / value passed.
     *
     * @return Either a value, a pending promise, a rejected promise, or an
     *         exception.
     */
    Promise<TO, CO, PO> capture(C c, PromiseFactory<TO, CO, PO> f);

    /**
     * Executed if the {@link Promise} is excepted.
     *
     * <p>The semantics behave very similar to the {@link #capture} method. The
     * {@link #exception} method will handle any exceptions thrown by the input
     * {@code Promise} or in the {@link ThenPipe}. The purpose of this method
     * is to prevent an exception from falling through a pipeline without
     * dealing with the exception which led up to it.
     *
     * @param e The exception that the input {@code Promise} was excepted with.
     * @param f A {@code PromiseFactory} that can be used to construct promises
     *          from the reason / value passed.
     *
     * @return Either a value, a pending promise, a rejected promise, or an
     *         exception.
     */
    Promise<TO, CO, PO> exception(RuntimeException e, PromiseFactory<TO, CO, PO> f);
}
