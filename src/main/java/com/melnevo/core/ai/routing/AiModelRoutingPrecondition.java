package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Precondition for matching a {@link AIModelRoutingRule}.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class AiModelRoutingPrecondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String VALUE_PROPERTY = "value";

	/** Attribute from a request */
	@JsonProperty
	private final EAiModelRoutingAttribute attribute;
	/** Operation to use for comparing the attribute value to the {@link #referenceValue} */
	@JsonProperty
	private final EAiModelRoutingComparisonOperation operation;
	/** Reference value to use for the precondition check */
	@JsonProperty(VALUE_PROPERTY)
	private final String referenceValue;
	/** Compiled {@link #referenceValue} for the match operations, created lazily. Null if not yet requested. */
	@Nullable
	private transient Pattern cachedReferencePattern;

	@JsonCreator
	public AiModelRoutingPrecondition(
			@JsonProperty EAiModelRoutingAttribute attribute,
			@JsonProperty EAiModelRoutingComparisonOperation operation,
			@JsonProperty(VALUE_PROPERTY) String referenceValue
	) {
		this.attribute = attribute;
		this.operation = operation;
		this.referenceValue = referenceValue;
	}

	/**
	 * @return error text or null if this precondition is valid. A precondition is valid if {@link #referenceValue} is not <code>null</code>
	 * or empty and whether a regex match operation use a valid pattern
	 */
	@Nullable
	public String validate() {
		if (StringUtils.isEmpty(referenceValue)) {
			return "Precondition for " + attribute + " has empty value.";
		}
		if (operation == EAiModelRoutingComparisonOperation.MATCHES
				|| operation == EAiModelRoutingComparisonOperation.NOT_MATCHES) {
			// check that pattern is valid
			try {
				// Compiled without CASE_INSENSITIVE here; only syntax is checked, and flags do not
				// change which patterns are valid.
				Pattern.compile(referenceValue);
			} catch (PatternSyntaxException e) {
				return "Precondition for " + attribute + " has an invalid regular expression: " + e.getMessage();
			}
		}
		return null;
	}

	/**
	 * @return whether matching this precondition depends on the request context (user, group, project, task details),
	 * meaning it cannot be evaluated without a concrete request. Task related preconditions can always be evaluated.
	 */
	boolean dependsOnRequestContext() {
		return switch (attribute) {
			case TASK, TASK_COMPLEXITY -> false;
			case USER, GROUP, PROJECT, TASK_DETAILS -> true;
		};
	}

	/**
	 * Whether the given task could satisfy this precondition. Only the task related preconditions can be evaluated
	 * without a concrete request (i.e., additional preconditions cannot be tested). Request context dependent
	 * preconditions are assumed to accept, see {@link #dependsOnRequestContext()}.
	 */
	boolean mayAcceptTask(EAiTask task) {
		return switch (attribute) {
			// Task preconditions are evaluated as accepts would evaluate them with a real request,
			// so both paths agree.
			case TASK -> accepts(List.of(task.name()));
			case TASK_COMPLEXITY -> accepts(List.of(task.getComplexity().name()));
			case USER, GROUP, PROJECT, TASK_DETAILS -> true;
		};
	}

	public boolean accepts(ModelParametersBase parameters) {
		List<String> currentValue = extractCurrentValue(parameters);
		return accepts(currentValue);
	}

	private boolean accepts(List<String> currentValues) {
		// An empty value rejects every operation, including NOT_EQUALS and NOT_MATCHES, so a
		// request without a user or project never matches a negated precondition.
		if (currentValues.isEmpty()) {
			return false;
		}
		return switch (operation) {
			// Comparison is case-insensitive; for multi-valued attributes such as groups one equal
			// value is enough, while NOT_EQUALS requires that none is equal.
			case EQUALS -> currentValues.stream().anyMatch(referenceValue::equalsIgnoreCase);
			case NOT_EQUALS -> currentValues.stream().noneMatch(referenceValue::equalsIgnoreCase);
			// matches() needs the whole value to match, e.g. "dev" does not match "developers"
			// unless written as "dev.*".
			case MATCHES -> currentValues.stream().anyMatch(value -> referencePattern().matcher(value).matches());
			case NOT_MATCHES -> currentValues.stream().noneMatch(value -> referencePattern().matcher(value).matches());
		};
	}

	private List<String> extractCurrentValue(ModelParametersBase parameters) {
		return switch (attribute) {
			case TASK -> List.of(parameters.getTask().name());
			case TASK_COMPLEXITY -> List.of(parameters.getTask().getComplexity().name());
			case USER -> asAttributeValues(parameters.getUser());
			// A null group list is treated as no values, so the precondition rejects.
			case GROUP -> Objects.requireNonNullElse(parameters.getGroupIds(), List.of());
			// A null project becomes null and then an empty list instead of the text "null".
			case PROJECT -> asAttributeValues(Objects.toString(parameters.getProject(), null));
			case TASK_DETAILS -> asAttributeValues(parameters.getTaskDetails());
		};
	}

	private static List<String> asAttributeValues(@Nullable String value) {
		if (StringUtils.isEmpty(value)) {
			return List.of();
		}
		return List.of(value);
	}

	/** Returns the compiled {@link #referenceValue} for the match operations (case-insensitive), creating it once. */
	private Pattern referencePattern() {
		// The cache is transient, so after deserialization the pattern is compiled again on first
		// use; concurrent first calls may each compile once, which is harmless since the result is
		// the same.
		if (cachedReferencePattern != null) {
			return cachedReferencePattern;
		}
		Pattern compiled = Pattern.compile(referenceValue, Pattern.CASE_INSENSITIVE);
		cachedReferencePattern = compiled;
		return compiled;
	}

}
