/*
 * Applies updates sent back from ServiceNow to the external properties of Melnevo findings and
 * violations. processUpdate converts the incoming AVITs into ServiceNowItems and drops any AVIT
 * with a foreign source or an unparsable ID. It groups the remaining items by the export project
 * ID carried inside each item ID. Before anything is written, it requires VIEW and
 * EXTERNAL_UPLOADS on every project mapped to any of those IDs, and throws ForbiddenException
 * otherwise. For each export project ID it merges the AVIT number and the update time into each
 * item's existing generic properties, then writes those properties and any parseable due dates to
 * every mapped project's ExternalPropertiesIndex.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.servicenow.EServiceNowItemType;
import com.melnevo.index.servicenow.ServiceNowItem;
import com.melnevo.index.servicenow.ServiceNowVulnerabilityItemId;

import jakarta.ws.rs.ForbiddenException;

import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.BiPredicateWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Class responsible for processing updates received from ServiceNow.
 * <p>
 * After the accepted {@link ServiceNowAvit}s are converted to {@link ServiceNowItem}s, they are grouped by their
 * ServiceNow export project ID. Finally, updates are performed for the findings and violations in the configured
 * projects (allowing for many-to-many relations between ServiceNow instances and Melnevo projects).
 */
public final class ServiceNowItemUpdateProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * AVITs whose source is not exactly this string are skipped during transformation. The
	 * comparison is case-sensitive.
	 */
	@VisibleForTesting
	static final String MELNEVO_SOURCE = "Melnevo Integration";

	/**
	 * This key stores the AVIT number in an item's generic properties. computeUpdates also reads
	 * it back for logging.
	 */
	@VisibleForTesting
	static final String AVIT_NUMBER_PROPERTY_NAME = "ServiceNow: AVIT Number";
	/**
	 * This key stores when the update was processed, formatted with seconds. Every item from one
	 * call gets the same value.
	 */
	@VisibleForTesting
	static final String LAST_UPDATED_PROPERTY_NAME = "ServiceNow: Last updated at";

	/**
	 * The class has only static methods, so any attempt to instantiate it throws.
	 */
	private ServiceNowItemUpdateProcessor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Processes the update to be performed for the given list of {@code avits}.
	 */
	public static void processUpdate(
			List<ServiceNowAvit> avits,
			ServiceNowExportProjectIdLookup serviceNowExportProjectIdLookup,
			FunctionWithException<PublicProjectId, ProjectStorageSystem, StorageException> storageSystemAccessor,
			BiPredicateWithException<PublicProjectId, EProjectPermission, StorageException> hasPermission)
			throws StorageException {
		LOGGER.info("Received update from ServiceNow containing {} items", avits.size());

		List<ServiceNowItem> vulnerabilityItems = transformAndFilterAvits(avits);
		ListMap<String, ServiceNowItem> itemsByServiceNowExportProjectId =
				groupByServiceNowExportProjectId(vulnerabilityItems);

		// Permissions are checked for all affected projects before the loop. A missing permission
		// on any one project therefore stops the whole update, and no project is written.
		checkPermissionsForAffectedProjects(
				itemsByServiceNowExportProjectId.getKeys(),
				serviceNowExportProjectIdLookup,
				hasPermission
		);

		// Each export project ID is handled independently. If a later group throws a
		// StorageException, the updates already applied to earlier groups stay written.
		for (Map.Entry<String, List<ServiceNowItem>> entry : itemsByServiceNowExportProjectId.entrySet()) {
			String serviceNowExportProjectId = entry.getKey();
			List<ServiceNowItem> vulnerabilityItemsByProject = entry.getValue();

			processUpdateForServiceNowExportId(
					serviceNowExportProjectId,
					vulnerabilityItemsByProject,
					serviceNowExportProjectIdLookup,
					storageSystemAccessor
			);
		}
	}

	/**
	 * Requires {@link EProjectPermission#VIEW} and {@link EProjectPermission#EXTERNAL_UPLOADS} permissions
	 * on all configured Melnevo projects.
	 */
	private static void checkPermissionsForAffectedProjects(
			Set<String> serviceNowExportProjectIds,
			ServiceNowExportProjectIdLookup serviceNowExportProjectIdLookup,
			BiPredicateWithException<PublicProjectId, EProjectPermission, StorageException> hasPermission)
			throws StorageException {
		// A project mapped to several export IDs is collected once, so it is checked once. The
		// LinkedHashSet keeps lookup order for the logged list.
		Set<PublicProjectId> affectedProjects = new LinkedHashSet<>();
		for (String serviceNowExportProjectId : serviceNowExportProjectIds) {
			affectedProjects.addAll(
					serviceNowExportProjectIdLookup.getProjectsConfiguredWithId(serviceNowExportProjectId));
		}

		List<PublicProjectId> projectsWithoutPermission = new ArrayList<>();
		for (PublicProjectId project : affectedProjects) {
			// EXTERNAL_UPLOADS is tested only when VIEW passes. A project lacking either
			// permission is listed once.
			if (!hasPermission.test(project, EProjectPermission.VIEW) ||
					!hasPermission.test(project, EProjectPermission.EXTERNAL_UPLOADS)) {
				projectsWithoutPermission.add(project);
			}
		}

		if (!projectsWithoutPermission.isEmpty()) {
			LOGGER.error(
					"Failed to process update due to missing permissions for these projects: {}",
					projectsWithoutPermission
			);
			// The exception message gives only the number of projects; the project IDs themselves
			// go only to the log.
			throw new ForbiddenException("You do not have the necessary permissions to update "
					+ projectsWithoutPermission.size() + " projects.");
		}
	}

	/**
	 * Converts created {@link ServiceNowAvit}s to a uniform {@link ServiceNowItem} model and filters out AVITs with an
	 * unexpected or missing External Source or ID.
	 */
	@VisibleForTesting
	static List<ServiceNowItem> transformAndFilterAvits(List<ServiceNowAvit> avits) {
		// The time is computed once before the loop, so every item of this call gets an identical
		// timestamp.
		String timeOfUpdate =
				DateTimeUtils.getUiFormattedDateStringWithSeconds(DateTimeUtils.now().toEpochMilli());

		List<ServiceNowItem> transformedItems = new ArrayList<>();
		for (ServiceNowAvit avit : avits) {
			String avitNumber = avit.avitNumber();

			// Objects.equals makes a null source count as a mismatch, so such an AVIT is skipped
			// instead of throwing.
			if (!Objects.equals(avit.source(), MELNEVO_SOURCE)) {
				LOGGER.warn(
						"Skipping item with AVIT number {} as source does not match '{}': {}",
						avitNumber, MELNEVO_SOURCE, avit.source()
				);
				continue;
			}

			// An empty Optional means the ID could not be parsed as a fully qualified ID. Without
			// a parsed ID there is no export project, item type or item ID to route the update to.
			ServiceNowVulnerabilityItemId id =
					ServiceNowVulnerabilityItemId.tryFromFullyQualifiedId(avit.id()).orElse(null);
			if (id == null) {
				LOGGER.warn(
						"Skipping item with AVIT number {} as ID is malformed: {}", avitNumber, avit.id());
				continue;
			}

			String remediationTarget = avit.remediationTarget();
			// A null or blank remediation target becomes null, which parseDueDate treats as no due
			// date. For example, "   " gives null, while a non-blank value is passed through
			// unchanged for parsing later.
			String dueDate = (remediationTarget != null && !remediationTarget.isBlank()) ? remediationTarget : null;

			Map<String, String> properties = new HashMap<>();
			properties.put(AVIT_NUMBER_PROPERTY_NAME, avitNumber);
			properties.put(LAST_UPDATED_PROPERTY_NAME, timeOfUpdate);

			transformedItems.add(
					new ServiceNowItem(
							id,
							avit.typeId(),
							avit.shortDescription(),
							dueDate,
							properties
					)
			);
		}

		return transformedItems;
	}

	private static ListMap<String, ServiceNowItem> groupByServiceNowExportProjectId(
			List<ServiceNowItem> vulnerabilityItems) {
		ListMap<String, ServiceNowItem> grouped = new ListMap<>();
		for (ServiceNowItem item : vulnerabilityItems) {
			grouped.add(item.getId().serviceNowExportProjectId(), item);
		}
		return grouped;
	}

	private static void processUpdateForServiceNowExportId(
			String serviceNowExportProjectId,
			List<ServiceNowItem> vulnerabilityItems,
			ServiceNowExportProjectIdLookup serviceNowExportProjectIdLookup,
			FunctionWithException<PublicProjectId, ProjectStorageSystem, StorageException> storageSystemAccessor)
			throws StorageException {
		List<PublicProjectId> projectsToUpdate =
				serviceNowExportProjectIdLookup.getProjectsConfiguredWithId(serviceNowExportProjectId);
		// An export project ID that maps to no project is skipped with a warning; the other groups
		// are still processed.
		if (projectsToUpdate.isEmpty()) {
			LOGGER.warn(
					"Skipping update of {} items as no project could be found for ServiceNow Export Project ID {}",
					vulnerabilityItems.size(),
					serviceNowExportProjectId
			);
			return;
		} else {
			LOGGER.info(
					"Updating data for {} items related to ServiceNow Export Project ID {} in these projects: {}",
					vulnerabilityItems.size(), serviceNowExportProjectId, projectsToUpdate
			);
		}
		// Items are grouped by type once per export project ID, and the same groups are applied to
		// every mapped project.
		Map<EServiceNowItemType, List<ServiceNowItem>> itemsByTypes = vulnerabilityItems.stream()
				.collect(Collectors.groupingBy(item -> item.getId().itemType()));

		for (PublicProjectId project : projectsToUpdate) {
			ExternalPropertiesIndex externalPropertiesIndex =
					storageSystemAccessor.apply(project).openProjectIndex(ExternalPropertiesIndex.class, null);
			processUpdateForProject(externalPropertiesIndex, itemsByTypes);
		}
	}

	private static void processUpdateForProject(
			ExternalPropertiesIndex externalPropertiesIndex,
			Map<EServiceNowItemType, List<ServiceNowItem>> itemsByTypes)
			throws StorageException {
		for (Map.Entry<EServiceNowItemType, List<ServiceNowItem>> itemsForType : itemsByTypes.entrySet()) {
			EServiceNowItemType itemType = itemsForType.getKey();
			List<ServiceNowItem> itemsOfType = itemsForType.getValue();
            // This switch expression lists no default. If a new EServiceNowItemType constant is
            // added, the code will not compile until a matching case is added here.
            RunnableWithException<StorageException> update = switch (itemType) {
                case FINDING -> () -> processFindingUpdates(externalPropertiesIndex, itemsOfType);
                case VIOLATION -> () -> processViolationUpdates(externalPropertiesIndex, itemsOfType);
            };
			update.run();
		}
	}

	private static void processFindingUpdates(
			ExternalPropertiesIndex externalPropertiesIndex,
			List<ServiceNowItem> vulnerabilityItems)
			throws StorageException {
		// Only the stored properties of the incoming item IDs are read. They are then merged with
		// the new values rather than replaced.
		Set<String> itemIdsToUpdate = collectItemIds(vulnerabilityItems);

		UpdatedExternalProperties updatedExternalProperties =
				computeUpdates(externalPropertiesIndex.getFindingGenericPropertiesMultiple(itemIdsToUpdate),
						vulnerabilityItems);

		// The due-date map contains only items whose due date parsed. The properties map contains
		// every item of this type.
		externalPropertiesIndex.setFindingDueDates(updatedExternalProperties.dueDatesById());
		externalPropertiesIndex.setFindingGenericPropertiesMultiple(updatedExternalProperties.genericPropertiesById());
	}

	private static void processViolationUpdates(
			ExternalPropertiesIndex externalPropertiesIndex,
			List<ServiceNowItem> vulnerabilityItems)
			throws StorageException {
		Set<String> itemIdsToUpdate = collectItemIds(vulnerabilityItems);

		UpdatedExternalProperties updatedExternalProperties =
				computeUpdates(externalPropertiesIndex.getViolationGenericProperties(itemIdsToUpdate), vulnerabilityItems);

		externalPropertiesIndex.setViolationDueDates(updatedExternalProperties.dueDatesById());
		externalPropertiesIndex.setViolationGenericPropertiesMultiple(updatedExternalProperties.genericPropertiesById());
	}

	/**
	 * Collecting into a set removes duplicates when several AVITs name the same item.
	 */
	private static Set<String> collectItemIds(List<ServiceNowItem> vulnerabilityItems) {
		return vulnerabilityItems.stream()
				.map(ServiceNowItem::getId)
				.map(ServiceNowVulnerabilityItemId::itemId)
				.collect(Collectors.toSet());
	}

	/**
	 * For each item, this copies the item's stored generic properties and overlays the two
	 * ServiceNow keys, so unrelated stored keys survive. It also adds the due date in epoch
	 * milliseconds when that date parses. If two items share an item ID, the later item's values
	 * win in both maps.
	 */
	private static UpdatedExternalProperties computeUpdates(
			Map<String, Map<String, String>> currentGenericPropertiesById,
			List<ServiceNowItem> vulnerabilityItems) {
		Map<String, Long> updatedDueDatesById = new HashMap<>();
		Map<String, Map<String, String>> updatedGenericPropertiesById = new HashMap<>();

		for (ServiceNowItem item : vulnerabilityItems) {
			String itemId = item.getId().itemId();

			Map<String, String> mergedProperties =
					new HashMap<>(currentGenericPropertiesById.getOrDefault(itemId, Collections.emptyMap()));
			String avitNumber = item.getProperties().get(AVIT_NUMBER_PROPERTY_NAME);
			// Finding no stored properties only triggers a warning. The item is still written,
			// carrying just the two ServiceNow keys.
			if (mergedProperties.isEmpty()) {
				LOGGER.warn(
						"No existing properties found for '{}'. ServiceNow may have sent a truncated ID for AVIT '{}'.",
						itemId, avitNumber
				);
			}

			// putAll runs after the copy, so a new AVIT number and update time overwrite any older
			// values stored under the same keys.
			mergedProperties.putAll(item.getProperties());
			LOGGER.debug("Set AVIT number for {}: {}", itemId, avitNumber);
			updatedGenericPropertiesById.put(itemId, mergedProperties);

			Long dueDateInServiceNow = parseDueDate(item);
			if (dueDateInServiceNow != null) {
				LOGGER.debug("Updated due date for {}: {}", itemId, item.getDueDate());
				updatedDueDatesById.put(itemId, dueDateInServiceNow);
			}
		}

		return new UpdatedExternalProperties(updatedDueDatesById, updatedGenericPropertiesById);
	}

	/**
	 * This returns null for a missing, blank or unparsable due date. In that case the item is left
	 * out of the due-date map, but its properties are still written.
	 */
	private static @Nullable Long parseDueDate(ServiceNowItem item) {
		String dueDate = item.getDueDate();

		if (dueDate == null || dueDate.isBlank()) {
			LOGGER.warn("No due date present for item {}", item.getId());
			return null;
		}

		try {
			ZonedDateTime zonedDateTime = ZonedDateTime.parse(
					dueDate,
					ServiceNowItem.DUE_DATE_FORMATTER
			);
			// toInstant applies the zone parsed from the string before converting to epoch
			// milliseconds.
			return zonedDateTime.toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			LOGGER.error("Failed to parse due date '{}' for item {}", dueDate, item.getId(), e);
			return null;
		}
	}

	/**
	 * Carries updated External Properties for due dates and generic properties.
	 */
	private record UpdatedExternalProperties(
			Map<String, Long> dueDatesById,
			Map<String, Map<String, String>> genericPropertiesById) {
	}
}
