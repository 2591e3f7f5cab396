package ch.zalvorio.promise;

/**
 * Observes the failure of a promise: capture receives a rejection reason, exception receives a
 * RuntimeException and may turn it into a reason by returning one, or pass it on by throwing.
 */
public interface CatchCallback<C> {

    void capture(C reason);

    C exception(RuntimeException e);
}
