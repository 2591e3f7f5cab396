/*
 * Argument-less callback registered through Promise.done to run when a promise is fulfilled.
 */
package ch.zalvorio.promise;

public interface DoneCallback {

    public void done();
}
