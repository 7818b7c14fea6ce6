/*
 * Serves a per-file code review status over REST at a path that holds the project and the file's
 * uniform path. Reading picks a history option for the requested commit, loads the stored status
 * from ElementReviewStatusIndex, and drops it unless it is newer than the project's review
 * baseline. It then reads the "Review Rating" assessment from the metric directory at the same
 * commit, and getAssessedReviewStatus merges both into one AssessedReviewStatus. Writing adds an
 * ElementReviewCommit on the request's branch to ElementReviewUploadIndex, stamped with the
 * current time. Only after that write does it schedule the change synchronizer for the
 * element-review upload type.
 */
package com.melnevo.service.reviews;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.analysis.configuration.TriggerId;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserInfo;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * API to retrieve the code review status for a file.
 */
@Path("api/projects/{project}/{uniformPath}/review-status")
public class ElementReviewStatusService extends ApiBase {

	/**
	 * Gets the review status for a file.
	 *
	 * @return null if the review feature is not enabled.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get review status",
			description = "Allows to retrieve the review status for a file.",
			tags = {"Source Code"},
			responses = @ApiResponse(
					responseCode = "204",
					description = "The review feature is not enabled."
			)
	)
	public AssessedReviewStatus getReviewStatus(
			@Parameter(description = "The uniform path of the file for which the review status should be retrieved")
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// Either a project without the "element-review-uploads" index or a path that is not a code
		// path yields null, which the operation documents as a 204 response.
		if (!getProjectStorageSystem().hasIndex("element-review-uploads") || !uniformPath.isCodePath()) {
			return null;
		}

		// The lookup is built from global storage on each request and is passed down so the stored
		// last-change user can be resolved to a UserInfo.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// An empty rating result also becomes null, so a missing review rating gives the same 204
		// response as a disabled feature.
		return determineRating(uniformPath, commit, userAliasLookup).orElse(null);
	}

	/**
	 * Determines the assessed review status of the given file, ignoring review statuses not newer than the
	 * configured baseline. Empty if no review rating is available.
	 */
	private Optional<AssessedReviewStatus> determineRating(UniformPath uniformPath, UnresolvedCommitDescriptor commit,
														   UserAliasLookup userAliasLookup) throws StorageException {

		// One exact history option is used both for the review status index here and for the
		// metric lookup in getReviewRating, so status and rating come from the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		ElementReviewStatusIndex reviewStatusIndex = openProjectIndex(ElementReviewStatusIndex.class,
				historyAccessOption);

		// The options index is opened without a history option, unlike the review status index
		// above.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		long baseline = CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);

		ElementReviewStatus reviewStatus = reviewStatusIndex.getReviewStatus(uniformPath);
		// The comparison is inclusive: with a baseline of 1000, a status stamped 1000 is discarded
		// and one stamped 1001 is kept. A discarded status is treated like a missing one and ends
		// as NONE.
		if (reviewStatus != null && reviewStatus.getTimestamp() <= baseline) {
			reviewStatus = null;
		}

		// Without a rating the whole result is empty, even when a review status survived the
		// baseline check.
		Optional<Assessment> reviewRating = getReviewRating(uniformPath, historyAccessOption);
		if (reviewRating.isEmpty()) {
			return Optional.empty();
		}

		UserInfo lastChangeUser = null;
		// The user is resolved only for a status that survived the baseline check; otherwise it
		// stays null.
		if (reviewStatus != null) {
			lastChangeUser = userAliasLookup.resolveUserInfo(reviewStatus.getLastChangeUser());
		}
		return Optional.of(getAssessedReviewStatus(reviewStatus, reviewRating.get(), lastChangeUser));
	}

	@NotNull
	private static AssessedReviewStatus getAssessedReviewStatus(ElementReviewStatus reviewStatus,
																Assessment assessment, @Nullable UserInfo lastChangeUser) {
		// With no usable stored status the result is NONE with the rating's dominant color and no
		// resolved user.
		if (reviewStatus == null) {
			return new AssessedReviewStatus(ElementReviewCommit.EReviewStatus.NONE, assessment.getDominantColor());
		}

		// A RED dominant color overrides any stored status except REWORK: the result becomes
		// UNREVIEWED_CHANGES in red and drops the stored status and user. REWORK with red, and
		// every status with another color, keep the stored status, its resolved user and the
		// dominant color.
		if (reviewStatus.getStatus() != ElementReviewCommit.EReviewStatus.REWORK
				&& assessment.getDominantColor() == ETrafficLightColor.RED) {
			return new AssessedReviewStatus(ElementReviewCommit.EReviewStatus.UNREVIEWED_CHANGES,
					ETrafficLightColor.RED);
		} else {
			return new AssessedReviewStatus(reviewStatus, assessment.getDominantColor(), lastChangeUser);
		}
	}

	private Optional<Assessment> getReviewRating(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The retrieval strategy is chosen by the uniform path's type and is given the project and
		// global storage, the current user and a schema retriever factory for the project.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		MetricDirectoryEntry metricDirectoryEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
				historyAccessOption);
		// A file with no metric directory entry still gets a rating, UNKNOWN, so determineRating
		// returns a status for it instead of empty.
		if (metricDirectoryEntry == null) {
			return Optional.of(new Assessment(ETrafficLightColor.UNKNOWN));
		}

		MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema(historyAccessOption);
		// The value at the "Review Rating" column of the schema is cast to Assessment. A null
		// value becomes an empty Optional, which makes determineRating empty.
		return Optional.ofNullable(
				(Assessment) metricDirectoryEntry.getValueWithoutNullAssert(schema.getValuePosition("Review Rating")));
	}

	/**
	 * Sets the review status of a file.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Set review status",
			description = "Allows to retrieve the review status for a file.",
			tags = {"Source Code"}
	)
	public void setReviewStatus(
			@Parameter(description = "The uniform path of the file for which the review status should be changed")
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) ReviewUploadInfo uploadInfo) throws StorageException {
		User user = getUser();
		String branch = commit.getBranchName();
		// The commit parameter only supplies a branch name; without one the project's default
		// branch is used.
		if (branch == null) {
			branch = getDefaultBranchName();
		}
		// The upload is stamped with the server's current time rather than with a timestamp from
		// the requested commit.
		long currentTime = DateTimeUtils.millisNow();
		CommitDescriptor uploadCommit = new CommitDescriptor(branch, currentTime);

		ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class, null);
		// The entry records the uploader's username, the path as a string and the status from the
		// request body.
		uploadIndex.setExternalUpload(new ElementReviewCommit(uploadCommit, user.getUsername(),
				uniformPath.toString(), uploadInfo.getReviewStatus()));

		// Scheduling comes after the write to the upload index.
		scheduleChangeRetriever();
	}

	/**
	 * Schedules the ExternalUploadChangeSynchronizer for this service's index layer and internal
	 * id, using the connector id of the ELEMENT_REVIEW upload type and a fixed scheduling reason.
	 */
	private void scheduleChangeRetriever() throws StorageException {
		ISchedulerCommunicator.getInstance().
				scheduleChangeSynchronizer(
						serviceInfo.getIndexLayer(),
						serviceInfo.getInternalId(),
						TriggerId.ofChangeSynchronizer(ExternalUploadChangeSynchronizer.class,
								EExternalUploadType.ELEMENT_REVIEW.getConnectorId()),
						SchedulingReason.of("Element review status changed")
				);
	}

	/**
	 * Contains information about the uploaded review.
	 */
	public static class ReviewUploadInfo {
		@JsonProperty
		private final ElementReviewCommit.EReviewStatus reviewStatus;

		@JsonCreator
		public ReviewUploadInfo(@JsonProperty ElementReviewCommit.EReviewStatus reviewStatus) {
			this.reviewStatus = reviewStatus;
		}

		/**
		 * The getter is private and is read only by the enclosing service when it builds the
		 * upload commit.
		 */
		private ElementReviewCommit.EReviewStatus getReviewStatus() {
			return reviewStatus;
		}

		@Override
		public String toString() {
			return reviewStatus.name();
		}
	}

	/**
	 * Review status together with the resolved last change user and the assessed color.
	 */
	public static class AssessedReviewStatus {
		@JsonUnwrapped
		private final ElementReviewStatus status;

		/**
		 * The assessed traffic light color.
		 */
		@JsonProperty
		private final ETrafficLightColor color;

		@JsonProperty
		private final @Nullable UserInfo resolvedLastChangeUser;

		private AssessedReviewStatus(ElementReviewStatus status, ETrafficLightColor color,
									 @Nullable UserInfo resolvedLastChangeUser) {
			this.status = status;
			this.color = color;
			this.resolvedLastChangeUser = resolvedLastChangeUser;
		}

		private AssessedReviewStatus(ElementReviewCommit.EReviewStatus status, ETrafficLightColor color) {
			this.status = new ElementReviewStatus(status, null, -1L);
			this.color = color;
			this.resolvedLastChangeUser = null;
		}
	}
}
