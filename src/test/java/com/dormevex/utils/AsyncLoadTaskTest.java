/*
 * Checks that cancelling the key of a running task lets the next queued task run, with a pool of
 * only one worker.
 */
package com.dormevex.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoadTaskTest {
	@Test
	public void cancellingARunningTaskStartsAQueuedOne() throws Exception {
		// one worker, as a list row's load waits behind the one running
		AsyncLoadTask tasks = new AsyncLoadTask(RuntimeEnvironment.getApplication(), 1);
		// release keeps the first task blocked until the end, and queuedRan records that the
		// second task ran.
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch queuedRan = new CountDownLatch(1);
		Object running = new Object();
		// The first task holds the only worker while it waits on release; an interrupt is
		// swallowed and ends it with null.
		tasks.postTask(running, new Task() {
			public Object onTask(Object obj) {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		});
		tasks.postTask(new Object(), new Task() {
			public Object onTask(Object obj) {
				queuedRan.countDown();
				return null;
			}
		});
		// release is still closed here, so only the cancel can let the queued task reach the
		// worker within the five seconds.
		tasks.cancel(running);
		assertTrue(queuedRan.await(5, TimeUnit.SECONDS));
		// Opening the latch ends a first task that is still waiting, so its worker thread does not
		// stay blocked after the test.
		release.countDown();
	}

	/**
	 * Gives both tasks an empty onPost, so only onTask matters.
	 */
	private abstract static class Task implements AsyncLoadTask.Callback {
		public void onPost(Object obj, Object result) {
		}
	}
}
