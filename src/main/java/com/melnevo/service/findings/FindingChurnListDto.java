package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/** The finding churn list. Provides the findings churn (i.e. the list of added and deleted findings) for a given commit. */
public class FindingChurnListDto implements Serializable {
		private static final long serialVersionUID = 1L;

		private static final String COMMIT_PROPERTY = "commit";
		private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";
		private static final String FINDINGS_ADDED_IN_BRANCH_PROPERTY = "findingsAddedInBranch";
		private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";
		private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";
		private static final String FINDINGS_REMOVED_IN_BRANCH_PROPERTY = "findingsRemovedInBranch";

		/**
		 * The size limit is not part of the JSON, so a deserialized instance always gets the
		 * unlimited value.
		 */
		@JsonIgnore
		private final int maxSize;

		private final CommitDescriptor commit;
		private final List<TrackedFinding> addedFindings;
		private final List<TrackedFinding> findingsAddedInBranch;
		private final List<TrackedFinding> findingsInChangedCode;
		private final List<TrackedFinding> removedFindings;
		private final List<TrackedFinding> findingsRemovedInBranch;

		/**
		 * Returns the {@link #findingsAddedInBranch}, limited to the maximum size.
		 */
		@JsonGetter(FINDINGS_ADDED_IN_BRANCH_PROPERTY)
		public Stream<TrackedFinding> getFindingsAddedInBranch() {
			// Only the stream is cut to the limit; the matching count still reports the full size.
			// For example, with a limit of 2 and 5 entries, 2 findings are written and the count
			// is 5.
			return findingsAddedInBranch.stream().limit(maxSize);
		}

		/**
		 * Number of entries in {@link #findingsAddedInBranch}.
		 */
		@JsonGetter(FINDINGS_ADDED_IN_BRANCH_PROPERTY + "Count")
		public int getFindingsAddedInBranchCount() {
			// The full size, not limited by maxSize, so clients can tell how many entries were
			// left out.
			return findingsAddedInBranch.size();
		}

		/**
		 * Returns the {@link #findingsInChangedCode}, limited to the maximum size.
		 */
		@JsonGetter(FINDINGS_IN_CHANGED_CODE_PROPERTY)
		public Stream<TrackedFinding> getFindingsInChangedCode() {
			return findingsInChangedCode.stream().limit(maxSize);
		}

		/**
		 * Number of entries in {@link #findingsInChangedCode}.
		 */
		@JsonGetter(FINDINGS_IN_CHANGED_CODE_PROPERTY + "Count")
		public int getFindingsInChangedCodeCount() {
			return findingsInChangedCode.size();
		}

		/**
		 * Returns the {@link #findingsRemovedInBranch}, limited to the maximum size.
		 */
		@JsonGetter(FINDINGS_REMOVED_IN_BRANCH_PROPERTY)
		public Stream<TrackedFinding> getFindingsRemovedInBranch() {
			return findingsRemovedInBranch.stream().limit(maxSize);
		}

		/**
		 * Number of entries in {@link #findingsRemovedInBranch}.
		 */
		@JsonGetter(FINDINGS_REMOVED_IN_BRANCH_PROPERTY + "Count")
		public int getFindingsRemovedInBranchCount() {
			return findingsRemovedInBranch.size();
		}

		/** Creates a new {@link FindingChurnListDto} based using {@link JsonCreator}. */
		@JsonCreator
		private FindingChurnListDto(@JsonProperty CommitDescriptor commit,
									@JsonProperty List<TrackedFinding> addedFindings,
									@JsonProperty List<TrackedFinding> findingsAddedInBranch,
									@JsonProperty List<TrackedFinding> findingsInChangedCode,
									@JsonProperty List<TrackedFinding> removedFindings,
									@JsonProperty List<TrackedFinding> findingsRemovedInBranch) {
			// JSON input carries no limit, so all entries are kept.
			this(Integer.MAX_VALUE, commit, addedFindings, findingsAddedInBranch, findingsInChangedCode, removedFindings,
					findingsRemovedInBranch);
		}

		private FindingChurnListDto(int maxSize, CommitDescriptor commit, List<TrackedFinding> addedFindings,
											  List<TrackedFinding> findingsAddedInBranch,
											  List<TrackedFinding> findingsInChangedCode,
											  List<TrackedFinding> removedFindings,
											  List<TrackedFinding> findingsRemovedInBranch) {
			// Zero is allowed and drops every entry while keeping the counts; only negative values
			// are refused.
			if (maxSize < 0) {
				throw new IllegalArgumentException("maxSize (%d) must not be negative".formatted(maxSize));
			}
			this.maxSize = maxSize;
			// Every list and the commit are required; a null from JSON or from the churn list
			// fails here naming the field.
			this.commit = Objects.requireNonNull(commit, "commit");
			this.addedFindings = Objects.requireNonNull(addedFindings, "addedFindings");
			this.findingsAddedInBranch = Objects.requireNonNull(findingsAddedInBranch, "findingsAddedInBranch");
			this.findingsInChangedCode = Objects.requireNonNull(findingsInChangedCode, "findingsInChangedCode");
			this.removedFindings = Objects.requireNonNull(removedFindings, "removedFindings");
			this.findingsRemovedInBranch = Objects.requireNonNull(findingsRemovedInBranch, "findingsRemovedInBranch");
		}

		/**
		 * Returns an empty {@link FindingChurnListDto} for the given commit.
		 */
		public static FindingChurnListDto empty(CommitDescriptor commit) {
			// A limit of 0 on empty lists; all counts are 0.
			return new FindingChurnListDto(0, commit, Collections.emptyList(),
					Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}

		/** Creates a {@link FindingChurnListDto} from a {@link FindingChurnList} instance. */
		public static FindingChurnListDto of(FindingChurnList findingChurnList) {
			Objects.requireNonNull(findingChurnList, "findingChurnList");
			// Starts unlimited; truncation is applied afterwards through withMaxSize.
			return new FindingChurnListDto(Integer.MAX_VALUE, findingChurnList.getCommit(), findingChurnList.getAddedFindings(),
					findingChurnList.getFindingsAddedInBranch(), findingChurnList.getFindingsInChangedCode(),
					findingChurnList.getRemovedFindings(), findingChurnList.getFindingsRemovedInBranch());
		}

		@JsonGetter(COMMIT_PROPERTY)
		public CommitDescriptor getCommit() {
			return this.commit;
		}

		/**
		 * Returns the {@link #addedFindings}, limited to the maximum size.
		 */
		@JsonGetter(ADDED_FINDINGS_PROPERTY)
		public Stream<TrackedFinding> getAddedFindings() {
			return this.addedFindings.stream().limit(maxSize);
		}

		/**
		 * Number of entries in {@link #addedFindings}.
		 */
		@JsonGetter(ADDED_FINDINGS_PROPERTY + "Count")
		public int getAddedFindingsCount() {
			return addedFindings.size();
		}

		/**
		 * Returns the {@link #removedFindings}, limited to the maximum size.
		 */
		@JsonGetter(REMOVED_FINDINGS_PROPERTY)
		public Stream<TrackedFinding> getRemovedFindings() {
			return this.removedFindings.stream().limit(maxSize);
		}

		/**
		 * Number of entries in {@link #removedFindings}.
		 */
		@JsonGetter(REMOVED_FINDINGS_PROPERTY + "Count")
		public int getRemovedFindingsCount() {
			return removedFindings.size();
		}

		/**
		 * Returns a new {@link FindingChurnListDto} limited to the given maximum number of
		 * churn entries per category.
		 */
		public FindingChurnListDto withMaxSize(int maxSize) {
			// The lists are shared with the new instance, not copied; only the limit differs, so
			// the counts stay the same.
			return new FindingChurnListDto(maxSize, getCommit(), addedFindings, findingsAddedInBranch,
					findingsInChangedCode, removedFindings, findingsRemovedInBranch);
		}
}
