package com.melnevo.index.gitbridge.abap;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Who changed ABAP elements, and in which transport request (and task) if any. Modifications with equal commit info
 * are committed together.
 */
public class CommitInfo {

	/** Transport requests are named after the system they were created in, e.g. "DEVK900123". */
	private static final Pattern TRANSPORT_REQUEST_PATTERN = Pattern.compile("([A-Z0-9]{3})K\\d+");

	private final String userName;

	private final @Nullable String transportRequestId;

	private final @Nullable String transportTaskId;

	private final @Nullable String transportRequestText;

	/** Commit info of changes outside of transports. */
	public CommitInfo(String userName) {
		this(userName, null, null, null);
	}

	/** Commit info of changes in a transport request. */
	public CommitInfo(String userName, String transportRequestId, @Nullable String transportRequestText) {
		this(userName, transportRequestId, null, transportRequestText);
	}

	/** Commit info of changes in a task of a transport request. */
	public CommitInfo(String userName, @Nullable String transportRequestId, @Nullable String transportTaskId,
			@Nullable String transportRequestText) {
		this.userName = userName;
		this.transportRequestId = transportRequestId;
		this.transportTaskId = transportTaskId;
		this.transportRequestText = transportRequestText;
	}

	/** Returns the name of the user who made the changes. */
	public String getUserName() {
		return userName;
	}

	/** Returns whether the changes belong to a transport request. */
	public boolean hasTransport() {
		return !StringUtils.isEmpty(transportRequestId);
	}

	/**
	 * Returns the commit message: the transport's text followed by the ids of request and task, or a generic message
	 * for changes outside of transports.
	 */
	public String getCommitMessage() {
		if (!hasTransport()) {
			return "Changes by " + userName;
		}
		String ids = transportRequestId + (StringUtils.isEmpty(transportTaskId) ? "" : "/" + transportTaskId);
		if (StringUtils.isEmpty(transportRequestText)) {
			return ids;
		}
		return transportRequestText + " [" + ids + "]";
	}

	/** Returns the id of the SAP system the transport request was created in, if known. */
	public Optional<String> getSapSourceSystem() {
		if (!hasTransport()) {
			return Optional.empty();
		}
		Matcher matcher = TRANSPORT_REQUEST_PATTERN.matcher(transportRequestId);
		return matcher.matches() ? Optional.of(matcher.group(1)) : Optional.empty();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CommitInfo that && userName.equals(that.userName)
				&& Objects.equals(transportRequestId, that.transportRequestId)
				&& Objects.equals(transportTaskId, that.transportTaskId)
				&& Objects.equals(transportRequestText, that.transportRequestText);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userName, transportRequestId, transportTaskId, transportRequestText);
	}

	@Override
	public String toString() {
		return getCommitMessage();
	}
}
