/*
 * Callback that receives each progress value a promise reports, registered through Promise.then.
 */
package ch.zalvorio.promise;

public interface ProgressCallback<P> {

    public void progress(P p);
}
