package com.melnevo.ide.commons.logging;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.PluginElement;

/**
 * Base of the builders of the plug-in's log4j2 appenders: the usual appender attributes plus the nested routing
 * {@link Rule}s.
 */
public abstract class AppenderBuilderBase<T extends Appender> extends AbstractAppender.Builder<AppenderBuilderBase<T>>
		implements org.apache.logging.log4j.core.util.Builder<T> {

	/** The routing rules, in the order they are tried. */
	@PluginElement("Rules")
	private Rule[] rules = new Rule[0];

	/** Returns the routing rules. */
	public Rule[] getRules() {
		return rules;
	}
}
