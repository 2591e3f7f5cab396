/*
 * Binds the BaseDeferred promise machinery to Android threads. One static PromiseManager gives
 * each calling thread its own executor, and that executor runs callbacks by posting them through a
 * Handler to the thread's looper. The static factories build promises that are already resolved,
 * rejected, or failed with an exception. They use protected constructors whose Void first argument
 * they pass as null. The public constructor instead takes a start callback and passes a null
 * executor.
 */
package ch.zalvorio.android.promise;

import android.os.Handler;

import ch.zalvorio.promise.BaseDeferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.PromiseManager;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.util.OrderedExecutor;

import java.util.concurrent.Executor;

public class AndroidPromise<T, C, P> extends BaseDeferred<T, C, P> {
    /**
     * Built lazily on the first get() from a thread. The no-argument Handler created there binds
     * to that thread's looper, so a thread without a looper fails at this point.
     */
    private static ThreadLocal<Executor> localExecutor = new ThreadLocal<Executor>() {
        @Override
        protected Executor initialValue() {
            // each thread gets its own ordered executor posting to a handler bound to that thread's looper
            final Handler handler = new Handler();
            return new OrderedExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            });
        }
    };

    /**
     * Shared by every AndroidPromise, so each promise's callbacks run on the executor of whichever
     * thread asks for it.
     */
    private static PromiseManager promiseManagerInstance = new PromiseManager() {

        @Override
        public Executor getLocalExecutor() {
            return localExecutor.get();
        }
    };

    public static <T, C, P> Promise<T, C, P> resolved(T value) {
        return new AndroidPromise<>(null, value);
    }

    /**
     * Uses the three-argument constructor with a null exception, so the promise settles as
     * rejected with the given value.
     */
    public static <T, C, P> Promise<T, C, P> rejected(C value) {
        return new AndroidPromise<>(null, value, null);
    }

    /**
     * Passes a null reject value and the exception, so the promise fails through the exception
     * path rather than a rejection value.
     */
    public static <T, C, P> Promise<T, C, P> excepted(RuntimeException ex) {
        return new AndroidPromise<>(null, null, ex);
    }

    /**
     * This constructor is for resolved AndroidPromises
     */
    protected AndroidPromise(Void self, T result) {
        super(promiseManagerInstance, self, result);
    }

    /**
     * This constructor is for rejected AndroidPromises
     */
    protected AndroidPromise(Void self, C rejectValue, RuntimeException ex) {
        super(promiseManagerInstance, self, rejectValue, ex);
    }

    public AndroidPromise(StartCallback<T, C, P> start) {
        // The cast selects the BaseDeferred overload that takes an Executor.
        super(promiseManagerInstance, (Executor) null, start);
    }
}
