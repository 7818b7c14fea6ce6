package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;

import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Trigger description, containing all parameters (configuration) needed to execute a specified trigger. This trigger
 * description is serializable both by Jackson (JSON) and by Java.
 */
@IndexValueClass
public final class TriggerDescription implements Serializable {

	/**
	 * The fields are read by both Java serialization and Jackson, so changing them breaks data
	 * already stored in either form.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * These names are the JSON keys of stored descriptions; changing one keeps old data from
	 * loading.
	 */
	private static final String TRIGGER_CLASS_PROPERTY_NAME = "triggerClass";
	private static final String SCHEDULING_PARAMETERS_PROPERTY_NAME = "schedulingParameters";
	private static final String INDEX_RENAMING_PROPERTY_NAME = "indexRenaming";
	private static final String TRIGGER_PARAMETERS_PROPERTY_NAME = "triggerParameters";
	private static final String CONNECTOR_ID_PROPERTY_NAME = "connectorId";
	private static final String SCHEDULING_CONFIGURATION_PROPERTY_NAME = "schedulingConfiguration";

	/** Class of trigger. */
	@JsonProperty(TRIGGER_CLASS_PROPERTY_NAME)
	private final Class<? extends IAnalysisStep> triggerClass;

	/**
	 * This is an EnumMap so that the equality check can compare it with maps of other types by
	 * their entries.
	 */
	@JsonProperty(SCHEDULING_PARAMETERS_PROPERTY_NAME)
	private final Map<ESchedulingParameter, JsonNode> schedulingParameters = new EnumMap<>(
			ESchedulingParameter.class);

	@JsonProperty(INDEX_RENAMING_PROPERTY_NAME)
	private final Map<String, String> indexRenaming = new HashMap<>();

	@JsonProperty(TRIGGER_PARAMETERS_PROPERTY_NAME)
	private final Map<String, JsonNode> triggerParameters = new HashMap<>();

	/** The id of the connector the trigger belongs to, or null if it exists once per project. */
	@JsonProperty(CONNECTOR_ID_PROPERTY_NAME)
	private final @Nullable String connectorId;

	/** The scheduling settings made with {@link TriggerBuilder#configureScheduling}. */
	@JsonProperty(SCHEDULING_CONFIGURATION_PROPERTY_NAME)
	private final SchedulingConfiguration schedulingConfiguration;

	TriggerDescription(TriggerBuilder<?> triggerBuilder) {
		this(triggerBuilder.getTriggerClass(), triggerBuilder.getSchedulingParameters(),
				triggerBuilder.getIndexRenameMap(), triggerBuilder.getTriggerParameters(),
				triggerBuilder.getConnectorId(), triggerBuilder.getSchedulingConfiguration().copy());
	}

	/** Creates a description of a trigger that exists once per project and has default scheduling settings. */
	@VisibleForTesting
	public TriggerDescription(Class<? extends IAnalysisStep> triggerClass,
							  Map<ESchedulingParameter, JsonNode> schedulingParameters,
							  Map<String, String> indexRenaming, Map<String, JsonNode> triggerParameters) {
		this(triggerClass, schedulingParameters, indexRenaming, triggerParameters, null, null);
	}

	/** Creates the description; descriptions stored before connector ids existed have none. */
	@JsonCreator
	public TriggerDescription(@JsonProperty(TRIGGER_CLASS_PROPERTY_NAME) Class<? extends IAnalysisStep> triggerClass,
							  @JsonProperty(SCHEDULING_PARAMETERS_PROPERTY_NAME) Map<ESchedulingParameter, JsonNode> schedulingParameters,
							  @JsonProperty(INDEX_RENAMING_PROPERTY_NAME) Map<String, String> indexRenaming,
							  @JsonProperty(TRIGGER_PARAMETERS_PROPERTY_NAME) Map<String, JsonNode> triggerParameters,
							  @JsonProperty(CONNECTOR_ID_PROPERTY_NAME) @Nullable String connectorId,
							  @JsonProperty(SCHEDULING_CONFIGURATION_PROPERTY_NAME) @Nullable SchedulingConfiguration schedulingConfiguration) {
		this.triggerClass = triggerClass;
		this.connectorId = connectorId;
		this.schedulingConfiguration = Objects.requireNonNullElseGet(schedulingConfiguration,
				SchedulingConfiguration::new);
		// The maps are copied, not kept, so the builder and JSON input share no state with this
		// object; a null map throws here.
		this.schedulingParameters.putAll(schedulingParameters);
		this.indexRenaming.putAll(indexRenaming);
		this.triggerParameters.putAll(triggerParameters);
	}

	public Class<? extends IAnalysisStep> getTriggerClass() {
		return triggerClass;
	}

	/**
	 * Returns the id of the described trigger (its class and, for connector specific triggers, the connector).
	 * Trigger descriptions describe analysis steps.
	 *
	 * @throws ClassCastException if the trigger class is no analysis step
	 */
	public TriggerId<? extends AnalysisStepBase> getTriggerId() {
		return TriggerId.of(triggerClass, connectorId).as(AnalysisStepBase.class);
	}

	/** Returns the id of the connector the trigger belongs to, if it is connector specific. */
	public Optional<String> getConnectorId() {
		return Optional.ofNullable(connectorId);
	}

	/** Returns (a copy of) the scheduling settings of the trigger. */
	public SchedulingConfiguration getSchedulingConfiguration() {
		return schedulingConfiguration.copy();
	}

	/**
	 * The wrapper holds the internal map directly, so it gives out only read-only views and deep
	 * copies.
	 */
	public Parameters<ESchedulingParameter> getSchedulingParameters() {
		return new Parameters<>(schedulingParameters);
	}

	public UnmodifiableMap<String, String> getIndexRenaming() {
		return CollectionUtils.asUnmodifiable(indexRenaming);
	}

	public Parameters<String> getTriggerParameters() {
		return new Parameters<>(triggerParameters);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof TriggerDescription that) {
			// Values are JsonNode trees, so equality is structural; for example, the int 1 and the
			// long 1 can give different number nodes.
			return Objects.equals(triggerClass, that.triggerClass) &&
					Objects.equals(connectorId, that.connectorId) &&
					Objects.equals(schedulingConfiguration, that.schedulingConfiguration) &&
					Objects.equals(schedulingParameters, that.schedulingParameters) &&
					Objects.equals(indexRenaming, that.indexRenaming) &&
					Objects.equals(triggerParameters, that.triggerParameters);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(triggerClass, connectorId, schedulingConfiguration, schedulingParameters, indexRenaming,
				triggerParameters);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Wrapper around a {@link Map} to provide getters in a type-safe manner.
	 */
	public static final class Parameters<K> {

		private final Map<K, JsonNode> parameters;

		private Parameters(Map<K, JsonNode> parameters) {
			this.parameters = parameters;
		}

		public UnmodifiableSet<K> getParameterKeys() {
			return CollectionUtils.asUnmodifiable(parameters.keySet());
		}

		public Optional<Parameter<K>> getParameter(K key) {
			// A missing key gives an empty Optional; a key that is present always has a non-null
			// node.
			return Optional.ofNullable(parameters.get(key)).map(value -> new Parameter<>(key, value));
		}

		/** Return all parameters as a modifiable map. */
		@VisibleForTesting
		public Map<K, JsonNode> getAllParameters() {
			// Each node is deep-copied, so changing the returned map or its nodes does not change
			// the description.
			return parameters.entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().deepCopy()));
		}
	}

	/**
	 * Concrete parameter, ready to parse {@link JsonNode}s.
	 */
	public static final class Parameter<K> {

		private final K key;
		private final JsonNode value;

		private Parameter(K key, JsonNode value) {
			this.key = key;
			this.value = value;
		}

		public JsonNode getValue() {
			// The copy keeps callers from changing the stored, shared tree.
			return value.deepCopy();
		}

		public <T> T as(TypeReference<T> type) throws TypeConversionException {
			try {
				// Each call deserializes again; a failure is raised with the key and target type
				// named.
				return JsonUtils.deserializeFromJson(value, type);
			} catch (JsonSerializationException e) {
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		public Object as(Type type) throws TypeConversionException {
			try {
				return JsonUtils.deserializeFromJson(value, JsonUtils.getObjectMapper().constructType(type));
			} catch (JsonSerializationException e) {
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		@Override
		public String toString() {
			return value.toString();
		}
	}
}
