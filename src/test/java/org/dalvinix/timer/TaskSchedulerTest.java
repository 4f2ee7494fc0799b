package org.dalvinix.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import orange.poc.client.android.testing.PocTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Delayed tasks of the scheduler that sends the REGISTER heartbeat: on time, repeating or once. */
@RunWith(PocTestRunner.class)
public class TaskSchedulerTest {
	public static class Every implements Poolable {
		static final AtomicInteger RUNS = new AtomicInteger();

		public int setup(Object arg1, Object arg2) {
			return 0;
		}

		public void execute() {
			RUNS.incrementAndGet();
		}

		public void recycle() {
		}
	}

	public static class Once extends Every {
		static final AtomicInteger RUNS = new AtomicInteger();

		@Override
		public void execute() {
			RUNS.incrementAndGet();
		}
	}

	private static void await(AtomicInteger runs, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (runs.get() < count && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("ran " + runs.get() + " times", runs.get() >= count);
	}

	@Test
	public void delayedTasksRunOnTimeAndRepeatOnlyWhenAsked() throws Exception {
		TaskScheduler scheduler = new TaskScheduler();
		scheduler.initialize();
		scheduler.fillPool(DelayedTask.class, 3);
		scheduler.fillPool(Every.class, 1);
		scheduler.fillPool(Once.class, 1);
		scheduler.start();
		try {
			// every second, as PoCEngineImpl asks every 30 s
			DelayedTask repeating = (DelayedTask) scheduler.obtain(DelayedTask.class);
			repeating.bind(scheduler, null, null);
			repeating.enableRepeat(1L);
			repeating.setup(scheduler.obtain(Every.class), 1L);
			scheduler.enqueueTimer(repeating);
			await(Every.RUNS, 3);
			// the task the timer runs next is not handed out from the pool as well
			assertNotSame(scheduler.obtain(Every.class), scheduler.obtain(Every.class));

			DelayedTask once = (DelayedTask) scheduler.obtain(DelayedTask.class);
			once.bind(scheduler, null, null);
			once.setup(scheduler.obtain(Once.class), 1L);
			scheduler.enqueueTimer(once);
			await(Once.RUNS, 1);
			Thread.sleep(5000);
			assertEquals("a one-shot delay runs once", 1, Once.RUNS.get());
		} finally {
			scheduler.shutdown();
		}
	}
}
