package com.melnevo.index.configuration.tools.message;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Base class of the message managers whose checks are read from a JSON file holding a list of {@link Rule}s (see
 * {@link com.melnevo.index.configuration.tools.Rule} for the properties). The file is looked up relative to the
 * concrete class; if it is missing, the tool offers no checks (which is logged).
 */
public abstract class RuleBasedMessageManagerBase implements IMessageManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** A rule as read from the rules file. */
	public static class Rule extends com.melnevo.index.configuration.tools.Rule {
		// the properties are declared by the super class
	}

	/** The name of the findings category of the tool. */
	private final String categoryName;

	/** The rules by id, in the order of the file. */
	private final Map<String, Rule> rulesById = new LinkedHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param categoryName  the name of the findings category of the tool
	 * @param rulesJsonFile the path of the rules file, relative to the concrete class
	 * @throws ProjectConfigurationException if the rules file can't be read
	 */
	protected RuleBasedMessageManagerBase(String categoryName, String rulesJsonFile)
			throws ProjectConfigurationException {
		this.categoryName = categoryName;
		Optional<Resource> resource = Resource.asOptional(getClass(), rulesJsonFile);
		if (resource.isEmpty()) {
			LOGGER.error("The rules file {} of {} is missing; the tool offers no checks.", rulesJsonFile,
					categoryName);
			return;
		}
		List<Rule> rules;
		try {
			rules = JsonUtils.deserializeFromJson(resource.get().getContent(), new TypeReference<List<Rule>>() {
			});
		} catch (JsonSerializationException e) {
			throw new ProjectConfigurationException("Could not read the rules of " + categoryName + " from "
					+ rulesJsonFile + ": " + e.getMessage(), e);
		}
		if (rules == null) {
			return;
		}
		for (Rule rule : rules) {
			rulesById.put(rule.id, rule);
		}
	}

	/** Returns all rules. */
	public List<Rule> getRules() {
		return Collections.unmodifiableList(new ArrayList<>(rulesById.values()));
	}

	/** Returns the rule with the given id, or null. */
	public @Nullable Rule getRule(String ruleId) {
		return rulesById.get(ruleId);
	}

	/** Returns the name of the findings group of the given rule. */
	public abstract String getFindingsGroupNameFor(Rule rule);

	/** Returns the name of the analysis group of the given rule. */
	public abstract String getAnalysisGroupNameFor(Rule rule);

	/** Returns the default enablement of the findings of the given rule. */
	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);

	/** Returns the name (id) of the finding descriptor of the given rule. */
	public static String getFindingsDescriptorNameFor(com.melnevo.index.configuration.tools.Rule rule) {
		return rule.id;
	}

	@Override
	public String getFindingCategoryName() {
		return categoryName;
	}

	@Override
	public String getFindingsGroupNameFor(String checkId) {
		return getFindingsGroupNameFor(getExistingRule(checkId));
	}

	@Override
	public String getReadableNameFor(String checkId) {
		return getExistingRule(checkId).message;
	}

	@Override
	public boolean hasRule(String checkId) {
		return rulesById.containsKey(checkId);
	}

	/** Returns the description of the rule with the given id (empty for unknown rules). */
	public String getDescription(String ruleId) {
		Rule rule = rulesById.get(ruleId);
		String description = null;
		if (rule != null) {
			description = rule.description;
		}
		if (description == null) {
			return "";
		}
		return description;
	}

	private Rule getExistingRule(String checkId) {
		Rule rule = rulesById.get(checkId);
		if (rule == null) {
			throw new IllegalArgumentException("Unknown " + categoryName + " rule: " + checkId);
		}
		return rule;
	}
}
