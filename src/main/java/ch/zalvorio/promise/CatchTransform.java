package ch.zalvorio.promise;

/**
 * Synchronous counterpart of CatchPipe: it maps a rejection reason of type C to a new reason of
 * type CO. It cannot turn a failure into a success, because both methods only return a reason.
 */
public interface CatchTransform<C, CO> {

    /**
     * Executed if the {@link Promise} is <b>rejected</b>.
     *
     * @param c The reason that the input {@code Promise} was rejected with.
     *
     * @return rejection reason for the output {@code Promise}.
     */
    CO capture(C c);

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
     *
     * @return rejection reason for the output {@code Promise}.
     */
    CO exception(RuntimeException e);
}
