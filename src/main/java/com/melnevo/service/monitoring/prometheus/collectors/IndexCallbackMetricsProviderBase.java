package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;

import io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import jakarta.enterprise.inject.spi.CDI;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.concurrent.MoreExecutors;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Extend this class to collect metrics which require storage access using a
 * {@link GaugeWithCallback.Callback} or {@link CounterWithCallback.Callback}.
 */
public abstract class IndexCallbackMetricsProviderBase {

	/**
	 * The current {@link IndexLayer} to be used for collecting metrics.
	 */
	protected volatile IndexLayer indexLayer;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A parallel task executor for collecting metrics in parallel.
	 * The thread pool scales between {@link MelnevoSystemProperties#PROMETHEUS_PARALLELISM_CORE_POOL_SIZE} and
	 * {@link MelnevoSystemProperties#PROMETHEUS_PARALLELISM_MAXIMUM_POOL_SIZE} threads and unused threads will be
	 * removed after 1 minute of inactivity.
	 */
	private static final IParallelTaskExecutor PARALLEL_TASK_EXECUTOR;

	static {
		// One pool is shared by all collectors and created when the class is loaded. The pool
		// sizes are therefore read from the system properties only once.
		PARALLEL_TASK_EXECUTOR = constructParallelTaskExecutor();
	}

	private static IParallelTaskExecutor constructParallelTaskExecutor() {
		int corePoolSize = MelnevoSystemProperties.PROMETHEUS_PARALLELISM_CORE_POOL_SIZE.getValue();
		int maximumPoolSize = MelnevoSystemProperties.PROMETHEUS_PARALLELISM_MAXIMUM_POOL_SIZE.getValue();
		// Thread names are numbered from 1 and keep increasing as the cached pool replaces idle
		// threads that were removed.
		AtomicInteger threadIndex = new AtomicInteger(1);
		return IParallelTaskExecutor.forExecutorService(WrappedExecutorServiceProducer.wrap(MoreExecutors.newCachedThreadPool(
				corePoolSize,
				maximumPoolSize,
				1,
				TimeUnit.MINUTES,
				r -> createWorkerThread(r, threadIndex.getAndIncrement())
		)));
	}

	private static Thread createWorkerThread(@NonNull Runnable r, int index) {
		return new Thread(r, "Melnevo Service Worker " + index);
	}

	protected static IParallelTaskExecutor getParallelTaskExecutor() {
		return PARALLEL_TASK_EXECUTOR;
	}

	/**
	 * Does not use the {@link #indexLayer} field but retrieves the current instance via
	 * {@link jakarta.enterprise.inject.spi.CDI}.
	 */
	protected IndexLayer getIndexLayer() {
		// Resolved on every call, so callbacks always see the current CDI instance. The indexLayer
		// field, which is set by updateIndexLayer, is not consulted here.
		return CDI.current().select(IndexLayer.class).get();
	}

	public void updateIndexLayer(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/**
	 * The first key becomes the first label value and the second key becomes the second, so the
	 * counter must declare exactly two label names in that order.
	 */
	protected static void collectMetricValueByTwoDimHashmap(CounterWithCallback.Callback cb, TwoDimHashMap<String, String, Double> values) {
		for (String firstKey : values.getFirstKeys()) {
			for (Map.Entry<String, Double> valueBySecondKey : values.getSecondMap(firstKey).entrySet()) {
				cb.call(valueBySecondKey.getValue(), firstKey, valueBySecondKey.getKey());
			}
		}
	}

	protected static void wrapInStorageExceptionLogger(GaugeWithCallback.Callback callback,
													   SupplierWithException<Double, StorageException> throwingAccessor,
													   String... labelValues) {
		// Only StorageException is caught. Any runtime exception from the accessor propagates to
		// the scrape that invoked the callback.
		try {
			callback.call(throwingAccessor.get(), labelValues);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve metrics.", e);
		}
	}

	/**
	 * Runs the {@code metricsProducer} in parallel for all projects in the instance and then aggregates the results
	 * using the {@code metricsConsumer} in a second step.
	 *
	 * @param metricsProducer  a thread safe function that produces metrics for a given ProjectStorageSystem. If it
	 *                         returns null for a project, this project is skipped in the second step.
	 * @param metricsConsumer  a consumer that consumes the results of the metricsProducer for a given project. Will not
	 *                         be called if the metricsProducer returned null for the given project.
	 * @param <INTERMEDIATE>   the type of the intermediate result
	 */
	protected <INTERMEDIATE> void doForAllProjects(@ThreadSafe FunctionWithException<ProjectStorageSystem, @Nullable INTERMEDIATE, StorageException> metricsProducer,
												   BiConsumer<PublicProjectId, INTERMEDIATE> metricsConsumer) {
		// The layer is fetched once and captured by the parallel tasks, so all projects in one run
		// use the same layer.
		IndexLayer indexLayer = getIndexLayer();
		List<ProjectInfo> allProjectInfos = null;
		try {
			ProjectIndex projectIndex = indexLayer.openProjectIndex();
			allProjectInfos = projectIndex.getAllProjectInfos();
		} catch (StorageException storageException) {
			LOGGER.error("Could not retrieve list of projects to collect project metrics.", storageException);
		}

		// If the project list cannot be read, the whole metric is silently emitted with no samples
		// for this scrape.
		if (allProjectInfos == null) {
			return;
		}

		try {
			// The result map is keyed by primary public id. A StorageException inside one task
			// surfaces as an ExecutionException and aborts the aggregation for all projects.
			Map<PublicProjectId, Optional<INTERMEDIATE>> results = PARALLEL_TASK_EXECUTOR.computeInParallel(
					allProjectInfos,
					project -> {
						ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
						return Map.entry(project.getPrimaryPublicId(), Optional.ofNullable(metricsProducer.apply(projectStorageSystem)));
					},
					Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)
			);

			// Results are wrapped in Optional because Collectors.toMap() does not support null values
			results.entrySet().stream()
					.filter(entry -> entry.getValue().isPresent())
					.map(entry -> Map.entry(entry.getKey(), entry.getValue().get()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
					.forEach(metricsConsumer);
		} catch (InterruptedException | ExecutionException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			LOGGER.error("Error collecting Prometheus metrics.", e);
		}
	}

	/**
	 * Calls {@link #doForAllProjects} with a function that is called once for every connector of a project.
	 *
	 * @implSpec The metricsProducer must return null for a connector if the metric is not applicable.
	 * @param metricsProducer A function that takes the ProjectStorageSystem of the project and the connector configuration
	 *                          and returns an intermediate result for the connector, or null if the metric is not
	 *                          applicable.
	 *                        The function must be thread safe.
	 * @param metricsConsumer A consumer that consumes the result of the metricsProducer for each connector of a project.
	 *                        Will not be called for a connector if the metricsProducer returned null for it.
	 * @param <INTERMEDIATE> The type of the intermediate result
	 */
	protected <INTERMEDIATE> void doForAllConnectors(@ThreadSafe FunctionWithException<ProjectConnectorCallbackInfo, @Nullable INTERMEDIATE, StorageException> metricsProducer,
													 BiConsumer<Pair<PublicProjectId, String>, INTERMEDIATE> metricsConsumer) {
		// Producers run inside the per-project parallel task. Within one project, the connectors
		// are processed sequentially.
		doForAllProjects(
				projectStorageSystem -> produceMetricsForAllConnectorsOfProject(metricsProducer, projectStorageSystem),
				(projectId, resultPerConnector) -> {
					Map<String, INTERMEDIATE> intermediateResults = resultPerConnector.entrySet().stream()
							.filter(entry -> entry.getValue().isPresent())
							.map(entry -> Map.entry(entry.getKey(), entry.getValue().get()))
							.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
					consumeMetricsForAllConnectorsOfProject(metricsConsumer, projectId, intermediateResults);
				}
		);
	}

	private static <INTERMEDIATE> void consumeMetricsForAllConnectorsOfProject(BiConsumer<Pair<PublicProjectId, String>, INTERMEDIATE> metricsConsumer, PublicProjectId projectId, Map<String, INTERMEDIATE> resultPerConnector) {
		// Here the map is never null, because doForAllConnectors always passes a collected map. An
		// empty map simply emits nothing.
		if (resultPerConnector == null) {
			return;
		}

		for (Map.Entry<String, INTERMEDIATE> resultAndConnectorIdentifier : resultPerConnector.entrySet()) {
			metricsConsumer.accept(Pair.createPair(projectId, resultAndConnectorIdentifier.getKey()), resultAndConnectorIdentifier.getValue());
		}
	}

	private static <INTERMEDIATE> Map<String, Optional<INTERMEDIATE>> produceMetricsForAllConnectorsOfProject(FunctionWithException<ProjectConnectorCallbackInfo, @Nullable INTERMEDIATE, StorageException> metricsProducer, ProjectStorageSystem projectStorageSystem) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		if (projectConfiguration == null) {
			// A project without a configuration yields an empty map, not null, so it still reaches
			// the consumer and produces no samples.
			return Collections.emptyMap();
		}

		// ConcurrentHashMap does not allow null values, hence the Optional wrapping
		ConcurrentHashMap<String, Optional<INTERMEDIATE>> resultPerConnector = new ConcurrentHashMap<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			INTERMEDIATE result = metricsProducer.apply(new ProjectConnectorCallbackInfo(projectStorageSystem, connector));
			// If two connectors share an identifier, the later one overwrites the earlier one's
			// result.
			resultPerConnector.put(connector.getIdentifier(), Optional.ofNullable(result));
		}
		return resultPerConnector;
	}

	protected record ProjectConnectorCallbackInfo(
			ProjectStorageSystem projectStorageSystem,
			ConnectorConfiguration connector
	) {
	}
}
