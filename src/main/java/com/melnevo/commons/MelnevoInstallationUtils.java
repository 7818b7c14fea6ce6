package com.melnevo.commons;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Locates the installation of the server and the files in its configuration directories. The installation directory
 * is given by the system property {@value #INSTALLATION_DIRECTORY_PROPERTY} and defaults to the working directory;
 * configuration files are searched in its {@value #CONFIG_DIRECTORY_NAME} folder first and in the installation
 * directory itself second.
 */
public class MelnevoInstallationUtils {

	/** System property naming the installation directory. */
	public static final String INSTALLATION_DIRECTORY_PROPERTY = "com.melnevo.installation-directory";

	/** Name of the configuration folder within the installation directory. */
	public static final String CONFIG_DIRECTORY_NAME = "config";

	private MelnevoInstallationUtils() {
		// static utility
	}

	/** Returns the installation directory, or empty if the configured one does not exist. */
	public static Optional<Path> getInstallationDirectory() {
		Path directory = Path.of(System.getProperty(INSTALLATION_DIRECTORY_PROPERTY, System.getProperty("user.dir")));
		if (!Files.isDirectory(directory)) {
			return Optional.empty();
		}
		return Optional.of(directory.toAbsolutePath().normalize());
	}

	/** Returns the primary configuration directory (which need not exist). */
	public static Path getConfigDir() {
		return getInstallationDirectory().orElse(Path.of("").toAbsolutePath()).resolve(CONFIG_DIRECTORY_NAME);
	}

	/** Returns all directories in which configuration files are searched, in the order of their precedence. */
	public static List<Path> getConfigDirectories() {
		List<Path> directories = new ArrayList<>();
		directories.add(getConfigDir());
		getInstallationDirectory().ifPresent(directories::add);
		return directories;
	}

	/** Returns the first file or directory of the given name in the configuration directories. */
	public static Optional<File> locateConfigFile(String name) {
		return getConfigDirectories().stream().map(directory -> directory.resolve(name)).filter(Files::exists)
				.map(Path::toFile).findFirst();
	}

	/** Lists the regular files of all configuration directories. */
	public static Stream<File> listConfigFiles() {
		return getConfigDirectories().stream().filter(Files::isDirectory).distinct().flatMap(directory -> {
			try (Stream<Path> files = Files.list(directory)) {
				return files.filter(Files::isRegularFile).map(Path::toFile).toList().stream();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	/** Returns the file with the given relative path in the installation directory (which need not exist). */
	public static File locateFile(String relativePath) {
		return getInstallationDirectory().orElse(Path.of("").toAbsolutePath()).resolve(relativePath).toFile();
	}
}
