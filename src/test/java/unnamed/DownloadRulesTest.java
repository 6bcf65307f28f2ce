/*
 * Plain unit tests, without Robolectric, for PriorityLinkedBlockingQueue, PriorityExecutor and the
 * Md5Util helpers. named() makes runnables that append their name to a shared log, so the order in
 * which they ran can be compared as a list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The rules the game download leans on: the priority queue and executor, the APK name and the player's time texts. */
public class DownloadRulesTest {

	static Runnable named(final List<String> log, final String name) {
		return new Runnable() {
			public void run() {
				log.add(name);
			}
			public String toString() {
				return name;
			}
		};
	}

	@Test
	public void queueTakesHigherPriorityFirstThenInArrivalOrder() throws Exception {
		List<String> log = new ArrayList<String>();
		PriorityLinkedBlockingQueue<Runnable> q = new PriorityLinkedBlockingQueue<Runnable>();
		Runnable plain1 = named(log, "plain1");
		q.offer(plain1);
		q.offer(new PriorityRunnable(Priority.BG_LOW, named(log, "low")));
		q.offer(named(log, "plain2"));
		q.offer(new PriorityRunnable(Priority.UI_TOP, named(log, "top")));
		assertEquals(4, q.size());
		assertTrue(q.remove(plain1));
		List<Runnable> out = new ArrayList<Runnable>();
		q.drainTo(out);
		for (Runnable r : out) r.run();
		// Trace: once plain1 is removed, low, plain2 and top are left. Draining gives top first,
		// then the plain runnable, then BG_LOW, so a plain Runnable ranks between UI_TOP and
		// BG_LOW.
		assertEquals(java.util.Arrays.asList("top", "plain2", "low"), log);
		assertSame(null, q.poll(10, TimeUnit.MILLISECONDS));
	}

	@Test
	public void executorRunsQueuedWorkByPriorityBeyondItsPool() throws Exception {
		final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch hold = new CountDownLatch(1), done = new CountDownLatch(4);
		// The pool has one thread. The first job blocks that thread on hold, so the three later
		// jobs wait in the queue and are taken by priority, not in their submission order bg, a,
		// ui.
		PriorityExecutor executor = new PriorityExecutor(1);
		executor.execute(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
				done.countDown();
			}
		});
		for (String[] job : new String[][]{{"BG_NORMAL", "bg"}, {"DEFAULT", "a"}, {"UI_TOP", "ui"}})
			executor.execute(new PriorityRunnable(Priority.valueOf(job[0]), named(log, job[1]) ) {
				public void run() {
					super.run();
					done.countDown();
				}
			});
		assertTrue(executor.isBusy());
		hold.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(java.util.Arrays.asList("ui", "a", "bg"), log);
	}

	@Test
	public void md5AndTimeTexts() {
		// The expected string is the well-known MD5 test vector for "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.getMD5Str("abc"));
		assertEquals("01:02:05", Md5Util.getTimeFormat(3725000, false));
		assertEquals("00:01:05", Md5Util.getTimeFormat(65000, false));
		// 65999 ms truncates to 65 s. With true, the hour part is dropped when it is zero but kept
		// once it reaches one hour, as 3600000 shows.
		assertEquals("01:05", Md5Util.getTimeFormat(65999, true));
		assertEquals("01:00:00", Md5Util.getTimeFormat(3600000, true));
		assertEquals("-00:15", Md5Util.getTimeFormat_scrolled(-15000));
		assertEquals("+01:30", Md5Util.getTimeFormat_scrolled(90000));
		assertEquals("game1.apk", Md5Util.getFileNameFromUrl("http://cdn.comicsite.example/apk/game1.apk"));
	}
}
