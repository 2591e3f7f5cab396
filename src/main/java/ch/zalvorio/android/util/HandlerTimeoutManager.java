package ch.zalvorio.android.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

public class HandlerTimeoutManager implements TimeoutManager {

    private final Handler mHandler;
    /**
     * Holds only tokens whose post is still pending. Removing a token from the set cancels any
     * further periodic run.
     */
    private final Set<Object> mTokens = new HashSet<Object>();

    /**
     * Creates a new instance
     * @param handler handler the timeouts are posted to
     */
    public HandlerTimeoutManager(Handler handler) {
        super();

        mHandler = handler;
    }

    /**
     * Remove all timeouts
     */
    @Override
    public void removeAllTimeouts() {
        // Iterates over a copy because removeTimeout changes mTokens, and removing from the set
        // being iterated would throw ConcurrentModificationException.
        for (Object o : mTokens.toArray()) {
            removeTimeout(o);
        }
    }

    /**
     * Remove a specific timeout
     * @param token token previously returned by addTimeout
     */
    @Override
    public void removeTimeout(Object token) {
        // Unknown tokens are ignored. Null is never added, so a null token cannot reach
        // removeCallbacksAndMessages, where null would clear every callback on the handler.
        if (mTokens.contains(token)) {
            mHandler.removeCallbacksAndMessages(token);
            mTokens.remove(token);
        }
    }

    /**
     * Add a timeout
     * @param timeoutMs timeout in milliseconds after which the runnable is run
     * @param callback (For periodic timeouts, timeout callback is run every timeoutMs)
     * @return token that can be used to remove the timeout or null
     */
    @Override
    public Object addTimeout(long timeoutMs, boolean periodic, Runnable callback) {
        // A fresh object makes the token unique. Null is returned when the timeout was rejected.
        final Object token = new Object();
        if (addTimeout(timeoutMs, periodic, token, callback)) {
            return token;
        }
        return null;
    }

    /**
     * Add a timeout with an externally provided token.
     */
    @Override
    public boolean addTimeout(final long timeoutMs, final boolean periodic, final Object token, final Runnable callback) {
        if (timeoutMs < 0) {
            return false;
        }
        if (timeoutMs == 0 && periodic) {
            //will result in an infinite loop
            return false;
        }
        if (token == null) {
            return false;
        }
        // A token may have only one pending timeout, so removing it always cancels exactly that
        // timeout.
        if (mTokens.contains(token)) {
            return false;
        }
        // The scheduled time lives in an array so the anonymous runnable can advance it between
        // runs.
        final long[] at = new long[] { SystemClock.uptimeMillis() + timeoutMs };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.run();
                if (!mTokens.contains(token)) {
                    // timeout was removed during callback
                    return;
                }
                boolean clean = true;
                if (periodic) {
                    // Advances from the previous scheduled time, not from when the callback ended,
                    // so periods do not drift. If a run is late, it is clamped to now. Example:
                    // period 100, due 1100, now 1250 gives 1250. Missed periods are not caught up.
                    at[0] += timeoutMs;
                    final long now = SystemClock.uptimeMillis();
                    if (at[0] < now) {
                        at[0] = now;
                    }
                    // postAtTime returns false when the looper is exiting. The token is then
                    // dropped because nothing is pending.
                    clean = !mHandler.postAtTime(this, token, at[0]);
                }
                if (clean) {
                    mTokens.remove(token);
                }
            }
        };
        // Posts first and records the token only on success. If recording fails, the post is
        // undone so no untracked callback remains.
        if (mHandler.postAtTime(runnable, token, at[0])) {
            if (mTokens.add(token)) {
                return true;
            } else {
                mHandler.removeCallbacksAndMessages(token);
            }
        }
        return false;
    }

}
