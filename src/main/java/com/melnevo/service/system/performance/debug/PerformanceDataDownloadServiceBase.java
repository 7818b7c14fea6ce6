package com.melnevo.service.system.performance.debug;

import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import com.melnevo.service.base.ApiBase;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the debugging services that download the performance data of all projects as CSV.
 */
public abstract class PerformanceDataDownloadServiceBase extends ApiBase {

	/**
	 * Opens the performance index of every project on the instance. Each index is paired with the
	 * primary public ID of its project, in the order of the project index.
	 */
	protected PairList<PublicProjectId, PerformanceIndexBase> openPerformanceIndexes() throws StorageException {
		PairList<PublicProjectId, PerformanceIndexBase> result = new PairList<>();
		for (ProjectInfo project : openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			result.add(project.getPrimaryPublicId(), PerformanceIndexBase.open(getIndexLayer(), project.getInternalId()));
		}
		return result;
	}
}
