/*
 * Reports per-project artifact store sizes in bytes as one Prometheus gauge whose values are
 * computed on each scrape by a callback set up in the constructor. Each scrape walks all projects
 * twice through the base class, first for an external storage backend and then for every
 * connector. Both paths open an S3ArchiveIndex and emit up to three samples, labelled total, used
 * and garbage.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.model.snapshots.Unit;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects a gauge showing the size of the artifact store of analysis artifacts
 */
public class ArtifactStoreSizeMetricCollector extends IndexCallbackMetricsProviderBase {

	public ArtifactStoreSizeMetricCollector(IndexLayer indexLayer) {
		// The scrape callback reads indexLayer from the base class, so the field must be set here
		// before the gauge is registered with the default registry.
		super(indexLayer);
		(GaugeWithCallback.builder().name("artifact_storage_size")
						.labelNames("project", "connector", "type")
						.unit(Unit.BYTES)
						.help("Size of artifacts stored in the artifact store."))
				.callback(this::collectMetricsForProject)
				.register();
	}

	private void collectMetricsForProject(GaugeWithCallback.Callback cb) {
		// These are two separate project walks, and the base class logs a StorageException in
		// either one per project, so one path failing does not stop the other.
		doForAllProjects((projectId, projectStorageSystem) -> collectArtifactStoreMetricsForExternalStorageBackend(projectId, projectStorageSystem, cb));
		doForAllConnectors(callbackInfo -> collectArtifactStoreMetricsForConnector(callbackInfo, cb));
    }

    private void collectArtifactStoreMetricsForExternalStorageBackend(PublicProjectId projectId, ProjectStorageSystem projectStorageSystem, GaugeWithCallback.Callback cb) throws StorageException {
        ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
        // Only projects with an external storage backend get samples here, and their connector
        // label is the fixed index name external-analysis-data.
        if (projectConfiguration.getExternalStorageBackend() != null) {
            S3ArchiveIndex s3ArchiveIndex = projectStorageSystem.openProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName("external-analysis-data"), null);
            reportMetricFromArchiveIndex(cb, projectId, s3ArchiveIndex, "external-analysis-data");
        }
    }


    private static void collectArtifactStoreMetricsForConnector(ProjectConnectorCallbackInfo callbackInfo, GaugeWithCallback.Callback cb) throws StorageException {
		// Unknown type names give null and the connector is skipped. Of the known types only S3 is
		// reported, so other connectors add no samples.
		ERepositoryConnector connectorType = ERepositoryConnector.findByReadableName(callbackInfo.connector().getType());
		if (connectorType == null) {
			return;
		}
		if (connectorType == ERepositoryConnector.S3) {
			handleS3Connector(cb, callbackInfo);
		}
	}

	private static void handleS3Connector(GaugeWithCallback.Callback cb, ProjectConnectorCallbackInfo callbackInfo) throws StorageException {
		ProjectStorageSystem projectStorageSystem = callbackInfo.projectStorageSystem();
		ConnectorConfiguration connectorConfig = callbackInfo.connector();
		// The index name and the connector label both come from the connector identifier, so each
		// S3 connector gets its own series; for example, identifier x gives labels (project, x,
		// total).
		S3ArchiveIndex s3ArchiveIndex = projectStorageSystem.openProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(connectorConfig.getIdentifier()), null);
		reportMetricFromArchiveIndex(cb, callbackInfo.projectId(), s3ArchiveIndex, connectorConfig.getIdentifier());
	}

	/**
	 * Each size is reported only when the index returns a non-null value, so a project may show
	 * total without used or garbage. The label values follow the order of labelNames: project,
	 * connector, type.
	 */
	private static void reportMetricFromArchiveIndex(GaugeWithCallback.Callback cb, PublicProjectId projectId, S3ArchiveIndex s3ArchiveIndex, String identifier) throws StorageException {
		Long totalArtifactStoreSize = s3ArchiveIndex.getTotalArtifactStoreSize();
		if (totalArtifactStoreSize != null) {
			cb.call(totalArtifactStoreSize, projectId.projectId, identifier, "total");
		}
		Long analyzedArtifactStoreSize = s3ArchiveIndex.getAnalyzedArtifactStoreSize();
		if (analyzedArtifactStoreSize != null) {
			cb.call(analyzedArtifactStoreSize, projectId.projectId, identifier, "used");
		}
		Long garbageArtifactStoreSize = s3ArchiveIndex.getGarbageArtifactStoreContentSize();
		if (garbageArtifactStoreSize != null) {
			cb.call(garbageArtifactStoreSize, projectId.projectId, identifier, "garbage");
		}
	}
}
