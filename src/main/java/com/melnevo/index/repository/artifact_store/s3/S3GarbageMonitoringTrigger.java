package com.melnevo.index.repository.artifact_store.s3;

import java.util.List;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;

/**
 * Scheduled by the {@link S3GarbageMonitoringOption}: estimates for every S3 connector how many of the downloaded bytes
 * are not part of any analyzed revision (e.g. unanalyzed archives or leftovers of moved or deleted artifacts) and
 * stores this garbage size in the connector's {@link S3ArchiveIndex}, from where it is reported as metric.
 */
public class S3GarbageMonitoringTrigger extends OptionScheduledTriggerBase {

	@Override
	public void execute() throws Exception {
		List<ProjectInfo> projects = indexLayer.openProjectIndex().getAllProjectInfos();
		int connectorCount = 0;
		for (ProjectInfo project : projects) {
			try {
				connectorCount += updateGarbageSizes(project);
			} catch (StorageException e) {
				getLogger().error("Could not update the S3 garbage size of project {}: {}",
						project.getPrimaryPublicId(), e.getMessage(), e);
			}
		}
		getLogger().debug("Updated the S3 garbage size of {} connector(s).", connectorCount);
	}

	/**
	 * Updates the garbage sizes of all S3 connectors of the project.
	 *
	 * @return the number of updated connectors
	 */
	private int updateGarbageSizes(ProjectInfo project) throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project, indexLayer);
		if (configuration == null) {
			return 0;
		}
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		int count = 0;
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			if (!connector.isRepositoryType(ERepositoryConnector.S3)) {
				continue;
			}
			updateGarbageSize(projectStorageSystem, connector.getIdentifier());
			count++;
		}
		return count;
	}

	/**
	 * Stores the garbage size of the connector: the downloaded bytes minus the bytes of analyzed archives (at least
	 * 0).
	 */
	private static void updateGarbageSize(ProjectStorageSystem projectStorageSystem, String connectorIdentifier)
			throws StorageException {
		S3ArchiveIndex archiveIndex = S3ArchiveIndex.open(projectStorageSystem, connectorIdentifier);
		ArtifactStoreRepositoryIndex repositoryIndex = projectStorageSystem.openProjectIndex(
				ArtifactStoreRepositoryIndex.class, ArtifactStoreRepositoryIndex.createIndexName(connectorIdentifier),
				null);
		long garbageSize = Math.max(0, repositoryIndex.getContentSize() - archiveIndex.getAnalyzedArtifactStoreSize());
		archiveIndex.storeGarbageSize(garbageSize);
	}
}
