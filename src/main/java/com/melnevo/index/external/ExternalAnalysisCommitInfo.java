package com.melnevo.index.external;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.io.Serial;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Information about one external analysis upload commit: who uploaded what, when, into which partition and in which
 * session, together with the uploaded file paths and the types of the uploaded results.
 */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the uploading user. */
	private final String username;

	/** The upload message. */
	private final String message;

	/** The partition the results were uploaded to. */
	private final String partition;

	/** The ID of the upload session. */
	private final String sessionId;

	/** The uniform paths of all files with uploaded results. */
	private final HashSet<String> containedFilePaths;

	/** The time of the upload (ms since the epoch). */
	private final long uploadTimestamp;

	/** The types of the uploaded results. */
	private final HashSet<EExternalAnalysisResultType> types;

	/** Constructor. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			String sessionId, Set<String> containedFilePaths, long uploadTimestamp,
			Set<EExternalAnalysisResultType> types) {
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.sessionId = sessionId;
		this.containedFilePaths = new HashSet<>(containedFilePaths);
		this.uploadTimestamp = uploadTimestamp;
		this.types = new HashSet<>(types);
	}

	/** Returns the name of the uploading user. */
	public String getUsername() {
		return username;
	}

	/** Returns the upload message. */
	public String getMessage() {
		return message;
	}

	/** Returns the partition the results were uploaded to. */
	public String getPartition() {
		return partition;
	}

	/** Returns the ID of the upload session. */
	public String getSessionId() {
		return sessionId;
	}

	/** Returns the uniform paths of all files with uploaded results. */
	public Set<String> getContainedFilePaths() {
		return Collections.unmodifiableSet(containedFilePaths);
	}

	/** Returns the time of the upload (ms since the epoch). */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Returns the types of the uploaded results. */
	public Set<EExternalAnalysisResultType> getTypes() {
		if (types.isEmpty()) {
			return EnumSet.noneOf(EExternalAnalysisResultType.class);
		}
		return EnumSet.copyOf(types);
	}

	@Override
	public String toString() {
		return "ExternalAnalysisCommitInfo[commit=" + getCommit() + ", partition=" + partition + ", session="
				+ sessionId + ", user=" + username + ", files=" + containedFilePaths.size() + ", types=" + types + "]";
	}
}
