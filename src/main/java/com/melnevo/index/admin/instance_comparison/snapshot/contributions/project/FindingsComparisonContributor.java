/*
 * Builds one findings contribution per project from the project indexes: the lines of code of the
 * code root, then a map from check name to the quality indicator and analysis group under which
 * the project's analysis profiles configure it, then every tracked finding. Each finding gets a
 * category string and lands in one of three buckets according to its blacklist info. The lines of
 * code, blacklist infos and findings are all read with the same history access option.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonUtils;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Collects the findings of the project, counted by category and split by their blacklisting. The category of a
 * finding is {@code <quality indicator>/<analysis group>/<finding category>/<finding group>}, where the quality
 * indicator and analysis group are those of the analysis profile that configure the check (the finding group).
 */
public class FindingsComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor. */
	public static final String CONTRIBUTOR_NAME = "Findings";

	/**
	 * The metric name looked up in the metric directory schema; if the schema lacks it, the lines
	 * of code fall back to 0.
	 */
	private static final String LINES_OF_CODE = "Lines of Code";

	/** Constructor. */
	public FindingsComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public FindingsComparisonContribution createComparisonInput() throws StorageException {
		// This single option is passed to every index read below, so lines of code, blacklisting
		// and findings refer to the same point in history.
		HistoryAccessOption historyAccessOption = readAtEnd();
		FindingsComparisonContribution contribution = new FindingsComparisonContribution(CONTRIBUTOR_NAME,
				getProject(), getLinesOfCode(historyAccessOption), context.detailed());
		// Built and loaded once per contribution, so each finding costs only map lookups.
		Map<String, String> analysisGroupByCheck = getAnalysisGroupsByCheck();
		Map<String, FindingBlacklistInfo> blacklistInfos = getProjectStorageSystem()
				.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption).getAllBlacklistInfos();
		for (Pair<String, ArrayList<TrackedFinding>> findingsOfFile : getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption).getAllEntries()) {
			for (TrackedFinding finding : findingsOfFile.getSecond()) {
				// A check found in no profile falls back to its type id in place of the quality
				// indicator and analysis group. For example, group N configured under indicator Q
				// and analysis group A with category C gives Q/A/C/N, and an unconfigured one
				// gives typeId/C/N.
				String category = analysisGroupByCheck.getOrDefault(finding.getGroupName(),
						finding.getTypeId()) + "/" + finding.getCategoryName() + "/" + finding.getGroupName();
				FindingBlacklistInfo blacklistInfo = blacklistInfos.get(finding.getId());
				// Without blacklist info, or with any approval state other than Approved (such as
				// one still awaiting approval), the finding counts as not blacklisted.
				if (blacklistInfo == null
						|| !(blacklistInfo.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.Approved)) {
					contribution.addNonBlacklisted(category, finding);
				} else if (blacklistInfo.getType() == EFindingBlacklistType.TOLERATION) {
					contribution.addTolerated(category, finding);
				} else {
					contribution.addFalsePositive(category, finding);
				}
			}
		}
		return contribution;
	}

	/** The lines of code of the project, 0 if they are not known. */
	private int getLinesOfCode(HistoryAccessOption historyAccessOption) throws StorageException {
		UniformPath codeRoot = UniformPath.codeRoot();
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(codeRoot,
				getProjectStorageSystem(), context.indexLayer().openGlobalStorageSystem(), null);
		MetricDirectorySchema schema = strategy.getMetricDirectorySchema(historyAccessOption);
		MetricDirectoryEntry entry = strategy.getMetricDirectoryEntry(codeRoot, historyAccessOption);
		int position = schema.getValuePosition(LINES_OF_CODE);
		// Zero is returned when there is no entry, the schema lacks the metric, or the value is
		// not a Number; a fractional value is truncated, so 1234.9 becomes 1234.
		if (entry == null || position < 0 || !(entry.getValueWithoutNullAssert(position) instanceof Number lines)) {
			return 0;
		}
		return lines.intValue();
	}

	/**
	 * The quality indicator and analysis group ({@code <quality indicator>/<analysis group>}) of each check configured
	 * in the analysis profiles of the project, by check name.
	 */
	private Map<String, String> getAnalysisGroupsByCheck() throws StorageException {
		// Turned into a JSON tree so the profiles can be walked by property name.
		ObjectNode projectConfiguration = JsonUtils.getJsonMapper()
				.valueToTree(ProjectUtils.retrieveProjectConfig(context.internalProjectId(), context.indexLayer()));
		Map<String, String> result = new HashMap<>();
		// Missing profile, qualityIndicator, analysisGroup or options nodes are skipped, not
		// treated as errors.
		for (ObjectNode profile : InstanceComparisonUtils.getAnalysisProfilesCopeScopeAware(projectConfiguration)) {
			JsonNode qualityIndicators = profile == null ? null : profile.get("qualityIndicator");
			if (qualityIndicators == null) {
				continue;
			}
			for (String qualityIndicator : qualityIndicators.propertyNames()) {
				JsonNode analysisGroups = qualityIndicators.get(qualityIndicator).get("analysisGroup");
				if (analysisGroups == null) {
					continue;
				}
				for (String analysisGroup : analysisGroups.propertyNames()) {
					JsonNode options = analysisGroups.get(analysisGroup).get("options");
					if (options != null) {
						// With putIfAbsent, the first profile, indicator and group visited wins
						// when a check is configured several times; later places are ignored.
						options.propertyNames()
								.forEach(check -> result.putIfAbsent(check, qualityIndicator + "/" + analysisGroup));
					}
				}
			}
		}
		return result;
	}
}
