package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Builder for creating {@link TriggerDescription}s. */
public class TriggerBuilder {

	private final Class<? extends IAnalysisStep> triggerClass;
	private final Map<String, JsonNode> triggerParameters;
	private final Map<ESchedulingParameter, JsonNode> schedulingParameters;
	private final Map<String, String> indexRenameMap;

	public TriggerBuilder(@NonNull Class<? extends IAnalysisStep> processorClass) {
		this(Objects.requireNonNull(processorClass, "processorClass"), new HashMap<>(),
				new EnumMap<>(ESchedulingParameter.class), new HashMap<>());
	}

	public TriggerBuilder(Class<? extends IAnalysisStep> processorClass, ETriggerConcurrency concurrency) {
		this(processorClass);
		setSchedulingParameter(ESchedulingParameter.CONCURRENCY, concurrency);
	}

	private TriggerBuilder(Class<? extends IAnalysisStep> triggerClass,
						   Map<String, JsonNode> triggerParameters,
						   Map<ESchedulingParameter, JsonNode> schedulingParameters, Map<String, String> indexRenameMap) {
		this.triggerClass = triggerClass;
		this.triggerParameters = triggerParameters;
		this.schedulingParameters = schedulingParameters;
		this.indexRenameMap = indexRenameMap;
	}

	/** @see TriggerDescription#getTriggerParameters() */
	public TriggerBuilder setTriggerParameter(String name, ITriggerParameter value) {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(value, "value");
		// Parameters are converted to JSON right away, so later changes to the passed object do
		// not affect the builder.
		JsonNode existingValue = triggerParameters.putIfAbsent(name, value.toJson());
		// Setting a name a second time throws instead of overwriting, and the first value stays
		// stored.
		if (existingValue != null) {
			throw new IllegalStateException("Duplicate trigger value for parameter '%s'".formatted(name));
		}
		return this;
	}

	/** Convenience method wrapping the {@link ITriggerParameter} with respect to the provided value type. */
	public TriggerBuilder setTriggerParameter(String name, String value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/** Convenience method wrapping the {@link ITriggerParameter} with respect to the provided value type. */
	public TriggerBuilder setTriggerParameter(String name, boolean value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/** Convenience method wrapping the {@link ITriggerParameter} with respect to the provided value type. */
	public TriggerBuilder setTriggerParameter(String name, int value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/** Convenience method wrapping the {@link ITriggerParameter} with respect to the provided value type. */
	public TriggerBuilder setTriggerParameter(String name, long value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/** Sets a {@link ESchedulingParameter} with the corresponding value type */
	public TriggerBuilder setSchedulingParameter(ESchedulingParameter parameter, Object value) {
		Objects.requireNonNull(parameter, "parameter");
		Objects.requireNonNull(value, "value");
		// The value must be an instance of the parameter's declared type; for example, CONCURRENCY
		// only accepts an ETriggerConcurrency.
		if (!parameter.getParameterType().isInstance(value)) {
			throw new IllegalArgumentException("Parameter type mismatch: %s. Expected %s but got %s".formatted(
					parameter.getParameterName(), parameter.getParameterType(), value));
		}
		JsonNode existingValue = schedulingParameters.putIfAbsent(parameter,
				JsonUtils.getObjectMapper().valueToTree(value));
		// Each scheduling parameter may be set once, so a constructor that already set CONCURRENCY
		// can't be followed by a second CONCURRENCY call.
		if (existingValue != null) {
			throw new IllegalStateException("Duplicate trigger value for parameter '%s'".formatted(parameter));
		}
		return this;
	}

	/** Sets the {@link ETriggerCost} for this trigger. Convenience method for {@link #setSchedulingParameter} */
	public TriggerBuilder setCost(ETriggerCost cost) {
		return setSchedulingParameter(ESchedulingParameter.COST, cost);
	}

	/** Requests for the given index to be renamed to a new name. */
	public TriggerBuilder renameIndex(String from, String to) {
		// Keys without a value are added as they are; a second rename of the same source name
		// throws and names both targets.
		String oldValue = indexRenameMap.putIfAbsent(from, to);
		if (oldValue != null) {
			throw new IllegalStateException("Duplicate index rename: %s -> %s and %s".formatted(from, oldValue, to));
		}
		return this;
	}

	/**
	 * The description copies the builder's maps, so changing the builder afterwards leaves
	 * descriptions built earlier unchanged.
	 */
	public TriggerDescription toTriggerDescription() {
		return new TriggerDescription(this);
	}

	Class<? extends IAnalysisStep> getTriggerClass() {
		return triggerClass;
	}

	Map<String, JsonNode> getTriggerParameters() {
		return triggerParameters;
	}

	Map<ESchedulingParameter, JsonNode> getSchedulingParameters() {
		return schedulingParameters;
	}

	Map<String, String> getIndexRenameMap() {
		return indexRenameMap;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Determine the simple trigger name from the processor
	 */
	public String getSimpleTriggerName() {
		return getSimpleTriggerName(triggerClass);
	}

	private static String getSimpleTriggerName(String triggerName) {
		// Only the part after the last dot remains; for example "a.b.MyTrigger" becomes
		// "MyTrigger".
		return StringUtils.getLastPart(triggerName, '.');
	}

	/**
	 * Determine the simple trigger name from the processor class
	 */
	public static String getSimpleTriggerName(Class<?> processorClass) {
		// PrivilegedTrigger gets special treatment and keeps its fully qualified name
		if (processorClass.isAssignableFrom(PrivilegedTrigger.class)) {
			return processorClass.getName();
		}

		return getSimpleTriggerName(processorClass.getName());
	}

	/**
	 * Build a name for a trigger based on the given trigger name combined with a custom prefix.
	 */
	public static String buildTriggerName(String prefix, String triggerName) {
		return StringUtils.surroundWith("-", prefix, triggerName);
	}

	/**
	 * Build name for trigger from its simple trigger name with a custom prefix.
	 */
	public String buildTriggerName(String prefix) {
		return TriggerBuilder.buildTriggerName(prefix, getSimpleTriggerName());
	}

	public void setMetricEnablementParameter(String parameterName, CodeScopeAware<MetricDescriptor> metrics) {
		// Each metric is reduced to "true" or "false" for each code scope, and the whole map is
		// stored as a single parameter through the Object overload.
		CodeScopeAware<String> enablementPerCodeScope = metrics.map(metric -> String.valueOf(metric.isMetricEnabled()));
		setTriggerParameter(parameterName, enablementPerCodeScope);
	}
}
