/*
 * Wraps a ThreadPoolExecutor whose work queue is a PriorityLinkedBlockingQueue, so tasks waiting
 * for a thread are held in that queue. Its threads are named from a shared, increasing counter.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityExecutor implements Executor {

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "PriorityExecutor #" + mCount.getAndIncrement());
		}
	};

	private final BlockingQueue<Runnable> workQueue = new PriorityLinkedBlockingQueue<>();
	
	private final ThreadPoolExecutor threadPool;

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAX_POOL_SIZE = 256;
	private static final int KEEP_ALIVE_SECONDS = 1;

	/**
	 * poolSize becomes the core thread count; threads above it time out after KEEP_ALIVE_SECONDS
	 * of idleness.
	 */
	public PriorityExecutor(int poolSize) {
		threadPool = new ThreadPoolExecutor(poolSize, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue, THREAD_FACTORY);
	}

	public PriorityExecutor() {
		this(CORE_POOL_SIZE);
	}

	public int getPoolSize() {
		return threadPool.getCorePoolSize();
	}

	/**
	 * Zero or negative sizes are ignored and leave the current core size as it is.
	 */
	public void setPoolSize(int poolSize) {
		if (poolSize > 0) {
			threadPool.setCorePoolSize(poolSize);
		}
	}

	/**
	 * Busy means running tasks have reached the core size, for example 3 active threads on a pool
	 * of 3.
	 */
	public boolean isBusy() {
		return threadPool.getActiveCount() >= threadPool.getCorePoolSize();
	}

	@Override
	public void execute(Runnable command) {
		threadPool.execute(command);
	}
}
