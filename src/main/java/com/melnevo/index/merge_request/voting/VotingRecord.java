package com.melnevo.index.merge_request.voting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestBuildJob;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Stores information about the voting of Melnevo. For failed votings, this
 * record will not be stored to allow retries if the merge request is opened
 * again.
 */
@IndexValueClass(containedInBackup = true)
public class VotingRecord implements Serializable {

	/**
	 * Mandatory serialization id.
	 */
	private static final long serialVersionUID = -1L;

	/**
	 * Since we are serializing with Jackson, this leads to primitive types being set to their default values but not `null`. So unvoted
	 * VotingRecords were being serialized without timestamp but deserialized with timestamp=0. Therefore, we differentiate whether there is a
	 * timestamp via the following no-timestamp-defined value.
	 */
	private static final long NO_TIMESTAMP_VALUE = -1L;

	/**
	 * Unix-timestamp of the execution of the voting. Note: some old records might have
	 * no timestamp set.
	 */
	@JsonProperty
	private long timestamp;

	/** State of the voting. */
	@JsonProperty
	public final EVotingState state;

	/** Legacy. */
	@JsonProperty
	public final @Nullable CommitDescriptor commit;

	/** The actual comment as entered via the issue tracking connector. */
	@JsonProperty
	public final String comment;

	/** The partitions this voting included and the timestamp they were voted on. */
	@JsonProperty
	private final @Nullable Map<String, Long> partitionsIncludedInVote;

	/**
	 * The time in milliseconds the voting took to complete.
	 */
	@JsonProperty
	private long timeToVote = NO_TIMESTAMP_VALUE;

	/**
	 * The relevant build jobs used during the evaluation.
	 */
	@JsonProperty
	private final List<MergeRequestBuildJob> relevantBuildJobs;

	/**
	 * JsonCreator for deserialization.
	 */
	@JsonCreator
	private VotingRecord(@JsonProperty EVotingState state, @JsonProperty @Nullable CommitDescriptor commit,
						 @JsonProperty String comment, @JsonProperty @Nullable Map<String, Long> partitionsIncludedInVote, @JsonProperty long timestamp,
						 @JsonProperty List<MergeRequestBuildJob> relevantBuildJobs) {
		this.state = state;
		this.commit = commit;
		this.comment = comment;
		this.partitionsIncludedInVote = partitionsIncludedInVote;
		this.timestamp = timestamp;
		this.relevantBuildJobs = relevantBuildJobs;
	}

	/**
	 * Default constructor that will use the current timestamp as the voting record's
	 * timestamp.
	 */
	private VotingRecord(EVotingState state, @Nullable CommitDescriptor commit, String comment,
						 @Nullable Map<String, Long> partitionsIncludedInVote, List<MergeRequestBuildJob> relevantBuildJobs) {
		// The timestamp is taken once, when the record is built, so a record that is created early
		// and stored later carries its creation time rather than its storing time.
		this(state, commit, comment, partitionsIncludedInVote, System.currentTimeMillis(), relevantBuildJobs);
	}

	/** Returns the state of the voting. */
	public EVotingState getState() {
		return state;
	}

	/** Returns the time of the voting. */
	public Optional<Long> getTimestamp() {
		// -1 marks a missing timestamp, because Jackson would otherwise fill an absent primitive
		// with 0; a real vote time of 0 would be reported as present.
		if (timestamp == NO_TIMESTAMP_VALUE) {
			return Optional.empty(); // for old voting records without a timestamp
		}
		return Optional.of(timestamp);
	}

	/** Returns the comment of the voting. */
	public String getComment() {
		return comment;
	}

	/**
	 * Returns which partitions (with which timestamp) this voting has included.
	 * This is a newer field with historic votings not having this available.
	 */
	public Map<String, Long> getPartitionsIncludedInVote() {
		// Records written before this field existed deserialize with null here; callers always get
		// a map, empty in that case.
		if (partitionsIncludedInVote == null) {
			return Collections.emptyMap();
		}
		return partitionsIncludedInVote;
	}

	/**
	 * Returns a list of build jobs used for deciding whether the positive or negative vote will be
	 * cast. Those are the ones whose status affected the overall outcome of the voting.
	 */
	public List<MergeRequestBuildJob> getRelevantBuildJobs() {
		// Returned as held, so callers share the list stored in the record.
		return relevantBuildJobs;
	}

	/** Returns how long it took to vote in seconds. */
	public Optional<Long> getTimeToVoteInSeconds() {
		// The field starts at -1 and stays there unless the setter is called with a non-null
		// value, so the empty result covers both old records and records whose duration was never
		// set.
		if (timeToVote == NO_TIMESTAMP_VALUE) { // For old voting records, we need to
			// filter for the default values
			return Optional.empty();
		}
		// Whole seconds are truncated, not rounded: 1999 ms gives 1.
		return Optional.of(TimeUnit.MILLISECONDS.toSeconds(timeToVote));
	}

	public void setTimeToVote(@Nullable Long timeToVote) {
		// Null maps back to the no-timestamp marker, so getTimeToVoteInSeconds then returns empty.
		this.timeToVote = Objects.requireNonNullElse(timeToVote, NO_TIMESTAMP_VALUE);
	}

	public void setTimestamp(@Nullable Long timestamp) {
		// Null maps back to the no-timestamp marker, so getTimestamp then returns empty.
		this.timestamp = Objects.requireNonNullElse(timestamp, NO_TIMESTAMP_VALUE);
	}

	@Override
	public String toString() {
		return "VotingRecord{" + "timestamp=" + timestamp + ", state=" + state + ", comment='" + comment + "', " +
				"voted on partitions=" + partitionsIncludedInVote + ", relevant build jobs=" + relevantBuildJobs + '}';
	}

	/** Creates a voting record for a regular vote. */
	@VisibleForTesting
	public static VotingRecord successful(EVotingState state, CommitDescriptor commit,
										  String comment, @Nullable PairList<String, Long> partitionsIncludedInVote,
										  List<MergeRequestBuildJob> relevantBuildJobs) {
		if (partitionsIncludedInVote != null) {
			// PairList.toMap collapses duplicate partition names to a single entry; the order of
			// the pairs is not kept.
			return new VotingRecord(state, commit, comment, partitionsIncludedInVote.toMap(), relevantBuildJobs);
		}
		return new VotingRecord(state, commit, comment, null, relevantBuildJobs);
	}

	/**
	 * Creates a voting record for a failed vote, e.g. because of an error. Such failed
	 * votings are not stored in the index so they can be retried.
	 */
	static VotingRecord error(CommitDescriptor commit, String comment) {
		// The partitions map is empty, not null, so a stored error record compares unequal to any
		// non-empty partition list in existingVoteDidNotVoteOnAllPartitions.
		return new VotingRecord(EVotingState.ERROR, commit, comment, Collections.emptyMap(), Collections.emptyList());
	}

	/**
	 * Creates a voting record that indicates the voting was skipped, e.g. because of
	 * branch ignore filters.
	 */
	public static VotingRecord skipped(CommitDescriptor commit, String comment) {
		return new VotingRecord(EVotingState.SKIPPED, commit, comment, Collections.emptyMap(), Collections.emptyList());
	}

	/**
	 * Dummy record when Melnevo has not yet posted a comment to the issue.
	 */
	public static VotingRecord unvoted() {
		// Passes the no-timestamp marker explicitly, because the shorter constructor would stamp
		// the current time.
		return new VotingRecord(EVotingState.UNVOTED, null, "Melnevo has not yet voted.",
								Collections.emptyMap(), NO_TIMESTAMP_VALUE, Collections.emptyList());
	}

	/**
	 * Voting status.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EVotingState {
		/**
		 * Successfully voted, has to be used when no subtypes like voted positive,
		 * voted negative, voted incomplete build, etc. apply.
		 */
		VOTED(true),
		/**
		 * Checked the MR but did not vote, e.g. because of branch ignore filters.
		 */
		SKIPPED(false),
		/**
		 * Voting failed because of an error.
		 */
		ERROR(false),
		/**
		 * Voted positive to the merge request.
		 */
		VOTED_POSITIVE(true),
		/**
		 * Voted negative to the merge request.
		 */
		VOTED_NEGATIVE(true),
		/**
		 * Melnevo has not yet voted.
		 */
		UNVOTED(false),
		/**
		 * Could not vote successfully, since the build was not complete.
		 */
		VOTED_INCOMPLETE_BUILD(false),
		/**
		 * Indicates that Melnevo has just written a comment to the MR/ticket, but not actually decided whether the MR/ticket is positive or negative.
		 */
		COMMENTED(true),
		/**
		 * Melnevo's issue comments are disabled for this MR/ticket.
		 */
		VOTING_DISABLED(true);

		/**
		 * VOTED_INCOMPLETE_BUILD is false here even though a vote took place, so
		 * isMarkedAsSuccessfullyVoted treats it as not yet done.
		 */
		private final boolean isSuccessfulAndComplete;

		EVotingState(boolean isSuccessfulAndComplete) {
			this.isSuccessfulAndComplete = isSuccessfulAndComplete;
		}

		/**
		 * Returns whether this voting was successful and complete.
		 */
		public boolean isSuccessfulAndComplete() {
			return isSuccessfulAndComplete;
		}
	}
}
