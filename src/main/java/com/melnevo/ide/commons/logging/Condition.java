package com.melnevo.ide.commons.logging;

import java.util.Arrays;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.jspecify.annotations.Nullable;

/** What decides the routing of a log event: its logger name, marker and level. */
public record Condition(String loggerName, @Nullable Marker marker, Level level) {

	/** Returns the first of the rules that the condition matches. */
	public Optional<Rule> findMatching(Rule[] rules) {
		return Arrays.stream(rules).filter(rule -> rule.matches(loggerName, marker, level)).findFirst();
	}
}
