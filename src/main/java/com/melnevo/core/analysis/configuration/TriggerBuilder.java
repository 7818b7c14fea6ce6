package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostRevisionAnalysisTrigger;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;

import java.time.Duration;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Builder for creating {@link TriggerDescription}s. Analysis steps start with one of the static factories, which
 * ask for the concurrency of the trigger first ({@link ConcurrencyStep}); then parameters, scheduling settings and
 * index name placeholders are added.
 *
 * @param <T> the type of the analysis step
 */
public class TriggerBuilder<T extends IAnalysisStep> {

	/** Converts parameter values to JSON trees. */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private final Class<? extends IAnalysisStep> triggerClass;
	private final @Nullable String connectorId;
	private final Map<String, JsonNode> triggerParameters;
	private final Map<ESchedulingParameter, JsonNode> schedulingParameters;
	private final Map<String, String> indexRenameMap;
	private final SchedulingConfiguration schedulingConfiguration = new SchedulingConfiguration();

	public TriggerBuilder(@NonNull Class<? extends IAnalysisStep> processorClass) {
		this(Objects.requireNonNull(processorClass, "processorClass"), null, new HashMap<>(),
				new EnumMap<>(ESchedulingParameter.class), new HashMap<>());
	}

	public TriggerBuilder(Class<? extends IAnalysisStep> processorClass, ETriggerConcurrency concurrency) {
		this(processorClass);
		setSchedulingParameter(ESchedulingParameter.CONCURRENCY, concurrency);
	}

	private TriggerBuilder(Class<? extends IAnalysisStep> triggerClass, @Nullable String connectorId,
						   Map<String, JsonNode> triggerParameters,
						   Map<ESchedulingParameter, JsonNode> schedulingParameters, Map<String, String> indexRenameMap) {
		this.triggerClass = triggerClass;
		this.connectorId = connectorId;
		this.triggerParameters = triggerParameters;
		this.schedulingParameters = schedulingParameters;
		this.indexRenameMap = indexRenameMap;
	}

	/** Creates a builder for the trigger with the given id. */
	private TriggerBuilder(TriggerId<T> triggerId) {
		this(triggerId.getStepClass(), triggerId.getConnectorId().orElse(null), new HashMap<>(),
				new EnumMap<>(ESchedulingParameter.class), new HashMap<>());
	}

	/** Starts building the trigger with the given id. */
	public static <S extends IAnalysisStep> ConcurrencyStep<S> of(TriggerId<S> triggerId) {
		return new ConcurrencyStep<>(new TriggerBuilder<>(triggerId));
	}

	/** Starts building the trigger of the given change processor (one per project). */
	public static <S extends ChangeProcessorAnalysisStep> ConcurrencyStep<S> ofChangeProcessor(Class<S> stepClass) {
		return of(TriggerId.ofChangeProcessor(stepClass));
	}

	/** Starts building the trigger of the given change processor for the given connector. */
	public static <S extends ChangeProcessorAnalysisStep> ConcurrencyStep<S> ofChangeProcessor(Class<S> stepClass,
			String connectorId) {
		return of(TriggerId.ofChangeProcessor(stepClass, connectorId));
	}

	/** Starts building the trigger of the given change synchronizer for the given connector. */
	public static <S extends ChangeSynchronizerAnalysisStep> ConcurrencyStep<S> ofChangeSynchronizer(
			Class<S> stepClass, String connectorId) {
		return of(TriggerId.ofChangeSynchronizer(stepClass, connectorId));
	}

	/** Starts building the trigger of the given change retriever for the given connector. */
	public static <S extends ChangeRetrieverAnalysisStep> ConcurrencyStep<S> ofChangeRetriever(Class<S> stepClass,
			String connectorId) {
		return of(TriggerId.ofChangeRetriever(stepClass, connectorId));
	}

	/** Starts building the trigger of the given change persister for the given connector. */
	public static <S extends ChangePersisterAnalysisStep> ConcurrencyStep<S> ofChangePersister(Class<S> stepClass,
			String connectorId) {
		return of(TriggerId.ofChangePersister(stepClass, connectorId));
	}

	/**
	 * Starts building the trigger of the given post-revision analysis step (scheduled automatically after a revision
	 * was analyzed).
	 */
	public static <S extends IPostRevisionAnalysisTrigger> ConcurrencyStep<S> ofPostRevisionAnalysisStep(
			Class<S> stepClass) {
		return of(TriggerId.ofPostRevisionAnalysisStep(stepClass));
	}

	/**
	 * The first step of building an analysis step's trigger: choosing its concurrency.
	 *
	 * @param <S> the type of the analysis step
	 */
	public static final class ConcurrencyStep<S extends IAnalysisStep> {

		private final TriggerBuilder<S> builder;

		private ConcurrencyStep(TriggerBuilder<S> builder) {
			this.builder = builder;
		}

		/** Runs the trigger with the given concurrency. */
		public TriggerBuilder<S> withConcurrency(ETriggerConcurrency concurrency) {
			builder.setSchedulingParameter(ESchedulingParameter.CONCURRENCY, concurrency);
			builder.schedulingConfiguration.setConcurrency(concurrency);
			return builder;
		}

		/** Runs the trigger with the default concurrency of its step class. */
		public TriggerBuilder<S> withDefaultConcurrency() {
			return builder;
		}
	}

	/** Returns the id of the trigger being built. */
	@SuppressWarnings("unchecked")
	public TriggerId<T> getTriggerId() {
		return (TriggerId<T>) TriggerId.of(triggerClass, connectorId);
	}

	/**
	 * Changes the scheduling settings of the trigger. The settings that the scheduler parameters also know (cost,
	 * concurrency, period, warm-up, run to exhaustion, delta size, low priority) are mirrored into them.
	 */
	public TriggerBuilder<T> configureScheduling(Consumer<SchedulingConfiguration> configurer) {
		configurer.accept(schedulingConfiguration);
		mirrorSchedulingConfiguration();
		return this;
	}

	/** Mirrors the scheduling configuration into the scheduling parameters (replacing earlier values). */
	private void mirrorSchedulingConfiguration() {
		putSchedulingParameter(ESchedulingParameter.CONCURRENCY, schedulingConfiguration.getConcurrency());
		putSchedulingParameter(ESchedulingParameter.COST, schedulingConfiguration.getCost());
		putSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, schedulingConfiguration.getMaxDeltaSize());
		putSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS,
				schedulingConfiguration.getWarmUpIterations());
		putSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION, schedulingConfiguration.getRunToExhaustion());
		if (schedulingConfiguration.getPeriod() != null) {
			putSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
					schedulingConfiguration.getPeriod().toSeconds());
		}
		if (schedulingConfiguration.getPriority() == SchedulingConfiguration.ETriggerPriority.LOW) {
			putSchedulingParameter(ESchedulingParameter.LOW_PRIO, true);
		} else {
			schedulingParameters.remove(ESchedulingParameter.LOW_PRIO);
		}
	}

	private void putSchedulingParameter(ESchedulingParameter parameter, @Nullable Object value) {
		if (value != null) {
			schedulingParameters.put(parameter, OBJECT_MAPPER.valueToTree(value));
		}
	}

	/**
	 * Resolves a placeholder index name used in the step's index annotations (e.g.
	 * {@code @IndexAccess.Dynamic(placeholder = "...")}) to the real index name for this trigger.
	 *
	 * @throws IllegalStateException if the placeholder was already resolved to another name
	 */
	public TriggerBuilder<T> resolveIndexNamePlaceholder(String placeholder, String indexName) {
		String oldValue = indexRenameMap.putIfAbsent(placeholder, indexName);
		if (oldValue != null && !oldValue.equals(indexName)) {
			throw new IllegalStateException(
					"Duplicate resolution of index name placeholder %s: %s and %s".formatted(placeholder, oldValue,
							indexName));
		}
		return this;
	}

	/** Returns the scheduling settings. */
	SchedulingConfiguration getSchedulingConfiguration() {
		return schedulingConfiguration;
	}

	/** Returns the id of the connector the trigger belongs to, or null. */
	@Nullable
	String getConnectorId() {
		return connectorId;
	}

	/** @see TriggerDescription#getTriggerParameters() */
	public TriggerBuilder<T> setTriggerParameter(String name, ITriggerParameter value) {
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
	public TriggerBuilder<T> setTriggerParameter(String name, String value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/** Convenience method wrapping the {@link ITriggerParameter} with respect to the provided value type. */
	public TriggerBuilder<T> setTriggerParameter(String name, boolean value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/** Convenience method wrapping the {@link ITriggerParameter} with respect to the provided value type. */
	public TriggerBuilder<T> setTriggerParameter(String name, int value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/** Convenience method wrapping the {@link ITriggerParameter} with respect to the provided value type. */
	public TriggerBuilder<T> setTriggerParameter(String name, long value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/**
	 * Convenience method for a duration, stored in ISO-8601 form (e.g. "PT5M"), which a {@link Duration} step
	 * parameter reads back.
	 */
	public TriggerBuilder<T> setTriggerParameter(String name, Duration value) {
		Objects.requireNonNull(value, "value");
		return setTriggerParameter(name, value.toString());
	}

	/**
	 * Adds a parameter with a string value, the form of parameters that the analysis steps read with
	 * {@code @StepParameter}. Convenience method for {@link #setTriggerParameter(String, String)}.
	 */
	public TriggerBuilder<T> addBlockParameter(String name, String value) {
		return setTriggerParameter(name, value);
	}

	/** Adds a parameter with a string value under the name "parameter.attribute" (e.g. "input.ref"). */
	public TriggerBuilder<T> addBlockParameter(String parameter, String attribute, String value) {
		return addBlockParameter(parameter + "." + attribute, value);
	}

	/** Sets a {@link ESchedulingParameter} with the corresponding value type */
	public TriggerBuilder<T> setSchedulingParameter(ESchedulingParameter parameter, Object value) {
		Objects.requireNonNull(parameter, "parameter");
		Objects.requireNonNull(value, "value");
		JsonNode existingValue = schedulingParameters.putIfAbsent(parameter, OBJECT_MAPPER.valueToTree(value));
		// Each scheduling parameter may be set once, so a constructor that already set CONCURRENCY
		// can't be followed by a second CONCURRENCY call.
		if (existingValue != null) {
			throw new IllegalStateException("Duplicate trigger value for parameter '%s'".formatted(parameter));
		}
		return this;
	}

	/** Sets the {@link ETriggerCost} for this trigger. Convenience method for {@link #setSchedulingParameter} */
	public TriggerBuilder<T> setCost(ETriggerCost cost) {
		schedulingConfiguration.setCost(cost);
		return setSchedulingParameter(ESchedulingParameter.COST, cost);
	}

	/** Requests for the given index to be renamed to a new name. */
	public TriggerBuilder<T> renameIndex(String from, String to) {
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
		// Privileged triggers get special treatment and keep their fully qualified name
		if (PrivilegedTriggerBase.class.isAssignableFrom(processorClass)) {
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
