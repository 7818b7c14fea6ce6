package com.melnevo.index.findings.cppcheck;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * Cppcheck maps the rules of the publically available rulesets MISRA, AUTOSAR
 * and CERT to IDs which are changed. The methods of this class are used to map
 * the IDs back to the "original" IDs of the above rulesets given in the
 * Cppcheck output.
 */
public class CppcheckRuleHandler {

	/*
	 * For each rule category a matching ID identifier and a pattern whose first
	 * group extracts the original rule ID are given:
	 */
	private static final String MISRA_CHECK_IDENTIFIER = "misra-";
	private static final String SEI_CERT_CHECK_IDENTIFIER = "cert-";
	private static final String AUTOSAR_CHECK_IDENTIFIER = "autosar-";

	/**
	 * Captures everything after the last hyphen, e.g. "misra-c2012-10.4" gives "10.4".
	 */
	private static final String MISRA_CHECK_IDENTIFIER_PATTERN = "-(?!.*-)(.+)$";
	/**
	 * Skips the first two hyphen-separated parts and keeps the rest, which may itself contain
	 * hyphens.
	 */
	private static final String AUTOSAR_CHECK_IDENTIFIER_PATTERN = "^(?:[^-]*-){2}(.*)$";
	private static final String SEI_CHECK_IDENTIFIER_PATTERN = "^(?:[^-]*-){2}(.*)$";

	/**
	 * Data class to combine the three values needed from a cppcheck rule
	 */
	public record CppcheckRule(String rulesetName, String ruleId, String ruleText) {
	}

	/** Matching the IDs to their pattern */
	private static final Map<String, Pattern> RULE_IDENTIFIER_TO_PATTERN = new HashMap<>();

	static {
		RULE_IDENTIFIER_TO_PATTERN.put(MISRA_CHECK_IDENTIFIER, Pattern.compile(MISRA_CHECK_IDENTIFIER_PATTERN));
		RULE_IDENTIFIER_TO_PATTERN.put(AUTOSAR_CHECK_IDENTIFIER, Pattern.compile(AUTOSAR_CHECK_IDENTIFIER_PATTERN));
		RULE_IDENTIFIER_TO_PATTERN.put(SEI_CERT_CHECK_IDENTIFIER, Pattern.compile(SEI_CHECK_IDENTIFIER_PATTERN));
	}

	/**
	 * Based on the cppcheck checkId and the given rulesets, the rule ID, rule name
	 * and ruleset name are identified.
	 *
	 * @return either the expected {@link CppcheckRule} object or an empty optional
	 *         if no match could be found.
	 */
	public static Optional<CppcheckRule> getCppcheckRule(String checkId, SetMap<String, String> rules) {
		// The map is a HashMap, so if a checkId contains more than one identifier, which pattern
		// is tried is not fixed; the first hit returns without trying the others.
		for (Map.Entry<String, Pattern> entry : RULE_IDENTIFIER_TO_PATTERN.entrySet()) {
			if (checkId.contains(entry.getKey())) {
				return handleRule(checkId, rules, entry.getValue());
			}
		}
		return Optional.empty();
	}

	/**
	 * Helper method to map the original rule ids to IDs as in {@code checkId}
	 */
	private static Optional<CppcheckRule> handleRule(String checkId, SetMap<String, String> rules,
			Pattern pattern) {
		Matcher matcher = pattern.matcher(checkId);
		if (matcher.find()) {
			for (String ruleSetName : rules.getKeys()) {
				for (String rule : Objects.requireNonNull(rules.getCollection(ruleSetName))) {
					// Each rule entry is expected as "<id>:<name>"; an entry without a colon has
					// no second part and fails on the next-but-one line.
					String[] parts = rule.split(":", 2);
					String ruleId = parts[0];
					String ruleName = parts[1];
					// The first rule set and rule in iteration order whose ID matches
					// case-insensitively wins.
					if (ruleId.equalsIgnoreCase(matcher.group(1))) {
						return Optional.of(new CppcheckRule(ruleSetName, ruleId, ruleName));
					}
				}
			}
		}
		return Optional.empty();
	}
}
