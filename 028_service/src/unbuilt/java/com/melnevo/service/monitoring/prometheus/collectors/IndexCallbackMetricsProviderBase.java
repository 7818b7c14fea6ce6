/*
 * Gives Prometheus collectors shared helpers for walking the index layer: doForAllProjects lists
 * every project and opens its storage system, and doForAllConnectors builds on it to visit each
 * configured connector of each project. StorageExceptions are caught and logged at each stage, so
 * one failing project does not end a scrape. The other helpers turn a two-key map or a throwing
 * supplier into callback samples.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;

import io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Base class for IndexLayer-dependent metrics collectors.
 */
public abstract class IndexCallbackMetricsProviderBase {

	protected final IndexLayer indexLayer;
	private static final Logger LOGGER = LogManager.getLogger();

	protected IndexCallbackMetricsProviderBase(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/**
	 * Emits one sample per (first, second) key pair, with the first key as the first label value
	 * and the second key as the second; for example, the entry ("a","b") -> 2.0 becomes
	 * cb.call(2.0, "a", "b"). An empty map emits nothing.
	 */
	protected static void collectMetricValueByTwoDimHashmap(CounterWithCallback.Callback cb, TwoDimHashMap<String, String, Double> values) {
		for (String firstKey : values.getFirstKeys()) {
			for (Map.Entry<String, Double> valueBySecondKey : values.getSecondMap(firstKey).entrySet()) {
				cb.call(valueBySecondKey.getValue(), firstKey, valueBySecondKey.getKey());
			}
		}
	}

	/**
	 * If the supplier throws a StorageException, the error is logged and no sample is emitted, so
	 * the gauge has no value for that scrape and the scrape itself does not fail.
	 */
	protected static void wrapInStorageExceptionLogger(GaugeWithCallback.Callback callback, SupplierWithException<Double, StorageException> throwingAccessor) {
		try {
			callback.call(throwingAccessor.get());
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve metrics.", e);
		}
	}

	protected void doForAllProjects(BiConsumerWithException<PublicProjectId, ProjectStorageSystem, StorageException> consumer) {
		// This stays null when listing fails, and the check below then returns early with no
		// samples.
		List<ProjectInfo> allProjectInfos = null;

		try {
			ProjectIndex projectIndex = indexLayer.openProjectIndex();
			allProjectInfos = projectIndex.getAllProjectInfos();
		} catch (StorageException storageException) {
			LOGGER.error("Could not retrieve list of projects to collect project metrics.", storageException);
		}

		if (allProjectInfos == null) {
			return;
		}

		for (ProjectInfo project : allProjectInfos) {
			CommitResolvingStorageSystem projectStorageSystem = null;
			try {
				// A project whose storage system cannot be opened is logged and skipped, and the
				// remaining projects are still visited.
				projectStorageSystem = indexLayer.openProjectStorageSystem(project);
			} catch (StorageException e) {
				LOGGER.error("Could not resolve project storage system for project '{}'.",
						project.getPrimaryPublicId().toString(), e);
				continue;
			}

			try {
				// Consumers receive the primary public id. A StorageException they throw is logged
				// for this project, and the loop goes on to the next project.
				consumer.accept(project.getPrimaryPublicId(), projectStorageSystem);
			} catch (StorageException e) {
				LOGGER.error("Could not collect metrics for project '{}'",
						project.getPrimaryPublicId().toString(), e);
			}
		}
	}

	/**
	 * Record containing the project id, its ProjectStorageSystem and a ConnectorConfiguration associated with the project.
	 * Used for {@link IndexCallbackMetricsProviderBase#doForAllConnectors(ConsumerWithException)}
	 */
	protected record ProjectConnectorCallbackInfo(PublicProjectId projectId,
												  ProjectStorageSystem projectStorageSystem,
												  ConnectorConfiguration connector) {
	}


	/**
	 * Calls the consumer for each configured connector of each project.
	 * The Consumer receives a {@link ProjectConnectorCallbackInfo} instance, containing the project, its storage system, and the connector configuration.
	 */
	protected void doForAllConnectors(ConsumerWithException<ProjectConnectorCallbackInfo, StorageException> consumer) {
		doForAllProjects((publicProjectId, projectStorageSystem) -> {
			// The connector list is read from the project's storage system. If the consumer throws
			// for one connector, the exception leaves this lambda, so the remaining connectors of
			// that project are skipped and doForAllProjects logs the error.
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
			for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
				consumer.accept(new ProjectConnectorCallbackInfo(publicProjectId, projectStorageSystem, connector));
			}
		});
	}
}
