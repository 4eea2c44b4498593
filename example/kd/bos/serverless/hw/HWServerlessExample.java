/*
 * Runs two jobs through HWServerlessContainer against the in-memory CciServer and prints the pods
 * sent. It then crashes one job's pod and waits for the background watch to cache a status and
 * remove the pod. Last, it deletes the other job twice to show that the second delete is refused.
 * The config property names the server's port and is set before the container is created.
 */
package kd.bos.serverless.hw;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cci.CciServer;
import kd.bos.exception.KDException;
import kd.bos.serverless.container.ServerlessContainer;
import kd.bos.serverless.core.JobStatusCache;

/**
 * Does the host's part: sets the settings, creates the container and runs its jobs against the
 * cloud service stand-in.
 */
public class HWServerlessExample {

	public static void main(String[] args) throws Exception {
		CciServer cci = new CciServer();
		System.setProperty("serverless.hw.config", "{\"cciEndpoint\":\"localhost:" + cci.getPort()
				+ "/\",\"cciNameSpace\":\"jobs\",\"accessKeyId\":\"example-ak\",\"secretAccessKey\":\"example-sk\"}");
		ServerlessContainer container = new HWServerlessContainer();

		Map<String, String> envA = new HashMap<>();
		envA.put("TASK", "report");
		container.start("registry.local/jobs/report:1.0", "Job_A", 0.5, 512, envA);
		container.start("registry.local/jobs/import:1.0", "Job_B", 1.5, 20000, new HashMap<>());
		// Pod names follow from the job ids as the tests check, so Job_A becomes pod-job-a.
		for (String podName : new String[] { "pod-job-a", "pod-job-b" }) {
			JSONObject spec = cci.getPod(podName).getJSONObject("spec");
			System.out.println(podName + " spec: " + spec);
		}

		cci.fail("pod-job-b", "OutOfMemoryError in import");
		System.out.println("pod-job-b failed; waiting for the poller");
		// Waits until the watch has both cached Job_B's status and removed its pod.
		while (JobStatusCache.getStatus("Job_B") == null || cci.getPod("pod-job-b") != null) {
			Thread.sleep(500);
		}
		System.out.println("Job_B status: " + JobStatusCache.getStatus("Job_B"));
		System.out.println("pod-job-b gone: " + (cci.getPod("pod-job-b") == null));

		container.delete("Job_A");
		System.out.println("pod-job-a gone: " + (cci.getPod("pod-job-a") == null));
		try {
			container.delete("Job_A");
		} catch (KDException e) {
			System.out.println("deleting Job_A again: " + e.getMessage());
		}
		// CciServer's HTTPS server is never stopped, so the run is ended explicitly.
		System.exit(0);
	}

}
