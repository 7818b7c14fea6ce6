package com.melnevo.ui.css;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;

/**
 * Manages all css resources in the UI.
 */
public class CssRegistry {

	/** All registered modules. */
	private final Set<Class<? extends CssModuleBase>> registered;

	/** Singleton pattern. */
	private static CssRegistry instance = null;

	/**
	 * Ctor.
	 */
	private CssRegistry() {
		// Registration is by class, so registering the same module class twice adds it only once.
		registered = new HashSet<>();
	}

	/** Singleton pattern. */
	public static synchronized CssRegistry getInstance() {
		if (instance == null) {
			instance = new CssRegistry();
		}
		return instance;
	}

	/** Registers a new css module. */
	public void registerModule(Class<? extends CssModuleBase> module) {
		registered.add(module);
	}

	/**
	 * Gets the relative resources and extracts them.
	 * 
	 * @see ResourceUtils#getFileBackedResource(Resource)
	 */
	public List<Resource> getCssResources() throws SolmeRioException {
		// get all resources
		List<Resource> resources = new ArrayList<>();
		// A new module instance is created on every call, so each call lists its resources afresh;
		// iteration order over the set is unspecified.
		for (Class<? extends CssModuleBase> module : registered) {
			try {
				// Module classes need an accessible no-argument constructor, otherwise
				// instantiation fails and is rethrown as SolmeRioException.
				resources.addAll(module.newInstance().getResources());
			} catch (InstantiationException | IllegalAccessException | IOException e) {
				throw new SolmeRioException(e);
			}
		}

		// make sure the returned resources are backed by actual files
		return CollectionUtils.map(resources, ResourceUtils::getFileBackedResource);
	}
}
