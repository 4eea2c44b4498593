// Stand-in for the API gateway signing SDK's request: what Client.sign signs and sends.
package com.cloud.apigateway.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
	String key;
	String secret;
	String method;
	String url;
	String body;
	final Map<String, String> headers = new LinkedHashMap<>();

	public void setKey(String key) {
		this.key = key;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setBody(String body) {
		this.body = body;
	}

}
