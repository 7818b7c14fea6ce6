package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A rule for the Model Routing. Consists of preconditions and model names. See {@link AiModelRouting} for how
 * the rules are evaluated.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class AIModelRoutingRule implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Model name to use if no model should be used for this task, i.e. do not run this task.
	 */
	public static final String NO_MODEL = "<no model>";

	private static final String RANDOM_CHOICE_SEPARATOR = "|";
	private static final String COMBINED_MODEL_SEPARATOR = "&";
	private static final Pattern MODEL_SEPARATOR_PATTERN = Pattern
			.compile("[" + RANDOM_CHOICE_SEPARATOR + COMBINED_MODEL_SEPARATOR + "]");

	/** Model name to use for this rule. If <code>null</code> or {@link #NO_MODEL}, no model should be used. */
	@JsonProperty
	private final String modelName;
	/** Preconditions. The rule may only be matched (not matter whether {@link #modelName} is {@link #NO_MODEL}) if all preconditions are matched */
	@JsonProperty
	private final List<AiModelRoutingPrecondition> preconditions;

	@JsonCreator
	public AIModelRoutingRule(
			@JsonProperty String modelName,
			@JsonProperty List<AiModelRoutingPrecondition> preconditions
	) {
		this.modelName = modelName;
		this.preconditions = preconditions;
	}

	/**
	 * @return whether this rule is {@link #NO_MODEL}
	 */
	public boolean isNoModelRule() {
		return NO_MODEL.equals(modelName);
	}

	/**
	 * Returns the candidate model names configured for this rule. Models separated by "|" are alternative random
	 * choices, models separated by "&" are combined models. The names are split at both separators and trimmed.
	 */
	public List<String> getModelNames() {
		if (StringUtils.isEmpty(modelName)) {
			return List.of();
		}
		// The limit -1 keeps trailing empty names, so "a|" yields ["a", ""] and validation can
		// report the empty entry instead of it being dropped silently.
		return Arrays.stream(MODEL_SEPARATOR_PATTERN.split(modelName, -1))
				.map(String::trim)
				.toList();
	}

	private boolean isRandomChoice() {
		return modelName != null && modelName.contains(RANDOM_CHOICE_SEPARATOR);
	}

	/**
	 * Resolves the effective models of this rule: one randomly chosen available model in case of a random choice
	 * rule, all available models otherwise.
	 *
	 * @param isModelAvailable predicate to filter out models that are not available in the current context.
	 */
	public List<String> resolveModels(Predicate<String> isModelAvailable) {
		List<String> availableModels = getModelNames().stream()
				.filter(isModelAvailable)
				.toList();

		// A rule without "|" returns every available model in configured order; a random rule with
		// none available stays empty so the caller moves on to the next rule.
		if (availableModels.isEmpty() || !isRandomChoice()) {
			return availableModels;
		}
		// Picks uniformly among the available models only, e.g. "a|b|c" with b unavailable chooses
		// a or c with equal chance.
		return List.of(availableModels.get(ThreadLocalRandom.current().nextInt(availableModels.size())));
	}

	/**
	 * @param isModelAvailable predicate that checks whether the given model name is available (i.e., supported) by the system.
	 *
	 * @return error text or null if {@link #modelName} is valid (all model names must be available)
	 */
	@Nullable
	public String validate(Predicate<String> isModelAvailable) {
		if (StringUtils.isEmpty(modelName)) {
			return "Model name is empty!";
		}

		String modelNamesError = validateModelNames(isModelAvailable);
		if (modelNamesError != null) {
			return modelNamesError;
		}

		// Preconditions are only checked after the model names, so the first reported error is
		// about names when both are wrong.
		for (AiModelRoutingPrecondition precondition : preconditions) {
			String validationResult = precondition.validate();
			// early exit on error to reduce further checks
			if (validationResult != null) {
				return validationResult;
			}
		}
		return null;
	}

	private @Nullable String validateModelNames(Predicate<String> isModelAvailable) {
		// Mixing both separators is rejected because getModelNames splits at either one and the
		// grouping would be lost.
		if (modelName.contains(RANDOM_CHOICE_SEPARATOR) && modelName.contains(COMBINED_MODEL_SEPARATOR)) {
			return "Combining the separators '" + RANDOM_CHOICE_SEPARATOR + "' and '" + COMBINED_MODEL_SEPARATOR + "' in one rule is not supported!";
		}

		List<String> modelNames = getModelNames();
		// NO_MODEL must stand alone, since isNoModelRule compares the whole unsplit name and a
		// mixed entry would be treated as a model name.
		if (modelNames.size() > 1 && modelNames.contains(NO_MODEL)) {
			return "'" + NO_MODEL + "' cannot be combined with other models!";
		}

		for (String singleModelName : modelNames) {
			if (StringUtils.isEmpty(singleModelName)) {
				return "The model name list contains an empty model name!";
			}
			// NO_MODEL is exempt from the availability check because it never names a real model.
			if (!NO_MODEL.equals(singleModelName) && !isModelAvailable.test(singleModelName)) {
				return "Model '" + singleModelName + "' is not available!";
			}
		}
		return null;
	}

	/**
	 * Whether the given task may be handled by this rule, i.e. all preconditions that only depend on the task accept
	 * it. Preconditions depending on the request context (see {@link AiModelRoutingPrecondition#dependsOnRequestContext})
	 * cannot be evaluated here and are assumed to accept.
	 */
	boolean mayApplyToTask(EAiTask task) {
		return preconditions.stream()
				.allMatch(precondition -> precondition.mayAcceptTask(task));
	}

	/**
	 * Whether the given task is handled by this rule regardless of the request context, i.e. all preconditions
	 * are independent of the request context and accept the task.
	 */
	boolean alwaysAppliesToTask(EAiTask task) {
		// Both conditions are needed: a rule with only task preconditions that accept is certain
		// to match every request for that task.
		return mayApplyToTask(task)
				&& preconditions.stream().noneMatch(AiModelRoutingPrecondition::dependsOnRequestContext);
	}

	/**
	 * @param parameters parameters to check against the preconditions, typically a request or request record.
	 *
	 * @return <code>true</code> if rule should be applied
	 */
	public boolean accepts(ModelParametersBase parameters) {
		// An empty precondition list accepts every request, which makes such a rule a catch-all.
		for (AiModelRoutingPrecondition precondition : preconditions) {
			if (!precondition.accepts(parameters)) {
				return false;
			}
		}
		return true;
	}
}
