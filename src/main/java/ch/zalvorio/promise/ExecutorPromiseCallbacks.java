/*
 * Adapts promise callbacks to run on an Executor: each queue method wraps the matching on-handler
 * in a ProtectedRunnable and hands it to the executor, so the handler runs on whatever thread the
 * executor chooses rather than on the notifying one. A runtime exception thrown by a handler goes
 * to caughtException on that same executor thread instead of escaping into the executor.
 * Subclasses supply the four handlers and caughtException.
 */
package ch.zalvorio.promise;

import java.util.concurrent.Executor;

public abstract class ExecutorPromiseCallbacks<T, C, P> implements PromiseCallbackTriggers<T, C, P>, PromiseCallbacks<T, C, P> {

    private final Executor executor;

    /**
     * Package-private; the one executor is kept for the object's lifetime and used for every
     * queued callback.
     */
    ExecutorPromiseCallbacks(Executor executor) {

        this.executor = executor;
    }

    private void queue(Runnable runnable) {

        executor.execute(runnable);
    }

    @Override
    public void queueThen(final T value) {

        // The value is captured as a final field of the runnable, so the handler can read it after
        // queueThen has returned.
        queue(new ProtectedRunnable() {

            @Override
            public void protected_run() {

                onThen(value);
            }
        });
    }

    @Override
    public void queueCapture(final C reason) {

        queue(new ProtectedRunnable() {

            @Override
            public void protected_run() {

                onCapture(reason);
            }
        });
    }

    @Override
    public void queueExcept(final RuntimeException reason) {

        queue(new ProtectedRunnable() {

            @Override
            public void protected_run() {

                onExcept(reason);
            }
        });
    }

    @Override
    public void queueProgress(final P progress) {

        queue(new ProtectedRunnable() {

            @Override
            public void protected_run() {

                onProgress(progress);
            }
        });
    }

    /**
     * Runs a callback on the executor and routes any runtime exception it
     * throws to {@link #caughtException(RuntimeException)}.
     */
    abstract class ProtectedRunnable implements Runnable {

        /**
         * Final so subclasses cannot bypass the exception routing; the work itself goes in
         * protected_run.
         */
        @Override
        public final void run() {

            try {

                protected_run();

            } catch (RuntimeException e) {

                // caughtException is not itself guarded, so an exception it throws reaches the
                // executor.
                caughtException(e);
            }
        }

        abstract void protected_run();
    }
}
