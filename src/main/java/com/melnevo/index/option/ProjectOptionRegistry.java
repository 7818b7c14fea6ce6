package com.melnevo.index.option;

import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.OptionRegistryBase;

/** Registry for project option definitions. */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** Singleton instance of this class. */
	private static ProjectOptionRegistry instance = null;

	/**
	 * Private, so getInstance is the only way to obtain the registry for PROJECT options.
	 */
	private ProjectOptionRegistry() {
		super(EOptionType.PROJECT);
	}

	/** Returns the single instance. */
	public synchronized static ProjectOptionRegistry getInstance() {
		// Lazy creation is guarded by the synchronized method, so only one instance is ever built.
		if (instance == null) {
			instance = new ProjectOptionRegistry();
		}
		return instance;
	}

}
