package com.melnevo.index.external.status;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.external.ExternalUploadReportArchiveOption;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Reduces the {@link ExternalAnalysisReportArchiveIndex} of every project to the size configured in the
 * {@link ExternalUploadReportArchiveOption}, removing the reports of the oldest commits first.
 */
public class ExternalAnalysisReportArchiveCleanupTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		long maxSize = ExternalUploadReportArchiveOption
				.getMaxReportArchiveIndexSize(indexLayer.openGlobalIndex(ServerOptionIndex.class));
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisReportArchiveIndex.class, project)
					.reduceToSize(maxSize);
		}
	}
}
