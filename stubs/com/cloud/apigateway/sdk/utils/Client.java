// Stand-in for the API gateway signing SDK: signs a request with HMAC-SHA256 and builds it for HttpClient.
package com.cloud.apigateway.sdk.utils;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class Client {
	private static final String DATE_HEADER = "X-Date";

	/**
	 * Builds the request for its method, URL, headers and body, with a date header and an
	 * Authorization header holding the access key and the signature made with the secret.
	 */
	public static HttpRequestBase sign(final Request request) {
		// One entity-enclosing request for every method, so DELETE can carry its body too.
		HttpEntityEnclosingRequestBase signed = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return request.method;
			}
		};
		signed.setURI(URI.create(request.url));
		for (Map.Entry<String, String> header : request.headers.entrySet()) {
			signed.addHeader(header.getKey(), header.getValue());
		}
		String body = request.body == null ? "" : request.body;
		if (request.body != null) {
			signed.setEntity(new StringEntity(body, "UTF-8"));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = format.format(new Date());
		signed.addHeader(DATE_HEADER, date);
		// The signed text here is just method, URL, date and body hash, while the real SDK signs a
		// canonical request that includes chosen headers and lists them as SignedHeaders in
		// Authorization.
		String stringToSign = request.method + "\n" + request.url + "\n" + date + "\n" + DigestUtils.sha256Hex(body);
		String signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, request.secret).hmacHex(stringToSign);
		signed.addHeader("Authorization", "HMAC-SHA256 Access=" + request.key + ", Signature=" + signature);
		return signed;
	}

}
