/*
 * Reads a class-path resource whole.
 */
package kd.bos.serverless.hw;

import java.util.Scanner;

public class TemplateUtil {

	/**
	 * Returns the UTF-8 text of the class-path resource at the path.
	 */
	public static String loadTemplate(String path) {

		try (Scanner scanner = new Scanner(TemplateUtil.class.getResourceAsStream(path), "UTF-8")) {
			// \A matches only at the start, so next() returns everything; an empty resource throws
			// NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}

}
