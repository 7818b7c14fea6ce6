package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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
 * A single precondition for a model routing rule.
 * <p>
 * Uses a case-insensitive comparison against the request's attribute. Single-valued attributes contribute one value,
 * groups contribute one value per group. Positive operations match if any value matches, negated operations match if
 * no value matches.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class AiModelRoutingPrecondition implements Serializable {

	private static final long serialVersionUID = 1;

	/** JSON property name of {@link #referenceValue}. */
	private static final String VALUE_PROPERTY = "value";

	@JsonProperty
	private final EAiModelRoutingAttribute attribute;

	@JsonProperty
	private final EAiModelRoutingComparisonOperation operation;

	@JsonProperty(VALUE_PROPERTY)
	private final String referenceValue;

	/** The regular expression built from {@link #referenceValue} if needed. */
	private transient @Nullable Pattern cachedReferencePattern;

	@JsonCreator
	public AiModelRoutingPrecondition(@JsonProperty EAiModelRoutingAttribute attribute,
			@JsonProperty EAiModelRoutingComparisonOperation operation, @JsonProperty(VALUE_PROPERTY) String referenceValue) {
		this.attribute = attribute;
		this.operation = operation;
		this.referenceValue = referenceValue;
	}

	/**
	 * Checks whether this precondition is well-formed.
	 *
	 * @return a user-facing error message describing the problem, or {@code null} if the precondition is well-formed.
	 */
	public @Nullable String validate() {
		// Checked first so an empty pattern is reported as an empty value rather than compiled.
		if (StringUtils.isEmpty(referenceValue)) {
			return "Precondition for " + attribute + " has empty value.";
		}
		// Only regex operations need the value to compile; EQUALS with a string like "a(" stays
		// valid.
		if (operation == EAiModelRoutingComparisonOperation.MATCHES
				|| operation == EAiModelRoutingComparisonOperation.NOT_MATCHES) {
			try {
				Pattern.compile(referenceValue);
			} catch (PatternSyntaxException e) {
				return "Precondition for " + attribute + " has an invalid regular expression: " + e.getMessage();
			}
		}
		return null;
	}

	/**
	 * Returns whether the given parameters fulfill this precondition.
	 * <p>
	 * Returns {@code false} if the required attribute is not set (e.g. no group context), so such rules do not apply by
	 * default.
	 */
	public boolean accepts(ModelParametersBase parameters) {
		List<String> currentValue = extractCurrentValue(parameters);
		if (currentValue.isEmpty()) {
			return false;
		}
		// An empty attribute value list never reaches here, so negated operations do not match
		// when the attribute is unset, rather than matching vacuously.
		return switch (operation) {
			case EQUALS -> currentValue.stream().anyMatch(referenceValue::equalsIgnoreCase);
			case NOT_EQUALS -> currentValue.stream().noneMatch(referenceValue::equalsIgnoreCase);
			// Regex matches must cover the whole value, not just a part of it, and ignore case
			// like the EQUALS comparison.
			case MATCHES -> currentValue.stream().anyMatch(value -> referencePattern().matcher(value).matches());
			case NOT_MATCHES -> currentValue.stream().noneMatch(value -> referencePattern().matcher(value).matches());
		};
	}

	private List<String> extractCurrentValue(ModelParametersBase parameters) {
		return switch (attribute) {
			case TASK -> List.of(parameters.getTask().name());
			case TASK_COMPLEXITY -> List.of(parameters.getTask().getComplexity().name());
			case TASK_DETAILS -> asAttributeValues(parameters.getTaskDetails());
			case USER -> asAttributeValues(parameters.getUser());
			// A missing group list counts as unset, so group rules do not apply without group
			// context.
			case GROUP -> Objects.requireNonNullElse(parameters.getGroupIds(), List.of());
			case PROJECT -> asAttributeValues(parameters.getProject());
		};
	}

	/**
	 * Null and empty strings both count as an unset attribute.
	 */
	private static List<String> asAttributeValues(@Nullable String value) {
		if (StringUtils.isEmpty(value)) {
			return List.of();
		}
		return List.of(value);
	}

	private Pattern referencePattern() {
		Pattern pattern = cachedReferencePattern;
		if (pattern != null) {
			return pattern;
		}
		// Compiled lazily and kept in a transient field, so it is rebuilt after deserialization.
		// Concurrent callers may each compile once, which is harmless because the result is
		// identical.
		pattern = Pattern.compile(referenceValue, Pattern.CASE_INSENSITIVE);
		cachedReferencePattern = pattern;
		return pattern;
	}
}
