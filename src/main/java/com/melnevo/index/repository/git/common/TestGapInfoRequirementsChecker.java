/*
 * Decides whether a merge request commit meets the preconditions for test gap information,
 * returning the first unmet requirement as an ETestGapRequirementsCheckerResult, or SUCCESS. Each
 * requirement pairs a predicate over the scheduling parameters and annotation input with the
 * result to report if that predicate is false. The line-comment set is the basic set followed by
 * one extra check on the connector's comment options. Checks run in list order and stop at the
 * first failure, so the connector and input checks come before any storage lookups. Indexes are
 * opened through memoized suppliers, deferring every open until a check first needs it.
 */
package com.melnevo.index.repository.git.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.BiPredicateWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Checker class that heavily depends on the setup and / or uses the
 * ExternalUploadsVotingCondition to ensure that all functions will return the
 * same result for all test gap features.
 */
public class TestGapInfoRequirementsChecker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each index is held as a supplier, so opening it, which may throw StorageException, happens
	 * only when a requirement reaches it.
	 */
	private final SupplierWithException<ExternalResultsPartitionLastUpdateIndex, StorageException> externalResultsPartitionLastUpdateIndex;
	private final SupplierWithException<LineCoverageIndex, StorageException> lineCoverageIndex;
	private final SupplierWithException<IBranchingLayer, StorageException> tokenElementBranchingLayer;
	private final SupplierWithException<ExternalAnalysisPartitionIndex, StorageException> externalAnalysisPartitionIndex;
	private final ExternalUploadsVotingCondition externalUploadsVotingCondition;

	/**
	 * The voting condition may be null, in which case waitingForExternalUploads returns false. No
	 * storage is touched here; the suppliers only capture projectStorage and the history option.
	 */
	public TestGapInfoRequirementsChecker(ProjectStorageSystem projectStorage, CommitDescriptor schedulingCommit,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition) {
		this.externalUploadsVotingCondition = externalUploadsVotingCondition;

		// Reads of the last-update and line coverage indexes are pinned to the scheduling commit's
		// branch and timestamp.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp());
		this.externalResultsPartitionLastUpdateIndex = SupplierWithException.memoize(() -> projectStorage.openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption));

		this.lineCoverageIndex = SupplierWithException.memoize(() -> projectStorage.openProjectIndex(
				LineCoverageIndex.class, historyAccessOption));

		// Opened without a history option; coveragePartitionHasBeenUpdated passes the branch and
		// timestamp to its query itself.
		this.tokenElementBranchingLayer = SupplierWithException.memoize(() -> projectStorage.openBranchingLayer(
				"content", TokenElementIndex.class));

		// Opened with a null history option rather than the scheduling commit's one used above.
		this.externalAnalysisPartitionIndex = SupplierWithException.memoize(() -> projectStorage.openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null));

	}

	/**
	 * Runs only the basic requirements: a failure is logged and returned, otherwise SUCCESS.
	 */
	@VisibleForTesting
	public ETestGapRequirementsCheckerResult checkBasicRequirements(SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return checkRequirements(schedulingParameters, input, getBasicRequirements());
	}

	/**
	 * Runs the basic requirements first and then requires at least one test gap comment option on
	 * the connector, so a commit passing every basic check with all comment options off yields
	 * TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED.
	 */
	public ETestGapRequirementsCheckerResult checkLineCommentsRequirements(SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input) throws StorageException {
		return checkRequirements(schedulingParameters, input, getLineCommentRequirements());
	}

	private ETestGapRequirementsCheckerResult checkRequirements(SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input,
			Stream<TestGapInfoRequirement> requirementsToCheckStream) throws StorageException {

		// Adapts the stream to an Iterable so the loop can call predicates that throw
		// StorageException and let it propagate, which a stream lambda could not; a stream
		// iterates once, so this Iterable must not be looped twice.
		Iterable<TestGapInfoRequirement> requirementsToCheck = requirementsToCheckStream::iterator;

		for (TestGapInfoRequirement requirement : requirementsToCheck) {
			// Later requirements, and the index reads they trigger, are never evaluated after a
			// failure; e.g. with integration enabled, an incomplete build returns BUILD_INCOMPLETE
			// without opening any index.
			if (!requirement.checkerFunction().test(schedulingParameters, input)) {
				ETestGapRequirementsCheckerResult failedCheckResult = requirement.resultIfNotFulfilled();
				LOGGER.info(LoggingUtils.INTERACTION, "Skipping adding test gap line comments for commit {}: {}",
						schedulingParameters.schedulingCommit(), failedCheckResult.getFailureReason());
				return failedCheckResult;
			}
		}
		// Reached only when every requirement held.
		return ETestGapRequirementsCheckerResult.SUCCESS;
	}

	private Stream<TestGapInfoRequirement> getBasicRequirements() {
		// Order matters: the integration and build checks need no storage, the next three open
		// indexes or query the voting condition, and the null check on testGapInfo runs last.
		return Stream.of(
				new TestGapInfoRequirement(
						(schedulingParameters,
								input) -> CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(
										schedulingParameters.connector()),
						ETestGapRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED),
				new TestGapInfoRequirement((schedulingParameters, input) -> !input.isBuildIncomplete(),
						ETestGapRequirementsCheckerResult.BUILD_INCOMPLETE),
				new TestGapInfoRequirement((schedulingParameters, input) -> projectHasTestCoveragePartitions(),
						ETestGapRequirementsCheckerResult.NO_TEST_COVERAGE),
				new TestGapInfoRequirement(
						(schedulingParameters, input) -> coveragePartitionHasBeenUpdated(
								schedulingParameters.schedulingCommit()),
						ETestGapRequirementsCheckerResult.OUTDATED_TEST_COVERAGE),
				new TestGapInfoRequirement((schedulingParameters, input) -> !waitingForExternalUploads(schedulingParameters),
						ETestGapRequirementsCheckerResult.WAITING_EXTERNAL_UPLOADS),
				new TestGapInfoRequirement((schedulingParameters, input) -> input.testGapInfo != null,
						ETestGapRequirementsCheckerResult.ERROR_CALCULATING_TGA_DATA));
	}

	private Stream<TestGapInfoRequirement> getLineCommentRequirements() {
		// The comment option check is appended after the basic ones, so a basic failure is always
		// reported in preference to it.
		return Stream.concat(getBasicRequirements(),
				Stream.of(new TestGapInfoRequirement((schedulingParameters, input) -> CcpIntegrationFeatureEnablements.isAnyTestGapCommentOptionEnabled(
						schedulingParameters.connector()),
						ETestGapRequirementsCheckerResult.TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED)));
	}

	@VisibleForTesting
	public boolean waitingForExternalUploads(SchedulingParameters schedulingParameters) throws StorageException {
		// With no voting condition there is nothing to wait for; otherwise the commit is waiting
		// while the condition is not fulfilled for the connector.
		return externalUploadsVotingCondition != null && !externalUploadsVotingCondition.isFulfilledFor(
				schedulingParameters.connector());

	}

	@VisibleForTesting
	public boolean projectHasTestCoveragePartitions() throws StorageException {
		// True when the external analysis partition index lists at least one coverage partition.
		return !externalAnalysisPartitionIndex.get().getCoveragePartitions().isEmpty();
	}

	/**
	 * A detection whether the test coverage partitions have been updated only
	 * shows that they have been updated. However, it doesn't distinguish whether
	 * it's the latest or an older version. In addition, we don't know for which
	 * what partition the code partition is. Therefore, we need to check for each
	 * coverage partition, whether the relevant code elements have been last
	 * modified prior to the last update of the corresponding partition, which
	 * indicates at least the same version or a newer version of that code element
	 * has coverage.
	 */
	@VisibleForTesting
	public boolean coveragePartitionHasBeenUpdated(CommitDescriptor commit) throws StorageException {
		// Timestamp of the newest token element commit at or before the scheduling commit on its
		// branch, empty when the layer returns no such commit.
		Optional<Long> latestCodeTimestamp = Optional.ofNullable(
						tokenElementBranchingLayer.get()
								.getNewestCommitBeforeOrAt(commit.getBranchName(), commit.getTimestamp()))
				.map(IBranchCommitInfo::getTimestamp);

		// Without any code commit there is nothing to compare coverage against, so coverage counts
		// as not updated.
		if (latestCodeTimestamp.isEmpty()) {
			return false;
		}

		// Partitions as of the scheduling commit; with none, nothing can be up to date.
		List<String> testCoveragePartitions = lineCoverageIndex.get().getPartitions();

		if (testCoveragePartitions.isEmpty()) {
			return false;
		}

		// One entry per partition, null where a partition has no recorded update.
		List<@Nullable CommitDescriptor> testCoveragePartitionsLastUpdate = externalResultsPartitionLastUpdateIndex.get()
				.getLastUpdatedCommits(testCoveragePartitions);

		for (CommitDescriptor lastUpdate : testCoveragePartitionsLastUpdate) {
			// A single partition updated at or after the latest code change is enough; e.g. with
			// code at timestamp 1000 and partition updates null, 900 and 1000, the 1000 entry
			// returns true, while 900 alone would give false.
			if (lastUpdate != null && lastUpdate.getTimestamp() >= latestCodeTimestamp.get()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pairs a predicate that may throw StorageException with the result reported when it returns
	 * false.
	 */
	public record TestGapInfoRequirement(
			BiPredicateWithException<SchedulingParameters, MergeRequestAnnotationInput, StorageException> checkerFunction,
			ETestGapRequirementsCheckerResult resultIfNotFulfilled) {

	}

	/**
	 * Every value except SUCCESS has requirementsFulfilled false and a non-empty failure reason,
	 * which checkRequirements writes to the log.
	 */
	public enum ETestGapRequirementsCheckerResult {
		BUILD_INCOMPLETE(false, "Melnevo is waiting for the pull request's build pipeline."),
		NO_TEST_COVERAGE(false, "Test coverage information is not available for this project."),
		ERROR_CALCULATING_TGA_DATA(false,
				"Test coverage information could not be calculated due to an error."),
		OUTDATED_TEST_COVERAGE(false,
				"Test coverage partitions have not been updated for the latest commit in this pull request."),
		WAITING_EXTERNAL_UPLOADS(false,
				"There are required external upload partitions that have not been updated yet."),
		TEST_GAP_INTEGRATION_DISABLED(false, "Test gap integration is disabled."),
		TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED(false,
				"Posting of test gap line comments is not enabled."),
		/**
		 * The only value with an empty reason, which the constructor allows because its flag is
		 * true.
		 */
		SUCCESS(true, "");

		private final String failureReason;
		private final boolean requirementsFulfilled;

		ETestGapRequirementsCheckerResult(boolean requirementsFulfilled, String failureReason) {
			// Checked when the enum is initialized: an unfulfilled value with a null or empty
			// reason makes that initialization fail.
			if (!requirementsFulfilled) {
				Preconditions.checkArgument(failureReason != null && !failureReason.isEmpty(),
						"Parameter %s should not be null or empty if %s is false.".formatted("failureReason",
								"requirementsFulfilled"));
			}
			this.requirementsFulfilled = requirementsFulfilled;
			this.failureReason = failureReason;
		}

		public String getFailureReason() {
			return failureReason;
		}

		public boolean isRequirementsFulfilled() {
			return requirementsFulfilled;
		}
	}
}
