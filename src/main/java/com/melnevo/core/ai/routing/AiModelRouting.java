package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Ordered list of model routing rules. The first rule accepting a request that resolves to available models (or
 * is a {@link AIModelRoutingRule#NO_MODEL} rule) determines the models to use.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class AiModelRouting implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final List<AIModelRoutingRule> rules;

	@JsonCreator
	public AiModelRouting(
			@JsonProperty List<AIModelRoutingRule> rules
	) {
		this.rules = rules;
	}

	/**
	 * @param isModelAvailable predicate that checks whether the given model name is available (i.e., supported) by the system.
	 *
	 * @return null or an error text describing the first problem detected in {@link #rules}.
	 */
	@Nullable
	public String validate(Predicate<String> isModelAvailable) {
		for (int ruleIndex = 0; ruleIndex < rules.size(); ruleIndex++) {
			String validationResult = rules.get(ruleIndex).validate(isModelAvailable);
			// early exit on error to reduce further checks
			if (validationResult != null) {
				return "Rule " + (ruleIndex + 1) + ": " + validationResult;
			}
		}
		return null;
	}

	/**
	 * Whether a rule can handle the specified task for a request context not yet known, i.e. whether there is a
	 * matching rule that either uses an available model or always maps to no model at all, independent of the
	 * request context. Rules depending on the request context are assumed to be used.
	 *
	 * @param task               task that should be executed.
	 * @param isModelAvailable   predicate that checks whether a model name is available (i.e., supported) by the system.
	 *
	 * @return <code>true</code> if a call for the given task may be made
	 */
	public boolean canRouteTask(EAiTask task, Predicate<String> isModelAvailable) {
		for (AIModelRoutingRule rule : rules) {
			// Order matters: the first applicable rule decides, matching the order used by
			// evaluate.
			if (!rule.mayApplyToTask(task)) {
				continue;
			}
			if (rule.isNoModelRule()) {
				// A no-model rule ends routing only if it surely matches; one that depends on the
				// request might not, so later rules are still considered.
				if (rule.alwaysAppliesToTask(task)) {
					return false;
				}
			} else if (rule.getModelNames().stream().anyMatch(isModelAvailable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param parameters         parameters to check against the preconditions of rules, typically a request or request record.
	 * @param isModelAvailable   predicate that checks whether the given model name is available (i.e., supported) by the system.
	 *
	 * @return list of model names to be used, empty list if no model should or can be used
	 */
	public List<String> evaluate(ModelParametersBase parameters, Predicate<String> isModelAvailable) {
		for (AIModelRoutingRule rule : rules) {
			// accept rule if all preconditions are matched
			if (!rule.accepts(parameters)) {
				continue;
			}

			// NO_MODEL has precedence if rule is matched
			if (rule.isNoModelRule()) {
				return List.of();
			}

			// random choice rules resolve to at most one of their models, combined rules to all of them (in order)
			List<String> models = rule.resolveModels(isModelAvailable);
			// An accepted rule whose models are all unavailable falls through to the next rule
			// rather than ending with no model.
			if (!models.isEmpty()) {
				return models;
			}
		}
		// Also reached when no rule accepts or the rule list is empty.
		return List.of();
	}

	/**
	 * Whether any non-{@link AIModelRoutingRule#NO_MODEL} rule resolves to at least one of the given models.
	 */
	public boolean hasAnyAvailableModel(Predicate<String> isModelAvailable) {
		for (AIModelRoutingRule rule : rules) {
			// Ignores preconditions, so this says only that some model is configured and
			// available, not that any request will reach it.
			if (!rule.isNoModelRule() && !rule.resolveModels(isModelAvailable).isEmpty()) {
				return true;
			}
		}
		return false;
	}

}
