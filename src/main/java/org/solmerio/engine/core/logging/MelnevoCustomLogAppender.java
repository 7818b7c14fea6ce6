package org.solmerio.engine.core.logging;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.log.custom.CustomLogConfigurationIndex;
import com.melnevo.core.log.custom.CustomLogEventIndex;

/**
 * Custom logs that administrators configure: which loggers log at which level, optionally filtered by a regex. The
 * appender (named {@value MelnevoLoggingConfigurationFactory#CUSTOM_LOGS_APPENDER_NAME}) sits at the root logger and
 * writes the events of the configured loggers to the {@link CustomLogEventIndex}.
 */
public final class MelnevoCustomLogAppender extends AbstractAppender {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The installed appender, {@code null} before the first {@link #configure(IndexLayer)}. */
	private static @Nullable MelnevoCustomLogAppender instance;

	/** Whether the current thread writes an event (events logged meanwhile are not written). */
	private static final ThreadLocal<Boolean> WRITING = ThreadLocal.withInitial(() -> false);

	/** The index layer holding the custom log (of the latest configuration). */
	private volatile @Nullable IndexLayer indexLayer;

	/** The configured loggers. */
	private volatile List<LoggerSettings> loggers = List.of();

	/** The levels this appender set on the Log4j configuration, by logger name. */
	private final Map<String, Level> configuredLevels = new HashMap<>();

	private MelnevoCustomLogAppender() {
		super(MelnevoLoggingConfigurationFactory.CUSTOM_LOGS_APPENDER_NAME, null, null, true, Property.EMPTY_ARRAY);
	}

	/**
	 * Installs the appender if needed and applies the loggers stored in the {@link CustomLogConfigurationIndex}: each
	 * configured logger logs from its level on, and its events go to the custom log.
	 */
	public static synchronized void configure(IndexLayer indexLayer) {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();
		if (instance == null) {
			instance = new MelnevoCustomLogAppender();
			instance.start();
			configuration.addAppender(instance);
			configuration.getRootLogger().addAppender(instance, Level.ALL, null);
		}
		instance.indexLayer = indexLayer;
		try {
			instance.loggers = indexLayer.openGlobalIndex(CustomLogConfigurationIndex.class).getLoggers();
		} catch (StorageException e) {
			LOGGER.error("Could not read the custom loggers: " + e.getMessage(), e);
		}
		instance.configuredLevels.keySet().forEach(configuration::removeLogger);
		instance.configuredLevels.clear();
		for (LoggerSettings logger : instance.loggers) {
			if (!configuration.getLoggers().containsKey(logger.name())) {
				instance.configuredLevels.merge(logger.name(), logger.level().getLog4JLevel(),
						(first, second) -> first.isLessSpecificThan(second) ? first : second);
			}
		}
		instance.configuredLevels
				.forEach((name, level) -> configuration.addLogger(name, new LoggerConfig(name, level, true)));
		context.updateLoggers();
	}

	@Override
	public void append(LogEvent event) {
		if (WRITING.get() || loggers.stream().noneMatch(logger -> accepts(logger, event))) {
			return;
		}
		WRITING.set(true);
		try {
			synchronized (this) {
				Objects.requireNonNull(indexLayer).openGlobalIndex(CustomLogEventIndex.class)
						.addEvent(new LoggingEventTransport(event.getMessage().getFormattedMessage(),
								ELogLevel.fromLog4JLevel(event.getLevel()), event.getTimeMillis()));
			}
		} catch (StorageException | RuntimeException e) {
			LOGGER.error("Could not write the custom log: " + e.getMessage(), e);
		} finally {
			WRITING.set(false);
		}
	}

	/** Whether the event comes from the logger (or one below it), has at least its level and matches its filter. */
	private static boolean accepts(LoggerSettings logger, LogEvent event) {
		String name = event.getLoggerName();
		return (name.equals(logger.name()) || name.startsWith(logger.name() + "."))
				&& event.getLevel().isMoreSpecificThan(logger.level().getLog4JLevel())
				&& (logger.regexFilter() == null || logger.regexFilter().isEmpty()
						|| Pattern.compile(logger.regexFilter()).matcher(event.getMessage().getFormattedMessage())
								.find());
	}

	/**
	 * The settings of a custom logger.
	 *
	 * @param id
	 *            the id of the logger.
	 * @param name
	 *            the name of the logger (the logged class or package).
	 * @param level
	 *            the level from which messages are logged.
	 * @param regexFilter
	 *            a regular expression a part of each logged message must match, or {@code null}.
	 */
	public record LoggerSettings(UUID id, String name, ELogLevel level, @Nullable String regexFilter)
			implements Serializable {
	}
}
