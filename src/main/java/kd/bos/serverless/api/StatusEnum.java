/*
 * Job statuses: ERROR, the only one, is what failed jobs are cached with.
 */
package kd.bos.serverless.api;

public enum StatusEnum {
	ERROR
}
