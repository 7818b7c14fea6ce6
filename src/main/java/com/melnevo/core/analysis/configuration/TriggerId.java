package com.melnevo.core.analysis.configuration;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.persistence.index.ISerializer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostRevisionAnalysisTrigger;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

/**
 * Identifies a trigger: the class of the privileged trigger or analysis step, plus, for steps that exist once per
 * connector, the id of the connector. The full name is the class name, followed by {@value #CONNECTOR_SEPARATOR} and
 * the connector id if there is one.
 *
 * @param <T> the type of the trigger
 */
public final class TriggerId<T extends IAnalysisStep> implements Serializable, Comparable<TriggerId<?>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Separates the class name and the connector id in the full name. */
	public static final char CONNECTOR_SEPARATOR = '#';

	/** The class of the trigger. */
	private final Class<T> stepClass;

	/** The id of the connector, if the trigger exists once per connector. */
	private final @Nullable String connectorId;

	private TriggerId(Class<T> stepClass, @Nullable String connectorId) {
		this.stepClass = Objects.requireNonNull(stepClass, "stepClass");
		this.connectorId = connectorId;
	}

	/** Returns the id of the given privileged trigger. */
	public static <T extends PrivilegedTriggerBase> TriggerId<T> ofPrivilegedTrigger(Class<T> triggerClass) {
		return new TriggerId<>(triggerClass, null);
	}

	/** Returns the id of the given change synchronizer of the given connector. */
	public static <T extends ChangeSynchronizerAnalysisStep> TriggerId<T> ofChangeSynchronizer(Class<T> stepClass,
			String connectorId) {
		return new TriggerId<>(stepClass, connectorId);
	}

	/** Returns the id of the given change retriever of the given connector. */
	public static <T extends ChangeRetrieverAnalysisStep> TriggerId<T> ofChangeRetriever(Class<T> stepClass,
			String connectorId) {
		return new TriggerId<>(stepClass, connectorId);
	}

	/** Returns the id of the given change persister of the given connector. */
	public static <T extends ChangePersisterAnalysisStep> TriggerId<T> ofChangePersister(Class<T> stepClass,
			String connectorId) {
		return new TriggerId<>(stepClass, connectorId);
	}

	/** Returns the id of the given change processor. */
	public static <T extends ChangeProcessorAnalysisStep> TriggerId<T> ofChangeProcessor(Class<T> stepClass) {
		return new TriggerId<>(stepClass, null);
	}

	/** Returns the id of the given change processor that exists once per connector. */
	public static <T extends ChangeProcessorAnalysisStep> TriggerId<T> ofChangeProcessor(Class<T> stepClass,
			String connectorId) {
		return new TriggerId<>(stepClass, connectorId);
	}

	/** Returns the id of the given post-revision analysis step (which exists once per project). */
	public static <T extends IPostRevisionAnalysisTrigger> TriggerId<T> ofPostRevisionAnalysisStep(
			Class<T> stepClass) {
		return new TriggerId<>(stepClass, null);
	}

	/**
	 * Returns the id of the given trigger class, for the given connector if the trigger exists once per connector
	 * (else <code>null</code>).
	 */
	public static <T extends IAnalysisStep> TriggerId<T> of(Class<T> stepClass, @Nullable String connectorId) {
		return new TriggerId<>(stepClass, connectorId);
	}

	/**
	 * Parses a full name (see {@link #getFullName()}).
	 *
	 * @throws IllegalArgumentException if the class is unknown or no trigger
	 */
	@JsonCreator
	public static TriggerId<?> fromFullName(String fullName) {
		int separator = fullName.indexOf(CONNECTOR_SEPARATOR);
		String className = fullName;
		String connectorId = null;
		if (separator >= 0) {
			className = fullName.substring(0, separator);
			connectorId = fullName.substring(separator + 1);
		}
		try {
			Class<?> type = Class.forName(className, false, TriggerId.class.getClassLoader());
			if (!IAnalysisStep.class.isAssignableFrom(type)) {
				throw new IllegalArgumentException(className + " is no trigger");
			}
			return new TriggerId<>(type.asSubclass(IAnalysisStep.class), connectorId);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown trigger class " + className, e);
		}
	}

	/** Returns a serializer of the ids of triggers of the given base type to their full names. */
	public static <T extends IAnalysisStep> ISerializer<TriggerId<? extends T>, String> stringSerializer(
			Class<T> baseClass) {
		return ISerializer.<TriggerId<? extends T>, String> of(TriggerId::getFullName,
				fullName -> fromFullName(fullName).as(baseClass));
	}

	/** Returns the class of the trigger. */
	public Class<T> getStepClass() {
		return stepClass;
	}

	/** Returns the id of the connector, if the trigger exists once per connector. */
	public Optional<String> getConnectorId() {
		return Optional.ofNullable(connectorId);
	}

	/** Returns whether this is a privileged trigger or an analysis step. */
	public ETriggerType getTriggerType() {
		if (PrivilegedTriggerBase.class.isAssignableFrom(stepClass)) {
			return ETriggerType.PRIVILEGED;
		}
		return ETriggerType.BLOCK;
	}

	/** Returns the full name, which {@link #fromFullName(String)} parses. */
	@JsonValue
	public String getFullName() {
		if (connectorId == null) {
			return stepClass.getName();
		}
		return stepClass.getName() + CONNECTOR_SEPARATOR + connectorId;
	}

	/** Returns a short, readable name: the simple class name and the connector id, if any. */
	public String getName() {
		if (connectorId == null) {
			return stepClass.getSimpleName();
		}
		return stepClass.getSimpleName() + " (" + connectorId + ")";
	}

	/**
	 * Returns this id typed as id of a trigger of the given type.
	 *
	 * @throws ClassCastException if the trigger is not of the given type
	 */
	@SuppressWarnings("unchecked")
	public <S extends IAnalysisStep> TriggerId<? extends S> as(Class<S> type) {
		if (!type.isAssignableFrom(stepClass)) {
			throw new ClassCastException("Trigger " + getFullName() + " is no " + type.getName());
		}
		return (TriggerId<? extends S>) this;
	}

	@Override
	public int compareTo(TriggerId<?> other) {
		return getFullName().compareTo(other.getFullName());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TriggerId<?> that && stepClass.equals(that.stepClass)
				&& Objects.equals(connectorId, that.connectorId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(stepClass, connectorId);
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
