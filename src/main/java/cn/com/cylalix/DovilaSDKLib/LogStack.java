/*
 * Keeps the latest 20 messages in a shared queue, guarded by the queue's own lock.
 */
package cn.com.cylalix.DovilaSDKLib;

import java.util.LinkedList;
import java.util.Queue;

public class LogStack {
	private static Queue messages = new LinkedList();

	public LogStack() {
	}

	public static String dumpMessages() {
		StringBuffer buffer = new StringBuffer();
		synchronized (messages) {
			// Draining empties the queue, so a second dump straight after returns just "stack:".
			while (!messages.isEmpty()) {
				buffer.append((String) messages.poll());
				buffer.append(" ");
			}
		}
		return "stack:" + buffer.toString();
	}

	public static void pushMessage(String in) {
		synchronized (messages) {
			messages.add(in);
			if (messages.size() > 20)
				messages.poll();
		}
	}
}
