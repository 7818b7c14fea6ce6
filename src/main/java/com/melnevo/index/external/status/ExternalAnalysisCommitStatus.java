package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * Extends the external analysis status info with the branch and commit information of the analyzed data.
 */
public class ExternalAnalysisCommitStatus extends ExternalAnalysisShortStatusInfo {

	@JsonProperty
	private final CommitDescriptor commit;

	@JsonProperty
	@Nullable
	private final String revision;

	/** Create a new instance. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		// A null revision means the data carries no revision beyond the commit.
		this(commit, null, status);
	}

	/** Create a new instance. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, @Nullable String revision,
			ExternalAnalysisShortStatusInfo status) {
		// Copies each field out of the given status, so later changes to that object are not
		// reflected here.
		this(commit,
				revision,
				status.hasErrors(),
				status.getMessage(),
				status.getLatestStatus(),
				status.isUpload(),
				status.getUploadTimestamp(),
				status.isStoredExternally());
	}

	/** Deserialization constructor */
	@JsonCreator
	public ExternalAnalysisCommitStatus(@JsonProperty CommitDescriptor commit, @JsonProperty @Nullable String revision,
			@JsonProperty boolean hasErrors,
			@JsonProperty String message, @JsonProperty @Nullable EExternalAnalysisProcessingStatus latestStatus,
			@JsonProperty boolean isUpload,
			@JsonProperty long uploadTimestamp, @JsonProperty(STORED_EXTERNALLY_PROPERTY) boolean isStoredExternally) {
		// Both the Jackson creator and the copying constructor pass the base fields through here.
		super(hasErrors, message, latestStatus, isUpload, uploadTimestamp, isStoredExternally);
		this.commit = commit;
		// The revision may be null and may differ from the commit.
		this.revision = revision;
	}

	/** Returns commit information */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** The revision of the analyzed data, may be different from the commit returned by {@link #getCommit()} */
	public @Nullable String getRevision() {
		return revision;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Converts the whole object to JSON, so every property annotated with @JsonProperty shows
		// up in the string.
		return JsonUtils.serializeToJSON(this);
	}
}
