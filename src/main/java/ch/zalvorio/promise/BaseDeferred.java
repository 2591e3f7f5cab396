/*
 * Settling writes the outcome once under this object's monitor and hands it to the listener
 * triggers collected while pending. Progress sent before settling is recorded and replayed to
 * listeners that register later. Every then overload and done funnels into chain, which creates a
 * new target BaseDeferred and factory sharing this promise's manager and executor. chain listens
 * for this promise's outcome and lets follow settle target from the promise a pipe returns.
 * transform and the callback-style overloads only wrap their arguments into pipes, and a null
 * argument lets that kind of outcome pass through unchanged.
 */
package ch.zalvorio.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The promise engine: a Deferred that settles once and hands its outcome to the handlers
 * registered with then and done, and its progress to those registered while it is pending. Handlers never run inside resolve, reject or except: they run on
 * the executor given, else on the manager's local executor of the thread that registered them.
 */
public class BaseDeferred<T, C, P> implements Deferred<T, C, P> {

    private final PromiseManager manager;
    private final Executor executor;
    /**
     * state, value, reason and exception are written only in settle, under this object's monitor,
     * and never change after.
     */
    private State state = State.PENDING;
    private T value;
    private C reason;
    private RuntimeException exception;
    /**
     * Both lists exist only while pending; settle sets them to null, so any later addCallbacks or
     * progress must fail checkPending first.
     */
    private List<PromiseCallbackTriggers<T, C, P>> callbacks = new ArrayList<>();
    private List<P> progressSent = new ArrayList<>();

    /**
     * A promise resolved with value.
     */
    public BaseDeferred(PromiseManager manager, Void self, T value) {
        // The Void parameter, which can only be null, just keeps this signature apart from the
        // executor constructor. The promise has no executor, so chained handlers run on the
        // manager's local executor.
        this(manager, (Executor) null, null);
        resolve(value);
    }

    /**
     * A promise rejected with reason, or excepted with ex when ex is not null.
     */
    public BaseDeferred(PromiseManager manager, Void self, C reason, RuntimeException ex) {
        this(manager, (Executor) null, null);
        // A non-null ex wins over reason, which is then ignored.
        if (ex == null) {
            reject(reason);
        } else {
            except(ex);
        }
    }

    /**
     * A pending promise. start, when given, runs at once on the caller's thread; a
     * RuntimeException it throws excepts the promise.
     */
    public BaseDeferred(PromiseManager manager, Executor executor, StartCallback<T, C, P> start) {
        this.manager = manager;
        this.executor = executor;
        if (start != null) {
            try {
                start.start(this);
            } catch (RuntimeException e) {
                // If start settled the promise before throwing, the exception cannot except it a
                // second time, so it reaches the caller instead.
                if (isSettled()) {
                    throw e;
                }
                except(e);
            }
        }
    }

    // ===== Deferred =====

    @Override
    public Promise<T, C, P> resolve(T value) {
        return settle(State.FULFILLED, value, null, null);
    }

    @Override
    public Promise<T, C, P> resolve() {
        return resolve(null);
    }

    @Override
    public Promise<T, C, P> reject(C reason) {
        return settle(State.REJECTED, null, reason, null);
    }

    @Override
    public Promise<T, C, P> reject() {
        return reject(null);
    }

    @Override
    public Promise<T, C, P> except(RuntimeException e) {
        return settle(State.REJECTED, null, null, e);
    }

    private Promise<T, C, P> settle(State newState, T value, C reason, RuntimeException exception) {
        List<PromiseCallbackTriggers<T, C, P>> listeners;
        synchronized (this) {
            // A second settle throws IllegalStateException here, which is how each promise settles
            // once.
            checkPending();
            state = newState;
            this.value = value;
            this.reason = reason;
            this.exception = exception;
            // The pending listeners are taken out under the lock and served after it is released,
            // so their queueing never runs while this monitor is held.
            listeners = callbacks;
            callbacks = null;
            progressSent = null;
        }
        for (PromiseCallbackTriggers<T, C, P> listener : listeners) {
            deliver(listener);
        }
        return this;
    }

    /**
     * Hands the settled outcome to the triggers.
     */
    private void deliver(PromiseCallbackTriggers<T, C, P> triggers) {
        if (state() == State.FULFILLED) {
            triggers.queueThen(value);
        } else if (exception != null) {
            triggers.queueExcept(exception);
        } else {
            triggers.queueCapture(reason);
        }
    }

    /**
     * Progress is kept while pending, so that handlers registered later get it too.
     */
    @Override
    public synchronized Deferred<T, C, P> progress(P progress) {
        checkPending();
        // Recorded before the current listeners are queued, so addCallbacks can replay it in the
        // same order to anyone registering later.
        progressSent.add(progress);
        for (PromiseCallbackTriggers<T, C, P> listener : callbacks) {
            listener.queueProgress(progress);
        }
        return this;
    }

    private void checkPending() {
        if (state != State.PENDING) {
            throw new IllegalStateException("Promise is already " + state);
        }
    }

    @Override
    public Executor getLocalExecutor() {
        return manager.getLocalExecutor();
    }

    // ===== Promise =====

    @Override
    public synchronized boolean isSettled() {
        return state != State.PENDING;
    }

    @Override
    public synchronized State state() {
        return state;
    }

    @Override
    public synchronized T value() {
        // Reading the value of a pending or rejected promise throws, so callers check state or
        // isSettled first.
        if (state != State.FULFILLED) {
            throw new IllegalStateException("Promise is " + state);
        }
        return value;
    }

    @Override
    public synchronized void addCallbacks(PromiseCallbackTriggers<T, C, P> queuer) {
        checkPending();
        callbacks.add(queuer);
        // Replays every earlier progress value to the new listener, oldest first, before it can
        // see any new one.
        for (P progress : progressSent) {
            queuer.queueProgress(progress);
        }
    }

    @Override
    public <TO, PO> void rejectTarget(Deferred<TO, C, PO> target) {
        RuntimeException e;
        C r;
        // The outcome is copied under the lock, and target is settled after the lock is released,
        // so this monitor is not held while target queues its own listeners.
        synchronized (this) {
            if (state != State.REJECTED) {
                throw new IllegalStateException("Promise is " + state);
            }
            e = exception;
            r = reason;
        }
        if (e != null) {
            target.except(e);
        } else {
            target.reject(r);
        }
    }

    @Override
    public PromiseManager getManager() {
        return manager;
    }

    /**
     * Hands the outcome to the triggers: now, when settled, else when it settles.
     */
    private void listen(PromiseCallbackTriggers<T, C, P> triggers) {
        // Checking the state and registering under one lock means settle cannot slip in between
        // and leave the triggers unserved.
        synchronized (this) {
            if (state == State.PENDING) {
                addCallbacks(triggers);
                return;
            }
        }
        deliver(triggers);
    }

    /**
     * Settles target like source, now or when source settles, passing its progress on.
     */
    static <T, C, P> void follow(Promise<T, C, P> source, final Deferred<T, C, P> target) {
        // For a BaseDeferred source, addCallbacks throws IllegalStateException when source settled
        // after this check; the catch lets the settled branch below handle it.
        if (source.state() == State.PENDING) {
            try {
                source.addCallbacks(new SynchronousPromiseCallbacks<T, C, P>() {
                    @Override
                    public void onThen(T value) {
                        target.resolve(value);
                    }

                    @Override
                    public void onCapture(C reason) {
                        target.reject(reason);
                    }

                    @Override
                    public void onExcept(RuntimeException reason) {
                        target.except(reason);
                    }

                    @Override
                    public void onProgress(P progress) {
                        target.progress(progress);
                    }

                    @Override
                    public void caughtException(RuntimeException e) {
                    }
                });
                return;
            } catch (IllegalStateException settledMeanwhile) {
                // falls through to the settled cases
            }
        }
        if (source.state() == State.FULFILLED) {
            target.resolve(source.value());
        } else {
            // Any state other than FULFILLED is read as a rejection; rejectTarget copies either
            // the exception or the reason.
            source.rejectTarget(target);
        }
    }

    /**
     * The engine of every then: the pipes' promises decide the outcome of the returned promise;
     * a null pipe or transform passes its outcome through unchanged.
     */
    @SuppressWarnings("unchecked")
    private <TO, CO, PO> Promise<TO, CO, PO> chain(
            final ThenPipe<T, TO, CO, PO> pipe,
            final CatchPipe<C, TO, CO, PO> rejectPipe,
            final ProgressTransform<P, PO> progressTransform) {
        // target and factory share this promise's manager and executor, so promises built further
        // down the chain run their handlers the same way.
        final BaseDeferred<TO, CO, PO> target = new BaseDeferred<>(manager, executor, null);
        final PromiseFactory<TO, CO, PO> factory = new BaseFactory<>(manager, executor);
        // The executor is picked once, here: the promise's own, else the manager's local executor
        // as returned now, not when the outcome arrives.
        listen(new ExecutorPromiseCallbacks<T, C, P>(executor != null ? executor : manager.getLocalExecutor()) {
            @Override
            public void onThen(T value) {
                // The pipe's promise may still be pending; follow then settles target when it
                // settles. With no pipe, the value passes on unchanged through an unchecked cast,
                // which holds where the overload keeps the value type, as then(CatchPipe) does.
                follow(pipe != null ? pipe.then(value, factory) : factory.resolved((TO) value), target);
            }

            @Override
            public void onCapture(C reason) {
                follow(rejectPipe != null ? rejectPipe.capture(reason, factory) : factory.rejected((CO) reason), target);
            }

            @Override
            public void onExcept(RuntimeException reason) {
                follow(rejectPipe != null ? rejectPipe.exception(reason, factory) : factory.excepted(reason), target);
            }

            @Override
            public void onProgress(P progress) {
                // Progress goes through the transform, or on unchanged via an unchecked cast when
                // there is none.
                target.progress(progressTransform != null ? progressTransform.progress(progress) : (PO) progress);
            }

            @Override
            public void caughtException(RuntimeException e) {
                // A handler's outcome may already have settled target; excepting it again would
                // throw, so the exception is not passed on then.
                if (!target.isSettled()) {
                    target.except(e);
                }
            }
        });
        return target;
    }

    private <TO, CO, PO> Promise<TO, CO, PO> transform(
            final ThenTransform<T, TO> transform,
            final CatchTransform<C, CO> rejectTransform,
            ProgressTransform<P, PO> progressTransform) {
        // Each transform becomes a pipe that wraps its result in a settled promise. Both catch
        // paths return a plain rejection, so an exception turned by rejectTransform.exception
        // continues as a reason, not as an exception.
        return chain(transform == null ? null : new ThenPipe<T, TO, CO, PO>() {
            @Override
            public Promise<TO, CO, PO> then(T value, PromiseFactory<TO, CO, PO> f) {
                return f.resolved(transform.then(value));
            }
        }, rejectTransform == null ? null : new CatchPipe<C, TO, CO, PO>() {
            @Override
            public Promise<TO, CO, PO> capture(C c, PromiseFactory<TO, CO, PO> f) {
                return f.rejected(rejectTransform.capture(c));
            }

            @Override
            public Promise<TO, CO, PO> exception(RuntimeException e, PromiseFactory<TO, CO, PO> f) {
                return f.rejected(rejectTransform.exception(e));
            }
        }, progressTransform);
    }

    @Override
    public Promise<T, C, P> done(final DoneCallback callback) {
        // callback runs only on fulfilment; a rejection or exception passes through the returned
        // promise unchanged.
        return then(new ThenCallback<T>() {
            @Override
            public void then(T t) {
                callback.done();
            }
        });
    }

    @Override
    public Promise<T, C, P> then(ThenCallback<T> callback) {
        return then(callback, null, null);
    }

    @Override
    public Promise<T, C, P> then(ThenCallback<T> callback, CatchCallback<C> capture) {
        return then(callback, capture, null);
    }

    @Override
    public Promise<T, C, P> then(final ThenCallback<T> callback, final CatchCallback<C> capture, final ProgressCallback<P> progress) {
        // These pipes only observe: the value, reason and progress go on unchanged, except that
        // the reason returned by capture.exception replaces the exception with a rejection.
        return chain(callback == null ? null : new ThenPipe<T, T, C, P>() {
            @Override
            public Promise<T, C, P> then(T value, PromiseFactory<T, C, P> f) {
                callback.then(value);
                return f.resolved(value);
            }
        }, capture == null ? null : new CatchPipe<C, T, C, P>() {
            @Override
            public Promise<T, C, P> capture(C c, PromiseFactory<T, C, P> f) {
                capture.capture(c);
                return f.rejected(c);
            }

            @Override
            public Promise<T, C, P> exception(RuntimeException e, PromiseFactory<T, C, P> f) {
                return f.rejected(capture.exception(e));
            }
        }, progress == null ? null : new ProgressTransform<P, P>() {
            @Override
            public P progress(P p) {
                progress.progress(p);
                return p;
            }
        });
    }

    @Override
    public <CO> Promise<T, CO, P> then(CatchPipe<C, T, CO, P> rejectPipe) {
        return chain(null, rejectPipe, null);
    }

    @Override
    public <CO> Promise<T, CO, P> then(CatchTransform<C, CO> rejectTransform) {
        return transform(null, rejectTransform, null);
    }

    @Override
    public <PO> Promise<T, C, PO> then(ProgressTransform<P, PO> progressTransform) {
        return chain(null, null, progressTransform);
    }

    @Override
    public <TO> Promise<TO, C, P> then(ThenPipe<T, TO, C, P> pipe) {
        return chain(pipe, null, null);
    }

    @Override
    public <TO, CO> Promise<TO, CO, P> then(ThenPipe<T, TO, CO, P> pipe, CatchPipe<C, TO, CO, P> rejectPipe) {
        return chain(pipe, rejectPipe, null);
    }

    @Override
    public <TO, CO, PO> Promise<TO, CO, PO> then(ThenPipe<T, TO, CO, PO> pipe, CatchPipe<C, TO, CO, PO> rejectPipe, ProgressTransform<P, PO> progressTransform) {
        return chain(pipe, rejectPipe, progressTransform);
    }

    @Override
    public <TO> Promise<TO, C, P> then(ThenTransform<T, TO> transform) {
        return transform(transform, null, null);
    }

    @Override
    public <TO, CO> Promise<TO, CO, P> then(ThenTransform<T, TO> transform, CatchTransform<C, CO> rejectTransform) {
        return transform(transform, rejectTransform, null);
    }

    @Override
    public <TO, CO, PO> Promise<TO, CO, PO> then(ThenTransform<T, TO> transform, CatchTransform<C, CO> rejectTransform, ProgressTransform<P, PO> progressTransform) {
        return transform(transform, rejectTransform, progressTransform);
    }

    /**
     * Makes BaseDeferreds that share a manager and an executor.
     */
    public static class BaseFactory<T, C, P> implements PromiseFactory<T, C, P> {

        private final PromiseManager manager;
        private final Executor executor;

        public BaseFactory(PromiseManager manager, Executor executor) {
            this.manager = manager;
            this.executor = executor;
        }

        @Override
        public Promise<T, C, P> excepted(RuntimeException e) {
            // Each factory call builds a fresh BaseDeferred and settles it at once, so the
            // returned promise is already settled.
            return new BaseDeferred<T, C, P>(manager, executor, null).except(e);
        }

        @Override
        public Promise<T, C, P> resolved(T value) {
            return new BaseDeferred<T, C, P>(manager, executor, null).resolve(value);
        }

        @Override
        public Promise<T, C, P> rejected(C reason) {
            return new BaseDeferred<T, C, P>(manager, executor, null).reject(reason);
        }

        @Override
        public Promise<T, C, P> promise(StartCallback<T, C, P> callback) {
            return new BaseDeferred<>(manager, executor, callback);
        }

        @Override
        public Executor getExecutor() {
            // Looked up on each call rather than stored, so with no executor this returns whatever
            // the manager gives as its local executor at that moment.
            return executor != null ? executor : manager.getLocalExecutor();
        }

        @Override
        public PromiseManager getManager() {
            return manager;
        }
    }
}
