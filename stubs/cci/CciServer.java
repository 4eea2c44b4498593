// Stand-in for the cloud container service (CCI): keeps pods in memory over HTTPS on localhost and runs no container.
package cci;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CciServer {
	private static final String PASSWORD = "changeit";

	private final Map<String, JSONObject> pods = new ConcurrentHashMap<>();
	private final Map<String, String> logs = new ConcurrentHashMap<>();
	private final HttpsServer server;

	/**
	 * Makes a certificate for localhost with keytool, has the JVM trust it, and serves the pod
	 * API under /api/v1/namespaces/{namespace}/pods on a free port.
	 */
	public CciServer() throws Exception {
		File keystore = File.createTempFile("cci", ".p12");
		keystore.delete();
		keystore.deleteOnExit();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cci", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/api/v1/namespaces/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The pod kept under the name, with its status, or null.
	 */
	public JSONObject getPod(String podName) {
		return pods.get(podName);
	}

	/**
	 * Stands for a container that crashed: the pod turns Failed with the log, or with none to read when it is null.
	 */
	public void fail(String podName, String log) {
		pods.get(podName).getJSONObject("status").put("phase", "Failed");
		if (log != null) {
			logs.put(podName, log);
		}
	}

	// Path: /api/v1/namespaces/{namespace}/pods[/{name}[/status|/log]]
	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		String podName = path.length > 6 ? path[6] : null;
		int code = 200;
		String body = "";
		// Only the presence of an Authorization header is checked here, unlike the real service,
		// which also verifies the signature.
		if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
			code = 401;
		} else if ("POST".equals(method)) {
			JSONObject pod = JSON.parseObject(exchange.getRequestBody(), JSONObject.class);
			// New pods start as Running here, while a Kubernetes-style API gives a new pod phase
			// Pending until its containers start.
			pod.put("status", new JSONObject().fluentPut("phase", "Running"));
			code = pods.putIfAbsent(pod.getJSONObject("metadata").getString("name"), pod) == null ? 201 : 409;
		} else if (podName == null || !pods.containsKey(podName)) {
			code = 404;
		} else if ("DELETE".equals(method)) {
			// The pod goes at once here, while Kubernetes deletes a pod gracefully, keeping it
			// marked for deletion until its containers stop.
			pods.remove(podName);
			logs.remove(podName);
		} else if (path.length > 7 && "log".equals(path[7])) {
			code = logs.containsKey(podName) ? 200 : 404;
			body = logs.getOrDefault(podName, "");
		} else {
			body = pods.get(podName).toJSONString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
