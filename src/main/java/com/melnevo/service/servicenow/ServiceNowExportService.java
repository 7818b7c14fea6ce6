/*
 * Serves a project's vulnerability data for ServiceNow through three REST endpoints. requestExport
 * checks the export setting and the configured ServiceNow project ID, gathers the project's branch
 * names, and has ServiceNowExporter store an export whose ID and page count go back to the caller.
 * getVulnerabilities then serves stored pages one per call: it records a READ event in the stored
 * meta info so the next call moves to the following page, and it deletes the export data once the
 * last page is read. The Markdown endpoint uses no stored export; it builds findings and
 * violations for one branch's commit on demand and adds missing partition upload information.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.servicenow.ServiceNowExportEvent;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportMetaInfo;
import com.melnevo.index.servicenow.ServiceNowExportPage;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.project.branch_tags.BranchTagsOption;
import com.melnevo.service.repository.BranchesInfo;
import org.solmerio.engine.service.repository.ProjectBranchesService;
import com.melnevo.service.repository.RequiredPartitionsChecker;
import com.melnevo.service.servicenow.findings.ServiceNowFindingsExporter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationsExporter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;

/**
 * Implementation of {@link IServiceNowExportService}.
 */
@Path("api/projects/{project}/service-now/export")
public class ServiceNowExportService extends ApiBase implements IServiceNowExportService {

	/**
	 * Static so that the static deleteExportData can log through it without an instance.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The checks run in a fixed order: a disabled export fails with HTTP 503 before the ServiceNow
	 * project ID is validated, so a disabled project never reports the configuration error.
	 */
	@Override
	public IServiceNowExportService.VulnerabilitiesExportRequestResponse requestExport()
		throws StorageException, ServiceNowConfigurationException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		ServiceNowExportSettingsOption settings = ServiceNowExportSettingsOption.getInstance(projectOptionIndex);

		if (!settings.isVulnerabilitiesExportEnabled()) {
			throw new ServiceUnavailableException(
				"Export for project " + serviceInfo.getPrimaryPublicId() + " is currently disabled.");
		}

		// An unresolvable ServiceNow project ID is a configuration error here. The Markdown export
		// instead falls back to this project's own ID.
		var serviceNowExportProjectId = ServiceNowExportProjectIdLookup.tryValidateServiceNowExportProjectId(openGlobalIndex(ProjectIndex.class), settings.getServiceNowExportProjectId()).orElse(null);
		if (serviceNowExportProjectId == null) {
			throw new ServiceNowConfigurationException(
				"The ServiceNow Export Project ID configured in the project " + serviceInfo.getPrimaryPublicId() +
				" does not point to an existing project: " + settings.getServiceNowExportProjectId());
		}

		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Branches are sorted so the exporter receives them in a fixed order.
		List<String> branches = CollectionUtils.sort(getRelevantBranches(projectOptionIndex));
		// The exporter writes the export into the project storage system under this project's
		// public ID.
		ServiceNowExporter exporter =
			new ServiceNowExporter(serverOptionIndex, getProjectStorageSystem(), serviceInfo.getPrimaryPublicId(), getIndexLayer());
		// The returned meta info supplies the export ID and page count; getPages later drives the
		// remaining-parts arithmetic in getVulnerabilities.
		ServiceNowExportMetaInfo exportMetaInfo = exporter.createExport(branches, serviceNowExportProjectId);
		return new IServiceNowExportService.VulnerabilitiesExportRequestResponse(ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo, serverOptionIndex),
			exportMetaInfo.getProjectInfo(), exportMetaInfo.getId(), exportMetaInfo.getPages());
	}

	/**
	 * Branch info is gathered with the current user's permissions and username, then branch tags
	 * from the project's BranchTagsOption are filled in. The result is the key set of that
	 * branch-tag map, so it holds no duplicates, and the caller sorts it.
	 */
	private Set<String> getRelevantBranches(ProjectOptionIndex projectOptionIndex)
		throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex =
			openProjectIndex(ProjectRepositoryChangeIndex.class, null);
		BranchesInfo branchesInfo =
			ProjectBranchesService.getBranchesInfo(getPermissions(), true, projectRepositoryChangeIndex,
				getUser().getUsername());
		BranchTagsOption branchTags = BranchTagsOption.getBranchTagsOption(projectOptionIndex);
		ProjectBranchesService.populateBranchTags(branchesInfo, branchTags.getBranchTagSupplier());

		return branchesInfo.getBranchTags().getKeys();
	}

	/**
	 * The export ID is the only input; the page served is whatever the stored meta info reports as
	 * next page. So repeated calls walk through the pages in order, each call consuming one page.
	 */
	@Override
	public IServiceNowExportService.VulnerabilityItemsResponse getVulnerabilities(String exportId) throws StorageException {
		ServiceNowExportIndex serviceNowExportIndex = openProjectIndex(ServiceNowExportIndex.class, null);
		ServiceNowExportMetaInfo exportMetaInfo = serviceNowExportIndex.readMetaInfo(exportId);
		// An unknown export ID becomes HTTP 404.
		if (exportMetaInfo == null) {
			throw new NotFoundException("Could not find export with id " + exportId);
		}
		var lastEvent = exportMetaInfo.getLastEvent().orElse(null);
		// Meta info that exists but holds no event is treated as inconsistent state and surfaces
		// as a server error rather than a 404.
		if (lastEvent == null) {
			throw new IllegalStateException("No state stored for export with id " + exportId);
		}
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);

		// Built before the next-page check because both the empty and the normal response carry
		// it.
		MelnevoInfoForServiceNow instanceInfo = ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo, serverOptionIndex);

		// -1 stands for no next page. The request then returns an empty result with 0 remaining
		// instead of failing.
		int nextPage = exportMetaInfo.getNextPage().orElse(-1);
		if (nextPage == -1) {
			return new IServiceNowExportService.VulnerabilityItemsResponse(instanceInfo, exportMetaInfo.getProjectInfo(), Collections.emptyList(), 0);
		}

		ServiceNowExportPage page = serviceNowExportIndex.readExportPage(exportId, nextPage);
		// A next page that is listed in the meta info but has no stored data means the store is
		// inconsistent, so this is not reported as a 404.
		if (page == null) {
			throw new IllegalStateException("Page " + nextPage + " could not be found for export with id " + exportId);
		}
		// The READ event is stored before the response is built. The next call then moves on to
		// the following page even if this response never reaches the client.
		long readTimestamp = DateTimeUtils.millisNow();
		exportMetaInfo.addEvent(readTimestamp, ServiceNowExportEvent.EEventType.READ);
		serviceNowExportIndex.storeMetaInfo(exportId, exportMetaInfo);

		// Once the last page has been read, the export data is deleted, so that part cannot be
		// fetched again. A failed deletion is only logged, so the page is still returned to the
		// caller.
		int remainingPages = exportMetaInfo.getPages() - (nextPage + 1);
		// Example: with 3 pages, reading page 0 leaves 3 - 1 = 2 and reading page 2 leaves 3 - 3 =
		// 0, which triggers deletion of the export data after that final read.
		if (remainingPages == 0) {
			deleteExportData(serviceNowExportIndex, exportId);
		}

		return new IServiceNowExportService.VulnerabilityItemsResponse(instanceInfo, exportMetaInfo.getProjectInfo(), page.items(), remainingPages);
	}

	/**
	 * Storage errors here are logged and swallowed so a cleanup failure does not fail the read.
	 */
	private static void deleteExportData(ServiceNowExportIndex serviceNowExportIndex, String exportId) {
		try {
			serviceNowExportIndex.deleteExportData(exportId);
		} catch (StorageException e) {
			LOGGER.error("Could not delete data for export with id {}", exportId, e);
		}
	}

	/**
	 * A request whose commit descriptor carries no branch name is rejected with HTTP 400 before
	 * any commit is resolved.
	 */
	@Override
	public Response getVulnerabilitiesMarkdown(
		UnresolvedCommitDescriptor unresolvedCommit) throws StorageException, ProjectConfigurationException {
		String branchForExport = unresolvedCommit.getBranchName();
		if (branchForExport == null) {
			throw new BadRequestException("Branch must not be null");
		}
		CommitDescriptor commit = resolveExact(unresolvedCommit);
		// The resolved commit must lie on the requested branch. Otherwise the request is rejected
		// as not found.
		if (!commit.isOnBranch(branchForExport)) {
			throw new NotFoundException("No valid commit found for branch " + branchForExport);
		}

		// Missing partition uploads are checked for the exact resolved commit, and the report
		// lists them ahead of the vulnerability table.
		List<RequiredPartitionsChecker.MissingPartitionInfo> missingPartitions =
			fetchMissingPartitionInformation(commit);

		ServiceNowExportSettingsOption settings = ServiceNowExportSettingsOption.getInstance(openProjectIndex(ProjectOptionIndex.class, null));
		var serviceNowExportProjectId = ServiceNowExportProjectIdLookup.tryValidateServiceNowExportProjectId(openGlobalIndex(ProjectIndex.class), settings.getServiceNowExportProjectId())
			.orElse(serviceInfo.getPrimaryPublicId());

		// The items are computed at request time; nothing is stored, and no READ events are
		// recorded as in the paged export.
		List<ServiceNowExportItem> exportItems =
			fetchVulnerabilityItems(commit, serviceNowExportProjectId);

		String markdownContent =
			ServiceNowMarkdownExporter.createMarkdownContent(serviceInfo.getPrimaryPublicId().toString(), branchForExport,
				missingPartitions, exportItems);

		// Example: project ID alpha and branch main give the file name
		// vulnerabilities-alpha-main.md; the branch name is inserted as given.
		String markdownFileName =
			"vulnerabilities-" + serviceInfo.getPrimaryPublicId() + "-" +
				branchForExport + ".md";
		return ResponseUtils.getFileDownloadResponse(markdownContent, MoreMediaTypes.TEXT_MARKDOWN_TYPE,
			markdownFileName);
	}

	/**
	 * Builds a configuration context from the index layer and the global external account index,
	 * then asks RequiredPartitionsChecker which partitions have no upload for the commit.
	 */
	private List<RequiredPartitionsChecker.MissingPartitionInfo> fetchMissingPartitionInformation(CommitDescriptor commit)
		throws StorageException, ProjectConfigurationException {
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(getIndexLayer(), openGlobalIndex(ExternalAccountIndex.class));
		RequiredPartitionsChecker checker =
			new RequiredPartitionsChecker(initializationContext, serviceInfo.getProjectStorageSystem());
		return checker.checkMissingPartitionUploads(commit);
	}

	/**
	 * Each exporter gets a one-element branch list built from the commit's branch name, so the
	 * items cover only that branch. Both exporters tag their items with the same ServiceNow
	 * project ID.
	 */
	private @NonNull List<ServiceNowExportItem> fetchVulnerabilityItems(
		CommitDescriptor commit, PublicProjectId serviceNowExportProjectId) throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		ServiceNowFindingsExporter findingsExporter = new ServiceNowFindingsExporter(serverOptionIndex,
			getProjectStorageSystem(),
			serviceInfo.getPrimaryPublicId(), getIndexLayer());
		// The list is copied into an ArrayList so that violation items can be appended after the
		// findings. In the result, findings come first, then violations.
		List<ServiceNowExportItem> exportItems = new ArrayList<>(
			findingsExporter.export(List.of(commit.getBranchName()), serviceNowExportProjectId));
		ServiceNowViolationsExporter violationsExporter =
			new ServiceNowViolationsExporter(serverOptionIndex, getProjectStorageSystem(),
				serviceInfo.getPrimaryPublicId());
		// Appending after the findings fixes the order in the Markdown table: all finding rows
		// first, then all violation rows.
		exportItems.addAll(violationsExporter.export(List.of(commit.getBranchName()), serviceNowExportProjectId));
		return exportItems;
	}

}
