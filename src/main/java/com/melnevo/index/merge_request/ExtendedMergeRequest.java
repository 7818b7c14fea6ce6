/*
 * Wraps a merge request together with its voting record, optional finding counts and optional
 * agentic review timestamp and state, for JSON and Java serialization. The Jackson constructor
 * fills all five fields and substitutes an unvoted record when none is given, so later code can
 * always read the vote. The title, id, branch, creation time and vote state getters read through
 * to the wrapped objects. getComparatorForField turns a sort field name from a request into a
 * comparator over these values. equals and hashCode take into account only the merge request and
 * the vote state and timestamp.
 */
package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Comparators;
import com.melnevo.index.ai.merge_request.EAiReviewState;
import com.melnevo.index.merge_request.voting.VotingRecord;

import jakarta.ws.rs.BadRequestException;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Extends {@link MergeRequest} with Voting Records and Finding Counts. */
public class ExtendedMergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/* JSON property names. */
	protected static final String MERGE_REQUEST_PROPERTY = "mergeRequest";
	protected static final String VOTING_RECORD_PROPERTY = "votingRecord";
	protected static final String FINDING_COUNTS_PROPERTY = "findingCounts";

	@JsonProperty
	private final MergeRequest mergeRequest;
	@JsonProperty
	private final VotingRecord votingRecord;
	@JsonProperty
	private final @Nullable MergeRequestFindingCount findingCounts;
	@JsonProperty
	private final @Nullable Long lastAgenticReviewTimestamp;
	@JsonProperty
	private final @Nullable EAiReviewState agenticReviewState;

	@JsonCreator
	public ExtendedMergeRequest(@JsonProperty MergeRequest mergeRequest, @JsonProperty VotingRecord votingRecord,
			@JsonProperty @Nullable MergeRequestFindingCount findingCounts,
			@JsonProperty @Nullable Long lastAgenticReviewTimestamp,
			@JsonProperty @Nullable EAiReviewState agenticReviewState) {
		this.mergeRequest = mergeRequest;
		// A null voting record, for example one missing from the JSON, becomes
		// VotingRecord.unvoted(), so votingRecord is never null after construction and
		// getVoteState, the vote comparators, equals and hashCode can dereference it.
		this.votingRecord = Objects.requireNonNullElseGet(votingRecord, VotingRecord::unvoted);
		this.findingCounts = findingCounts;
		this.lastAgenticReviewTimestamp = lastAgenticReviewTimestamp;
		this.agenticReviewState = agenticReviewState;
	}

	public ExtendedMergeRequest(MergeRequest mergeRequest, VotingRecord votingRecord,
			@Nullable MergeRequestFindingCount findingCounts) {
		// The agentic review timestamp and state stay null here.
		this(mergeRequest, votingRecord, findingCounts, null, null);
	}

	public MergeRequest getMergeRequest() {
		return mergeRequest;
	}

	public VotingRecord getVotingRecord() {
		return votingRecord;
	}

	public @Nullable MergeRequestFindingCount getFindingCounts() {
		return findingCounts;
	}

	public @Nullable Long getLastAgenticReviewTimestamp() {
		return lastAgenticReviewTimestamp;
	}

	public @Nullable EAiReviewState getAgenticReviewState() {
		return agenticReviewState;
	}

	public String getTitle() {
		return mergeRequest.getTitle();
	}

	public long getId() {
		return mergeRequest.getId();
	}

	public String getSourceBranch() {
		return mergeRequest.getSourceBranch();
	}

	public String getTargetBranch() {
		return mergeRequest.getTargetBranch();
	}

	public Long getCreatedAt() {
		return mergeRequest.getCreatedAt();
	}

	public VotingRecord.EVotingState getVoteState() {
		return votingRecord.getState();
	}

	/**
	 * Selects the comparator for the given field name. Throws a {@link BadRequestException} for
	 * unknown fields.
	 */
	@SuppressWarnings("OverlyLongMethod")
	public static Comparator<ExtendedMergeRequest> getComparatorForField(String field) {
		// Names must match exactly, including case; note that "Findings" is capitalized while the
		// other keys are camelCase.
		return switch (field) {
			case "title" -> Comparator.comparing(ExtendedMergeRequest::getTitle);
			case "id" -> Comparator.comparing(ExtendedMergeRequest::getId);
			case "sourceBranch" -> Comparator.comparing(ExtendedMergeRequest::getSourceBranch);
			case "targetBranch" -> Comparator.comparing(ExtendedMergeRequest::getTargetBranch);
			// Missing creation times sort after present ones in ascending order, e.g. [null, 5, 3]
			// becomes [3, 5, null].
			case "createdAt" -> Comparator.comparing(ExtendedMergeRequest::getCreatedAt,
					Comparator.nullsLast(Long::compareTo));
			case "voteState" -> Comparator.comparing(ExtendedMergeRequest::getVoteState);
			case "lastAgenticReviewTimestamp" -> Comparator.comparing(ExtendedMergeRequest::getLastAgenticReviewTimestamp,
					Comparator.nullsLast(Long::compareTo));
			// getTimestamp yields an Optional; empty timestamps (no vote time) sort after all
			// present ones, which are compared naturally.
			case "voteTimestamp" -> Comparator.comparing(mergeRequest -> mergeRequest.votingRecord.getTimestamp(),
					Comparators.emptiesLast(Comparator.naturalOrder()));
			// Unlike the timestamps, null counts sort first; non-null counts compare by added
			// findings, and only ties fall through to changed-code, removed, false positive,
			// tolerated and pending counts, e.g. (added 1, changed 9) sorts before (added 2,
			// changed 0).
			case "Findings" -> Comparator.comparing(ExtendedMergeRequest::getFindingCounts,
					Comparator.nullsFirst(Comparator.comparingInt(MergeRequestFindingCount::addedFindings)
							.thenComparingInt(MergeRequestFindingCount::findingsInChangedCode)
							.thenComparingInt(MergeRequestFindingCount::removedFindings)
							.thenComparingInt(MergeRequestFindingCount::falsePositiveFindings)
							.thenComparingInt(MergeRequestFindingCount::toleratedFindings)
							.thenComparing(MergeRequestFindingCount::pendingFindings)));

			// Any other name, including a different casing, becomes a JAX-RS BadRequestException,
			// which is reported to the client as HTTP 400.
			default -> {
				throw new BadRequestException("Merge requests cannot be sorted by \"" + field + "\".");
			}
		};
	}

	@Override
	public boolean equals(Object extendedMergeRequestObject) {
		if (this == extendedMergeRequestObject) {
			return true;
		}
		if (extendedMergeRequestObject == null || getClass() != extendedMergeRequestObject.getClass()) {
			return false;
		}
		ExtendedMergeRequest extendedMergeRequest = ((ExtendedMergeRequest) extendedMergeRequestObject);

		// Finding counts and the agentic review fields are ignored, so two instances differing
		// only there compare equal.
		return mergeRequest.equals(extendedMergeRequest.getMergeRequest()) &&
				votingRecord.state == extendedMergeRequest.getVotingRecord().state &&
				votingRecord.getTimestamp().equals(extendedMergeRequest.votingRecord.getTimestamp());
	}

	@Override
	public int hashCode() {
		// The hash is built from individual merge request fields rather than
		// mergeRequest.hashCode(), plus the vote state and timestamp.
		return Objects.hash(mergeRequest.identifier, mergeRequest.sourceBranch, mergeRequest.sourceHead,
				mergeRequest.targetBranch, mergeRequest.createdAt, votingRecord.state, votingRecord.getTimestamp());
	}
}
