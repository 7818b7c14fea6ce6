/*
 * Builds one ServiceNow export for the primary project and stores it. createExport gives the run a
 * random ID and a start time, then reads the project configuration. It then collects findings and
 * software composition violations for the requested branches into one list. paginateAndStoreExport
 * asks a paginator to split that list into pages, builds metadata that holds the page count and an
 * EXPORT event, and stores the metadata and the pages under the export ID in the project's
 * ServiceNowExportIndex. All storage goes through the ProjectStorageSystem passed to the
 * constructor.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.servicenow.ServiceNowExportEvent;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportMetaInfo;
import com.melnevo.index.servicenow.ServiceNowExportPage;
import com.melnevo.index.servicenow.MelnevoProjectInfoForServiceNow;
import com.melnevo.service.servicenow.findings.ServiceNowFindingExclusionFilter;
import com.melnevo.service.servicenow.findings.ServiceNowFindingsExporter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationDeduplicationFilter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationExclusionFilter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationsExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Exports data from the configured Melnevo project to a ServiceNow-compatible schema.
 *
 * @see com.melnevo.index.servicenow.ServiceNowExportIndex
 */
public class ServiceNowExporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * These fields are handed on to the findings and violations exporters that
	 * retrieveVulnerabilities creates on each call. Only the findings exporter also receives
	 * indexLayer.
	 */
	private final ServerOptionIndex serverOptionIndex;
	private final ProjectStorageSystem projectStorageSystem;
	private final PublicProjectId primaryPublicProjectId;
	private final IndexLayer indexLayer;

	public ServiceNowExporter(ServerOptionIndex serverOptionIndex, ProjectStorageSystem projectStorageSystem,
							  PublicProjectId primaryPublicProjectId, IndexLayer indexLayer) {
		this.serverOptionIndex = serverOptionIndex;
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
		this.indexLayer = indexLayer;
	}

	/**
	 * Runs a ServiceNow compatible export of the Melnevo findings and software composition vulnerabilities of the
	 * given project and store the resulting export in the {@link ServiceNowExportIndex}.
	 *
	 * @param branches the names of the branches to be searched for vulnerabilities
	 * @param serviceNowExportProjectId the ServiceNow export project ID to link vulnerabilities with their according
	 *                                  ServiceNow instance
	 * @return the metadata for the generated export
	 */
	public ServiceNowExportMetaInfo createExport(List<String> branches,
												 PublicProjectId serviceNowExportProjectId) throws StorageException {
		// The export ID is the key for both the stored metadata and the stored pages. Each call
		// draws a new random UUID, so separate exports of the same project are stored side by side
		// rather than under one shared key.
		String exportId = UUID.randomUUID().toString();
		// The start time is taken before any data is collected. This is the timestamp recorded in
		// the EXPORT event, not the later time at which the export is stored.
		long exportStartTimestamp = DateTimeUtils.millisNow();

		LOGGER.info(
				"Started ServiceNow export with id {} for project {} at {}. Includes branches: {}",
				exportId, primaryPublicProjectId, DateTimeUtils.getUiFormattedDateString(exportStartTimestamp), branches
		);

		// The project configuration is read first, so an absent configuration stops the export at
		// the assertion before any findings or violations are collected.
		MelnevoProjectInfoForServiceNow projectInfoForServiceNow = collectProjectInfoForServiceNow(serviceNowExportProjectId);
		List<ServiceNowExportItem> vulnerabilityItems = retrieveVulnerabilities(branches, serviceNowExportProjectId);

		// The production path always splits pages with ServiceNowResponseSizePaginator. Tests can
		// pass a different paginator through the package-visible method.
		ServiceNowExportMetaInfo exportMetaInfo = paginateAndStoreExport(
				projectInfoForServiceNow,
				exportId,
				exportStartTimestamp,
				vulnerabilityItems,
				ServiceNowResponseSizePaginator::paginate
		);

		// The end timestamp is only logged; the stored metadata keeps just the start time.
		long exportEndTimestamp = DateTimeUtils.millisNow();
		LOGGER.info(
				"Finished ServiceNow export with id {} for project {} at {}. Total number of vulnerability items: {}",
				exportId, primaryPublicProjectId, DateTimeUtils.getUiFormattedDateString(exportEndTimestamp),
				vulnerabilityItems.size()
		);

		return exportMetaInfo;
	}

	private MelnevoProjectInfoForServiceNow collectProjectInfoForServiceNow(
			PublicProjectId serviceNowExportProjectId) throws StorageException {
		// The MetaIndex is opened the same way as the export index, with a null second argument.
		// The configuration's properties travel with the export metadata.
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(
				projectStorageSystem.openProjectIndex(MetaIndex.class, null));
		CCSMAssert.isNotNull(projectConfiguration);

		return new MelnevoProjectInfoForServiceNow(
				primaryPublicProjectId,
				serviceNowExportProjectId,
				projectConfiguration.getProperties()
		);
	}

	/**
	 * The page count written into the metadata is the size of the paginator's result, so it always
	 * matches the number of pages stored in the same call.
	 */
	@VisibleForTesting
	ServiceNowExportMetaInfo paginateAndStoreExport(MelnevoProjectInfoForServiceNow projectInfoForServiceNow,
													String exportId,
													long exportStartTimestamp,
													List<ServiceNowExportItem> vulnerabilityItems,
													IServiceNowPaginator paginator) throws StorageException {
		// Store the export with all findings and violations grouped into batches within the ServiceNowExportIndex
		ServiceNowExportIndex serviceNowExportIndex =
				projectStorageSystem.openProjectIndex(ServiceNowExportIndex.class, null);

		// Paginate the Melnevo export to ensure manageable request sizes for ServiceNow
		List<ServiceNowExportPage> pages = paginator.paginate(vulnerabilityItems);

		// Store metadata and all paginated export parts
		ServiceNowExportMetaInfo exportMetaInfo = new ServiceNowExportMetaInfo(exportId, pages.size(), projectInfoForServiceNow, new ArrayList<>());
		// The event list starts empty, so this EXPORT event is its first entry. It carries the
		// start time from createExport.
		exportMetaInfo.addEvent(exportStartTimestamp, ServiceNowExportEvent.EEventType.EXPORT);
		serviceNowExportIndex.storeMetaInfo(exportId, exportMetaInfo);
		serviceNowExportIndex.storeExportParts(exportId, pages);

		return exportMetaInfo;
	}

	private List<ServiceNowExportItem> retrieveVulnerabilities(List<String> branches,
															   PublicProjectId serviceNowExportProjectId) throws StorageException {
		// Both exporters are created fresh on each call with the same server options, storage
		// system and primary project.
		ServiceNowFindingsExporter findingsExporter =
				new ServiceNowFindingsExporter(serverOptionIndex, projectStorageSystem, primaryPublicProjectId, indexLayer);
		ServiceNowViolationsExporter violationsExporter =
				new ServiceNowViolationsExporter(serverOptionIndex, projectStorageSystem, primaryPublicProjectId);

		// Aggregate the exported findings and violations into one list.
		List<ServiceNowExportItem> exportItems = new ArrayList<>();
		// Findings are added before violations, so the combined list reaches the paginator in that
		// order. Findings are filtered only for approved false positives.
		exportItems.addAll(
				findingsExporter.export(
						branches,
						serviceNowExportProjectId,
						new ServiceNowFindingExclusionFilter(ServiceNowFindingExclusionFilter::filterApprovedFalsePositives)
				));
		// Violations pass through two filters: approved false positives are excluded, and a
		// deduplication filter is applied as well. Findings get neither of these extra steps.
		exportItems.addAll(
				violationsExporter.export(
						branches,
						serviceNowExportProjectId,
						new ServiceNowViolationExclusionFilter(ServiceNowViolationExclusionFilter::filterApprovedFalsePositives),
						new ServiceNowViolationDeduplicationFilter()
				));

		return exportItems;
	}
}
