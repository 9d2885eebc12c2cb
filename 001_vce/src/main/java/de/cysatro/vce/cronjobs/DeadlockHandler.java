/*
 * Callback contract for reacting to a set of deadlocked threads.
 */
package de.cysatro.vce.cronjobs;

import java.lang.management.ThreadInfo;

public interface DeadlockHandler {
        public void handleDeadlock(final ThreadInfo[] deadlockedThreads);
    }
