// Stand-in for the platform's thread pools: a daemon thread a task.
package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadPools {
	private static final Set<String> names = ConcurrentHashMap.newKeySet();

	/**
	 * Runs the task under the name on a daemon thread, once per name.
	 */
	public static void executeOnce(String name, Runnable task) {
		if (names.add(name)) {
			Thread thread = new Thread(task, name);
			thread.setDaemon(true);
			thread.start();
		}
	}

}
