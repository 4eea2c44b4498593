/*
 * Checks what HWServerlessContainer sends to a CciServer on localhost: the created pod's names,
 * image, environment and CPU and memory limits. It also covers refused starts and deletes, and the
 * background watch that caches a failed pod as ERROR and deletes it. startService points the
 * config property at the server's port before creating the one container all tests share.
 */
package kd.bos.serverless.hw;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cci.CciServer;
import kd.bos.exception.KDException;
import kd.bos.serverless.api.StatusEnum;
import kd.bos.serverless.container.ServerlessContainer;
import kd.bos.serverless.core.JobStatusCache;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// jobIdList and the cache are static: each test has its own job ids.
class HWServerlessContainerTest {
	private static CciServer cci;
	private static ServerlessContainer container;

	@BeforeAll
	static void startService() throws Exception {
		cci = new CciServer();
		System.setProperty("serverless.hw.config", "{\"cciEndpoint\":\"localhost:" + cci.getPort()
				+ "/\",\"cciNameSpace\":\"test\",\"accessKeyId\":\"ak\",\"secretAccessKey\":\"sk\"}");
		container = new HWServerlessContainer();
	}

	/**
	 * The named pod's first container as the server kept it; a missing pod throws
	 * NullPointerException.
	 */
	private static JSONObject podContainer(String podName) {
		return cci.getPod(podName).getJSONObject("spec").getJSONArray("containers").getJSONObject(0);
	}

	@Test
	void startCreatesPodWithNamesImageAndEnv() {
		Map<String, String> env = new HashMap<>();
		env.put("TASK", "report");
		container.start("img:1", "Start_Job", 1, 4096, env);

		// Start_Job gives pod-start-job and container-start-job: the id is lowercased, with
		// underscores turned to hyphens.
		JSONObject created = podContainer("pod-start-job");
		assertEquals("container-start-job", created.getString("name"));
		assertEquals("img:1", created.getString("image"));
		Map<String, String> sent = new HashMap<>();
		for (Object entry : created.getJSONArray("env")) {
			sent.put(((JSONObject) entry).getString("name"), ((JSONObject) entry).getString("value"));
		}
		assertEquals("report", sent.get("TASK"));
		assertEquals("Start_Job", sent.get("serverless.jobid"));
		// Only two: the caller's TASK plus serverless.jobid, which the container adds holding the
		// id.
		assertEquals(2, sent.size());
	}

	/**
	 * Each request is sent adjusted: 0.5 CPU with 512 rises to 1024Mi, which is 2048Mi per core,
	 * and 5000 with 1 CPU falls to 4096Mi.
	 */
	@Test
	void cpuAndMemoryAreBoundedPerCore() {
		container.start("img:1", "Mem_Min", 0.5, 512, new HashMap<>());
		container.start("img:1", "Mem_Round", 1, 5000, new HashMap<>());
		container.start("img:1", "Mem_Max", 1.5, 20000, new HashMap<>());
		container.start("img:1", "Mem_Part", 0.75, 512, new HashMap<>());

		assertEquals("0.5 1024Mi", limits("pod-mem-min"));
		assertEquals("1.0 4096Mi", limits("pod-mem-round"));
		// 20000 with 1.5 CPU keeps its memory, as 20480Mi, and the CPU rises to 2.5.
		assertEquals("2.5 20480Mi", limits("pod-mem-max"));
		// Rounding keeps the per-core minimum of 1536.
		assertEquals("0.75 2048Mi", limits("pod-mem-part"));
	}

	private static String limits(String podName) {
		JSONObject limits = podContainer(podName).getJSONObject("resources").getJSONObject("limits");
		return limits.getString("cpu") + " " + limits.getString("memory");
	}

	@Test
	void refusedStartThrowsAndIsNotWatched() throws Exception {
		// Dup_Job and dup-job both give pod-dup-job, so CciServer answers the second create with
		// 409 and start throws.
		container.start("img:1", "Dup_Job", 1, 2048, new HashMap<>());

		// Another id with the same pod name.
		assertThrows(KDException.class, () -> container.start("img:1", "dup-job", 1, 2048, new HashMap<>()));
		// get(null) below reads the private static list of watched job ids.
		Field field = HWServerlessContainer.class.getDeclaredField("jobIdList");
		field.setAccessible(true);
		List<?> watched = (List<?>) field.get(null);
		assertTrue(watched.contains("Dup_Job"));
		assertFalse(watched.contains("dup-job"));
	}

	@Test
	void deleteRemovesPodAndRefusedDeleteThrows() {
		container.start("img:1", "Delete_Job", 1, 2048, new HashMap<>());
		// As the host does, the status is cached before the container is deleted.
		JobStatusCache.cacheStatus("Delete_Job", StatusEnum.ERROR, "stopped");

		container.delete("Delete_Job");
		assertNull(cci.getPod("pod-delete-job"));
		// The pod is gone, so CciServer answers 404 and the second delete throws.
		assertThrows(KDException.class, () -> container.delete("Delete_Job"));
	}

	@Test
	void watchCachesFailedPodsLogAndDeletesIt() {
		container.start("img:1", "Running_Job", 1, 2048, new HashMap<>());
		container.start("img:1", "No_Log_Job", 1, 2048, new HashMap<>());
		container.start("img:1", "Failed_Job", 1, 2048, new HashMap<>());
		cci.fail("pod-failed-job", "OutOfMemoryError");
		// A log that can't be read still ends the job.
		cci.fail("pod-no-log-job", null);

		// The wait runs on another thread and is cut off after 30 seconds, so a watch that never
		// acts fails the test instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			while (cci.getPod("pod-failed-job") != null || cci.getPod("pod-no-log-job") != null) {
				Thread.sleep(200);
			}
		});
		Map.Entry<StatusEnum, String> status = JobStatusCache.getStatus("Failed_Job");
		assertEquals(StatusEnum.ERROR, status.getKey());
		assertTrue(status.getValue().endsWith("OutOfMemoryError"));
		assertEquals(StatusEnum.ERROR, JobStatusCache.getStatus("No_Log_Job").getKey());
		// A Running pod is left in place and gets no status.
		assertNotNull(cci.getPod("pod-running-job"));
		assertNull(JobStatusCache.getStatus("Running_Job"));
	}

}
