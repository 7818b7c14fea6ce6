package com.melnevo.ide.commons.findings;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Where fetching the findings of one resource stands: not fetched, pending, successful, failed or outdated. */
public final class FindingFetchState {

	/** The kinds of states. */
	private enum EKind {
		NOT_FETCHED, PENDING, SUCCESSFUL, FAILURE, OUTDATED
	}

	/** The state of a resource whose findings have not been fetched yet. */
	public static final FindingFetchState NOT_FETCHED = new FindingFetchState(EKind.NOT_FETCHED, List.of(), null,
			null);

	/** The state of a resource whose findings are being fetched. */
	public static final FindingFetchState PENDING = new FindingFetchState(EKind.PENDING, List.of(), null, null);

	private final EKind kind;
	private final List<Finding> findings;
	private final @Nullable EFindingFetchError error;
	private final @Nullable String errorMessage;

	private FindingFetchState(EKind kind, List<Finding> findings, @Nullable EFindingFetchError error,
			@Nullable String errorMessage) {
		this.kind = kind;
		this.findings = List.copyOf(findings);
		this.error = error;
		this.errorMessage = errorMessage;
	}

	/** Returns the state after the findings were fetched. */
	public static FindingFetchState successful(List<Finding> findings) {
		return new FindingFetchState(EKind.SUCCESSFUL, findings, null, null);
	}

	/** Returns the state after fetching failed. */
	public static FindingFetchState failure(EFindingFetchError error, @Nullable String errorMessage) {
		return new FindingFetchState(EKind.FAILURE, List.of(), error, errorMessage);
	}

	/** Returns this state marked as outdated; the findings are kept. */
	public FindingFetchState toOutdated() {
		return new FindingFetchState(EKind.OUTDATED, findings, null, null);
	}

	/** Returns whether the findings have not been fetched yet. */
	public boolean hasNotBeenFetched() {
		return kind == EKind.NOT_FETCHED;
	}

	/** Returns whether the findings are being fetched. */
	public boolean isPending() {
		return kind == EKind.PENDING;
	}

	/** Returns whether the findings were fetched. */
	public boolean isSuccessful() {
		return kind == EKind.SUCCESSFUL;
	}

	/** Returns whether fetching failed. */
	public boolean isFailure() {
		return kind == EKind.FAILURE;
	}

	/** Returns whether the fetched findings are outdated. */
	public boolean isOutdated() {
		return kind == EKind.OUTDATED;
	}

	/** Returns the findings fetched last (empty unless successful or outdated). */
	public List<Finding> getFindings() {
		return findings;
	}

	/** Returns the error of a failure. */
	public @Nullable EFindingFetchError getError() {
		return error;
	}

	/** Returns the message of a failure, if any. */
	public @Nullable String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return kind + (error == null ? "" : " " + error + ": " + errorMessage);
	}
}
