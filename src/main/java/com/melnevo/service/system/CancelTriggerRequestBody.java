package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

/**
 * Request body for canceling a trigger, with the given parameters. See
 * {@link com.melnevo.core.runtime.impl.worker.WorkerThread.Messages.CancelTriggerMessage} for in detail
 * documentation.
 */
public record CancelTriggerRequestBody(@JsonProperty PublicProjectId project, @JsonProperty String taskName,
									   @JsonProperty @Nullable CommitDescriptor commit,
									   @JsonProperty boolean interrupt) {

	/**
	 * Explicit creator so Jackson builds the record through its canonical constructor; a missing
	 * commit stays null and a missing interrupt flag becomes false.
	 */
	@JsonCreator
	public CancelTriggerRequestBody {
	}
}
