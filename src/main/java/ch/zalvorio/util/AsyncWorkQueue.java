package ch.zalvorio.util;

import ch.zalvorio.promise.BaseDeferred;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.PromiseFactory;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.promise.ThenCallback;
import ch.zalvorio.promise.ThenPipe;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * This class processes queued work items by priority with a limited number of items running in parallel
 * @param <P> the priority type
 * @param <T> the work item type
 * @param <R> the result type
 * @param <E> the error type
 * @param <PFP> the promise progress type
 */
public abstract class AsyncWorkQueue <P extends Comparable<P>, T, R, E, PFP> {

	/**
	 * Counts free slots, not running items; it equals concurrencyInitial exactly when no work item
	 * is running.
	 */
	private int concurrencyInitial;
	private int concurrency;
	/**
	 * Slots taken whose item is not yet polled.
	 */
	private int pendingPolls;
	private boolean finished;
	private boolean finishDeferred;
	private R finishDeferredResult;
	private int counter;
	private PromiseFactory<R, E, PFP> factory;
	private PromiseFactory<Void, E, PFP> itemFactory;
	private PriorityQueue<WorkItem> workItems;
	private Deferred<R, E, PFP> deferred;
	private Promise<R, E, PFP> promise;

	/**
	 * Constructs the queue with the given base capacity, concurrency, prio compare function and promise factory to use for the result
	 *
	 * @param capacity the initial size of the queue
	 * @param concurrency the number of work items that may be processed in parallel
	 * @param priorityCompareFn a function allowing to compare the priorities of the work items.<br/>
	 *                          If null, the natural ordering of the priorities is used
	 * @param factory the promise factory to use
	 */
	public AsyncWorkQueue(int capacity, int concurrency, final Comparator<P> priorityCompareFn, PromiseFactory<R, E, PFP> factory) {
		this.concurrencyInitial = concurrency;
		this.concurrency = concurrency;
		this.finished = false;
		this.finishDeferred = false;
		this.finishDeferredResult = null;
		this.counter = 0;
		this.factory = factory;
		// Item promises share the manager and executor of the result factory.
		this.itemFactory = new BaseDeferred.BaseFactory<Void, E, PFP>(factory.getManager(), factory.getExecutor());
		if (priorityCompareFn == null)
			this.workItems = new PriorityQueue<WorkItem>(capacity, null);		// use default comparison on priority
		else
			this.workItems = new PriorityQueue<WorkItem>(capacity, new Comparator<WorkItem>() {
				@Override
				public int compare(AsyncWorkQueue<P, T, R, E, PFP>.WorkItem a, AsyncWorkQueue<P, T, R, E, PFP>.WorkItem b) {
					// Negated because PriorityQueue polls the least element, so the highest
					// priority comes out first; equal priorities fall back to insertion order.
					int ret = - priorityCompareFn.compare(a.priority, b.priority);		// higher prio is better
					if (ret == 0)	// if priorities are equal, earlier index is better
						return a.index < b.index ? -1 : a.index > b.index ? 1 : 0;
					return ret;
				}
			});
		this.deferred = null;
		this.promise = factory.promise(new StartCallback<R, E, PFP>() {
			@Override
			public void start(Deferred<R, E, PFP> deferred) {
				// Until this runs, deferred is null, so finish, abort and progress must not be
				// called before the start callback.
				AsyncWorkQueue.this.deferred = deferred;
				startFunction(AsyncWorkQueue.this, itemFactory);
			}
		}).then(null, new CatchCallback<E>() {
			@Override
			public void capture(E error) {
				abort(error);
			}

			@Override
			public E exception(RuntimeException e) {
				abort(e);
				// Rethrown so the exception still propagates through the returned promise chain.
				throw e;
			}
		});
	}

	/**
	 * Returns the promise that will get resolved/rejected once the work queue has finished
	 *
	 * @return the promise Object
	 */
	public Promise<R, E, PFP> getResultPromise() {
		return this.promise;
	}

	/**
	 * Queues a work item into the queue. Once ready, the work function will be passed the item.
	 * If the queue already is finished, this method will do nothing
	 *
	 * @param priority the priority with which to process item (higher means more priority)
	 * @param item the work item
	 */
	public void queueWork(P priority, T item) {
		if (this.finished)
			return;
		this.workItems.add(new WorkItem(priority, this.counter++, item));
		checkWork();
	}

	/**
	 * Finish the work queue with the given result. If any work is running, this work will be continued, not running work will be aborted and the work queue will end
	 * once the last running work has finished.
	 */
	public void finish(R finishDeferredResult) {
		if (this.finished)
			return;
		this.finished = true;
		this.workItems.clear();
		// No item is running, so nothing will resolve later; resolve now. Otherwise the completion
		// callback of the last running item resolves with the stored result.
		if (this.concurrency == this.concurrencyInitial)	// if all current work has finished, we immediately finish with a resolve
			this.deferred.resolve(finishDeferredResult);
		else {	// else we finish once the last item has finished
			this.finishDeferred = true;
			this.finishDeferredResult = finishDeferredResult;
		}

	}

	public void abort(E error) {
		// A deferred finish is still waiting on running items, so an error replaces the stored
		// result. If the queue is already finished and not deferred, it has already settled and
		// the call is ignored.
		if (this.finishDeferred) {
			this.finishDeferred = false;
			this.deferred.reject(error);
		} else if (!this.finished) {
			this.finished = true;
			this.workItems.clear();
			this.deferred.reject(error);
		}
	}

	public void abort(RuntimeException e) {
		if (this.finishDeferred) {
			this.finishDeferred = false;
			this.deferred.except(e);
		} else if (!this.finished) {
			this.finished = true;
			this.workItems.clear();
			this.deferred.except(e);
		}

	}

	public void progress(PFP value) {
		this.deferred.progress(value);
	}

	private void checkWork() {
		if (this.concurrency > 0 && this.workItems.size() > this.pendingPolls) {
			// The slot is taken synchronously, before the asynchronous poll, so repeated queueWork
			// calls never start more than concurrency items, nor more than there are items.
			this.concurrency--;
			this.pendingPolls++;
			this.factory.resolved(null)
					.then(new ThenPipe<R, Void, E, PFP>() {
						@Override
						public Promise<Void, E, PFP> then(R result, PromiseFactory<Void, E, PFP> factory) {
							// The item is taken when this step runs, not when it was scheduled, so
							// it is the highest priority item at that moment. Finish or abort may
							// have dropped it meanwhile; then the slot is freed without work.
							pendingPolls--;
							WorkItem next = workItems.poll();
							return next == null ? factory.resolved(null) : workFunction(next.item, AsyncWorkQueue.this, factory);
						}
					})
					.then(new ThenCallback<Void>() {
						@Override
						public void then(Void result) {
							// Frees the slot. After finish, only the last running item settles the
							// result; otherwise the freed slot pulls the next item.
							concurrency++;
							if (finished && concurrency == concurrencyInitial) {
								if (finishDeferred) {
									finishDeferred = false;
									deferred.resolve(finishDeferredResult);
								}
							}
							else
								checkWork();
						}
					}, new CatchCallback<E>() {
						@Override
						public void capture(E error) {
							abort(error);
						}

						@Override
						public E exception(RuntimeException e) {
							abort(e);
							throw e;
						}
					});
		} else if (this.concurrency == this.concurrencyInitial && this.workItems.isEmpty()) {
			queueEmptyHook(this, this.itemFactory);
		}
	}

	/**
	 * Hook that gets called once the queue has no more entries and no running work. The derived class may call finish to asynchronously complete the queue
	 */
	protected void queueEmptyHook(AsyncWorkQueue<P,T,R,E,PFP> queue, PromiseFactory<Void, E, PFP> factory) {}

	/**
	 * One time initialization function for derived class
	 */
	protected abstract void startFunction(AsyncWorkQueue<P,T,R,E,PFP> queue, PromiseFactory<Void, E, PFP> factory);

	/**
	 * Function called to process the work item. This is where the actual work must be done
	 *
	 * @param item the work item data
	 * @param queue the work queue object
	 * @param factory the promise factory to use for creating promise Objects
	 */
	protected abstract Promise<Void, E, PFP> workFunction(T item, AsyncWorkQueue<P,T,R,E,PFP> queue, PromiseFactory<Void, E, PFP> factory);


	/**
	 * This class encapsulates a work item on the work queue
	 */
	private class WorkItem implements Comparable<WorkItem> {
		private P priority;
		private int index;
		private T item;

		WorkItem(P priority, int index, T item) {
			this.priority = priority;
			this.index = index;
			this.item = item;
		}

		@Override
		public int compareTo(WorkItem other) {
			int ret = - this.priority.compareTo(other.priority);
			if (ret == 0)
				return this.index < other.index ? -1 : this.index > other.index ? 1 : 0;
			return ret;
		}
	}

}
