package eu.galriro.check.framework.core.registry;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.ListMap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;

/**
 * Registry of all checks: the internal ones (classes annotated with {@link Check}, found through the class index)
 * and custom ones loaded from the jars of a custom checks directory.
 */
public final class CheckRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	private static @Nullable CheckRegistry instance;

	/** The checks by identifier, in the order they were registered. */
	private final Map<String, CheckInfo> checksByIdentifier = new LinkedHashMap<>();

	/** The custom checks by the jar they were loaded from. */
	private final ListMap<String, CheckInfo> customChecksPerLocation = new ListMap<>();

	private CheckRegistry() {
		for (Class<?> checkClass : ClassIndex.getAnnotated(Check.class, CheckRegistry.class.getClassLoader())) {
			register(checkClass);
		}
	}

	/** Returns the registry, loading the internal checks on first use. */
	public static synchronized CheckRegistry getInstance() {
		if (instance == null) {
			instance = new CheckRegistry();
		}
		return instance;
	}

	/** Loads and registers a check class; returns its info or null if it is ignored or fails to load. */
	private synchronized @Nullable CheckInfo register(Class<?> checkClass) {
		try {
			CheckInfo checkInfo = CheckLoader.loadFromClass(checkClass);
			if (checkInfo != null) {
				checksByIdentifier.put(checkInfo.getIdentifier(), checkInfo);
			}
			return checkInfo;
		} catch (CheckException e) {
			LOGGER.error("Could not register check {}", checkClass.getName(), e);
			return null;
		}
	}

	/**
	 * Loads the checks from all jar files in the directory. Does nothing if the directory is null or does not
	 * exist.
	 */
	public synchronized void registerCustomChecksDirectory(@Nullable File directory) {
		if (directory == null || !directory.isDirectory()) {
			return;
		}
		File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) {
			return;
		}
		for (File jar : jars) {
			registerCustomChecksJar(jar);
		}
	}

	@SuppressWarnings("resource")
	private void registerCustomChecksJar(File jar) {
		try {
			// the class loader stays open as long as the checks may be instantiated
			URLClassLoader classLoader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
					CheckRegistry.class.getClassLoader());
			for (Class<?> checkClass : ClassIndex.getAnnotated(Check.class, classLoader)) {
				if (checkClass.getClassLoader() != classLoader) {
					continue;
				}
				CheckInfo checkInfo = register(checkClass);
				if (checkInfo != null) {
					customChecksPerLocation.add(jar.getAbsolutePath(), checkInfo);
				}
			}
		} catch (IOException e) {
			LOGGER.error("Could not load custom checks from {}", jar, e);
		}
	}

	/** Returns the infos of all registered checks. */
	public synchronized Collection<CheckInfo> getChecksInfos() {
		return Collections.unmodifiableCollection(new ArrayList<>(checksByIdentifier.values()));
	}

	/** Returns the infos of all checks that can be used, i.e. all registered ones. */
	public Collection<CheckInfo> getAvailableChecksInfos() {
		return getChecksInfos();
	}

	/** Returns the custom checks by the jar they were loaded from. */
	public synchronized ListMap<String, CheckInfo> getCustomChecksPerLocation() {
		return customChecksPerLocation;
	}

	/**
	 * Returns the info of the check with the identifier.
	 *
	 * @throws IllegalArgumentException
	 *             if no check with the identifier is registered.
	 */
	public synchronized CheckInfo getCheckInfo(String checkIdentifier) {
		CheckInfo checkInfo = checksByIdentifier.get(checkIdentifier);
		if (checkInfo == null) {
			throw new IllegalArgumentException("Unknown check: " + checkIdentifier);
		}
		return checkInfo;
	}

	/** Creates a new instance of the check with the identifier. */
	public synchronized CheckInstance instantiateCheck(String checkIdentifier) throws CheckException {
		CheckInfo checkInfo = checksByIdentifier.get(checkIdentifier);
		if (checkInfo == null) {
			throw new CheckException("Unknown check: " + checkIdentifier);
		}
		return new CheckInstance(checkInfo);
	}
}
