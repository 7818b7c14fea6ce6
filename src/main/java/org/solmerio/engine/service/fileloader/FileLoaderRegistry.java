package org.solmerio.engine.service.fileloader;

import com.melnevo.index.fileloaders.IFileLoader;
import com.melnevo.commons.annotation.ClassIndexUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A registry which provides an {@link IFileLoader} which handles a certain file
 * extension.
 */
public class FileLoaderRegistry {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance. */
	private static final FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/** Map from file extension to loader classes. */
	private final Map<String, Class<? extends IFileLoader>> fileLoaders = new HashMap<>();

	/** Private constructor for {@link #INSTANCE} */
	private FileLoaderRegistry() {
		// Loader classes come from the compile-time annotation index rather than from classpath
		// scanning. Because INSTANCE is static, this runs once, when the class is initialised.
		Iterable<Class<?>> fileLoaderClasses = ClassIndexUtils.getAnnotated(FileLoader.class);

		for (Class<?> fileLoaderClass : fileLoaderClasses) {
			// An annotated class that does not implement IFileLoader is logged and skipped rather
			// than failing registry construction.
			if (IFileLoader.class.isAssignableFrom(fileLoaderClass)) {
				FileLoader fileLoaderAnnotation = fileLoaderClass.getAnnotation(FileLoader.class);
				registerFileLoader(fileLoaderAnnotation.extension(),
						fileLoaderClass.asSubclass(IFileLoader.class));
			} else {
				LOGGER.error("Expecting " + fileLoaderClass + " to implement " + IFileLoader.class);
			}
		}
	}

	/** Get the singleton instance. */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers a loader for a certain file extension.
	 */
	private void registerFileLoader(String extension, Class<? extends IFileLoader> loaderClass) {
		// Extensions are stored in lower case, and lookups lower-case their input, so matching
		// ignores case.
		extension = extension.toLowerCase();

		if (fileLoaders.containsKey(extension)) {
			// Two loaders for the same extension count as an assertion failure. If the assertion
			// does not stop execution, the later class replaces the earlier one.
			CCSMAssert.fail("Another file loader has been registered for extension '" + extension + "':"
					+ fileLoaders.get(extension).getName());
		}
		fileLoaders.put(extension, loaderClass);
	}

	/** Gets the {@link IFileLoader} class for the given extension */
	private Class<? extends IFileLoader> getFileLoader(String extension) {
		return fileLoaders.get(extension.toLowerCase());
	}

	/**
	 * Gets the loader for the given file, based on the file extension. If no
	 * loader can be found, null is returned.
	 */
	public IFileLoader getFileLoader(File file,
			Logger logger) throws ReflectiveOperationException {
		try {
			String fileExtension = FileSystemUtils.getFileExtension(file);
			// A file without an extension has no loader and falls through to the log message
			// below.
			Class<? extends IFileLoader> loaderClass = fileExtension == null ? null : getFileLoader(fileExtension);
			if (loaderClass != null) {
				// Each call creates a new loader instance, so loaders need a public no-argument
				// constructor.
				return loaderClass.getDeclaredConstructor().newInstance();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			// Instantiation failures fall through to the "not found" log and a null result. A
			// constructor that throws surfaces as InvocationTargetException, which is propagated
			// to the caller.
			logger.error("Could not instantiate loader.", e);
		}
		logger.error("Could not find a loader for file: " + file);
		return null;
	}

}
