package com.melnevo.migration.impl.review_agent.v2;

import com.melnevo.core.migration.IJsonMigration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Removes the leading rule identifiers from the rule prompts and the rule-citation instruction from the main prompt.
 */
public class V2RemoveReviewRuleIdentifiers implements IJsonMigration {

	private static final String REVIEW_RULES_FIELD = "reviewRules";
	private static final String PROMPT_FIELD = "prompt";
	private static final String MAIN_PROMPT_FIELD = "mainPrompt";

	/** A rule prompt prefixed with its rule identifier; the group captures the prompt without the identifier. */
	private static final Pattern IDENTIFIED_RULE_PROMPT =
			Pattern.compile("[ABCDEMPRS](?:1[01]|[1-9]) (\\S.*)", Pattern.DOTALL);

	/**
	 * The sentence instructing the agent to open each finding with the code and title of the rule it applied.
	 */
	private static final String CITATION_INSTRUCTION = """


			- Open each finding's description with the code and title of the rule you applied, \
			so the reader sees which class of weakness they are looking at.""";

	@Override
	public void migrateJson(ObjectNode reviewAgent) {
		removeRuleIdentifiers(reviewAgent);
		removeCitationInstruction(reviewAgent);
	}

	private static void removeRuleIdentifiers(ObjectNode reviewAgent) {
		// A missing reviewRules field, or one that is not an array, leaves the rules unchanged.
		if (!(reviewAgent.get(REVIEW_RULES_FIELD) instanceof ArrayNode rules)) {
			return;
		}
		for (JsonNode rule : rules) {
			JsonNode prompt = rule.get(PROMPT_FIELD);
			// Rules without a prompt are skipped; running the step again on "Check input" finds no
			// prefix.
			if (prompt == null) {
				continue;
			}
			Matcher matcher = IDENTIFIED_RULE_PROMPT.matcher(prompt.asString());
			// matches() needs the whole prompt to fit, so prompts without such a prefix, or "S12
			// x", are kept as they are.
			if (matcher.matches()) {
				((ObjectNode) rule).put(PROMPT_FIELD, matcher.group(1));
			}
		}
	}

	private static void removeCitationInstruction(ObjectNode reviewAgent) {
		JsonNode mainPrompt = reviewAgent.get(MAIN_PROMPT_FIELD);
		if (mainPrompt == null) {
			return;
		}
		// Only an exact match, including the two leading newlines and the text joined into one
		// line by the trailing backslash, is removed; any other wording is left in place.
		reviewAgent.put(MAIN_PROMPT_FIELD, mainPrompt.asString().replace(CITATION_INSTRUCTION, ""));
	}

}
