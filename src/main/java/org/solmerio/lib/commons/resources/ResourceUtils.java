package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Utility methods for listing and accessing {@link Resource}s. */
public final class ResourceUtils {

	/** Directory into which resources from JARs are extracted by {@link #getFileBackedResource(Resource)}. */
	private static Path extractionDirectory;

	private ResourceUtils() {
		// utility class
	}

	/**
	 * Lists the resources (not directories) directly within the resource directory, which is resolved like
	 * {@link Class#getResource(String)}, sorted by path (none if the directory does not exist).
	 *
	 * @throws ResourceException
	 *             if the directory cannot be read.
	 */
	public static List<Resource> listResources(Class<?> contextClass, String directory) {
		return list(contextClass, directory, false);
	}

	/**
	 * Lists the resources (not directories) within the resource directory and its subdirectories, sorted by path.
	 *
	 * @throws ResourceException
	 *             if the directory cannot be read.
	 */
	public static List<Resource> listResourcesRecursively(Class<?> contextClass, String directory) {
		return list(contextClass, directory, true);
	}

	private static List<Resource> list(Class<?> contextClass, String directory, boolean recursive) {
		try {
			return listUnchecked(contextClass, directory, recursive);
		} catch (IOException e) {
			throw new ResourceException("Could not list resource directory " + directory, e);
		}
	}

	private static List<Resource> listUnchecked(Class<?> contextClass, String directory, boolean recursive)
			throws IOException {
		String directoryPath = Resource.toAbsolutePath(contextClass, directory);
		if (!directoryPath.endsWith("/")) {
			directoryPath += "/";
		}
		URL url = contextClass.getResource(directoryPath);
		List<Resource> result = new ArrayList<>();
		if (url == null) {
			return result;
		}
		if (url.openConnection() instanceof JarURLConnection connection) {
			listJar(connection, directoryPath, recursive, result);
		} else {
			File base = new Resource(directoryPath, url).getFile();
			if (base != null) {
				listDirectory(base, directoryPath, recursive, result);
			}
		}
		result.sort(Comparator.comparing(Resource::getPath));
		return result;
	}

	private static void listDirectory(File directory, String directoryPath, boolean recursive, List<Resource> result)
			throws MalformedURLException {
		File[] children = directory.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isFile()) {
				result.add(new Resource(directoryPath + child.getName(), child.toURI().toURL()));
			} else if (recursive && child.isDirectory()) {
				listDirectory(child, directoryPath + child.getName() + "/", true, result);
			}
		}
	}

	private static void listJar(JarURLConnection connection, String directoryPath, boolean recursive,
			List<Resource> result) throws IOException {
		connection.setUseCaches(false);
		String prefix = directoryPath.substring(1);
		try (JarFile jar = connection.getJarFile()) {
			for (JarEntry entry : Collections.list(jar.entries())) {
				String name = entry.getName();
				if (entry.isDirectory() || !name.startsWith(prefix) || name.equals(prefix)) {
					continue;
				}
				if (!recursive && name.indexOf('/', prefix.length()) >= 0) {
					continue;
				}
				URL entryUrl = URI.create("jar:" + connection.getJarFileURL() + "!/" + name).toURL();
				result.add(new Resource("/" + name, entryUrl));
			}
		}
	}

	/**
	 * Returns a resource with the same path whose content is a plain file: the resource itself if it already is one,
	 * else a copy extracted into a temporary directory.
	 *
	 * @throws ResourceException
	 *             if the resource cannot be extracted.
	 */
	public static synchronized Resource getFileBackedResource(Resource resource) {
		if (resource.getFile() != null) {
			return resource;
		}
		try {
			if (extractionDirectory == null) {
				extractionDirectory = FileSystemUtils.getTemporaryDirectoryDeletedOnShutdown("resources").getPath();
			}
			Path target = extractionDirectory.resolve(resource.getPath().substring(1));
			FileSystemUtils.ensureParentDirectoryExists(target);
			try (InputStream in = resource.getAsStream()) {
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			}
			return new Resource(resource.getPath(), target.toUri().toURL());
		} catch (IOException e) {
			throw new ResourceException("Could not extract resource " + resource, e);
		}
	}
}
