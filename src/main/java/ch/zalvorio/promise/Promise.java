package ch.zalvorio.promise;

/**
 * Read side of an asynchronous result with three type parameters. T is the resolved value, C is
 * the rejection reason and P is the progress message. Besides resolving or rejecting, a promise
 * can also end with a RuntimeException, which is kept apart from C reasons. The then overloads
 * come in three families. Callbacks observe the promise and return a promise of the same types.
 * Transforms map a value, reason or progress message synchronously. Pipes return a promise, so a
 * step may stay pending and may change the outcome, for example turning a rejection into a
 * resolution. Each overload that accepts fewer handlers leaves the other outcomes to pass through
 * unchanged. A promise starts in PENDING and moves once to FULFILLED or REJECTED. Per
 * addCallbacks, streaming callbacks can only be added while the promise is still pending. Code
 * that may meet a promise in any state therefore checks state() first, as PromiseTools.all does,
 * and reads value() only when the state is FULFILLED.
 */
public interface Promise<T, C, P> {

    /**
     * @return true in case the promise is in <b>resolved</b> or <b>rejected
     *         </b> state. False otherwise.
     *
     * @see #state()
     */
    boolean isSettled();

    /**
     * Add a Streaming Callback.
     *
     * @param queuer - callbacks will be synchronized
     *
     * @throws IllegalStateException in case the promise is in an other state
     *         than {@code PENDING}.
     */
    void addCallbacks(PromiseCallbackTriggers<T, C, P> queuer);

    /**
     * Register callback to be notified when the promise is fulfilled.
     *
     * <p>It's the responsibility of the caller to ensure listeners aren't
     * called on dead event executors - e.g. UI elements that are destroyed.
     *
     * <p>If more than one callback is registered, the invocation order of the
     * callbacks is unspecified.
     *
     * @param callback Will be notified when the promise is fulfilled. May be
     *                 called from any thread.
     *
     * @return The resulting {@code Promise}. The <code>callback</code> will be
     *         notified when the {@code Promise} on which it was registered is
     *         fulfilled.
     *
     * @throws IllegalStateException if this promise enters <b>REJECTED</b>
     *         state.
     * @throws NullPointerException in case the callback is {@code null}.
     */

    Promise<T, C, P> done(DoneCallback callback);

    /**
     * Register callback to be notified when the promise is resolved.
     *
     * <p>The resulting {@code Promise} may be rejected, the
     * {@link #state()} method determines if the promise is
     * fulfilled.
     *
     * <p>If the <b>PENDING</b> promise is not fulfilled, the resulting
     * promise will remain <b>PENDING</b> until the original promise is
     * fulfilled.
     *
     * <p>It's the responsibility of the caller to ensure listeners aren't
     * called on dead event execuotrs - e.g. UI elements that are destroyed.
     *
     * <p>If more than one callback is registered, the invocation order of the
     * callbacks is unspecified.
     *
     * @param callback Will be notified if the promise is fulfilled. May be
     *                 called from any thread.
     *
     * @return The resulting {@code Promise}.
     *         The <code>callback</code> will be notified when
     *         the {@code Promise} on which it was registered resolves.
     *
     * @throws NullPointerException in case the callback is {@code null}.
     */

    Promise<T, C, P> then(ThenCallback<T> callback);

    /**
     * Register callback to be notified when the promise is resolved.
     *
     * <p>The resulting {@code Promise} may be rejected, the
     * {@link #state()} method determines if the promise is
     * fulfilled.
     *
     * <p>If the <b>PENDING</b> promise is not fulfilled, the resulting
     * promise will remain <b>PENDING</b> until the original promise is
     * fulfilled.
     *
     * <p>It's the responsibility of the caller to ensure listeners aren't
     * called on dead event execuotrs - e.g. UI elements that are destroyed.
     *
     * <p>If more than one callback is registered, the invocation order of the
     * callbacks is unspecified.
     *
     * @param callback Will be notified if the promise is fulfilled. May be
     *                 called from any thread.
     *
     * @param capture - callback that must be triggered in case of failure
     *
     * @return The resulting {@code Promise}.
     *         The <code>callback</code> will be notified when
     *         the {@code Promise} on which it was registered resolves.
     *
     * @throws NullPointerException in case the callback is {@code null}.
     */
    Promise<T, C, P> then(ThenCallback<T> callback, CatchCallback<C> capture);

    /**
     * Register callback to be notified when the promise is
     * either fulfilled or rejected.
     *
     * <p>It's the responsibility of the caller to ensure listeners aren't
     * called on dead event execuotrs - e.g. UI elements that are destroyed.
     *
     * <p>If more than one callback is registered, the invocation order of the
     * callbacks is unspecified.
     *
     * @param callback Will be notified if the promise is fulfilled. May be
     *                 called from any thread.
     *
     * @param capture - callback that must be triggered in case of failure
     *
     * @param progress - callback that must be triggered in case of
     *                   progress updates
     *
     * @return The resulting {@code Promise}.
     *         The <code>callback</code> will be notified when
     *         the {@code Promise} on which it was registered resolves.
     *
     * @throws NullPointerException in case the callback is {@code null}.
     */
    Promise<T, C, P> then(ThenCallback<T> callback, CatchCallback<C> capture, ProgressCallback<P> progress);

    /**
     * Attach a pipe for rejected promises to a {@code Promise}.
     *
     * @param rejectPipe - transform function for rejected promises.
     *
     * @return the resulting {@code Promise}
     */
    <CO> Promise<T, CO, P> then(CatchPipe<C, T, CO, P> rejectPipe);

    /**
     * Attach a transform for rejected promises to a {@code Promise}.
     *
     * @param rejectTransform - transform function for rejected promises.
     *
     * @return the resulting {@code Promise}
     */
    <CO> Promise<T, CO, P> then(CatchTransform<C, CO> rejectTransform);

    /**
     * Attach a transform for progress notifications to a {@code Promise}.
     *
     * @param progressTransform - transform function for intermediate progress.
     *
     * @return the resulting {@code Promise}
     */
    <PO> Promise<T, C, PO> then(ProgressTransform<P, PO> progressTransform);

    /**
     * Attach a transform to a {@code Promise}.
     *
     * <p>The specified <code>transform</code> function will be called when the
     * {@code Promise} on which this method is called is resolved.
     *
     * <p>The {@code Promise} returned by this method will be resolved (with
     * the value returned by <code>transform</code>) after the specified
     * {@code transform} function has been called with the resolved value.
     * If the specified callback throws a {@code
     * RuntimeException}, the {@code RuntimeException} will be propagated to
     * the {@code Promise} which is returned by this method.
     *
     * <p>If the specified <code>transform</code> function returns another
     * <b>pending</b> {@code Promise}, the then pipe returned by this
     * method will only be resolved after the <b>pending</b> {@code Promise}
     * resolves.
     * If the <code>transform</code> function throws an exception, the
     * {@code Promise} returned by this method will be <b>rejected</b>.
     *
     * @param  pipe - typically, the transform function will take an argument
     *                of the resolved type {@code T} and return a value of type
     *                {@code RO} (output), however it can also return a {@code
     *                Promise<RO>}.
     *
     * @return the resulting {@code Promise}
     *
     * @throws NullPointerException in case the function is {@code null}.
     */
    <TO> Promise<TO, C, P> then(ThenPipe<T, TO, C, P> pipe);


    /**
     * Attach a transform to a {@code Promise}.
     *
     * <p>The specified <code>transform</code> function will be called when the
     * {@code Promise} on which this method is called is resolved or rejected.
     *
     * <p>If the source promise is <b>resolved</b>, this method acts exactly
     * like {@link #then(ThenCallback)}. The target promise will be resolved
     * when the source promise is resolved.
     *
     * <p>For <b>rejected</b> source promises, the sematics behave very
     * similar to the resolved case. The {@code rejectPipe} must produce a
     * resolved promise, otherwise, the target promise is rejected. The
     * {@code rejectPipe} can throw exceptions, if this is the case, the
     * target promise will be rejected with that very exception.
     *
     * <p>If the specified <code>pipe</code> function throws a {@code
     * RuntimeException}, the {@code RuntimeException} will be propagated to
     * the {@code Promise} which is returned by this method.
     *
     * <p>If the specified <code>pipe</code> function returns another
     * <b>pending</b> {@code Promise}, the then pipe returned by this
     * method will only be resolved or rejected after the <b>pending</b>
     * {@code Promise} is resolved or rejected.
     *
     * <p>If the <code>pipe</code> function throws an exception, the
     * {@code Promise} returned by this method will be <b>rejected</b>.
     *
     * @param pipe - transform function for resolved promises.
     *
     * @param rejectPipe - transform function for rejected promises.
     *
     * @return the resulting {@code Promise}
     *
     * @throws NullPointerException in case the function is {@code null}.
     */
    <TO, CO> Promise<TO, CO, P> then(ThenPipe<T, TO, CO, P> pipe, CatchPipe<C, TO, CO, P> rejectPipe);

    /**
     * Attach a transform to a {@code Promise}.
     *
     * <p>The specified <code>transform</code> function will be called when the
     * {@code Promise} on which this method is called is resolved, rejected or
     * progresses.
     *
     * <p>If the source promise is <b>resolved</b>, this method acts exactly
     * like {@link #then(ThenCallback)}. The target promise will be resolved
     * when the source promise is resolved.
     *
     * <p>For <b>rejected</b> source promises, the sematics behave very
     * similar to the resolved case. The {@code rejectPipe} must produce a
     * resolved promise, otherwise, the target promise is rejected. The
     * {@code rejectPipe} can throw exceptions, if this is the case, the
     * target promise will be rejected with that very exception.
     *
     * <p>The {@code progressTransform} receives progress notifications from
     * this promise and can transform them for the target promise.
     *
     * <p>If the specified <code>pipe</code> function throws a {@code
     * RuntimeException}, the {@code RuntimeException} will be propagated to
     * the {@code Promise} which is returned by this method.
     *
     * <p>If the specified <code>pipe</code> function returns another
     * <b>pending</b> {@code Promise}, the then pipe returned by this
     * method will only be resolved or rejected after the <b>pending</b>
     * {@code Promise} is resolved or rejected.
     *
     * <p>If the <code>pipe</code> function throws an exception, the
     * {@code Promise} returned by this method will be <b>rejected</b>.
     *
     * @param pipe - transform function for resolved promises.
     *
     * @param rejectPipe - transform function for rejected promises.
     *
     * @param progressTransform - transform function for intermediate progress.
     *
     * @return the resulting {@code Promise}
     *
     * @throws NullPointerException in case the function is {@code null}.
     */
    <TO, CO, PO> Promise<TO, CO, PO> then(
            ThenPipe<T, TO, CO, PO> pipe,
            CatchPipe<C, TO, CO, PO> rejectPipe,
            ProgressTransform<P, PO> progressTransform);

    /**
     * Attach a transform to a {@code Promise}.
     *
     * <p>The specified <code>transform</code> function will be called when the
     * {@code Promise} on which this method is called is resolved.
     *
     * <p>The {@code Promise} returned by this method will be resolved (with
     * the value returned by <code>transform</code>) after the specified
     * {@code transform} function has been called with the resolved value.
     * If the specified callback throws a {@code
     * RuntimeException}, the {@code RuntimeException} will be propagated to
     * the {@code Promise} which is returned by this method.
     *
     * <p>If the specified <code>transform</code> function returns another
     * <b>pending</b> {@code Promise}, the then transform returned by this
     * method will only be resolved after the <b>pending</b> {@code Promise}
     * resolves.
     * If the <code>transform</code> function throws an exception, the
     * {@code Promise} returned by this method will be <b>rejected</b>.
     *
     * @param  transform - typically, the transform function will take an
     *                     argument of the resolved type {@code T} and return a
     *                     value of type {@code RO} (output).
     *
     * @return the resulting {@code Promise}
     *
     * @throws NullPointerException in case the function is {@code null}.
     */
    <TO> Promise<TO, C, P> then(ThenTransform<T, TO> transform);


    /**
     * Attach a transform to a {@code Promise}.
     *
     * <p>The specified <code>transform</code> function will be called when the
     * {@code Promise} on which this method is called is resolved or rejected.
     *
     * <p>If the source promise is <b>resolved</b>, this method acts exactly
     * like {@link #then(ThenCallback)}. The target promise will be resolved
     * when the source promise is resolved.
     *
     * <p>For <b>rejected</b> source promises, the sematics behave very
     * similar to the resolved case. The {@code rejectTransform} will be called
     * with the rejected value. The output will be the rejected value for the
     * target promise. The {@code rejectTransform} can throw exceptions, if
     * this is the case, the target promise will be rejected with that very
     * exception.
     *
     * <p>If the specified <code>transform</code> function throws a {@code
     * RuntimeException}, the {@code RuntimeException} will be propagated to
     * the {@code Promise} which is returned by this method.
     *
     * <p>If the specified <code>transform</code> function returns another
     * <b>pending</b> {@code Promise}, the then pipe returned by this
     * method will only be resolved or rejected after the <b>pending</b>
     * {@code Promise} is resolved or rejected.
     *
     * <p>If the <code>transform</code> function throws an exception, the
     * {@code Promise} returned by this method will be <b>rejected</b>.
     *
     * @param transform - transform function for resolved promises.
     *
     * @param rejectTransform - transform function for rejected promises.
     *
     * @return the resulting {@code Promise}
     *
     * @throws NullPointerException in case the function is {@code null}.
     */
    <TO, CO> Promise<TO, CO, P> then(ThenTransform<T, TO> transform, CatchTransform<C, CO> rejectTransform);

    /**
     * Attach a transform to a {@code Promise}.
     *
     * <p>The specified <code>transform</code> function will be called when the
     * {@code Promise} on which this method is called is resolved, rejected or
     * progresses.
     *
     * <p>If the source promise is <b>resolved</b>, this method acts exactly
     * like {@link #then(ThenCallback)}. The target promise will be resolved
     * when the source promise is resolved.
     *
     * <p>For <b>rejected</b> source promises, the sematics behave very
     * similar to the resolved case. The {@code rejectTransform} must produce a
     * resolved promise, otherwise, the target promise is rejected. The
     * {@code rejectTransform} can throw exceptions, if this is the case, the
     * target promise will be rejected with that very exception.
     *
     * <p>If the specified <code>transform</code> function throws a {@code
     * RuntimeException}, the {@code RuntimeException} will be propagated to
     * the {@code Promise} which is returned by this method.
     *
     * <p>If the specified <code>transform</code> function returns another
     * <b>pending</b> {@code Promise}, the then transform returned by this
     * method will only be resolved or rejected after the <b>pending</b>
     * {@code Promise} is resolved or rejected.
     *
     * <p>If the <code>transform</code> function throws an exception, the
     * {@code Promise} returned by this method will be <b>rejected</b>.
     *
     * @param transform - transform function for resolved promises.
     *
     * @param rejectTransform - transform function for rejected promises.
     *
     * @param progressTransform - transform function for intermediate progress.
     *
     * @return the resulting {@code Promise}
     *
     * @throws NullPointerException in case the function is {@code null}.
     */
    <TO, CO, PO> Promise<TO, CO, PO> then(
            ThenTransform<T, TO> transform,
            CatchTransform<C, CO> rejectTransform,
            ProgressTransform<P, PO> progressTransform);

    /**
     * @return the result value of the promise.
     *
     * @throws IllegalStateException if the promise is in an other state then
     *         {@code FULFILLED}
     *
     * @see #state()
     */
    T value();

    /**
     * Pass the rejection of this promise on to the given {@code Deferred}.
     *
     * @param target The {@code Deferred} to be updated.
     */
    <TO, PO> void rejectTarget(Deferred<TO, C, PO> target);

    /**
     * Get the promise's state.
     */
    State state();

    /**
     * Lifecycle of a promise. A settled promise never returns to PENDING, and isSettled reports
     * true for either final state.
     */
    public static enum State {

        /**
         * The only state in which progress may be sent and streaming callbacks added.
         */
        PENDING,
        /**
         * Only in this state may value() be read; in any other state it throws
         * IllegalStateException.
         */
        FULFILLED,
        /**
         * A rejected promise can pass its reason on through rejectTarget without the caller
         * knowing C's meaning.
         */
        REJECTED;

    }

    /**
     * Exposes the manager that supplies the local executor, so code holding only a promise can
     * schedule work consistently with it.
     */
    PromiseManager getManager();
}
