package com.melnevo.service.metrics.table;

import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.TrendDelta;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.resource.ContainerInfo;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;
import com.melnevo.index.resource.resolution_strategy.IResourceResolutionStrategy;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.engine.index.resource.utils.EResourceType;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Contains common helper methods used by the {@link MetricTableService} class. */
public final class MetricTableServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Loads all sub-paths of a path from the given {@link HistoryAccessOption}. May contain even non-source files like
	 * empty "data" folders that can be browsed in dashboards.
	 */
	public static RootedList<SinglePathDescriptor> collectAllSubPaths(UniformPath uniformRootPath,
																	  HistoryAccessOption historyAccess,
																	  ProjectStorageSystem storageSystem)
			throws StorageException {
		String rootPath = uniformRootPath.toString();
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory.getStrategy(uniformRootPath,
				storageSystem);
		SinglePathDescriptor rootPathDescriptor = new SinglePathDescriptor(rootPath, "",
				resourceResolutionStrategy.getResourceTypeForPath(uniformRootPath, historyAccess));

		List<SinglePathDescriptor> childPathDescriptors = new ArrayList<>();

		ContainerInfo rootInfo = resourceResolutionStrategy.getContainerInfoForPath(uniformRootPath, historyAccess);

		if (rootInfo != null) {
			childPathDescriptors.addAll(collectChildPaths(rootPath, resourceResolutionStrategy, rootInfo,
					historyAccess));
		}

		// Runs on the root plus all children before the root-level filtering below, so even
		// descriptors later dropped get their exclusion flag set.
		updateContentExcludes(historyAccess, storageSystem,
				Iterables.concat(Collections.singletonList(rootPathDescriptor), childPathDescriptors));

		// For the root path, architecture and code scope paths are not listed as children.
		if (StringUtils.isEmpty(rootPath)) {
			childPathDescriptors = childPathDescriptors.stream().filter(
							pathDescriptor -> !ArchitectureMetricsUtils.isArchitectureArtifactPath(pathDescriptor.getUniformPath())
									&& !CodeScopesMetricsUtils.isCodeScopesPath(pathDescriptor.getUniformPath()))
					.collect(Collectors.toList());
		}

		return new RootedList<>(rootPathDescriptor, new ArrayList<>(), childPathDescriptors);
	}

	/**
	 * Updates the content exclusion information of the provided path descriptors by retrieving additional resource type
	 * information from the storage system.
	 *
	 * @param historyAccess the history access option to use
	 * @param storageSystem the storage system to access the index
	 * @param result an iterable of {@link SinglePathDescriptor} whose content exclusion the method will modify
	 * @throws StorageException if the index cannot be opened or data cannot be retrieved
	 */
	private static void updateContentExcludes(HistoryAccessOption historyAccess, ProjectStorageSystem storageSystem,
											  Iterable<SinglePathDescriptor> result) throws StorageException {
		List<String> uniformPaths =
				Lists.newArrayList(Iterables.transform(result, SinglePathDescriptor::getUniformPath).iterator());
		List<EnumSet<EExtendedResourceType>> additionalResourceInfos =
				getExtendedResourceInfos(storageSystem, uniformPaths, historyAccess);
		Iterator<SinglePathDescriptor> it = result.iterator();
		// Walks the same iterable twice, relying on it yielding descriptors in the same order as
		// the paths list; the index-based result list is matched to descriptors purely by
		// position, so reordering either side would attach exclusion flags to the wrong paths.
		for (int i = 0; i < uniformPaths.size(); i++) {
			// A null entry means the index knows nothing extra about that path, which counts as
			// not excluded.
			boolean isContentExcluded = additionalResourceInfos.get(i) != null &&
					additionalResourceInfos.get(i).contains(EExtendedResourceType.CONTENT_EXCLUDED);
			it.next().setIsContentExcluded(isContentExcluded);
		}
	}

	private static Collection<SinglePathDescriptor> collectChildPaths(String rootPath,
																	  IResourceResolutionStrategy resourceResolutionStrategy,
																	  ContainerInfo rootInfo,
																	  HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The returned list is expected to be index-aligned with the root's children, including
		// null slots for children without container info; collectPathAndResourceTypes relies on
		// that alignment.
		List<ContainerInfo> childInfos = resourceResolutionStrategy.getContainerInfosForPaths(
				rootInfo.getChildren().stream().map(UniformPathCompatibilityUtil::convert).collect(
						Collectors.toList()), historyAccessOption);
		// Null infos are skipped here since they are handled separately as plain resource types;
		// duplicate uniform paths would make toMap throw.
		Map<String, ContainerInfo> childInfoMap =
				childInfos.stream().filter(Objects::nonNull).collect(
						Collectors.toMap(ContainerInfo::getUniformPath, Function.identity()));

		Map<String, EResourceType> pathsAndResourceTypes = expandPathResourceTypes(rootPath,
				resourceResolutionStrategy,
				rootInfo, historyAccessOption, childInfos);

		// A LinkedHashSet keeps the map's iteration order while dropping equal descriptors, for
		// example two children that collapse to the same deeper path.
		return pathsAndResourceTypes.entrySet().stream()
				.map(CollectionUtils.asSneakyFunction(
						pathAndResourceType -> createSinglePathDescriptor(rootPath, resourceResolutionStrategy,
								historyAccessOption,
								childInfoMap, pathAndResourceType)))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private static Optional<SinglePathDescriptor> createSinglePathDescriptor(String rootPath,
																			 IResourceResolutionStrategy resourceResolutionStrategy,
																			 HistoryAccessOption historyAccessOption,
																			 Map<String, ContainerInfo> childInfoMap,
																			 Map.Entry<String, EResourceType> pathAndResourceType)
			throws StorageException {
		// Architecture root components keep their own path and type and are never collapsed into a
		// deeper path.
		if (UniformPathUtils.isArchitectureRootComponent(pathAndResourceType.getKey())) {
			return buildPathDescriptor(rootPath, pathAndResourceType.getKey(), pathAndResourceType.getValue());
		}
		ContainerInfo containerInfo = childInfoMap.get(pathAndResourceType.getKey());

		// When a child has a single-child chain below it, the descriptor points straight at the
		// first level with more than one child. For example, child "a" with relative path "b/c"
		// becomes "a/b/c", and its resource type is looked up again for that deeper path.
		if (containerInfo != null && !containerInfo.getDeepestRelativePathWithMoreThanOneChild().isEmpty()) {
			String fullPath =
					containerInfo.getUniformPath() + UniformPathUtils.SEPARATOR +
							containerInfo.getDeepestRelativePathWithMoreThanOneChild();
			return buildPathDescriptor(rootPath, fullPath,
					resourceResolutionStrategy.getResourceTypeForPath(
							UniformPathCompatibilityUtil.convert(fullPath), historyAccessOption));
		}
		return buildPathDescriptor(rootPath, pathAndResourceType.getKey(), pathAndResourceType.getValue());
	}

	@NonNull
	private static Map<String, EResourceType> expandPathResourceTypes(String rootPath,
																	  IResourceResolutionStrategy resourceResolutionStrategy,
																	  ContainerInfo rootInfo,
																	  HistoryAccessOption historyAccessOption,
																	  List<ContainerInfo> childInfos)
			throws StorageException {
		Map<String, EResourceType> pathsAndResourceTypes =
				collectPathAndResourceTypes(rootPath, childInfos, resourceResolutionStrategy, rootInfo,
						historyAccessOption);
		// The child types from the strategy are added a second time here, overwriting entries with
		// the same key; collectPathAndResourceTypes already merges the same map.
		pathsAndResourceTypes.putAll(
				resourceResolutionStrategy.getResourceChildTypesForPath(UniformPathCompatibilityUtil.convert(rootPath),
						false, historyAccessOption));
		return pathsAndResourceTypes;
	}

	private static Optional<SinglePathDescriptor> buildPathDescriptor(String rootPath, String fullPath,
																	  EResourceType resourceType) {
		// In an architecture root, a file whose full path is just the root plus separator stands
		// for an empty component and is left out of the table.
		boolean isDummyElementInEmptyComponent =
				fullPath.equals(rootPath + UniformPathUtils.SEPARATOR) && rootPath.startsWith(
						UniformPath.EType.ARCHITECTURE.getPrefix()) && resourceType == EResourceType.FILE;

		if (isDummyElementInEmptyComponent) {
			return Optional.empty();
		}
		// The descriptor stores the path relative to the root; when fullPath does not start with
		// the root plus separator, it is kept unchanged.
		return Optional.of(new SinglePathDescriptor(
				rootPath, StringUtils.stripPrefix(fullPath, rootPath + UniformPathUtils.SEPARATOR),
				resourceType));
	}

	private static Map<String, EResourceType> collectPathAndResourceTypes(String rootPath,
																		  List<ContainerInfo> childInfos,
																		  IResourceResolutionStrategy resourceResolutionStrategy,
																		  ContainerInfo rootInfo,
																		  HistoryAccessOption historyAccessOption)
			throws StorageException {
		List<String> childPaths = new ArrayList<>(rootInfo.getChildren());
		Map<String, EResourceType> childrenWithResourceType = rootInfo.getChildrenWithResourceType();
		Map<String, EResourceType> result = new HashMap<>();

		// Only children without container info are added from the root's own type map. Children
		// missing from that map default to FILE, and those with container info are expected to
		// come in through the strategy's child types.
		for (int i = 0; i < childPaths.size(); i++) {
			if (childInfos.get(i) == null) {
				result.put(childPaths.get(i),
						childrenWithResourceType.getOrDefault(childPaths.get(i), EResourceType.FILE));
			}
		}
		// Strategy results win over the defaults above for any path present in both.
		result.putAll(
				resourceResolutionStrategy.getResourceChildTypesForPath(UniformPathCompatibilityUtil.convert(rootPath),
						false, historyAccessOption));
		return result;
	}

	/** Retrieves the extended resource information for the given paths from the storage system. */
	private static List<EnumSet<EExtendedResourceType>> getExtendedResourceInfos(ProjectStorageSystem storageSystem,
																				 List<String> uniformPaths,
																				 HistoryAccessOption historyAccessOption)
			throws StorageException {
		ExtendedResourceTypeIndex extendedResourceIndex =
				storageSystem.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);
		return extendedResourceIndex.getAllResourceTypes(uniformPaths);
	}

	/**
	 * Loads the {@link MetricThresholdConfiguration} configuration with the given name.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
																		  IStorageInfo storageInfo,
																		  MetricSchemaRetrieverFactory schemaRetrieverFactory)
			throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration =
				ProjectThresholdConfigurationUtils.getThresholdConfiguration(thresholdConfigurationName, storageInfo,
						schemaRetrieverFactory);
		// A missing configuration is reported as an HTTP 404 to the caller rather than returned as
		// null.
		if (thresholdConfiguration == null) {
			throw new NotFoundException("Threshold Configuration '" + thresholdConfigurationName + "' doesn't exist.");
		}
		return thresholdConfiguration;
	}

	/**
	 * Returns a default {@link MetricAssessment} for the given uniform path. Throws a {@link NotFoundException} if the
	 * metric schema does not contain metricName.
	 *
	 * @param metricEntry Nullable metric entry for the given path. If supplied, the value of the
	 *        created assessment is populated with the metric entries raw value.
	 */
	public static MetricAssessment getDefaultMetricAssessment(String uniformPath, MetricDirectorySchema schema,
															  String metricName, @Nullable MetricDirectoryEntry metricEntry) {
		int valuePosition = schema.getValuePosition(metricName);
		// A position of -1 means the schema does not know the metric; this surfaces as an HTTP
		// 404.
		if (valuePosition == -1) {
			throw new NotFoundException("Metric \"" + metricName + "\" not known or configured for project.");
		}

		MetricDirectorySchemaEntry entry = schema.getEntry(valuePosition);
		Object value = null;
		boolean metricEntryAvailable = false;

		// This literal path marks the architecture summary row, where metrics that are not
		// architecture relevant get a null value and are flagged as unavailable even when an entry
		// exists.
		boolean shouldBeHiddenForArchitectureSummary = uniformPath.equals("-architecture-files-") &&
				// The architecture summary only shows architecture-relevant metrics.
				!entry.hasProperty(EMetricProperty.ARCHITECTURE_RELEVANT);

		if (metricEntry != null && !shouldBeHiddenForArchitectureSummary) {
			// A missing value at this position yields null, yet the assessment still counts as
			// available because an entry was supplied.
			value = metricEntry.getValueOrDefault(valuePosition, null);
			metricEntryAvailable = true;
		}

		// The default assessment has no rating: unknown colours, no trend and an unrated
		// threshold.
		return new MetricAssessment(entry, MetricValueBase.createWithRawValue(entry, value),
				ETrafficLightColor.UNKNOWN,
				ETrafficLightColor.UNKNOWN, ETrend.NA, TrendDelta.NOT_AVAILABLE,
				EvaluatedMetricThreshold.unrated(metricName), metricEntryAvailable);
	}

	/**
	 * Tries to compute a {@link MetricAssessment} based on the given {@link MetricThresholdConfiguration} for the path
	 * and metric, if no matching threshold can be found this returns an empty {@link Optional}.
	 */
	public static Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(String uniformPath,
																						   HistoryAccessOption historyAccessOption,
																						   HistoryAccessOption historyAccessOptionBaseline,
																						   MetricThresholdConfiguration thresholdConfiguration,
																						   String metricName,
																						   MetricAssessmentComputation assessmentComputation)
			throws StorageException {
		Optional<MetricThresholdIdentifier> thresholdIdentifier =
				MetricThresholdSelectionUtils.findBestMatchingThresholdInConfiguration(thresholdConfiguration,
						metricName, UniformPathCompatibilityUtil.convert(uniformPath));
		if (thresholdIdentifier.isEmpty()) {
			return Optional.empty();
		}

		return getMetricAssessmentByIdentifier(uniformPath, historyAccessOption, historyAccessOptionBaseline,
				thresholdIdentifier.get(), assessmentComputation);
	}

	/**
	 * Tries to compute a {@link MetricAssessment} based on the given {@link MetricThresholdIdentifier}, if no metric
	 * assessment can be created from the given identifier this returns an empty {@link Optional}.
	 */
	public static Optional<MetricAssessment> getMetricAssessmentByIdentifier(String uniformPath,
																			 HistoryAccessOption historyAccessOption,
																			 HistoryAccessOption historyAccessOptionBaseline,
																			 MetricThresholdIdentifier thresholdIdentifier,
																			 MetricAssessmentComputation assessmentComputation)
			throws StorageException {
		// Threshold configuration errors and bad requests are logged and turned into an empty
		// result, so one failing metric does not abort the whole table; other exceptions
		// propagate.
		try {
			return assessmentComputation.computeSingleAssessment(uniformPath,
					thresholdIdentifier, historyAccessOption, historyAccessOptionBaseline);
		} catch (MetricThresholdConfigurationException e) {
			LOGGER.error("Error during search for best threshold: " + e.getMessage(), e);
		} catch (BadRequestException e) {
			LOGGER.error("Evaluation of threshold failed: " + e.getMessage(), e);
		}
		return Optional.empty();
	}

	/**
	 * Determines for which of the provided path descriptors it is true that their paths are assigned the test code tag.
	 *
	 * @param pathDescriptors a list of path descriptors whose paths are checked
	 * @param resourceTypeIndex the {@link ExtendedResourceTypeIndex} is used to
	 * 	check for each path if it is test code
	 * @return a list with the size of {@code pathDescriptors} which either contains
	 * 	{@literal true} if the path is test code and {@literal false} if it is not
	 */
	public static List<Boolean> areTestCode(List<SinglePathDescriptor> pathDescriptors,
			ExtendedResourceTypeIndex resourceTypeIndex) throws StorageException {
		// The result list is index-aligned with the descriptors, so the caller can match flags by
		// position.
		List<String> uniformPaths = pathDescriptors.stream().map(SinglePathDescriptor::getUniformPath).toList();
		return resourceTypeIndex.isTestCode(uniformPaths);
	}

	private MetricTableServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
