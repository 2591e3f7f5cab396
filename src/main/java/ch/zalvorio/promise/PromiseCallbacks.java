/*
 * Handlers for each outcome and for progress, plus caughtException, which both callback base
 * classes use for runtime exceptions thrown by these handlers.
 */
package ch.zalvorio.promise;

public interface PromiseCallbacks<T, C, P> {

    void onThen(T value);

    void onCapture(C reason);

    void onExcept(RuntimeException reason);

    void onProgress(P progress);

    void caughtException(RuntimeException e);
}
