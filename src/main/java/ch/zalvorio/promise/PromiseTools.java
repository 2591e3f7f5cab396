/*
 * Combines promises into one promise that resolves with all their values in input order, or
 * settles as soon as any input is rejected or excepted. The target comes from the factory's
 * promise method; its start callback scans the inputs once, copying values of already fulfilled
 * ones and registering executor-run callbacks on pending ones. An AtomicInteger counts inputs
 * still outstanding and an AtomicBoolean makes sure one path settles the target, whichever thread
 * gets there first. Progress from inputs is ignored.
 */
package ch.zalvorio.promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PromiseTools {

    @SafeVarargs
    public static <T, C, P> Promise<List<T>, C, P> all(
                PromiseFactory<List<T>, C, P> factory,
                Promise<T, C, P>... promises) {

        // Arrays.asList wraps the array, so a call with no promises gives size zero and resolves
        // at once with an empty list.
        return all(factory, Arrays.asList(promises));
    }

    public static <T, C, P> Promise<List<T>, C, P> all(
            final PromiseFactory<List<T>, C, P> factory,
            final List<Promise<T, C, P>> promises) {

        return factory.promise(new StartCallback<List<T>, C, P>() {

            @Override
            public void start(final Deferred<List<T>, C, P> target) {

                final int size = promises.size();

                // Pre-filled with nulls so set can write any index in any order, where a bare
                // ArrayList would throw; three inputs start as [null, null, null].
                final List<T> result = new ArrayList<T>(Collections.nCopies(size, (T)null));
                // Counts inputs not yet fulfilled; it reaches zero only once every input has given
                // a value.
                final AtomicInteger rem = new AtomicInteger(size);
                // getAndSet checks and claims in one atomic step, so two threads cannot both
                // settle the target.
                final AtomicBoolean done = new AtomicBoolean(false);

                // i is each promise's position, so results keep input order whatever the
                // completion order.
                int i = 0;
                for (final Promise<T, C, P> promise : promises) {

                    switch (promise.state()) {

                        case FULFILLED:

                            result.set(i, promise.value());
                            rem.decrementAndGet();
                            break;

                        case REJECTED:

                            // A rejection found during the scan settles the target immediately,
                            // and the remaining inputs are not examined. done keeps the inputs
                            // already listened to from settling it again.
                            done.set(true);
                            promise.rejectTarget(target);
                            return;

                        case PENDING:

                            // Final copy for the anonymous class, since i keeps changing after
                            // registration.
                            final Integer idx = i;

                            // These callbacks run on the factory's executor, so a pending input
                            // can settle the target from another thread.
                            promise.addCallbacks(new ExecutorPromiseCallbacks<T, C, P>(factory.getExecutor()) {

                                @Override
                                public void onThen(T value) {

                                    result.set(idx, value);
                                    // Decrementing before claiming done means only the call that
                                    // delivers the last value resolves: with two pending inputs,
                                    // the first brings rem from 2 to 1 and does nothing, the
                                    // second brings it to 0 and resolves.
                                    if (rem.decrementAndGet() == 0 && !done.getAndSet(true)) {

                                        target.resolve(result);
                                    }
                                }

                                @Override
                                public void onCapture(C reason) {

                                    // The first rejection wins; any later rejection, exception or
                                    // final value is dropped.
                                    if (!done.getAndSet(true)) {

                                        target.reject(reason);
                                    }
                                }

                                @Override
                                public void onExcept(RuntimeException e) {

                                    if (!done.getAndSet(true)) {

                                        target.except(e);
                                    }
                                }

                                // Reached when one of these handlers throws, for example when
                                // settling the target fails.
                                @Override
                                public void caughtException(RuntimeException e) {

                                    if (!done.getAndSet(true)) {

                                        target.except(e);
                                    }
                                }

                                @Override
                                public void onProgress(P progress) {}
                            });
                            break;
                    }
                    i++;
                }

                // Covers inputs all fulfilled during the scan and the empty list; if a pending
                // input completes during the scan, its callback and this check race, and done lets
                // only one resolve.
                if (rem.get() == 0 && !done.getAndSet(true)) {

                    target.resolve(result);
                }
            }
        });
    }
}
