package com.melnevo.ide.commons.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.jspecify.annotations.Nullable;

/**
 * A routing rule of a log4j2 appender configuration: events whose logger name starts with the given prefix, that carry
 * the given marker and are at least as severe as the given level are routed to the rule's key. Unset attributes match
 * every event.
 */
@Plugin(name = "Rule", category = Core.CATEGORY_NAME, printObject = true)
public class Rule {

	private final String key;
	private final @Nullable String loggerPrefix;
	private final @Nullable String marker;
	private final @Nullable Level level;

	/** Constructor. */
	public Rule(String key, @Nullable String loggerPrefix, @Nullable String marker, @Nullable Level level) {
		this.key = key;
		this.loggerPrefix = loggerPrefix;
		this.marker = marker;
		this.level = level;
	}

	/** Creates a rule from the attributes of its configuration element. */
	@PluginFactory
	public static Rule createRule(@PluginAttribute("key") String key, @PluginAttribute("logger") String loggerPrefix,
			@PluginAttribute("marker") String marker, @PluginAttribute("level") Level level) {
		return new Rule(key, loggerPrefix, marker, level);
	}

	/** Returns the key events matching the rule are routed to. */
	public String getKey() {
		return key;
	}

	/** Returns whether an event of the logger, with the marker and level, matches the rule. */
	public boolean matches(String loggerName, @Nullable Marker eventMarker, Level eventLevel) {
		return (loggerPrefix == null || loggerName.startsWith(loggerPrefix))
				&& (marker == null || (eventMarker != null && eventMarker.isInstanceOf(marker)))
				&& (level == null || eventLevel.isMoreSpecificThan(level));
	}

	@Override
	public String toString() {
		return key + " <- " + loggerPrefix + " " + marker + " " + level;
	}
}
