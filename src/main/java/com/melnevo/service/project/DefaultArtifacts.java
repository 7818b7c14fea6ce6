package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.service.dashboard.DashboardTemplateService;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.resources.Resource;

import tools.jackson.databind.node.ObjectNode;

/**
 * Util for loading default artifacts like dashboard templates or profiles.
 */
public final class DefaultArtifacts {

	/**
	 * Also part of DEFAULT_DASHBOARD_TEMPLATES. The path is relative to this class's package and
	 * is looked up on the class path by Resource.
	 */
	private static final String DEFAULT_DASHBOARD_TEMPLATE = "dashboard-templates/Overview Dashboard.tstemplate";

	/* Default dashboard templates that will be installed for every partition if it contains no templates yet */
	private static final Set<String> DEFAULT_DASHBOARD_TEMPLATES = Set.of(
			DEFAULT_DASHBOARD_TEMPLATE,
			"dashboard-templates/Code-and-Test-Quality-Trend-Overview.tstemplate",
			"dashboard-templates/Test-Gap-and-Coverage-Overview.tstemplate"
	);

	/* Default threshold profiles that will be installed for every partition if it contains no threshold profiles yet */
	private static final Set<String> DEFAULT_THRESHOLD_PROFILES = Set.of(
			"thresholds/Code-and-Test-Quality-Overview.tsthresholds"
	);

	/**
	 * Loads the default dashboard templates and saves them in each partition that has no existing dashboard templates
	 */
	public static void loadDefaultDashboardTemplates(GlobalStorageSystem schemaAwareGlobalPartition) throws StorageException {
		// The templates are installed only when the partition has no templates yet. If even one
		// template exists, the whole set is skipped, including any missing defaults.
		createDefaultArtifacts(schemaAwareGlobalPartition, DashboardTemplateIndex.class,
				index -> index.getAllDashboardTemplates().isEmpty(),
				DefaultArtifacts.DEFAULT_DASHBOARD_TEMPLATES, (index, resource) -> {
					try {
						// MigrationException is wrapped because the creator may only throw
						// StorageException.
						DashboardTemplateService.saveDashboardTemplate(resource.getContent(), index, false);
					} catch (MigrationException e) {
						throw new StorageException(e);
					}
				});
	}

	/**
	 * Loads the default threshold profiles and saves them in each partition that has no existing metric threshold
	 * configurations
	 */
	public static void loadDefaultThresholdProfiles(GlobalStorageSystem schemaAwareGlobalPartition) throws StorageException {
		// The profiles are installed only when the partition has no threshold configurations yet.
		// Each resource is parsed as a JSON object before it is stored.
		createDefaultArtifacts(schemaAwareGlobalPartition, MetricThresholdConfigurationIndex.class,
				index -> index.getAllThresholdConfigurations().isEmpty(),
				DefaultArtifacts.DEFAULT_THRESHOLD_PROFILES, (index, resource) -> {
					try {
						MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(
								JsonUtils.deserializeFromJson(resource.getContent(), ObjectNode.class),
								index, null, true, schemaAwareGlobalPartition, Collections.emptyMap());
					} catch (MigrationException | JsonSerializationException e) {
						// Parse failures and migration failures are both reported as
						// StorageException, so callers handle a single checked type.
						throw new StorageException(e);
					}
				});
	}

	/**
	 * This opens the target index, runs the emptiness check and creates one artifact per resource.
	 * Resources are processed in Set iteration order, which is unspecified. A failure stops
	 * processing of the remaining resources. Artifacts created before the failure are kept.
	 */
	private static <T extends IGlobalIndex> void createDefaultArtifacts(
			GlobalStorageSystem schemaAwareGlobalPartition, Class<T> targetIndexClass,
			PredicateWithException<T, StorageException> emptyCheck, Set<String> resourceNames,
			BiConsumerWithException<T, Resource, StorageException> creator) throws StorageException {
		T targetIndex = schemaAwareGlobalPartition.openGlobalIndex(targetIndexClass);
		if (!emptyCheck.test(targetIndex)) {
			// There is something present already, so we do not create default artifacts
			return;
		}
		// The sneaky consumer lets the checked StorageException escape the stream lambda
		// unchanged.
		loadDefaultArtifactResources(resourceNames).forEach(CollectionUtils.asSneakyConsumer(resource -> {
			try {
				creator.accept(targetIndex, resource);
			} catch (StorageException e) {
				// The wrapping exception adds the resource path, so the caller can tell which
				// default artifact failed.
				throw new StorageException("Could not create default resource: " + resource.getAbsolutePath(), e);
			}
		}));
	}

	private static Stream<Resource> loadDefaultArtifactResources(Set<String> resourcePaths) {
		// When the feature toggle is enabled, the stream is empty and nothing is created, even in
		// an empty partition.
		if(EFeatureToggle.DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION.isEnabled()) {
			return Stream.of();
		}
		else {
			return resourcePaths.stream().map(resourcePath -> {
				// A missing resource is a packaging error. It is raised lazily, while the stream
				// is consumed, and it is not a StorageException.
				if( !Resource.exists(DefaultArtifacts.class, resourcePath)) {
					throw new IllegalArgumentException("Could not find the resource " + resourcePath);
				}
				return Resource.of(DefaultArtifacts.class, resourcePath);
			});
		}
	}

}
