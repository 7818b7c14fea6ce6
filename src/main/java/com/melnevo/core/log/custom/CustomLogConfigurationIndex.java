package com.melnevo.core.log.custom;

import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender.LoggerSettings;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The custom loggers administrators configured at run time, by id.
 */
@Index(name = CustomLogConfigurationIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CustomLogConfigurationIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "custom-log-configuration";

	/** The loggers by id. */
	private final ValueIndex<LoggerSettings> loggers;

	/** Constructor. */
	public CustomLogConfigurationIndex(IStore store) {
		loggers = ValueIndex.forSerializable(store);
	}

	/** Returns all configured loggers. */
	public List<LoggerSettings> getLoggers() throws StorageException {
		return loggers.getAllEntries().extractSecondList();
	}

	/** Adds a logger (id null) or replaces the logger with the given id; returns the logger's id. */
	public UUID setLogger(@Nullable UUID id, String name, ELogLevel level, @Nullable String regexFilter)
			throws StorageException {
		UUID loggerId = id;
		if (loggerId == null) {
			loggerId = UUID.randomUUID();
		}
		loggers.setValue(loggerId.toString(), new LoggerSettings(loggerId, name, level, regexFilter));
		return loggerId;
	}

	/** Removes the logger with the given id. */
	public void removeLogger(UUID id) throws StorageException {
		loggers.removeValue(id.toString());
	}
}
