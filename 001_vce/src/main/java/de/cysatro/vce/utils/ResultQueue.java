/*
 * First-in, first-out holder of EPResult values; strings are wrapped in EPResult before being
 * queued, and each method recreates the list if the field has been set to null.
 */
package de.cysatro.vce.utils;

import java.util.LinkedList;
import java.util.Queue;

public class ResultQueue {
	Queue<EPResult> resultQueue = new LinkedList<EPResult>();

	public EPResult getQueueTop() {
		if (resultQueue == null) {
			resetQueue();
		}
		// peek leaves the head in place and returns null when the queue is empty.
		return resultQueue.peek();
	}

	public void add2Queue(EPResult res) {
		if (resultQueue == null) {
			resetQueue();
		}
		resultQueue.add(res);
	}

	public void add2Queue(String res) {
		if (resultQueue == null) {
			resetQueue();
		}
		resultQueue.add(new EPResult(res));
	}

	public void resetQueue() {
		resultQueue = new LinkedList<EPResult>();
	}

}
