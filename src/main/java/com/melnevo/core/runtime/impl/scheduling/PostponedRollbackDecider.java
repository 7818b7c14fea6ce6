package com.melnevo.core.runtime.impl.scheduling;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;

import java.util.function.Supplier;

/**
 * Decides whether a rollback is postponed for manual inspection instead of being performed: a rollback is postponed
 * while a postponed rollback for the same reason waits for inspection, unless it was forced by an administrator.
 */
public class PostponedRollbackDecider {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The project. */
	private final InternalProjectId projectId;

	/** Provides the public id of the project (for messages). */
	private final Supplier<PublicProjectId> publicProjectIdSupplier;

	/** Constructor. */
	public PostponedRollbackDecider(IndexLayer indexLayer, InternalProjectId projectId,
			Supplier<PublicProjectId> publicProjectIdSupplier, ProjectAnalysisProgress progress) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.publicProjectIdSupplier = publicProjectIdSupplier;
	}

	/** Returns whether the given rollback, caused by the given job (if any), is to be postponed. */
	public boolean rollbackShouldBePostponed(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
			throws StorageException {
		if (rollbackRequest.neverPostpone()
				|| rollbackJob != null && ForceRollbackTrigger.class.getName().equals(rollbackJob.getTriggerName())) {
			return false;
		}
		boolean postpone = indexLayer.openProjectIndex(projectId, PostponedRollbackIndex.class, null)
				.hasEntryWithSameReason(rollbackRequest.reason());
		if (postpone) {
			LOGGER.info("A rollback of project {} for the same reason already waits for inspection: {}",
					publicProjectIdSupplier.get(), rollbackRequest.reason());
		}
		return postpone;
	}
}
