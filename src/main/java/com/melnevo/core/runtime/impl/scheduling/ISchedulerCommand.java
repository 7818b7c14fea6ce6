package com.melnevo.core.runtime.impl.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.analysis.configuration.TriggerId;

import java.util.Objects;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.jspecify.annotations.Nullable;

/** Command sent to the scheduler, to control the scheduled jobs through it. */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "type")
public sealed interface ISchedulerCommand permits ISchedulerCommand.Reload, ISchedulerCommand.JobReady {

	/** Serializes this command. */
	default String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/**
	 * Deserializes the given JSON.
	 * 
	 * @throws IllegalArgumentException if the command is invalid.
	 */
	static ISchedulerCommand deserialize(String command) {
		try {
			return JsonUtils.deserializeFromJson(command, ISchedulerCommand.class);
		} catch (JsonSerializationException e) {
			// Wraps the checked exception so callers handle malformed commands as an invalid
			// argument.
			throw new IllegalArgumentException(e);
		}
	}

	/** Instructs scheduler to reload configurations. */
	record Reload(@JsonProperty @Nullable InternalProjectId projectId) implements ISchedulerCommand {
	}

	/**
	 * A (previously scheduled) job is ready to be taken up.
	 * 
	 * @param commit May be null to refer to "global" (a trigger that is not tied to a commit).
	 **/
	record JobReady(@JsonProperty InternalProjectId projectId, @JsonProperty TriggerId<?> triggerId,
			@JsonProperty @Nullable CommitDescriptor commit)
			implements ISchedulerCommand {

		/**
		 * Only the commit may be null; a missing project or trigger fails at construction,
		 * including during deserialization.
		 */
		public JobReady {
			Objects.requireNonNull(projectId, "projectId");
			Objects.requireNonNull(triggerId, "triggerId");
		}
	}
}
