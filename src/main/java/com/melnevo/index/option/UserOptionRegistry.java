package com.melnevo.index.option;

import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.OptionRegistryBase;

/** Registry for user option definitions. */
public class UserOptionRegistry extends OptionRegistryBase {

	/** Singleton instance of this class. */
	private static UserOptionRegistry instance = null;

	/**
	 * Private, so getInstance is the only way to obtain the registry for USER options.
	 */
	private UserOptionRegistry() {
		super(EOptionType.USER);
	}

	/** Returns the single instance. */
	public synchronized static UserOptionRegistry getInstance() {
		// Lazy creation is guarded by the synchronized method, so only one instance is ever built.
		if (instance == null) {
			instance = new UserOptionRegistry();
		}
		return instance;
	}
}
