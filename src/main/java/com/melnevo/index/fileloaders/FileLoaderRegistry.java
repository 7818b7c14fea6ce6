package com.melnevo.index.fileloaders;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.classindex.ClassIndexReader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Registry for {@link IFileLoader}s by file extension.
 */
public class FileLoaderRegistry {

	/**
	 * Built during class initialization of INSTANCE, so all annotated loaders are registered
	 * before the first getInstance call returns.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Singleton instance of this class. */
	private static final FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/** Configured file loaders */
	private final Map<String, Class<? extends IFileLoader>> fileLoaders = new HashMap<>();

	/** Private constructor to prevent outside instantiation */
	private FileLoaderRegistry() {
		// Classes annotated with FileLoader but not implementing IFileLoader are logged and
		// skipped rather than failing startup.
		Iterable<Class<?>> fileLoaderClasses = ClassIndexReader.getAnnotated(FileLoader.class);
		for (Class<?> fileLoaderClass : fileLoaderClasses) {
			if (IFileLoader.class.isAssignableFrom(fileLoaderClass)) {
				FileLoader fileLoaderAnnotation = fileLoaderClass.getAnnotation(FileLoader.class);
				registerFileLoader(fileLoaderAnnotation.extension(), fileLoaderClass.asSubclass(IFileLoader.class));
			} else {
				LOGGER.error("Expecting " + fileLoaderClass + " to implement " + IFileLoader.class);
			}
		}
	}

	/** @see #INSTANCE */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the given file loader class as handler for the given extension. */
	private void registerFileLoader(String extension, Class<? extends IFileLoader> loaderClass) {
		// Extensions are stored lowercase so lookup is case-insensitive; two loaders differing
		// only in case count as duplicates.
		extension = extension.toLowerCase();
		// A duplicate triggers the assertion failure; the put below only runs if that failure does
		// not throw.
		if (fileLoaders.containsKey(extension)) {
			CCSMAssert.fail(
					"Another file loader has been registered for extension '" + extension + "':" + fileLoaders.get(
							extension).getName());
		}
		fileLoaders.put(extension, loaderClass);
	}

	/** Returns the file loader handling the given extension or null if none. */
	private Class<? extends IFileLoader> getFileLoader(String extension) {
		return fileLoaders.get(extension.toLowerCase());
	}

	/** Returns the file loader handling the given file by checking the file extension. */
	public IFileLoader getFileLoader(File file, Logger logger) throws ReflectiveOperationException {
		try {
			String fileExtension = FileSystemUtils.getFileExtension(file);
			// A file without an extension has no loader and falls through to the log message
			// below.
			Class<? extends IFileLoader> loaderClass = fileExtension == null ? null : getFileLoader(fileExtension);
			if (loaderClass != null) {
				// Requires an accessible no-argument constructor; a missing one throws
				// NoSuchMethodException, which propagates as ReflectiveOperationException.
				return loaderClass.getDeclaredConstructor().newInstance();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error("Could not instantiate loader.", e);
		}
		// Also reached after an instantiation failure, so both errors are logged before null is
		// returned.
		logger.error("Could not find a loader for file: " + file);
		return null;
	}

}
