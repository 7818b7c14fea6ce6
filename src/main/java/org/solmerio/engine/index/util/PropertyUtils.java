package org.solmerio.engine.index.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.solmerio.lib.commons.collections.ListMap;

/** Reads properties written one per line ({@code key=value}), as in trigger descriptions. */
public final class PropertyUtils {

	/** Not instantiated. */
	private PropertyUtils() {
		throw new AssertionError();
	}

	/**
	 * Parses the given lines in the syntax of Java properties files. Unlike a properties file, a key may occur several
	 * times; all its values are kept in order. Empty lines and comment lines (starting with {@code #} or {@code !}) are
	 * skipped.
	 */
	public static ListMap<String, String> parseProperties(List<String> lines) throws IOException {
		ListMap<String, String> result = new ListMap<>();
		for (String line : lines) {
			Properties properties = new Properties();
			properties.load(new StringReader(line));
			for (String key : properties.stringPropertyNames()) {
				result.add(key, properties.getProperty(key));
			}
		}
		return result;
	}
}
