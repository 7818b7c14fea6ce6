package com.melnevo.service.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains the status of an external analysis processing for a specific commit.
 */
@ExportToTypeScript
public class ExternalAnalysisCommitStatus extends ExternalAnalysisShortStatusInfo {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Reference to the commit this status information belongs to. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/**
	 * Create from an {@link ExternalAnalysisShortStatusInfo} instance. This only
	 * sets the commit descriptor, rest is copied from given instance.
	 */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		// Delegates to the full constructor, so the commit is trimmed the same way on both paths.
		this(commit, status.hasErrors(), status.getMessage(), status.getLatestStatus(), status.isUpload(),
				status.getUploadTimestamp());
	}

	/** Create from all attributes. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, boolean hasErrors, String message,
			EExternalAnalysisProcessingStatus latestStatus, boolean isUpload, long uploadTimestamp) {
		// The status fields are passed as given (this status has no external storage flag); only the commit below is
		// rebuilt.
		super(hasErrors, message, latestStatus, isUpload, uploadTimestamp, false);

		// keep only branch name and timestamp of the given commit
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
	}

}
