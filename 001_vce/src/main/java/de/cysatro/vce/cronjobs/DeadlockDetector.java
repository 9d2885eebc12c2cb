/*
 * Checks the JVM's ThreadMXBean for deadlocked threads at a fixed rate on one daemon thread, and
 * passes their ThreadInfo, with locked monitors and synchronizers, to the handler. Nothing is
 * checked before start is called, and the first check comes one period after it.
 */
package de.cysatro.vce.cronjobs;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Looks for deadlocked threads at a fixed period and hands them to a DeadlockHandler. */
public class DeadlockDetector {

	private final DeadlockHandler handler;
	private final long period;
	private final TimeUnit unit;
	private final ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "vce-deadlock-detector");
		t.setDaemon(true);
		return t;
	});

	public DeadlockDetector(DeadlockHandler handler, long period, TimeUnit unit) {
		this.handler = handler;
		this.period = period;
		this.unit = unit;
	}

	public void start() {
		scheduler.scheduleAtFixedRate(() -> {
			long[] ids = mbean.findDeadlockedThreads();
			// findDeadlockedThreads answers null when no thread is deadlocked, so the handler
			// hears only of findings.
			if (ids != null) {
				ThreadInfo[] infos = mbean.getThreadInfo(ids, true, true);
				handler.handleDeadlock(infos);
			}
		}, period, period, unit);
	}
}
