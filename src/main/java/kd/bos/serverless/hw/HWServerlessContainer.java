/*
 * Creates, watches and deletes pods through a Kubernetes-style pod REST API at a configured
 * endpoint and namespace, signing each request with an access key pair through the API gateway
 * SDK. start fills a JSON template with the image, the sized CPU and memory, names and environment
 * entries, POSTs it, and on 201 adds the job id to a shared list. A task started once from the
 * static initializer polls that list every ten seconds. For a Failed or Unknown pod it caches an
 * ERROR status with the pod log and deletes the pod, and it drops jobs that already have a cached
 * status. Every HTTP call goes through getRequest and excuteRequest, which return the status code
 * and body in a map.
 */
package kd.bos.serverless.hw;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.apigateway.sdk.utils.Client;
import com.cloud.apigateway.sdk.utils.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.StatusEnum;
import kd.bos.serverless.container.EnvVariable;
import kd.bos.serverless.container.ServerlessContainer;
import kd.bos.serverless.core.JobStatusCache;
import kd.bos.threads.ThreadPools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HWServerlessContainer implements ServerlessContainer {
	private static final String PODS = "/pods";
	private static final String SERVERLESS_EXCEPTION = "serverlessException:";
	private static Log log = LogFactory.getLog(HWServerlessContainer.class);

	private static final String RESPONSE_BODY = "responseBody";

	private static final String STATUS_CODE = "statusCode";

	private static final int STATUS_201 = 201;

	private static final int STATUS_200 = 200;

	private static final String API_V_NAMESPACES = "/api/v1/namespaces/";

	// 每Core最小内存
	public static final int ONE_CPU_MIN_MEMORY = 2048;

	/**
	 * Per-core memory ceiling of 8192 MB; together with ONE_CPU_MIN_MEMORY it bounds the memory
	 * start asks for.
	 */
	public static final int ONE_CPU_MAX_MEMORY = 8 * 1024;

	/**
	 * Job ids whose pod was created. start adds to it and the poller iterates and removes from it;
	 * copy-on-write lets the poller loop over a snapshot while other threads change the list,
	 * without ConcurrentModificationException.
	 */
	private static final CopyOnWriteArrayList<String> jobIdList = new CopyOnWriteArrayList<>();

	static {

		// Runs once when the class loads, so polling is already active before the first start
		// call.
		ThreadPools.executeOnce("Serverless-ContainerStatusRunnable", new ContainerStatusRunnable());
	}

	/**
	 * 启动容器 .
	 */
	@Override
	public void start(String imageUrl, String jobId, double cpu, int memory, Map<String, String> envVariables) {

		// Changes the caller's map; the job id then goes into the pod's env array built below.
		envVariables.put("serverless.jobid", jobId);
		String urlPrefix = getUrlPrefix();
		String namespace = getNamespace();
		String requestUrl = urlPrefix + API_V_NAMESPACES + namespace + PODS;
		String requestBodyJson = TemplateUtil.loadTemplate("/createpodjson.template");
		requestBodyJson = requestBodyJson.replace("{{imageUrl}}", imageUrl);
		// 1 Core 包含最小内存2048M，最大8G
		int finalMemory = memory;
		double finalCpu = cpu;
		int minMemory = (int) (cpu * ONE_CPU_MIN_MEMORY);
		int maxMemory = (int) (cpu * ONE_CPU_MAX_MEMORY);

		// Clamping examples: cpu 1 with memory 1000 has a minimum of 2048, so 2048 is used. cpu 1
		// with memory 10000 goes past the cap of 8192, so the loop raises cpu to 2.0 and memory
		// becomes the new cap of 16384, not the 10000 requested.
		if (memory <= minMemory) {
			finalMemory = minMemory;
		} else if (memory > maxMemory) {
			// Adds whole cores until the per-core cap covers the requested memory; the cap is
			// recomputed after each step.
			for (; memory > maxMemory; maxMemory = (int) (finalCpu * ONE_CPU_MAX_MEMORY)) {
				finalCpu = finalCpu + 1;
			}
			finalMemory = maxMemory;
		}

		// Rounds down to a whole multiple of 1024 MB, so 5000 becomes 4096, or up where that would
		// fall below the minimum, so cpu 0.75 with memory 512 gives 2048.
		finalMemory = finalMemory / 1024 * 1024;
		// One step is enough: before rounding the value is at least minMemory, and rounding down
		// removes less than 1024.
		if (finalMemory < minMemory) {
			finalMemory += 1024;
		}

		// finalCpu is a double, so the template gets text such as "2.0".
		requestBodyJson = requestBodyJson.replace("{{cpu}}", String.valueOf(finalCpu));
		requestBodyJson = requestBodyJson.replace("{{memory}}", String.valueOf(finalMemory));
		// Underscores become hyphens and letters lowercase, as Kubernetes object names require;
		// job id A_1 gives pod-a-1.
		String podName = getPodName(jobId);
		requestBodyJson = requestBodyJson.replace("{{podName}}", podName);
		String containerName = "container-" + jobId;

		containerName = containerName.replace("_", "-").toLowerCase();
		requestBodyJson = requestBodyJson.replace("{{containerName}}", containerName);
		JSONArray envJSONArray = new JSONArray();
		// Each entry becomes {"name":...,"value":...}, and the array replaces {{env}} as raw JSON.
		for (Map.Entry<String, String> entry : envVariables.entrySet()) {
			JSONObject envJSONObject = new JSONObject();
			envJSONObject.put("name", entry.getKey());
			envJSONObject.put("value", entry.getValue());
			envJSONArray.add(envJSONObject);
		}

		requestBodyJson = requestBodyJson.replace("{{env}}", envJSONArray.toJSONString());
		Request request = getRequest("POST", requestUrl, requestBodyJson);
		Map<String, Object> map = excuteRequest(request);

		// Only 201 counts as created. On any other code the job is never added to jobIdList, so
		// the poller never sees it.
		if ((Integer) map.get(STATUS_CODE) != STATUS_201) {
			String erroMsg = "start hw serverless error statusCode=" + map.get(STATUS_CODE) + "  "
					+ map.get(RESPONSE_BODY);
			throw new KDException(BosErrorCode.serverlessException, erroMsg);
		}
		jobIdList.add(jobId);
	}

	private static String getPodName(String jobId) {

		return ("pod-" + jobId).replace("_", "-").toLowerCase();
	}

	/**
	 * 删除容器
	 * 
	 * @param jobId
	 */
	@Override
	public void delete(String jobId) {
		remove(jobId);

	}

	/**
	 * Static so that the polling thread can delete failed pods too; any status other than 200
	 * throws.
	 */
	private static void remove(String jobId) {
		String podName = getPodName(jobId);
		String urlPrefix = getUrlPrefix();
		String namespace = getNamespace();
		String requestUrl = urlPrefix + API_V_NAMESPACES + namespace + PODS + "/" + podName;
		String requestBodyJson = TemplateUtil.loadTemplate("/deletepodjson.template");
		Request request = getRequest("DELETE", requestUrl, requestBodyJson);
		Map<String, Object> map = excuteRequest(request);
		if ((Integer) map.get(STATUS_CODE) != STATUS_200) {
			String erroMsg = "delete hw serverless error statusCode=" + map.get(STATUS_CODE) + "  "
					+ map.get(RESPONSE_BODY);
			throw new KDException(BosErrorCode.serverlessException, erroMsg);
		}

	}

	private static String getUrlPrefix() {
		String httpsStr = "https://";
		String endPoint = (String) EnvVariable.getHWConfigMap().get("cciEndpoint");
		if (!endPoint.startsWith(httpsStr)) {
			endPoint = httpsStr + endPoint;
		}
		if (endPoint.endsWith("/")) {
			endPoint = endPoint.substring(0, endPoint.length() - 1);
		}
		return endPoint;
	}

	private static String getNamespace() {

		return (String) EnvVariable.getHWConfigMap().get("cciNameSpace");
	}

	/**
	 * Loops forever. An exception from one job is logged and ends that round, so later jobs wait
	 * for the next pass ten seconds on.
	 */
	static class ContainerStatusRunnable implements Runnable {
		@Override
		public void run() {

			long waitTime = 10 * 1000L;

			while (true) {

				try {
					Thread.sleep(waitTime);

					for (String jobId : jobIdList) {

						dealJob(jobId);

					}

				} catch (Exception e) {

					log.error(SERVERLESS_EXCEPTION, e);
				}

			}
		}

		/**
		 * A failed job stays listed after its pod is deleted. On the next pass its cached status
		 * removes it. Pending, Running and Succeeded pods are left alone.
		 */
		private void dealJob(String jobId) {
			// 如果发现有了缓存状态，表示已经捕获 知晓失败退出状态，清理掉jobidlist即可
			if (JobStatusCache.getStatus(jobId) != null) {
				jobIdList.remove(jobId);

			} else {

				String status = getContainerStatus(jobId);
				if (status.equalsIgnoreCase("Failed") || status.equalsIgnoreCase("Unknown")) {

					String containerlog = getContainerLog(jobId);

					// The status is cached before the delete, so if remove throws, the next pass
					// still drops the job.
					JobStatusCache.cacheStatus(jobId, StatusEnum.ERROR, "hw pod create Exception:" + containerlog);
					remove(jobId);

				}

			}

		}

	}

	private static String getContainerStatus(String jobId) {

		String podName = getPodName(jobId);
		String urlPrefix = getUrlPrefix();
		String namespace = getNamespace();
		String statusUrl = urlPrefix + API_V_NAMESPACES + namespace + PODS + "/" + podName + "/" + "status";
		Request requestStatus = getRequest("GET", statusUrl, null);
		Map<String, Object> map = excuteRequest(requestStatus);
		if ((Integer) map.get(STATUS_CODE) != STATUS_200) {
			String erroMsg = "get status error statusCode=" + map.get(STATUS_CODE) + "  " + map.get(RESPONSE_BODY);
			throw new KDException(BosErrorCode.serverlessException, erroMsg);
		}

		// Returns status.phase from the pod status JSON.
		JSONObject jsonData = JSONObject.parseObject((String) map.get(RESPONSE_BODY));
		JSONObject status = (JSONObject) jsonData.get("status");
		return (String) status.get("phase");

	}

	private static String getContainerLog(String jobId) {

		String podName = getPodName(jobId);
		String urlPrefix = getUrlPrefix();
		String namespace = getNamespace();
		String logUrl = urlPrefix + API_V_NAMESPACES + namespace + PODS + "/" + podName + "/" + "log";
		Request requestLog = getRequest("GET", logUrl, null);
		Map<String, Object> map = excuteRequest(requestLog);
		if ((Integer) map.get(STATUS_CODE) != STATUS_200) {

			// Cached in the log's place, so the failed job is still cleared and its pod deleted.
			return "get log error statusCode=" + map.get(STATUS_CODE) + "  " + map.get(RESPONSE_BODY);
		}

		return (String) map.get(RESPONSE_BODY);

	}

	/**
	 * Signs the request, opens a new HTTP client for this call only and closes it in finally. Any
	 * failure from signing, sending or reading is wrapped in KDException. RESPONSE_BODY is absent
	 * when the response has no entity.
	 */
	private static Map<String, Object> excuteRequest(Request request) {

		Map<String, Object> result = new HashMap<>(16);
		CloseableHttpClient client = null;
		try {
			HttpRequestBase signedRequest = Client.sign(request);
			client = HttpClients.custom().build();
			HttpResponse response = client.execute(signedRequest);
			int statusCode = response.getStatusLine().getStatusCode();

			result.put(STATUS_CODE, statusCode);
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				result.put(RESPONSE_BODY, EntityUtils.toString(resEntity, "UTF-8"));
			}

		} catch (Exception e) {

			throw new KDException(BosErrorCode.serverlessException, "excuteRequest error:", e);

		} finally {
			try {
				if (client != null) {
					client.close();
				}
			} catch (IOException e) {
				log.error(SERVERLESS_EXCEPTION + "client close", e);
			}
		}
		return result;

	}

	/**
	 * Credentials are read from the config map on every call. A null body, as for GETs, leaves the
	 * body unset.
	 */
	private static Request getRequest(String method, String url, String body) {

		Request request = new Request();
		try {

			String akStr = (String) EnvVariable.getHWConfigMap().get("accessKeyId");
			String skStr = (String) EnvVariable.getHWConfigMap().get("secretAccessKey");
			request.setKey(akStr);
			request.setSecret(skStr);
			request.setMethod(method);
			request.setUrl(url);
			request.addHeader("Content-Type", "application/json");
			if (body != null) {
				request.setBody(body);
			}
		} catch (Exception e) {

			log.error(SERVERLESS_EXCEPTION + "get Request error,", e);
			throw new KDException(BosErrorCode.serverlessException, "get Request error:", e);
		}
		return request;

	}

}
