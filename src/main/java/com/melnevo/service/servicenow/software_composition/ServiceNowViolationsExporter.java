/*
 * Turns security violations found on the given branches into ServiceNow export items. Each call to
 * export builds a fresh retriever, runs the caller's filters over its items in order, then loads
 * external properties for all surviving violation ids in one batch and converts each item with its
 * description, CVE data, build link and exclusion state. Only the three constructor fields persist
 * between calls; no results are cached.
 */
package com.melnevo.service.servicenow.software_composition;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.CveInfo;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.servicenow.EServiceNowItemType;
import com.melnevo.index.servicenow.ServiceNowCveInfo;
import com.melnevo.index.servicenow.ServiceNowExportItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Exports violations for a project for ServiceNow ingestion.
 */
public class ServiceNowViolationsExporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ServerOptionIndex serverOptionIndex;
	private final ProjectStorageSystem projectStorageSystem;
	/**
	 * The primary project is the one read from storage and used in links, while the project id
	 * passed to export only tags the created items.
	 */
	private final PublicProjectId primaryPublicProjectId;

	public ServiceNowViolationsExporter(ServerOptionIndex serverOptionIndex, ProjectStorageSystem projectStorageSystem,
										PublicProjectId primaryPublicProjectId) {
		this.serverOptionIndex = serverOptionIndex;
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
	}

	public List<ServiceNowExportItem> export(Collection<String> branches, PublicProjectId serviceNowExportProjectId,
											 IServiceNowViolationItemFilter... filters) throws StorageException {
		ServiceNowViolationsRetriever retriever = new ServiceNowViolationsRetriever(projectStorageSystem,
				primaryPublicProjectId);
		List<ServiceNowViolationItem> violationItems = retriever.retrieve(branches);
		// Filters run in the given order, each receiving the previous one's output, so an empty
		// varargs array leaves the retrieved list unchanged.
		violationItems = applyFilters(violationItems, Arrays.asList(filters));

		List<String> violationIds = violationItems.stream()
				.map(ServiceNowViolationItem::violation)
				.map(CompositionViolation::getId)
				.toList();
		// One lookup for all ids avoids a query per violation; ids with no stored properties
		// simply have no map entry, and get then yields null for them.
		ExternalPropertiesIndex index = projectStorageSystem.openProjectIndex(ExternalPropertiesIndex.class, null);
		Map<String, ExternalProperties> externalPropertiesById = index.getViolationProperties(violationIds);

		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);

		List<ServiceNowExportItem> items = new ArrayList<>();
		for (ServiceNowViolationItem item : violationItems) {
			CompositionViolation violation = item.violation();
			CompositionVulnerability vulnerability = item.vulnerability();

			// When no matching vulnerability was found, the item is still exported, with an empty
			// description and no CVE info.
			String description = "";
			@Nullable ServiceNowCveInfo cveInfo = null;
			if (vulnerability != null) {
				description = vulnerability.description();

				cveInfo = getCveInfo(primaryPublicProjectId, violation, vulnerability);
			}

			String id = violation.getId();
			items.add(ServiceNowExportItem.from(serviceNowExportProjectId, EServiceNowItemType.VIOLATION, id,
					violation.getVulnerabilityId(),
					violation.summary, description,
					violation.severity, externalPropertiesById.get(id),
					createLink(baseUrl, primaryPublicProjectId, item),
					cveInfo,
					getExclusionState(item.matchingIgnoreRules())));
		}

		return items;
	}

	private static List<ServiceNowViolationItem> applyFilters(List<ServiceNowViolationItem> items,
															  List<IServiceNowViolationItemFilter> filters) {
		// Copying the list means the first filter never receives the retriever's own list.
		List<ServiceNowViolationItem> filteredItems = new ArrayList<>(items);
		for (IServiceNowViolationItemFilter filter : filters) {
			filteredItems = filter.apply(filteredItems);
		}
		return filteredItems;
	}

	/**
	 * Returns the state of the exclusion on the Software Composition page for the
	 * given violation.
	 */
	@VisibleForTesting
	/*package*/ static @Nullable String getExclusionState(List<IgnoreViolationRule> ignoreRules) {
		// No matching rule means the violation is not excluded, so null is exported as its state.
		if (ignoreRules.isEmpty()) {
			return null;
		}
		// Only the first matching rule is used.
		IgnoreViolationRule firstMatchingIgnoreRule = ignoreRules.getFirst();

		EFindingBlacklistType flaggingType = firstMatchingIgnoreRule.ignoreFilters().flaggingType();
		// Rules without a flagging type are treated as false positives.
		if (flaggingType == null) {
			flaggingType = EFindingBlacklistType.FALSE_POSITIVE;
		}

		// Rules without an approval state are considered approved.
		if (firstMatchingIgnoreRule.approvalState() == null) {
			return flaggingType.getReadableName();
		}

		// For example, a rule with PENDING_EXCLUSION gives "Pending " followed by the flagging
		// type's readable name, while REJECTION or REMOVAL give null, the same as when no rule
		// matches.
		return switch (firstMatchingIgnoreRule.approvalState().state()) {
			case APPROVAL, EXCLUSION -> flaggingType.getReadableName();
			case PENDING_EXCLUSION -> "Pending " + flaggingType.getReadableName();
			case REJECTION, REMOVAL -> null;
		};
	}

	private static @Nullable ServiceNowCveInfo getCveInfo(PublicProjectId primaryPublicProjectId,
														  CompositionViolation violation,
														  CompositionVulnerability vulnerability) {
		List<CveInfo> cveDetails = vulnerability.cveDetails();
		// CVE info is exported only when exactly one CVE is linked: none returns null silently,
		// and two or more log a warning and return null.
		if (cveDetails.isEmpty()) {
			return null;
		} else if (cveDetails.size() > 1) {
			LOGGER.warn(
					"Ignoring CVE information for violation '{}' in project '{}' as there is "
							+ "more than one CVE linked to it.",
					violation.getId(), primaryPublicProjectId);
			return null;
		}

		CveInfo cveInfo = cveDetails.getFirst();
		String cve = cveInfo.cve();
		if (StringUtils.isEmpty(cve)) {
			LOGGER.warn("Ignoring CVE information for violation '{}' in project '{}' as the CVE identifier is empty.",
					violation.getId(), primaryPublicProjectId);
			return null;
		}

		// A null score still yields CVE info with the identifier, e.g. when the raw score is
		// empty, has no slash or fails to parse.
		Float cvssV3Score = parseCvssV3Score(primaryPublicProjectId, violation, cveInfo);
		return new ServiceNowCveInfo(cve, cvssV3Score);
	}

	private static @Nullable Float parseCvssV3Score(PublicProjectId primaryPublicProjectId,
													CompositionViolation violation, CveInfo cveInfo) {
		String rawCvssV3Score = cveInfo.cvss_v3();
		try {
			// Catching the parse error here means a malformed score drops only the score, not the
			// violation or the whole export.
			return parseCvssV3BaseScore(rawCvssV3Score);
		} catch (NumberFormatException e) {
			LOGGER.warn("Could not parse CVSS v3 Score for violation '{}' in project '{}': {}",
					violation.getId(),
					primaryPublicProjectId, rawCvssV3Score, e);
			return null;
		}
	}

	/**
	 * Parses the base score of a CVE's CVSS v3 score, which is the part before the
	 * first slash.
	 *
	 * @param rawCvssV3Score like {@code 9/CVSS:3.0/AV:L/AC:H/PR:L/UI:R/S:U/C:H/I:H/A:H}
	 * @return 9.0 for the example
	 */
	@VisibleForTesting
	/*package*/
	static @Nullable Float parseCvssV3BaseScore(@Nullable String rawCvssV3Score) throws NumberFormatException {
		if (StringUtils.isEmpty(rawCvssV3Score)) {
			return null;
		}

		// Example: in "9/CVSS:3.0/..." the first slash is at index 1, so "9" is parsed to 9.0. A
		// value such as "9.8" with no slash returns null, and one starting with a slash passes an
		// empty string to parseFloat, which throws NumberFormatException.
		int slashIndex = rawCvssV3Score.indexOf("/");
		if (slashIndex == -1) {
			return null;
		}

		return Float.parseFloat(rawCvssV3Score.substring(0, slashIndex));
	}

	private static String createLink(String instanceBaseUrl,
									 PublicProjectId publicProjectId,
									 ServiceNowViolationItem item) {
		// The link targets the violations view of the violation's own build name and version
		// within the primary project.
		NameWithVersion build = item.violation().getBuild();
		return new MelnevoProjectLinkProvider(instanceBaseUrl, publicProjectId).createBuildViolationsLink(
				build.name(), build.version());
	}

}
