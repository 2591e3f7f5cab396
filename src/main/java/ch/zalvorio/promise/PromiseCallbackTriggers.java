/*
 * Entry points for delivering a value, reason, exception or progress to callbacks registered
 * through Promise.addCallbacks.
 */
package ch.zalvorio.promise;

public interface PromiseCallbackTriggers<T, C, P> {

    void queueThen(T value);

    void queueCapture(C reason);

    void queueExcept(RuntimeException reason);

    void queueProgress(P progress);
}
