package com.melnevo.commons;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads UTF-8 text resources from one resource folder at the root of the class path.
 */
public class TextResourceLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The resource folder, without leading or trailing slash. */
	private final String folderName;

	/** Constructor. */
	public TextResourceLoader(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * Returns the content of the resource at the given path within the folder, as seen from the class loader of the
	 * given class, or empty if there is none.
	 */
	public Optional<String> getTextResource(Class<?> contextClass, String path) {
		try (InputStream stream = contextClass.getResourceAsStream(resourcePath(path))) {
			if (stream == null) {
				return Optional.empty();
			}
			return Optional.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			LOGGER.warn("Could not read resource " + resourcePath(path) + ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Returns the directory with the given path within the folder, if it exists in the file system. */
	public Optional<Path> getDirectoryInResourceFolder(String path) {
		URL url = TextResourceLoader.class.getResource(resourcePath(path));
		if (url == null || !"file".equals(url.getProtocol())) {
			return Optional.empty();
		}
		try {
			return Optional.of(Path.of(url.toURI())).filter(Files::isDirectory);
		} catch (URISyntaxException e) {
			return Optional.empty();
		}
	}

	private String resourcePath(String path) {
		return "/" + folderName + "/" + path;
	}
}
