/*
 * Settings are parsed afresh from the system property on each call, so it must be set before they
 * are read, as the example and tests do.
 */
package kd.bos.serverless.container;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class EnvVariable {
	private static final String HW_CONFIG = "serverless.hw.config";

	/**
	 * The cloud service's settings: the JSON object in the system property serverless.hw.config.
	 */
	public static Map<String, Object> getHWConfigMap() {

		return JSON.parseObject(System.getProperty(HW_CONFIG));
	}

}
