/*
 * Contract for scheduling one-shot or repeating callbacks, identified by tokens, and cancelling
 * one or all of them.
 */
package ch.zalvorio.android.util;

public interface TimeoutManager {

    void removeAllTimeouts();

    void removeTimeout(Object timeout);

    Object addTimeout(long timeoutMs, boolean persist, Runnable callback);

    boolean addTimeout(long timeoutMs, boolean persist, Object token, Runnable callback);
}
