// Stand-in for the platform's logging: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	Log(String name) {
		logger = Logger.getLogger(name);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

}
