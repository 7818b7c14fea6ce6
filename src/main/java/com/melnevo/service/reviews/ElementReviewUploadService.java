/*
 * Records a review status for a file or folder, uploaded by the current user, and then triggers
 * processing of it. process reads the target path from the request, parses a ReviewUploadInfo body
 * and builds a commit on the request's branch stamped with the current time. It stores an
 * ElementReviewCommit in the upload index, opened to write at exactly that commit. It then
 * schedules the ElementReviewChangeRetriever trigger for this project, so the retriever runs after
 * the upload has been stored.
 */
package com.melnevo.service.reviews;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.user.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Service to upload a review event
 */
@ASolmeRioService(id = "element-review-upload", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows uploading file-based review events.")
public class ElementReviewUploadService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		String uniformPath = query.getTarget();
		ReviewUploadInfo uploadInfo = parseObjectFromHttpWithNullCheck(query,
				ReviewUploadInfo.class);
		User user = getUser();

		String branch = getBranchName(query);
		// Branch and timestamp are fixed once here and reused for both the index access option and
		// the stored commit, so both refer to the same point in history.
		CommitDescriptor commit = new CommitDescriptor(branch, System.currentTimeMillis());
		ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
		uploadIndex.setExternalUpload(
				new ElementReviewCommit(commit, user.getUsername(), uniformPath, uploadInfo.getReviewStatus()));

		// Scheduling comes after setExternalUpload, so the write is done before the trigger is
		// requested.
		scheduleChangeRetriever();

		return createSuccessResult();
	}

	/** Schedules the {@link ElementReviewChangeRetriever} as externally started trigger. */
	private void scheduleChangeRetriever() throws StorageException {
		// The trigger is identified by the retriever's simple class name, so renaming that class
		// changes the name used here.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getIndexLayer(),
				getServiceInfo().getProjectId(),
				ElementReviewChangeRetriever.class.getSimpleName());
	}

	/**
	 * Review information that gets uploaded
	 */
	@ExportToTypeScript
	public static class ReviewUploadInfo {

		/** To be used for {@link JsonProperty} annotations. */
		private static final String REVIEW_STATUS_PROPERTY = "reviewStatus";

		/** The reviewed status of the reviewed file or folder */
		@JsonProperty(REVIEW_STATUS_PROPERTY)
		private final ElementReviewCommit.EReviewStatus reviewStatus;

		/**
		 * Constructor.
		 */
		@JsonCreator
		public ReviewUploadInfo(
				@JsonProperty(REVIEW_STATUS_PROPERTY) ElementReviewCommit.EReviewStatus reviewStatus) {
			// Jackson calls this constructor with the reviewStatus value of the request body.
			this.reviewStatus = reviewStatus;
		}

		/** Returns the review status. */
		public ElementReviewCommit.EReviewStatus getReviewStatus() {
			return reviewStatus;
		}

		@Override
		public String toString() {
			return reviewStatus.name();
		}
	}

}
