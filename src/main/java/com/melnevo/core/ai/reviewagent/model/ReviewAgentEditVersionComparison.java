/*
 * Builds a list of property changes between two review agents, comparing name, description, main
 * prompt, each review rule by position, tools and attachments as strings, and returns null when
 * none differ.
 */
package com.melnevo.core.ai.reviewagent.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Compares two versions of a review agent. */
public final class ReviewAgentEditVersionComparison {

	private ReviewAgentEditVersionComparison() {
		// static only
	}

	/** Returns the changes from the old to the new agent, or null if nothing changed. */
	public static @Nullable ReviewAgentDifference getReviewAgentComparison(ReviewAgent oldAgent, ReviewAgent newAgent) {
		List<ReviewAgentDifference.Change> changes = new ArrayList<>();
		compare(changes, "name", oldAgent.getName(), newAgent.getName());
		compare(changes, "description", oldAgent.getDescription(), newAgent.getDescription());
		compare(changes, "mainPrompt", oldAgent.getMainPrompt(), newAgent.getMainPrompt());
		List<ReviewRule> oldRules = oldAgent.getReviewRules();
		List<ReviewRule> newRules = newAgent.getReviewRules();
		// Rules are paired by index up to the longer list, so a rule on one side only is compared
		// against null; with 2 old and 3 new rules, reviewRules[3] changes from null to the new
		// prompt.
		for (int i = 0; i < Math.max(oldRules.size(), newRules.size()); i++) {
			String oldRule = i < oldRules.size() ? oldRules.get(i).prompt() : null;
			String newRule = i < newRules.size() ? newRules.get(i).prompt() : null;
			// Labels are 1-based, while titles are compared only where both sides have the rule.
			compare(changes, "reviewRules[" + (i + 1) + "]", oldRule, newRule);
			if (i < oldRules.size() && i < newRules.size()) {
				compare(changes, "reviewRules[" + (i + 1) + "].title", oldRules.get(i).title(), newRules.get(i).title());
			}
		}
		// Tools are compared through their string form, so any change in that string counts as a
		// change.
		compare(changes, "tools", oldAgent.getTools().toString(), newAgent.getTools().toString());
		compare(changes, "attachments", describeAttachments(oldAgent), describeAttachments(newAgent));
		if (changes.isEmpty()) {
			return null;
		}
		return new ReviewAgentDifference(changes);
	}

	/** Adds a change if the values differ. */
	private static void compare(List<ReviewAgentDifference.Change> changes, String property, @Nullable String oldValue,
			@Nullable String newValue) {
		if (!Objects.equals(oldValue, newValue)) {
			changes.add(new ReviewAgentDifference.Change(property, oldValue, newValue));
		}
	}

	/** Describes the attachments. */
	private static String describeAttachments(ReviewAgent agent) {
		List<String> descriptions = new ArrayList<>();
		for (ReviewAgentAttachment attachment : agent.getAttachments()) {
			// Each attachment becomes "name (type, options)", so reordering attachments also shows
			// as a change.
			descriptions.add(attachment.name() + " (" + attachment.type() + ", " + attachment.options() + ")");
		}
		return descriptions.toString();
	}
}
