package com.melnevo.core.option.server;

import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** Registry of the server options, which are stored in the {@link ServerOptionIndex} under the category "server". */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** The category of the server options. */
	public static final String SERVER_CATEGORY = "server";

	/** The single instance. */
	private static ServerOptionRegistry instance;

	/** Constructor. */
	private ServerOptionRegistry() {
		super(EOptionType.SERVER);
	}

	/** Returns the single instance. */
	public static synchronized ServerOptionRegistry getInstance() {
		if (instance == null) {
			instance = new ServerOptionRegistry();
		}
		return instance;
	}

	/** Returns the server option with the given name, or one with default values if it is not stored. */
	public <T extends IOption> T getServerOption(String name, Class<T> optionClass, ServerOptionIndex index)
			throws StorageException {
		return getOption(SERVER_CATEGORY, name, null, optionClass, index);
	}

	/**
	 * Returns the entry with the given selector of the server multi option with the given name, or one with default
	 * values if it is not stored.
	 */
	public <T extends IOption> T getServerMultiOption(String name, String selector, Class<T> optionClass,
			ServerOptionIndex index) throws StorageException {
		return getOption(SERVER_CATEGORY, name, selector, optionClass, index);
	}

	/** Returns all stored entries of the server multi option with the given name, by option id ("name/selector"). */
	public static Map<String, IOption> getServerMultiOptionAll(String name, ServerOptionIndex index)
			throws StorageException {
		return getMultiOptionEntries(SERVER_CATEGORY, name, index);
	}
}
