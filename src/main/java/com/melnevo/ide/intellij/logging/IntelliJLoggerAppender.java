package com.melnevo.ide.intellij.logging;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.melnevo.ide.commons.logging.AppenderBuilderBase;
import com.melnevo.ide.commons.logging.Condition;
import com.melnevo.ide.commons.logging.Rule;

import java.io.Serializable;
import java.util.Optional;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A log4j2 appender that forwards logging events to IntelliJ's loggers. The
 * {@link #append(LogEvent)} method resolves the IntelliJ logger category from the configured rules.
 * Categories ending in the trace suffix are logged at trace level, all others at debug level.
 */
@Plugin(name = "IntelliJLogger", category = "Core", elementType = "appender", printObject = true)
public class IntelliJLoggerAppender extends AbstractAppender {

	/**
	 * A rule key ending in this suffix routes the event to the category named by the part before
	 * it, logged at trace instead of debug; for example "foo:trace" logs to category "foo" at
	 * trace level.
	 */
	private static final String TRACE_SUFFIX = ":trace";

	private final Rule[] rules;

	/**
	 * Caches the rule lookup per distinct logger name, marker and level, so the rules are scanned
	 * once per combination rather than on every event.
	 */
	private final LoadingCache<Condition, Optional<String>> resolvedCategories = CacheBuilder.newBuilder()
			.build(new CacheLoader<Condition, Optional<String>>() {
				@Override
				public Optional<String> load(@NonNull Condition condition) {
					Optional<Rule> matchingRule = condition.findMatching(rules);
					// Guava loading caches reject null values, so "no rule matches" is cached as an
					// empty Optional.
					return matchingRule.map(Rule::getKey);
				}
			});

	/**
	 * One IntelliJ logger per category, created on first use and reused afterwards.
	 */
	private final LoadingCache<String, Logger> resolvedLoggers = CacheBuilder.newBuilder()
			.build(CacheLoader.from(loggerName -> Logger.getInstance(loggerName)));

	/**
	 * Creates an {@link AbstractAppender}.
	 *
	 * @param name             The name of the Appender.
	 * @param filter           The Filter to associate with the Appender.
	 * @param layout           The layout to use to format the event.
	 * @param ignoreExceptions If true, exceptions will be logged and suppressed. If false errors will
	 *                         be logged and then passed to the application.
	 */
	protected IntelliJLoggerAppender(String name, Filter filter, Layout<? extends Serializable> layout,
									 boolean ignoreExceptions, Rule... rules) {
		// No extra properties are passed to the base appender.
		super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);

		// The array is stored as passed; rules that match several conditions are resolved by
		// Condition.findMatching, and the first result per condition stays cached for the
		// appender's lifetime.
		this.rules = rules;
	}

	@Override
	public void append(LogEvent event) {
		Condition condition = new Condition(event.getLoggerName(), event.getMarker(), event.getLevel());
		Optional<String> matchedCategory = resolvedCategories.getUnchecked(condition);
		if (matchedCategory.isEmpty()) {
			// No rule matched
			return;
		}
		String category = matchedCategory.get();

		boolean isTrace = category.endsWith(TRACE_SUFFIX);
		if (isTrace) {
			// Strips the suffix so that trace and debug output of one rule key share a single
			// IntelliJ logger.
			category = StringUtil.trimEnd(category, TRACE_SUFFIX);
		}

		Logger logger = resolvedLoggers.getUnchecked(category);
		if (isTrace) {
			// The layout is only run when the target level is enabled, so disabled categories cost
			// no formatting.
			if (logger.isTraceEnabled()) {
				// Decodes the layout bytes with the platform default charset.
				String message = new String(getLayout().toByteArray(event));
				logger.trace(message);
			}
		} else if (logger.isDebugEnabled()) {
			String message = new String(getLayout().toByteArray(event));
			logger.debug(message);
		}
	}

	@PluginBuilderFactory
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Builder for {@link IntelliJLoggerAppender}s for use in log4j2 XML configuration.
	 */
	public static class Builder extends AppenderBuilderBase<IntelliJLoggerAppender> {
		@Override
		public IntelliJLoggerAppender build() {
			return new IntelliJLoggerAppender(getName(), getFilter(), getLayout(), isIgnoreExceptions(), getRules());
		}
	}

}
