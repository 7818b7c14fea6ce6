package com.melnevo.service.servicenow.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.servicenow.EServiceNowItemType;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

/**
 * Exports the security findings (the findings of the category "Security") on the heads of branches of a project for
 * ServiceNow ingestion. A finding present on several branches is exported once; its exclusion state is the blacklist
 * state on the first of the branches it was found on.
 */
public class ServiceNowFindingsExporter {

	/** The category of the security findings. */
	private static final String SECURITY_CATEGORY = "Security";

	private final ServerOptionIndex serverOptionIndex;

	private final ProjectStorageSystem projectStorageSystem;

	private final PublicProjectId primaryPublicProjectId;

	/** The index layer (kept for exporters that need further indexes of other projects). */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public ServiceNowFindingsExporter(ServerOptionIndex serverOptionIndex, ProjectStorageSystem projectStorageSystem,
			PublicProjectId primaryPublicProjectId, IndexLayer indexLayer) {
		this.serverOptionIndex = serverOptionIndex;
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
		this.indexLayer = indexLayer;
	}

	/** Returns the export items of the (alive) security findings on the heads of the branches. */
	public List<ServiceNowExportItem> export(Collection<String> branches, PublicProjectId serviceNowExportProjectId,
			ServiceNowFindingExclusionFilter... filters) throws StorageException {
		Map<String, TrackedFinding> findingsById = new LinkedHashMap<>();
		Map<String, FindingBlacklistInfo> blacklistInfoById = new LinkedHashMap<>();
		for (String branch : branches) {
			HistoryAccessOption head = HistoryAccessOption.readHead(branch);
			List<String> newIds = new ArrayList<>();
			for (TrackedFinding finding : projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, head)
					.getAllFindings()) {
				if (finding.isAlive() && SECURITY_CATEGORY.equals(finding.getCategoryName())
						&& !findingsById.containsKey(finding.getId())) {
					findingsById.put(finding.getId(), finding);
					newIds.add(finding.getId());
				}
			}
			List<@Nullable FindingBlacklistInfo> infos = projectStorageSystem
					.openProjectIndex(FindingBlacklistIndex.class, head).getBlacklistInfos(newIds);
			for (int i = 0; i < newIds.size(); i++) {
				if (infos.get(i) != null) {
					blacklistInfoById.put(newIds.get(i), infos.get(i));
				}
			}
		}

		Map<String, ExternalProperties> propertiesById = projectStorageSystem
				.openProjectIndex(ExternalPropertiesIndex.class, null)
				.getFindingGenericPropertiesAndDueDates(findingsById.keySet());
		String baseUrl = StringUtils.emptyIfNull(BaseUrlOption.getBaseUrl(serverOptionIndex));
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(baseUrl, primaryPublicProjectId, null);

		List<ServiceNowExportItem> items = new ArrayList<>();
		for (TrackedFinding finding : findingsById.values()) {
			FindingBlacklistInfo blacklistInfo = blacklistInfoById.get(finding.getId());
			if (!isExported(blacklistInfo, filters)) {
				continue;
			}
			ExternalProperties properties = propertiesById.get(finding.getId());
			if (properties == null) {
				properties = new ExternalProperties(null, Map.of());
			}
			items.add(ServiceNowExportItem.from(serviceNowExportProjectId, EServiceNowItemType.FINDING,
					finding.getId(), finding.getTypeId(), finding.getMessage(), finding.getGroupName(),
					toSeverity(finding.getAssessment()), properties, linkProvider.createFindingsDetailLink(finding.getId()),
					null, getExclusionState(blacklistInfo)));
		}
		return items;
	}

	/** Whether all filters keep the finding. */
	private static boolean isExported(@Nullable FindingBlacklistInfo blacklistInfo,
			ServiceNowFindingExclusionFilter[] filters) {
		for (ServiceNowFindingExclusionFilter filter : filters) {
			if (!filter.isExported(blacklistInfo)) {
				return false;
			}
		}
		return true;
	}

	/** Maps the assessment of a finding to a severity. */
	private static String toSeverity(ETrafficLightColor assessment) {
		return switch (assessment) {
			case RED -> "High";
			case YELLOW -> "Medium";
			default -> "Low";
		};
	}

	/**
	 * Returns the exclusion state of a finding: the blacklist type (prefixed by "Pending" if not decided yet), or
	 * {@code null} if the finding is not blacklisted or the blacklisting was rejected.
	 */
	private static @Nullable String getExclusionState(@Nullable FindingBlacklistInfo blacklistInfo) {
		if (blacklistInfo == null) {
			return null;
		}
		String type = blacklistInfo.getType().getReadableName();
		if (blacklistInfo.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.IResolvedState state) {
			if (state.approved()) {
				return type;
			}
			return null;
		}
		return "Pending " + type;
	}
}
