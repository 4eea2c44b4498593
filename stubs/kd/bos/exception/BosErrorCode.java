// Stand-in for the platform's error codes: the one code called.
package kd.bos.exception;

public class BosErrorCode {
	public static final String serverlessException = "bos.serverlessException";

}
