/*
 * Reports a deadlock at error level: a line with the thread count, then each non-null ThreadInfo's
 * toString, which shows the thread's state, awaited lock and top stack frames.
 */
package de.cysatro.vce.cronjobs;

import java.lang.management.ThreadInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Logs each deadlocked thread with its stack. */
public class DeadlockConsoleHandler implements DeadlockHandler {

	static final Logger logger = LogManager.getLogger(DeadlockConsoleHandler.class.getName());

	@Override
	public void handleDeadlock(final ThreadInfo[] deadlockedThreads) {
		// A null array logs nothing.
		if (deadlockedThreads == null) {
			return;
		}
		logger.error("Deadlock detected: " + deadlockedThreads.length + " threads");
		for (ThreadInfo info : deadlockedThreads) {
			if (info != null) {
				logger.error(info.toString());
			}
		}
	}
}
