package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

/** Utilities for the message managers. */
final class MessageManagerUtils {

	private MessageManagerUtils() {
		// utility class
	}

	/**
	 * Returns the enablement named by the severity of the rule (ignoring case); rules without (known) severity are
	 * reported as yellow findings.
	 */
	static EFindingEnablement enablementOf(Rule rule) {
		if (rule.severity != null) {
			for (EFindingEnablement enablement : EFindingEnablement.values()) {
				if (enablement.name().equalsIgnoreCase(rule.severity.trim())) {
					return enablement;
				}
			}
		}
		return EFindingEnablement.YELLOW;
	}
}
