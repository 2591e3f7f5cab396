package ch.zalvorio.promise;

/**
 * The writable side of a Promise. The holder settles it once through resolve, reject or except,
 * and may send progress only while it is still PENDING. Per the contracts below, a second resolve
 * or reject throws IllegalStateException.
 */
public interface Deferred<T, C, P> extends Promise<T, C, P>, PromiseManager {

    /**
     * Except the deferred with the given exception.
     *
     * @param e The exception that the {@code Deferred} is excepted with.
     *
     * @return the deferred itself.
     */
    Promise<T, C, P> except(RuntimeException e);

    /**
     * Notifies all queued {@link ProgressCallback}.
     *
     * <p>This method is safe to call from any thread.
     *
     * <p>This method should only be called while the deferred is in
     * {@link State#PENDING}, otherwise, an {@link IllegalStateException}
     * exception will be thrown.
     *
     * @param progress - progress data the deferred is notifying progress with.
     *
     * @return returns the deferred itself (fluent interface)
     *
     * @throws IllegalStateException if the deferred is in an other state than
     *         {@code PENDING}.
     */
    Deferred<T, C, P> progress(P progress);

    /**
     * Reject the deferred with {@code null}. This method is a shortcut for
     * {@link #reject(C) reject(null)}.
     *
     * @return deferred (fluent interface).
     */
    Promise<T, C, P> reject();

    /**
     * Reject the deferred with the given {@code reason}
     *
     * <p>Streaming notifications will be called to inform callbacks about the
     * rejection. Futures will be notified about the rejection.
     *
     * @param reason The reason the {@code Deferred} is rejected with.
     *
     * @return the deferred itself.
     *
     * @throws IllegalStateException in case the deferred is not in
     *         {@code PENDING} state.
     */
    Promise<T, C, P> reject(C reason);

    /**
     * Resolve the deferred with the given {@code value}.
     *
     * @param value The value the {@code Deferred} is resolved with.
     *
     * @return the deferred itself.
     *
     * @throws IllegalStateException in case the deferred is not in
     *         {@code PENDING} state.
     */
    Promise<T, C, P> resolve(T value);

    /**
     * Resolve the deferred with {@code null}. This method is a shortcut for
     * {@link #resolve(T) resolve(null)}.
     *
     * @return deferred (fluent interface).
     *
     * @throws IllegalStateException in case the deferred is not in
     *         {@code PENDING} state.
     */
    Promise<T, C, P> resolve();
}
