/*
 * Tests AndroidPromise on Robolectric's main looper. Handlers are posted rather than run inline,
 * so each test calls idle to run them and then reads the shared log. The tests cover handler
 * order, pass-through of outcomes, keeping thrown exceptions apart from rejection reasons, pipes
 * with progress, settling only once and PromiseTools.all. The same promises also drive an
 * AsyncWorkQueue subclass that records items and leaves them pending until the test settles them,
 * and an OrderedExecutor whose backend is a plain queue.
 */
package ch.zalvorio.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.util.AsyncWorkQueue;
import ch.zalvorio.util.OrderedExecutor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The promise engine as the library uses it: AndroidPromise on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PromiseEngineTest {

    /**
     * JUnit makes a new instance for each test, so the log starts empty every time.
     */
    private final List<String> log = new ArrayList<>();

    private static void idle() {
        // Runs every task posted to the main looper, including handlers posted by handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ThenCallback<Object> logThen(final String name) {
        return new ThenCallback<Object>() {
            @Override
            public void then(Object t) {
                // Records entries as name:value, for example "a:7".
                log.add(name + ":" + t);
            }
        };
    }

    private CatchCallback<String> logCatch(final String name) {
        return new CatchCallback<String>() {
            @Override
            public void capture(String reason) {
                log.add(name + " reason:" + reason);
            }

            @Override
            public String exception(RuntimeException e) {
                log.add(name + " exception:" + e.getMessage());
                // Rethrows after logging, so a downstream catch still sees an exception rather
                // than a reason.
                throw e;
            }
        };
    }

    @Test
    public void handlersRunAfterResolveInRegistrationOrder() {
        // A null start callback leaves the deferred pending until the test settles it.
        Deferred<Object, String, Integer> d = new AndroidPromise<>(null);
        d.then(logThen("a"));
        // c gets b's input again, since a ThenCallback passes its value on unchanged.
        d.then(logThen("b")).then(logThen("c"));
        d.resolve(7);
        assertTrue("no handler runs inside resolve", log.isEmpty());
        idle();
        assertEquals(Arrays.asList("a:7", "b:7", "c:7"), log);
        // A handler added after settling still runs, but only on the next idle.
        d.then(logThen("late"));
        idle();
        assertEquals("late:7", log.get(3));
    }

    @Test
    public void outcomesPassThroughHandlersThatDoNotTakeThem() {
        // A rejection skips both then handlers and reaches the catch added later.
        Promise<Object, String, Integer> rejected = AndroidPromise.<Object, String, Integer>rejected("no")
                .then(logThen("skipped"))
                .then(new ThenTransform<Object, Object>() {
                    @Override
                    public Object then(Object value) {
                        return "skipped too";
                    }
                });
        Promise<Object, String, Integer> mapped = AndroidPromise.<Object, String, Integer>resolved(2)
                .then(new IdentityCatchTransform<String>())
                .then(new ThenTransform<Object, Object>() {
                    @Override
                    public Object then(Object value) {
                        return (Integer) value * 10;
                    }
                });
        idle();
        assertEquals(Promise.State.REJECTED, rejected.state());
        rejected.then(null, logCatch("r"));
        idle();
        assertEquals(Arrays.asList("r reason:no"), log);
        assertEquals(20, mapped.value());
    }

    @Test
    public void exceptionsStayApartFromReasonsUntilACatchTurnsThem() {
        final RuntimeException boom = new IllegalArgumentException("boom");
        Promise<Object, String, Integer> thrown = AndroidPromise.<Object, String, Integer>resolved(1)
                .then(new ThenCallback<Object>() {
                    @Override
                    public void then(Object t) {
                        // A throw inside a handler settles the next promise with an exception, not
                        // a reason.
                        throw boom;
                    }
                });
        Promise<Object, String, Integer> turned = thrown.then(null, new DefaultCatchCallback<String>() {
            @Override
            public void capture(String reason) {
            }

            @Override
            public String exception(RuntimeException e) {
                // The exception branch returns a string, which becomes the reason "turned boom".
                return "turned " + e.getMessage();
            }
        });
        // On an excepted promise only exception() runs, and its result becomes the reason.
        Promise<Object, String, Integer> transformed = AndroidPromise.<Object, String, Integer>excepted(boom)
                .then(new CatchTransform<String, String>() {
                    @Override
                    public String capture(String c) {
                        return "capture";
                    }

                    @Override
                    public String exception(RuntimeException e) {
                        return "from exception";
                    }
                });
        idle();
        thrown.then(null, logCatch("thrown"));
        turned.then(null, logCatch("turned"));
        transformed.then(null, logCatch("transformed"));
        idle();
        assertEquals(Arrays.asList("thrown exception:boom", "turned reason:turned boom",
                "transformed reason:from exception"), log);

        Deferred<Object, String, Integer> target = new AndroidPromise<>(null);
        // rejectTarget forwards the stored exception as an exception.
        thrown.rejectTarget(target);
        target.then(null, logCatch("target"));
        idle();
        assertEquals("target exception:boom", log.get(3));
    }

    @Test
    public void pipeResultFollowsThePipedPromiseWithItsProgress() {
        final Deferred<Object, String, Integer> inner = new AndroidPromise<>(null);
        final List<Integer> progress = new ArrayList<>();
        Promise<Object, String, Integer> piped = AndroidPromise.<Object, String, Integer>resolved("x")
                .then(new ThenPipe<Object, Object, String, Integer>() {
                    @Override
                    public Promise<Object, String, Integer> then(Object value, PromiseFactory<Object, String, Integer> f) {
                        // The piped promise follows inner, including its progress, instead of
                        // taking inner itself as a value.
                        return inner;
                    }
                });
        piped.then(logThen("piped"), null, new ProgressCallback<Integer>() {
            @Override
            public void progress(Integer p) {
                progress.add(p);
            }
        });
        idle();
        assertFalse(piped.isSettled());
        inner.progress(50);
        idle();
        assertEquals(Arrays.asList(50), progress);
        inner.resolve("done");
        idle();
        assertEquals(Arrays.asList("piped:done"), log);

        Promise<Object, String, Integer> recovered = AndroidPromise.<Object, String, Integer>rejected("bad")
                .then(new DefaultCatchPipe<String, Object, String, Integer>() {
                    @Override
                    public Promise<Object, String, Integer> capture(String c, PromiseFactory<Object, String, Integer> f) {
                        // The pipe recovers the rejection with a resolved promise from the given
                        // factory.
                        return f.resolved("recovered from " + c);
                    }
                });
        idle();
        assertEquals("recovered from bad", recovered.value());
    }

    @Test
    public void aDeferredSettlesOnce() {
        Deferred<Object, String, Integer> d = new AndroidPromise<>(null);
        try {
            // value() on a pending promise throws instead of returning null.
            d.value();
            fail("value of a pending promise");
        } catch (IllegalStateException expected) {
        }
        d.reject("first");
        // Once settled, every further settle, progress, addCallbacks or value call throws; value
        // throws here because the outcome is a rejection.
        for (Runnable second : Arrays.<Runnable>asList(
                () -> d.resolve(1), () -> d.reject("again"), () -> d.except(new RuntimeException()),
                () -> d.progress(1), () -> d.addCallbacks(null), () -> d.value())) {
            try {
                second.run();
                fail("a settled promise took a second outcome");
            } catch (IllegalStateException expected) {
            }
        }
        Promise<Object, String, Integer> started = new AndroidPromise<>(new StartCallback<Object, String, Integer>() {
            @Override
            public void start(Deferred<Object, String, Integer> deferred) {
                // A throw in the start callback becomes the promise's exception.
                throw new IllegalStateException("start failed");
            }
        });
        started.then(null, logCatch("start"));
        idle();
        assertEquals(Arrays.asList("start exception:start failed"), log);
    }

    @Test
    public void allCollectsValuesInOrderAndStopsAtTheFirstFailure() {
        // The factory reuses a resolved promise's manager, so its promises post to the same main
        // looper.
        PromiseFactory<List<Object>, String, Integer> factory = new BaseDeferred.BaseFactory<>(
                AndroidPromise.resolved(null).getManager(), null);
        Deferred<Object, String, Integer> later = new AndroidPromise<>(null);
        // Values keep argument order, so "a" comes first even though it settles after "b".
        Promise<List<Object>, String, Integer> all = PromiseTools.all(factory,
                later, AndroidPromise.<Object, String, Integer>resolved("b"));
        later.resolve("a");
        idle();
        assertEquals(Arrays.asList("a", "b"), all.value());

        Deferred<Object, String, Integer> failing = new AndroidPromise<>(null);
        // The first promise never settles, yet the rejection of the second still settles all.
        Promise<List<Object>, String, Integer> failed = PromiseTools.all(factory,
                new AndroidPromise<Object, String, Integer>(null), failing);
        failing.reject("lost");
        idle();
        failed.then(null, logCatch("all"));
        idle();
        assertEquals(Arrays.asList("all reason:lost"), log);
    }

    /** Runs each item by resolving its promise, finishing with the number of items run. */
    private static class CountingQueue extends AsyncWorkQueue<Integer, String, Integer, String, Void> {
        /**
         * Items in the order they were started.
         */
        final List<String> done = new ArrayList<>();
        /**
         * One pending deferred per started item, settled by the test by position.
         */
        final List<Deferred<Void, String, Void>> running = new ArrayList<>();

        CountingQueue(PromiseFactory<Integer, String, Void> factory, int concurrency) {
            super(4, concurrency, null, factory);
        }

        @Override
        protected void startFunction(AsyncWorkQueue<Integer, String, Integer, String, Void> queue, PromiseFactory<Void, String, Void> factory) {
        }

        @Override
        protected Promise<Void, String, Void> workFunction(String item, AsyncWorkQueue<Integer, String, Integer, String, Void> queue, PromiseFactory<Void, String, Void> factory) {
            // Each item stays running until the test settles its deferred.
            done.add(item);
            Deferred<Void, String, Void> d = new AndroidPromise<>(null);
            running.add(d);
            return d;
        }

        @Override
        protected void queueEmptyHook(AsyncWorkQueue<Integer, String, Integer, String, Void> queue, PromiseFactory<Void, String, Void> factory) {
            // Finishes with the count of items started so far, and only once at least one has
            // started.
            if (!done.isEmpty()) {
                finish(done.size());
            }
        }
    }

    @Test
    public void workQueueRunsByPriorityOneAtATimeThenFinishesOrAborts() {
        PromiseFactory<Integer, String, Void> factory = new BaseDeferred.BaseFactory<>(
                AndroidPromise.resolved(null).getManager(), null);
        CountingQueue queue = new CountingQueue(factory, 1);
        queue.queueWork(1, "low");
        // Priority 5 starts before priority 1, even though it was queued later, and with one slot
        // "low" waits.
        queue.queueWork(5, "high");
        idle();
        assertEquals(Arrays.asList("high"), queue.done);
        queue.running.get(0).resolve();
        idle();
        assertEquals(Arrays.asList("high", "low"), queue.done);
        queue.running.get(1).resolve();
        idle();
        assertEquals(Integer.valueOf(2), queue.getResultPromise().value());

        CountingQueue parallel = new CountingQueue(factory, 2);
        parallel.queueWork(1, "a");
        parallel.queueWork(1, "b");
        parallel.queueWork(1, "c");
        idle();
        parallel.running.get(0).resolve();
        parallel.running.get(1).resolve();
        idle();
        // Freeing two slots at once starts "c" only once.
        assertEquals("two slots freed at once start the one item left once", Arrays.asList("a", "b", "c"), parallel.done);
        parallel.running.get(2).resolve();
        idle();
        assertEquals(Integer.valueOf(3), parallel.getResultPromise().value());

        CountingQueue aborted = new CountingQueue(factory, 1);
        aborted.queueWork(1, "fails");
        idle();
        // A rejected item rejects the queue's result with the same reason.
        aborted.running.get(0).reject("item failed");
        idle();
        aborted.getResultPromise().then(null, logCatch("queue"));
        idle();
        assertEquals(Arrays.asList("queue reason:item failed"), log);
        assertSame(Promise.State.REJECTED, aborted.getResultPromise().state());
    }

    @Test
    public void finishOrAbortInTheTurnOfQueueWorkSettleWithTheirOwnOutcome() {
        PromiseFactory<Integer, String, Void> factory = new BaseDeferred.BaseFactory<>(
                AndroidPromise.resolved(null).getManager(), null);
        CountingQueue finished = new CountingQueue(factory, 1);
        finished.queueWork(4, "kiwi");
        // finish in the same turn as queueWork settles the result with 0, not with the hook's
        // count.
        finished.finish(0);
        idle();
        assertEquals(Integer.valueOf(0), finished.getResultPromise().value());

        CountingQueue aborted = new CountingQueue(factory, 1);
        aborted.queueWork(4, "kiwi");
        // abort in the same turn rejects the result with its own reason.
        aborted.abort("closed");
        idle();
        aborted.getResultPromise().then(null, logCatch("queue"));
        idle();
        assertEquals(Arrays.asList("queue reason:closed"), log);
    }

    @Test
    public void aTaskThatThrowsLeavesTheOrderedExecutorRunning() {
        final ArrayDeque<Runnable> posted = new ArrayDeque<>();
        // The backend only stores tasks in posted, so the test decides when each runs.
        OrderedExecutor executor = new OrderedExecutor(posted::add);
        executor.execute(() -> {
            throw new IllegalStateException("task failed");
        });
        executor.execute(() -> log.add("second"));
        try {
            // The task's exception reaches whoever runs the posted runnable.
            posted.poll().run();
            fail("the task's exception reaches the backend");
        } catch (IllegalStateException expected) {
        }
        // The executor still takes and runs tasks in order after the failed one.
        executor.execute(() -> log.add("third"));
        while (!posted.isEmpty()) {
            posted.poll().run();
        }
        assertEquals(Arrays.asList("second", "third"), log);
    }
}
