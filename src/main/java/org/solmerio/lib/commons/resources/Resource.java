package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A resource on the class path (in a directory or a JAR), identified by its absolute resource path (e.g.
 * {@code /com/example/file.txt}) and located by its URL. Reading failures are reported as
 * {@link ResourceException}s.
 */
public class Resource implements Comparable<Resource> {

	/** The absolute resource path, starting with a slash. */
	private final String path;

	/** The location of the resource's content. */
	private final URL url;

	/** Constructor. */
	/* package */ Resource(String path, URL url) {
		this.path = path;
		this.url = url;
	}

	/**
	 * Returns the resource at the path, which is resolved like {@link Class#getResource(String)}: relative to the
	 * class's package unless it starts with a slash.
	 *
	 * @throws ResourceException
	 *             if there is no such resource.
	 */
	public static Resource of(Class<?> contextClass, String path) {
		return asOptional(contextClass, path).orElseThrow(
				() -> new ResourceException("Resource " + path + " not found relative to " + contextClass.getName()));
	}

	/**
	 * Returns a resource with the path (resolved like in {@link #of(Class, String)}) whose content is read from the
	 * URL, e.g. a file that stands in for the class path resource.
	 */
	public static Resource of(Class<?> contextClass, String path, URL url) {
		return new Resource(toAbsolutePath(contextClass, path), url);
	}

	/** Returns the resource at the path (see {@link #of(Class, String)}), if it exists. */
	public static Optional<Resource> asOptional(Class<?> contextClass, String path) {
		URL url = contextClass.getResource(path);
		if (url == null) {
			return Optional.empty();
		}
		return Optional.of(new Resource(toAbsolutePath(contextClass, path), url));
	}

	/** Returns whether the resource at the path (see {@link #of(Class, String)}) exists. */
	public static boolean exists(Class<?> contextClass, String path) {
		return contextClass.getResource(path) != null;
	}

	/** Returns the absolute resource path for a path given relative to the class. */
	/* package */ static String toAbsolutePath(Class<?> contextClass, String path) {
		if (path.startsWith("/")) {
			return path;
		}
		String packageName = contextClass.getPackageName();
		if (packageName.isEmpty()) {
			return "/" + path;
		}
		return "/" + packageName.replace('.', '/') + "/" + path;
	}

	/** Returns the absolute resource path, e.g. {@code /com/example/file.txt}. */
	public String getPath() {
		return path;
	}

	/** Returns the absolute location of the content: the file path for resources in directories, else the URL. */
	public String getAbsolutePath() {
		File file = getFile();
		if (file != null) {
			return file.getAbsolutePath();
		}
		return url.toString();
	}

	/** Returns the file holding the content, or null if the resource is no plain file (e.g. in a JAR). */
	/* package */ @Nullable File getFile() {
		if (!"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return new File(url.getPath());
		}
	}

	/** Returns the URL of the content. */
	public URL getUrl() {
		return url;
	}

	/** Returns the last segment of the path. */
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Returns the extension of the name (without dot), or null if it has none. */
	public @Nullable String getExtension() {
		return FileSystemUtils.getFileExtension(getName());
	}

	/** Returns whether the name has one of the extensions (compared case-insensitively, without dot). */
	public boolean hasExtension(String... extensions) {
		String extension = getExtension();
		if (extension == null) {
			return false;
		}
		for (String candidate : extensions) {
			if (candidate.toLowerCase(Locale.ROOT).equals(extension.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/** Opens a stream on the content, which the caller must close. */
	public InputStream getAsStream() {
		try {
			return url.openStream();
		} catch (IOException e) {
			throw new ResourceException("Could not open resource " + this, e);
		}
	}

	/** Reads the content as bytes. */
	public byte[] getAsByteArray() {
		try (InputStream in = getAsStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ResourceException("Could not read resource " + this, e);
		}
	}

	/** Copies the content to the file, replacing it if it exists. */
	public void copyTo(File file) throws IOException {
		try (InputStream in = getAsStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Reads the content as UTF-8 exactly as it is stored. */
	public String getContentAsRawString() {
		return new String(getAsByteArray(), StandardCharsets.UTF_8);
	}

	/** Reads the content as UTF-8, without byte order mark and with all line breaks normalized to "\n". */
	public String getContent() {
		String content = getContentAsRawString();
		if (content.startsWith("\uFEFF")) {
			content = content.substring(1);
		}
		return content.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** Reads the lines of the UTF-8 content into a new, modifiable list (callers drop e.g. a header line). */
	public List<String> getLines() {
		return new ArrayList<>(getContent().lines().toList());
	}

	/** Returns the time of the last modification in milliseconds since the epoch, or 0 if unknown. */
	public long lastModified() {
		File file = getFile();
		if (file != null) {
			return file.lastModified();
		}
		try {
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			try (InputStream in = connection.getInputStream()) {
				return connection.getLastModified();
			}
		} catch (IOException e) {
			throw new ResourceException("Could not access resource " + this, e);
		}
	}

	/** Orders resources by their paths. */
	@Override
	public int compareTo(Resource other) {
		return path.compareTo(other.path);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Resource resource && path.equals(resource.path)
				&& url.toString().equals(resource.url.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, url.toString());
	}

	@Override
	public String toString() {
		return path;
	}
}
