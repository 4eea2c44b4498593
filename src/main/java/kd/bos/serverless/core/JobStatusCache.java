/*
 * One static concurrent map, shared by all threads, holds the latest status and message per job
 * id. A later cacheStatus replaces the earlier entry, and nothing removes entries.
 */
package kd.bos.serverless.core;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.serverless.api.StatusEnum;

/**
 * Jobs' statuses in memory, by job id: each with its message.
 */
public class JobStatusCache {
	private static final Map<String, Map.Entry<StatusEnum, String>> statusMap = new ConcurrentHashMap<>();

	public static void cacheStatus(String jobId, StatusEnum status, String message) {

		// A null job id throws NullPointerException, as ConcurrentHashMap takes no null keys.
		statusMap.put(jobId, new SimpleImmutableEntry<>(status, message));
	}

	/**
	 * Returns the job's cached status and message, or null when none is cached.
	 */
	public static Map.Entry<StatusEnum, String> getStatus(String jobId) {

		return statusMap.get(jobId);
	}

}
