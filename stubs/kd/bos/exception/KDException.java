// Stand-in for the platform's exception: the error code leads the message.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String code, String message) {
		super(code + ": " + message);
	}

	public KDException(String code, String message, Throwable cause) {
		super(code + ": " + message, cause);
	}

}
