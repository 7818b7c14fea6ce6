package com.melnevo.index.repository.git.common;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.TestGapInfoRequirementsChecker.ETestGapRequirementsCheckerResult;

/**
 * Checks the requirements of the testing integration (test gaps and test coverage) of a merge request, using the
 * checks of the {@link TestGapInfoRequirementsChecker}.
 */
public class TestingIntegrationRequirementsChecker {

	private final TestGapInfoRequirementsChecker testGapChecker;

	/** Constructor. */
	public TestingIntegrationRequirementsChecker(ProjectStorageSystem projectStorage, CommitDescriptor schedulingCommit,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition) {
		testGapChecker = new TestGapInfoRequirementsChecker(projectStorage, schedulingCommit,
				externalUploadsVotingCondition);
	}

	/** Checks the requirements of test gap data in general. */
	public ETestingIntegrationRequirementsCheckerResult checkBasicRequirements(SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input) throws StorageException {
		return ETestingIntegrationRequirementsCheckerResult
				.of(testGapChecker.checkBasicRequirements(schedulingParameters, input));
	}

	/** Checks the requirements of test gap line comments. */
	public ETestingIntegrationRequirementsCheckerResult checkLineCommentsRequirements(
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return ETestingIntegrationRequirementsCheckerResult
				.of(testGapChecker.checkLineCommentsRequirements(schedulingParameters, input));
	}

	/**
	 * Outcome of a requirements check of the testing integration; every value except SUCCESS carries the reason why
	 * the requirements are not fulfilled.
	 */
	public enum ETestingIntegrationRequirementsCheckerResult {
		BUILD_INCOMPLETE(ETestGapRequirementsCheckerResult.BUILD_INCOMPLETE),
		NO_TEST_COVERAGE(ETestGapRequirementsCheckerResult.NO_TEST_COVERAGE),
		ERROR_CALCULATING_TGA_DATA(ETestGapRequirementsCheckerResult.ERROR_CALCULATING_TGA_DATA),
		OUTDATED_TEST_COVERAGE(ETestGapRequirementsCheckerResult.OUTDATED_TEST_COVERAGE),
		WAITING_EXTERNAL_UPLOADS(ETestGapRequirementsCheckerResult.WAITING_EXTERNAL_UPLOADS),
		TEST_GAP_INTEGRATION_DISABLED(ETestGapRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED),
		TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED(ETestGapRequirementsCheckerResult.TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED),
		TEST_GAP_VOTING_DISABLED("Voting for test gaps is disabled."),
		TEST_COVERAGE_VOTING_DISABLED("Voting for test coverage is disabled."),
		SUCCESS(ETestGapRequirementsCheckerResult.SUCCESS);

		private final String failureReason;

		private final boolean requirementsFulfilled;

		ETestingIntegrationRequirementsCheckerResult(ETestGapRequirementsCheckerResult testGapResult) {
			this.failureReason = testGapResult.getFailureReason();
			this.requirementsFulfilled = testGapResult.isRequirementsFulfilled();
		}

		ETestingIntegrationRequirementsCheckerResult(String failureReason) {
			this.failureReason = failureReason;
			this.requirementsFulfilled = false;
		}

		/** Returns the value for the result of a test gap requirements check. */
		public static ETestingIntegrationRequirementsCheckerResult of(ETestGapRequirementsCheckerResult result) {
			return valueOf(result.name());
		}

		/** Returns why the requirements are not fulfilled (empty for {@link #SUCCESS}). */
		public String getFailureReason() {
			return failureReason;
		}

		/** Returns whether the requirements are fulfilled. */
		public boolean isRequirementsFulfilled() {
			return requirementsFulfilled;
		}
	}
}
