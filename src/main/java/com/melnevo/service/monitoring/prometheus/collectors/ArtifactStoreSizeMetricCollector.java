package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.model.snapshots.Unit;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Collects metrics providing the size of the contents in the artifact store.
 *
 * <ul>
 *     <li>{@code artifact_storage_size{project:"..", connector: "*", type: "total"}}: The total size of all artifacts in the artifact store.</li>
 *     <li>{@code artifact_storage_size{project:"..", connector: "*", type: "used"}}: The size of all analyzed artifacts in the artifact store.</li>
 *     <li>{@code artifact_storage_size{project:"..", connector: "*", type: "garbage"}}: The size of all garbage artifacts in the artifact store.</li>
 * </ul>
 */
public class ArtifactStoreSizeMetricCollector extends IndexCallbackMetricsProviderBase {
	/**
	 * The gauge registered here reads its values lazily. The callback runs on every scrape, not at
	 * construction time.
	 */
	public ArtifactStoreSizeMetricCollector() {
		GaugeWithCallback.builder()
				.name("artifact_storage_size")
				.labelNames("project", "connector", "type")
				.unit(Unit.BYTES)
				.help("Size of artifacts stored in the artifact store.")
				.callback(this::collectMetricsForProject)
				.register();
	}

	/**
	 * Emits the external analysis data store under the fixed connector label
	 * "external-analysis-data", and then one series set for each S3 connector. If a connector had
	 * that same identifier, both would report under identical labels.
	 */
	private void collectMetricsForProject(GaugeWithCallback.Callback cb) {
		doForAllProjects(ArtifactStoreSizeMetricCollector::collectArtifactStoreMetricsForExternalStorageBackend,
				(projectId, artifactSizesByRepoIdentifier) -> consumeArtifactSizes(projectId, "external-analysis-data", artifactSizesByRepoIdentifier, cb));
		doForAllConnectors(ArtifactStoreSizeMetricCollector::collectArtifactStoreMetricsForConnector, (projectAndConnector, artifactSizes) -> consumeArtifactSizes(projectAndConnector.getFirst(), projectAndConnector.getSecond(), artifactSizes, cb));
	}

	private static void consumeArtifactSizes(PublicProjectId projectId, String connectorIdentifier, ArtifactSizes artifactSizes, GaugeWithCallback.Callback cb) {
		// A null result means the metric does not apply to this project or connector, so no series
		// is emitted for it.
		if (artifactSizes == null) {
			return;
		}
		// Each project and connector pair yields three series that differ only in the type label:
		// total, used and garbage.
		cb.call(artifactSizes.totalSize(), projectId.toString(), connectorIdentifier, "total");
		cb.call(artifactSizes.analyzedSize(), projectId.toString(), connectorIdentifier, "used");
		cb.call(artifactSizes.garbageSize(), projectId.toString(), connectorIdentifier, "garbage");
	}

	/**
	 * Collects the artifact size metrics for the external storage backend configured for the project.
	 * Returns null if the project configuration has no external storage backend.
	 */
	@Nullable
	private static ArtifactSizes collectArtifactStoreMetricsForExternalStorageBackend(ProjectStorageSystem projectStorageSystem) throws StorageException {

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		// Data is skipped only when a configuration exists and has no external backend. If there
		// is no configuration at all, the sizes are still read.
		if (projectConfiguration != null && projectConfiguration.getExternalStorageBackend() == null) {
			return null;
		}

		// This uses the same literal that consumeArtifactSizes emits as the connector label, so
		// the index names and the metric labels stay aligned.
		return getArtifactSizes(projectStorageSystem, "external-analysis-data");
	}

	/**
	 * Collects the artifact size metrics for a connector of the project. Returns null for non-S3 connectors.
	 */
	@Nullable
	private static ArtifactSizes collectArtifactStoreMetricsForConnector(ProjectConnectorCallbackInfo callbackInfo) throws StorageException {
		if (!callbackInfo.connector().isRepositoryType(ERepositoryConnector.S3)) {
			return null;
		}
		return handleS3Connector(callbackInfo);
	}

	/**
	 * Collects the artifact size metrics for a connector with type {@link ERepositoryConnector#S3}.
	 */
	private static ArtifactSizes handleS3Connector(ProjectConnectorCallbackInfo callbackInfo) throws StorageException {
		ProjectStorageSystem projectStorageSystem = callbackInfo.projectStorageSystem();
		ConnectorConfiguration connectorConfig = callbackInfo.connector();

		String connectorId = connectorConfig.getIdentifier();

		return getArtifactSizes(projectStorageSystem, connectorId);
	}

	/**
	 * Returns the total artifact size, the analyzed artifact size, and the garbage artifact size for the given connector.
	 */
	private static ArtifactSizes getArtifactSizes(ProjectStorageSystem projectStorageSystem, String connectorId) throws StorageException {
		// Both indexes are keyed by the connector id. Used and garbage sizes come from the S3
		// archive index, while the total comes from the repository index, so total need not equal
		// used plus garbage.
		S3ArchiveIndex s3ArchiveIndex = projectStorageSystem.openProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(connectorId), null);
		ArtifactStoreRepositoryIndex repositoryIndex = projectStorageSystem.openProjectIndex(
				ArtifactStoreRepositoryIndex.class, ArtifactStoreRepositoryIndex.createIndexName(connectorId), null
		);
		long totalArtifactStoreSize = repositoryIndex.getContentSize();
		long analyzedArtifactStoreSize = s3ArchiveIndex.getAnalyzedArtifactStoreSize();
		long garbageArtifactStoreSize = s3ArchiveIndex.getGarbageArtifactStoreContentSize();
		return new ArtifactSizes(totalArtifactStoreSize, analyzedArtifactStoreSize, garbageArtifactStoreSize);
	}

	private record ArtifactSizes(long totalSize, long analyzedSize, long garbageSize) {
	}

}
