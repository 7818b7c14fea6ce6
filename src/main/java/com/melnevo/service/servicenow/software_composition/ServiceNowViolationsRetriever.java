package com.melnevo.service.servicenow.software_composition;

import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.source.SoftwareCompositionSources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Gathers {@link CompositionViolation}s matching certain filter conditions.
 */
/*package*/ class ServiceNowViolationsRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ProjectStorageSystem projectStorageSystem;
	private final PublicProjectId primaryPublicProjectId;

	/**
	 * Each retriever has its own sources instance, and the exporter builds a new retriever for
	 * every export call.
	 */
	private final SoftwareCompositionSources sources = new SoftwareCompositionSources();

	public ServiceNowViolationsRetriever(ProjectStorageSystem projectStorageSystem,
										 PublicProjectId primaryPublicProjectId) {
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
	}

	/**
	 * Retrieves information on violations that occurred on the given branches
	 * from the underlying storage system.
	 */
	/*package*/ List<ServiceNowViolationItem> retrieve(Collection<String> branches) throws StorageException {
		// Only the latest scan of each build is considered, so violations from older versions of a
		// build are never exported.
		List<BuildScanResult> buildScanResults = getRelevantBuildScanResults(branches);
		LOGGER.debug("Using following build for project {}: {}", primaryPublicProjectId,
				buildScanResults.stream().map(BuildScanResult::build).toList());
		return extractViolationsFromScanResults(buildScanResults);
	}

	private List<ServiceNowViolationItem> extractViolationsFromScanResults(List<BuildScanResult> scanResults)
			throws StorageException {
		CompositionExclusionRuleIndex exclusionRuleIndex = projectStorageSystem
				.openProjectIndex(CompositionExclusionRuleIndex.class, null);
		// Exclusion rules are loaded once and shared by all builds instead of being read again for
		// each build.
		List<IgnoreViolationRule> exclusionRules = exclusionRuleIndex.getExclusionRules();

		List<ServiceNowViolationItem> items = new ArrayList<>();
		for (BuildScanResult buildScanResult : scanResults) {
			items.addAll(retrieveForBuild(buildScanResult, exclusionRules));
		}
		LOGGER.debug("Found {} relevant violations for project {}.", items.size(), primaryPublicProjectId);
		return items;
	}

	private List<BuildScanResult> getRelevantBuildScanResults(Collection<String> branches) throws StorageException {
		RepositoryRevisionIndex repositoryRevisionIndex = projectStorageSystem.openProjectIndex(
				RepositoryRevisionIndex.class, null);

		// Scan results for the latest build for all components for all builds
		List<BuildScanResult> latestBuildScanResults = sources.getLatestScanResults(projectStorageSystem);

		LOGGER.debug("Discovered these latest builds for project {}: {}", primaryPublicProjectId,
				latestBuildScanResults.stream().map(BuildScanResult::build).toList());
		return filterForBuildScanResultsOnBranches(repositoryRevisionIndex, latestBuildScanResults, branches);
	}

	private List<BuildScanResult> filterForBuildScanResultsOnBranches(
			RepositoryRevisionIndex repositoryRevisionIndex,
			List<BuildScanResult> buildScanResults, Collection<String> branches) throws StorageException {
		// Revisions are fetched in one batch for all builds; builds with no entry get an empty
		// list, and an empty list makes them exported.
		Map<NameWithVersion, List<String>> revisionsPerBuild = sources.getRevisionsForBuilds(
				projectStorageSystem,
				buildScanResults.stream().map(BuildScanResult::build).toList()
		);
		List<BuildScanResult> filteredBuildScanResults = new ArrayList<>();
		for (BuildScanResult buildScanResult : buildScanResults) {
			List<String> revisions =
					revisionsPerBuild.getOrDefault(buildScanResult.build(), List.of());
			if (shouldExportBuild(buildScanResult.build(), repositoryRevisionIndex, revisions, branches)) {
				filteredBuildScanResults.add(buildScanResult);
			} else {
				LOGGER.debug("Ignoring build {} of project {} as none of its known commits is on any of these " +
						"branches " +
						"{}", buildScanResult.build(), primaryPublicProjectId, branches);
			}
		}
		return filteredBuildScanResults;
	}

	/**
	 * Builds are exported when at least one of their known commits is on one of
	 * the given branches, or when no commits are known for them.
	 */
	private boolean shouldExportBuild(NameWithVersion build,
									  RepositoryRevisionIndex repositoryRevisionIndex, List<String> revisions,
									  Collection<String> branches) throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (String revision : revisions) {
			// A revision can map to commits on several branches, so all of them are collected
			// before checking for a branch match.
			commits.addAll(repositoryRevisionIndex.getKnownRepositoryCommits(revision).getFirstList());
		}
		LOGGER.debug("Found these commits linked to build {} in project '{}': {}", build, primaryPublicProjectId,
				commits);

		// Unknown commits count as on a configured branch. Without this rule, builds from
		// revisions the repository does not know would always be dropped.
		if (commits.isEmpty()) {
			// if there are no commits linked to the given build in the repository
			// then we cannot tell whether its commits were on a configured branch
			// so we take it as a given that they were
			return true;
		}

		for (CommitDescriptor commit : commits) {
			// Branch names must match exactly; an empty branch collection excludes every build
			// that has known commits.
			if (branches.contains(commit.getBranchName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieves security violations (=: violations related to a vulnerability)
	 * from the build's {@link BuildScanResult} and attempts to find
	 * associated vulnerabilities.
	 */
	private List<ServiceNowViolationItem> retrieveForBuild(BuildScanResult buildScanResult,
														   List<IgnoreViolationRule> exclusionRules) {
		// Vulnerability.id (=:vulnerabilityId) -> vulnerability
		ListMap<String, CompositionVulnerability> vulnerabilityById = new ListMap<>();
		// A ListMap is used because one vulnerability id can appear several times with different
		// severities.
		buildScanResult.vulnerabilities().forEach(vulnerability -> vulnerabilityById.add(vulnerability.id(),
				vulnerability));

		List<ServiceNowViolationItem> results = new ArrayList<>();

		for (CompositionViolation violation : buildScanResult.violations()) {
			// Only security violations are exported, meaning violations tied to a vulnerability;
			// license and other violations are skipped.
			if (!violation.isSecurityViolation()) {
				continue;
			}

			CompositionVulnerability vulnerability = findMatchingVulnerability(
					violation.getVulnerabilityId(), violation.severity, vulnerabilityById).orElse(null);
			// A violation is kept even when no vulnerability matches; it is logged at debug level
			// and exported without a description or CVE.
			if (vulnerability == null) {
				LOGGER.debug("Could not find vulnerability for violation {} from build {} "
								+ "in project {}: {}",
						violation.getId(), buildScanResult.build(),
						primaryPublicProjectId, violation.getVulnerabilityId());
			}

			// Rules are kept in index order, and consumers read only the first one, so this order
			// decides the reported exclusion state.
			List<IgnoreViolationRule> matchingExclusionRules = findMatchingIgnoreRules(violation, exclusionRules);

			results.add(new ServiceNowViolationItem(violation, vulnerability, matchingExclusionRules));
		}

		LOGGER.debug("{} violations found for build {} in project {}", results.size(),
				buildScanResult.build(), primaryPublicProjectId);

		return results;
	}

	private static List<IgnoreViolationRule> findMatchingIgnoreRules(CompositionViolation violation,
																	 List<IgnoreViolationRule> exclusionRules) {
		return CollectionUtils.filter(exclusionRules, ignoreRule -> ignoreRule.matches(violation));
	}

	/**
	 * Finds the {@link CompositionVulnerability} for a {@link CompositionViolation}.
	 * Returns the first candidate with the same vulnerabilityId <b>and</b> severity,
	 * or {@link Optional#empty()} if there's no such candidate.
	 */
	private static Optional<CompositionVulnerability> findMatchingVulnerability(String vulnerabilityId,
																				String severity,
																				ListMap<String, CompositionVulnerability> vulnerabilityByIdLookup) {
		List<CompositionVulnerability> vulnerabilityCandidates = vulnerabilityByIdLookup.getCollection(vulnerabilityId);
		// getCollection returns null for an unknown id rather than an empty list, so this check is
		// required.
		if (vulnerabilityCandidates == null) {
			return Optional.empty();
		}
		for (CompositionVulnerability vulnerabilityCandidate : vulnerabilityCandidates) {
			// The same vulnerability can occur multiple times in a build with different
			// severities, so only a candidate with a matching severity is taken as the
			// vulnerability of the CompositionViolation.
			if (Objects.equals(severity, vulnerabilityCandidate.severity())) {
				return Optional.of(vulnerabilityCandidate);
			}
		}
		return Optional.empty();
	}

}
