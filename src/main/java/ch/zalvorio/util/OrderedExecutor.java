package ch.zalvorio.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrderedExecutor implements Executor {

	private final AtomicBoolean running = new AtomicBoolean(false);
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final Executor backend;

	public OrderedExecutor(Executor backend) {
		this.backend = backend;
	}

	public void execute(final Runnable onqueue) {
		boolean wasrunning;
		synchronized(queue) {
			queue.offer(onqueue);

			// The flag is set under the queue lock, so a drainer that found the queue empty cannot
			// clear it after this task was offered. Only the caller that turned it on starts a
			// drainer.
			wasrunning = running.getAndSet(true);
		}
		if (!wasrunning)
			backend.execute(new Runnable() {
				@Override
				public void run() {
					while (true) {
						Runnable task;
						synchronized(queue) {
							task = queue.poll();
							if (task == null) {
								running.set(false);
								return;
							}
						}
						// Runs outside the lock, so execute is never blocked by a running task.
						// Tasks still run one at a time in submission order. A task that throws
						// ends this run; a new one takes over the tasks behind it.
						try {
							task.run();
						} catch (RuntimeException | Error e) {
							backend.execute(this);
							throw e;
						}
					}
				}
			});

	}

}
