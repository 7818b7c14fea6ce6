package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A delta service that returns currently flagged findings.
 */
@Path("api/projects/{project}/findings/delta/flagged")
public class FlaggedFindingDeltaService extends DeltaAnalysisServiceBase {

	@Context
	private ResourceContext resourceContext;

	/**
	 * @param mergeBaseKey         for cases in which we want to filter the returned flagged findings by the parent
	 *                             branch tracked findings. See {@link FlaggedFindingsService#getFlaggedFindings} for a
	 *                             more detailed documentation of the key.
	 * @param onlySpecItemFindings whether only spec item findings should be returned.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get flagged findings", description = "Returns all flagged findings for a given project.", tags = "Findings")
	public FlaggedFindingsDelta getFlaggedFindingsDelta(@QueryParam("merge-base-cache-key")
	@Parameter(description = "Key of a precomputed (using the \"merge-requests/parent-info\" " +
			"endpoint) merge-base info. Should be provided in case the finding delta is requested for a " +
			"(possible) merge request. ") String mergeBaseKey, @BeanParam
	TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@QueryParam("only-spec-item-findings")
			@DefaultValue("false")
			@Parameter(description = "If this is true, only spec item findings are to be shown.")
			boolean onlySpecItemFindings)
			throws StorageException {
		// Findings are keyed by ID so later steps can look up the blacklist info per finding.
		// Collectors.toMap throws IllegalStateException if two blacklist infos share one finding
		// ID.
		Map<String, FindingBlacklistInfo> findingBlacklistInfos =
				resourceContext.getResource(FlaggedFindingsService.class)
						.getFlaggedFindings(mergeBaseKey, timeRangeParameters.getStart(), timeRangeParameters.getEnd(),
								onlySpecItemFindings)
						.stream().collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));

		// One calculation context is shared by retrieval, extension and both summaries, so all of
		// them read the same project storage and index.
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				getProjectStorageSystem(), getIndexLayer());
		// The blacklist infos drive which findings are fetched. Only those still resolvable on a
		// branch and under the requested path survive into the result.
		List<TrackedFinding> flaggedFindings =
				retrieveFilteredFlaggedFindings(findingBlacklistInfos, mergeBaseKey, onlySpecItemFindings,
						timeRangeParameters, calculationInfo);

		// These lists are filled by computeToleratedAndFalsePositiveFindings and must exist before
		// it runs, because it adds to them rather than returning new lists.
		List<ExtendedTrackedFinding> toleratedFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> falsePositiveFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> extendedFlaggedFindings =
				ExtendedTrackedFindingUtils.fromTrackedFindings(flaggedFindings, calculationInfo,
						findingBlacklistInfos);
		// A flagged finding with no blacklist info or no type is in neither list, so both
		// summaries may count fewer findings than the full list holds.
		computeToleratedAndFalsePositiveFindings(toleratedFindings, falsePositiveFindings, extendedFlaggedFindings);

		// The tolerated and false-positive summaries are built from partitions of the same
		// extended list, so they never overlap.
		return new FlaggedFindingsDelta(extendedFlaggedFindings,
				createFindingsSummary(toleratedFindings, calculationInfo),
				createFindingsSummary(falsePositiveFindings, calculationInfo));
	}

	/**
	 * Fetches the flagged findings on the end commit's branch, optionally tops them up from the
	 * start commit's branch, and keeps only those under the requested uniform path.
	 */
	private List<TrackedFinding> retrieveFilteredFlaggedFindings(
			Map<String, FindingBlacklistInfo> findingBlacklistInfos, String mergeBaseKey,
			boolean onlySpecItemFindings, TimeRangeResourceServiceQueryOptions timeRangeParameters,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		// Copied into a list because the retriever takes a list, and the same IDs are reused for
		// the difference below.
		List<String> flaggedFindingIds = new ArrayList<>(findingBlacklistInfos.keySet());
		CommitDescriptor resolvedFrom = resolve(timeRangeParameters.getStart());
		CommitDescriptor resolvedTo = resolve(timeRangeParameters.getEnd());
		// Retrieval uses the branch of the end commit. Missing findings come back as null and are
		// dropped below.
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false,
				calculationInfo);
		List<TrackedFinding> flaggedFindings =
				CollectionUtils.filter(findingsRetriever.getFindings(flaggedFindingIds, resolvedTo), Objects::nonNull);

		// if a merge-base key is given, flagged findings not found on the current branch are looked up on the
		// parent branch
		if (mergeBaseKey != null) {
			// The start commit's branch stands for the parent branch here and is only consulted
			// when a merge-base key is given.
			findingsRetriever = IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false,
					calculationInfo);
			// add the findings from the parent branch that were not added previously
			Set<String> remainingFindingIds = CollectionUtils.differenceSet(flaggedFindingIds,
					CollectionUtils.map(flaggedFindings, TrackedFinding::getId));
			// Only IDs not found on the current branch are asked for, so no finding is added
			// twice. For example, with IDs a, b, c and only a found, b and c are queried on the
			// parent.
			flaggedFindings.addAll(
					CollectionUtils.filter(findingsRetriever.getFindings(new ArrayList<>(remainingFindingIds),
							resolvedFrom), Objects::nonNull));
		}

		// Prefix match on folder boundaries of the uniform path: with a requested path of "src/a", a
		// finding in "src/ab/X.java" is not kept. Both results are combined before filtering, so
		// parent-branch findings are filtered too.
		String filterPath = timeRangeParameters.getUniformPath().toString();
		return flaggedFindings.stream()
				.filter(finding -> isUnderPath(finding.getLocation().getUniformPath(), filterPath)).toList();
	}

	/**
	 * Returns whether the given uniform path equals the filter path or lies in the folder it names.
	 */
	private static boolean isUnderPath(String uniformPath, String filterPath) {
		if (filterPath.isEmpty() || filterPath.endsWith("/") || uniformPath.equals(filterPath)) {
			return uniformPath.startsWith(filterPath);
		}
		return uniformPath.startsWith(filterPath + "/");
	}

	/**
	 * Splits findings into the two output lists by blacklist type. Findings without info or type
	 * are skipped silently, but any other type throws.
	 */
	private static void computeToleratedAndFalsePositiveFindings(List<ExtendedTrackedFinding> toleratedFindings,
			List<ExtendedTrackedFinding> falsePositiveFindings,
			List<ExtendedTrackedFinding> extendedFlaggedFindings) {
		for (ExtendedTrackedFinding extendedFlaggedFinding : extendedFlaggedFindings) {
			Optional<FindingBlacklistInfo> findingBlacklistInfo = extendedFlaggedFinding.getBlacklistInfo();
			if (!findingBlacklistInfo.isEmpty() && findingBlacklistInfo.get().getType() != null) {
				switch (findingBlacklistInfo.get().getType()) {
					case TOLERATION:
						toleratedFindings.add(extendedFlaggedFinding);
						break;
					case FALSE_POSITIVE:
						falsePositiveFindings.add(extendedFlaggedFinding);
						break;
					default:
						// Reached only for a blacklist type other than TOLERATION or
						// FALSE_POSITIVE, which makes the whole request fail.
						throw new IllegalStateException(
								"Unexpected EFindingBlacklistType: " + findingBlacklistInfo.get().getType());
				}
			}
		}
	}

	private static FindingsSummaryInfo createFindingsSummary(List<ExtendedTrackedFinding> findings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		// Both boolean flags are false for every summary this service builds.
		return FindingsSummaryCalculator.createFindingsSummary(findings, false, false,
				calculationInfo);
	}

	/**
	 * DTO for all flagged findings and their summaries.
	 *
	 * @param extendedFlaggedFindings      Flagged findings in the given timerange.
	 * @param toleratedFindingsSummary     Summary for the tolerated findings in the given timerange.
	 * @param falsePositivesFindingsSummary Summary for the false positives in the given timerange.
	 */
	public record FlaggedFindingsDelta(@JsonProperty("extendedFlaggedFindings")
										 List<ExtendedTrackedFinding> extendedFlaggedFindings,
													@JsonProperty("toleratedFindingsSummary")
													FindingsSummaryInfo toleratedFindingsSummary,
													@JsonProperty("falsePositivesFindingsSummary")
													FindingsSummaryInfo falsePositivesFindingsSummary) {

	}

}
