package ch.zalvorio.promise;

/**
 * Maps progress messages of type P to type PO for a derived promise.
 */
public interface ProgressTransform<P, PO> {

    /**
     * @param p The progress message
     *
     * @return the progress message for the output {@code Promise}.
     */
    PO progress(P p);
}
