/*
 * Delivers each outcome by calling the matching handler directly on the caller's thread, passing
 * any runtime exception it throws to caughtException. Unlike the executor variant, the handler has
 * finished before the queue method returns.
 */
package ch.zalvorio.promise;

public abstract class SynchronousPromiseCallbacks<T, C, P> implements PromiseCallbackTriggers<T, C, P>, PromiseCallbacks<T, C, P> {

    @Override
    public void queueThen(T value) {

        try {

            onThen(value);

        } catch (RuntimeException e) {

            // An exception thrown by caughtException itself propagates to the caller of queueThen.
            caughtException(e);
        }
    }

    @Override
    public void queueCapture(C reason) {

        try {

            onCapture(reason);

        } catch (RuntimeException e) {

            caughtException(e);
        }
    }

    @Override
    public void queueExcept(RuntimeException reason) {

        try {

            onExcept(reason);

        } catch (RuntimeException e) {

            caughtException(e);
        }
    }

    @Override
    public void queueProgress(P progress) {

        try {

            onProgress(progress);

        } catch (RuntimeException e) {

            caughtException(e);
        }
    }
}
