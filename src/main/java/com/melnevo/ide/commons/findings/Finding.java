package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding in a local file, as reported for the corresponding file on a Melnevo server. Lines are 1-based; 0 means
 * the finding has no line. Findings from pre-commit analyses have no base branch.
 */
public final class Finding {

	private final String id;
	private final String categoryName;
	private final String groupName;
	private final String message;
	private final ETrafficLightColor assessment;
	private final int firstLine;
	private final int lastLine;
	private final @Nullable String baseBranch;
	private final ResourceReference localResource;
	private final RemoteResourceReference remoteResource;

	/** Constructor. */
	public Finding(String id, String categoryName, String groupName, String message, ETrafficLightColor assessment,
			int firstLine, int lastLine, @Nullable String baseBranch, ResourceReference localResource,
			RemoteResourceReference remoteResource) {
		this.id = id;
		this.categoryName = categoryName;
		this.groupName = groupName;
		this.message = message;
		this.assessment = assessment;
		this.firstLine = firstLine;
		this.lastLine = lastLine;
		this.baseBranch = baseBranch;
		this.localResource = localResource;
		this.remoteResource = remoteResource;
	}

	/** Returns the ID of the finding on the server. */
	public String getId() {
		return id;
	}

	/** Returns the category of the finding's check. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the group of the finding's check. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the message (markdown). */
	public String getMessage() {
		return message;
	}

	/** Returns the assessment. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Returns the first line, or 0. */
	public int getFirstLine() {
		return firstLine;
	}

	/** Returns the last line, or 0. */
	public int getLastLine() {
		return lastLine;
	}

	/** Returns the branch the finding was found on; empty for pre-commit findings. */
	public Optional<String> getBaseBranch() {
		return Optional.ofNullable(baseBranch);
	}

	/** Returns the local file. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	/** Returns the file on the server. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Finding that && id.equals(that.id) && message.equals(that.message)
				&& assessment == that.assessment && firstLine == that.firstLine && lastLine == that.lastLine
				&& Objects.equals(baseBranch, that.baseBranch) && localResource.equals(that.localResource)
				&& remoteResource.equals(that.remoteResource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, message, firstLine, lastLine, localResource, remoteResource);
	}

	@Override
	public String toString() {
		return id + " " + localResource + ":" + firstLine + "-" + lastLine + " " + message;
	}
}
