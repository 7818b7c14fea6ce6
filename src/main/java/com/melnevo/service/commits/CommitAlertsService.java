/*
 * Returns the stored alerts for a list of commits, filtered by path. getCommitAlerts loads one
 * CommitAlerts entry per requested commit from the project's CommitAlertIndex and builds a single
 * include/exclude pattern from the filter options. For each commit that has alerts, it builds a
 * path predicate resolved against project storage as read at that commit. extractMatchingAlerts
 * keeps an alert when its expected clone location or its expected sibling location passes both the
 * predicate and the pattern, and pairs each kept alert with its commit. Results follow the order
 * of the index entries and of each commit's alerts.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlertWithCommit;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;

/**
 * Service for retrieving alerts for specific commits.
 */
@Path("api/projects/{project}/commit-alerts")
public class CommitAlertsService extends ApiBase {

	/** Returns the found alerts for a list of commits. */
	@GET
	@Operation(summary = "Get commit alerts", description = "Provides access to the alerts for the given commits.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<@NonNull CommitAlertWithCommit> getCommitAlerts(
			@BeanParam CommitAlertsFilterOptions alertFilterOptions,
			@QueryParam("commit") List<CommitDescriptor> commits
	) throws StorageException {
		List<CommitAlerts> alertsByCommit = openProjectIndex(CommitAlertIndex.class, null).getEntries(commits);

		// The pattern is built once, outside the loop, because it does not depend on the commit; a
		// null excluded-path list becomes an empty collection, while the included paths are passed
		// as given.
		IncludeExcludeAntPatternSupport includeExcludePattern = new IncludeExcludeAntPatternSupport(true,
				alertFilterOptions.getIncludedPaths(),
				CollectionUtils.emptyIfNull(alertFilterOptions.getExcludedPaths())
		);

		List<CommitAlertWithCommit> result = new ArrayList<>();
		for (CommitAlerts commitAlerts : alertsByCommit) {
			// Null entries and entries with a zero or negative alert count are skipped before the
			// per-commit storage resolution below, so no history read happens for them.
			if (commitAlerts == null || commitAlerts.getAlertCount() <= 0) {
				continue;
			}

			// The predicate is built per commit because it resolves the requested uniform path
			// against storage read at that commit, so the same filter can cover different files
			// for different commits.
			Predicate<UniformPath> pathContainmentChecker = VirtualCodePathUtils.includedInResolvedTree(
					alertFilterOptions.getUniformPath(), getProjectStorageSystem(),
					HistoryAccessOption.readCommit(commitAlerts.getCommit())
			);
			// addAll keeps the commit order of the index result, with each commit's matching
			// alerts grouped together.
			result.addAll(extractMatchingAlerts(commitAlerts, includeExcludePattern, pathContainmentChecker));
		}
		return result;
	}

	private static List<CommitAlertWithCommit> extractMatchingAlerts(CommitAlerts commitAlerts,
																	 IncludeExcludeAntPatternSupport includeExcludePattern,
																	 Predicate<UniformPath> pathContainmentChecker) {
		return commitAlerts.getCommitAlerts().stream()
				.filter(commitAlert -> isMatchingAlert(commitAlert, includeExcludePattern, pathContainmentChecker))
				.map(commitAlert -> new CommitAlertWithCommit(commitAlerts.getCommit(), commitAlert)).toList();
	}

	/** An alert matches if any of its locations are included in the filter criteria. */
	private static boolean isMatchingAlert(CommitAlert alert,
										   IncludeExcludeAntPatternSupport includeExcludePattern,
										   Predicate<UniformPath> pathContainmentChecker) {
		// The || short-circuits: the sibling location is checked only when the clone location is
		// not included, and one included location is enough to keep the alert.
		return isIncluded(includeExcludePattern, alert.getContext().getExpectedCloneLocation(),
				pathContainmentChecker)
				|| isIncluded(includeExcludePattern, alert.getContext().getExpectedSiblingLocation(),
				pathContainmentChecker);
	}

	private static boolean isIncluded(IncludeExcludeAntPatternSupport includeExcludePattern,
									  TextRegionLocation location,
									  Predicate<UniformPath> pathContainmentChecker) {
		// The containment check receives the converted path, while the ant pattern below receives
		// the location's path as given; a path rejected here never reaches the pattern.
		if (!pathContainmentChecker.test(UniformPathCompatibilityUtil.convert(location.getUniformPath()))) {
			return false;
		}
		return includeExcludePattern.isIncluded(location.getUniformPath());
	}
}
