package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Pairs a {@link CommitAlert} with the {@link CommitDescriptor} it belongs to. */
public record CommitAlertWithCommit(
		@JsonProperty
		CommitDescriptor commit,
		@JsonProperty
		CommitAlert alert
) {
}
