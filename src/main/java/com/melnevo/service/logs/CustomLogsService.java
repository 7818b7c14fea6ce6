/*
 * Exposes admin-only REST endpoints under api/logs/custom for managing custom loggers and the
 * events they capture. Logger definitions live in a global configuration index, and captured
 * events live in a separate global event index with a settable maximum size. Each write to the
 * configuration index is followed by a call to MelnevoCustomLogAppender.configure, so a change
 * takes effect only after it has been stored. Every endpoint requires the
 * ACCESS_ADMINISTRATIVE_SERVICES global permission.
 */
package com.melnevo.service.logs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.custom.CustomLogConfigurationIndex;
import com.melnevo.core.log.custom.CustomLogEventIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender;
import org.solmerio.engine.core.logging.MelnevoLoggingConfigurationFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * REST service for custom Logs.
 */
@Path("api/logs/custom")
public class CustomLogsService extends ApiBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Opens the configuration index again on each call; the class keeps no index instance between
	 * requests.
	 */
	private CustomLogConfigurationIndex openConfigurationIndex() throws StorageException {
		return openGlobalIndex(CustomLogConfigurationIndex.class);
	}

	/**
	 * Opens the event index the same way, on every call.
	 */
	private CustomLogEventIndex openEventIndex() throws StorageException {
		return openGlobalIndex(CustomLogEventIndex.class);
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Logging configuration supports custom logs", description = "Whether the underlying " +
			"Log4J configuration supports the custom logs feature.", tags = { "Logging", "Debugging" })
	@Path("configuration/compatibility")
	public boolean configurationSupportsCustomLogs() {
		// Answers from the logging configuration factory alone, without opening any index.
		return MelnevoLoggingConfigurationFactory.configurationSupportsCustomLogs();
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get current configuration", description = "Outputs the current configuration settings.",
			tags = { "Logging", "Debugging" })
	@Path("configuration")
	public LogConfiguration getConfiguration() throws StorageException {
		// Reads the stored logger settings and maps each one to a ConfigEntry for the response.
		return LogConfiguration.of(openConfigurationIndex().getLoggers());
	}

	@PUT
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Add or update custom logger", description = "Adds a new or edits the existing custom " +
			"logger for the given package with the given log level.", tags = { "Logging", "Debugging" })
	@Path("configuration/logger")
	public LogConfiguration.ConfigEntry addOrEditCustomLogger(
			@RequestBody(required = true) LogConfiguration.ConfigEntry entry) throws StorageException {
		CustomLogConfigurationIndex customLogConfigurationIndex = openConfigurationIndex();
		// A null entry id means a new logger. The UUID returned by setLogger is the id under which
		// the entry is stored.
		UUID uuid = customLogConfigurationIndex.setLogger(entry.id(), entry.name(), entry.level(), entry.regexFilter());
		// Runs after setLogger so that the appender rebuilds from configuration that already holds
		// the change; in the reverse order it would miss this edit.
		MelnevoCustomLogAppender.configure(getIndexLayer());
		LOGGER.debug("Added/Updated custom logger: {}", entry.name());
		// Echoes the request values with the stored id, so a client that sent a null id learns the
		// id it needs for later edits or removal.
		return new LogConfiguration.ConfigEntry(uuid, entry.name(), entry.level(), entry.regexFilter());
	}

	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Remove logger", description = "Removes the logger with the given name.",
			tags = { "Logging", "Debugging" })
	@Path("configuration/logger/{loggerId}")
	public void removeCustomLogger(@PathParam("loggerId") UUID loggerId) throws StorageException {
		// Removes the logger from the index first; the reconfigure call on the next line then
		// drops it from the appender.
		openConfigurationIndex().removeLogger(loggerId);
		MelnevoCustomLogAppender.configure(getIndexLayer());
		LOGGER.debug("Removed custom logger: {}", loggerId);
	}

	@PUT
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Set the maximum number of log entries", description = "Sets the maximum number of log " +
			"entries stored.", tags = { "Logging", "Debugging" })
	@Path("configuration/maximumLogEntries")
	public void setMaximumCustomLogCount(@QueryParam("count") int count) throws StorageException {
		// A request with no count query parameter binds to 0, the JAX-RS default for a primitive
		// int.
		openEventIndex().setMaxSize(count);
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get the maximum number of log entries", description = "Gets the maximum number of log " +
			"entries that are stored.", tags = { "Logging", "Debugging" })
	@Path("configuration/maximumLogEntries")
	public int getMaximumCustomLogCount() throws StorageException {
		return openEventIndex().getMaxSize();
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get custom logs", description = "Gets the logs from the custom loggers.",
			tags = { "Logging", "Debugging" })
	public List<LoggingEventTransport> getCustomLogs() throws StorageException {
		return openEventIndex().getEvents();
	}

	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Delete custom logs", description = "Deletes all currently stored custom log entries.",
			tags = { "Logging", "Debugging" })
	public void deleteCustomLogs() throws StorageException {
		// Clears only the stored events; logger definitions in the configuration index stay as
		// they are.
		openEventIndex().clearEvents();
	}

	/**
	 * The current log configuration
	 */
	public record LogConfiguration(@JsonProperty List<ConfigEntry> entries) {

		/**
		 * Copies the given list into a new ArrayList and wraps it as unmodifiable, so later
		 * changes to the caller's list do not reach the record. A null list fails in the ArrayList
		 * constructor.
		 */
		public LogConfiguration {
			entries = CollectionUtils.asUnmodifiable(new ArrayList<>(entries));
		}

		/**
		 * Maps each LoggerSettings one to one onto a ConfigEntry and keeps the collection's
		 * iteration order.
		 */
		public static LogConfiguration of(Collection<MelnevoCustomLogAppender.LoggerSettings> entries) {
			return new LogConfiguration(entries.stream().map(
					entry -> new ConfigEntry(entry.id(), entry.name(), entry.level(), entry.regexFilter())).toList());
		}

		/**
		 * A single custom logger configuration entry.
		 *
		 * @param id the id of the logger, <code>null</code> if it has not been stored yet.
		 * @param name the name of the logger, i.e. the package on which it is configured.
		 */
		public record ConfigEntry(@JsonProperty @Nullable UUID id, @JsonProperty String name,
								  @JsonProperty ELogLevel level, @JsonProperty @Nullable String regexFilter) {
		}
	}

}
