/*
 * Returns the derived test coverage of a Simulink model element at a given commit, but only when
 * real line coverage backs it. The handler picks the requested coverage partitions, maps the path
 * to a unique architecture element, and loads the derived coverage record. It then asks the line
 * coverage index which partitions hold coverage for the record's source files. Every failed step
 * yields an empty response instead of an error.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.query.LineCoverageSourceQueryParameters;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for retrieving test coverage for Simulink models. */
@Path("api/projects/{project}/simulink/test-coverage/{uniformPath:.*}")
public class SimulinkTestCoverageService extends ApiBase {

	/**
	 * Returns null, documented as a 204 response, when no partition is selected, the path does not
	 * resolve, no derived record exists, or no selected partition covers any source file.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(
		   maxAge = 1,
		   eTagContributors = {
				   AnalysisStateContributor.class,
				   RequestContributor.class
		   }
	)
	@io.swagger.v3.oas.annotations.Operation(summary = "Get test coverage for Simulink models", description =
			"Retrieves test coverage for a simulink model.", tags = {
			"Test Coverage", "Simulink"
	}, responses = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "204", description = "No coverage has " +
					"been uploaded yet, or the object has not been covered yet.")
	})
	public DerivedTestCoverageInfo getSimulinkTestCoverage(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t")
					UnresolvedCommitDescriptor commit,
			@BeanParam LineCoverageSourceQueryParameters coverageSources) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);

		// The partition index is opened with a null history option, unlike the commit-bound
		// indexes below.
		ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex =
				openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
		// The query parameters choose from the project's known coverage partitions.
		List<String> partitions = coverageSources.getPartitions(externalAnalysisPartitionIndex.getCoveragePartitions());
		// Returning early skips opening the remaining indexes when no coverage source is selected.
		if (partitions.isEmpty()) {
			return null;
		}

		DerivedTestCoverageIndex testCoverageIndex =
				openProjectIndex(DerivedTestCoverageIndex.class, historyAccessOption);
		// The same unique-architecture-element mapping as the model view is used, so both
		// endpoints agree on which model a path names.
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(
				uniformPath.toString(),
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		if (resolvedPath.isEmpty()) {
			return null;
		}

		DerivedTestCoverageInfo testCoverageInfo =
				testCoverageIndex.getCoverageInfo(resolvedPath.get());
		if (testCoverageInfo == null) {
			return null;
		}

		LineCoverageIndex lineCoverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);
		// A record can refer to one source file several times; duplicates are removed so each
		// partition query lists each file only once.
		List<String> sourcePaths = testCoverageInfo.getSourceUniformPathAsStream().distinct().collect(Collectors.toList());
		List<String> partitionsContainingCoverage =
				getPartitionsContainingCoverage(partitions, lineCoverageIndex, sourcePaths);

		if (partitionsContainingCoverage.isEmpty()) {
			return null;
		}
		// The record is returned unchanged; the partition check only decides whether to answer at
		// all.
		return testCoverageInfo;
	}

	/**
	 * Keeps the input order of the partitions and adds each partition at most once, based only on
	 * whether it has coverage.
	 */
	private static List<String> getPartitionsContainingCoverage(List<String> partitions,
																LineCoverageIndex lineCoverageIndex,
																List<String> sourcePaths)
			throws StorageException {
		List<String> partitionsContainingCoverage = new ArrayList<>();
		for (String partition : partitions) {
			// Null entries, presumably files without coverage in that partition, are dropped, so a
			// partition whose lookups are all null counts as uncovered.
			List<LineCoverageInfo> partitionCoverageInfos = lineCoverageIndex.getCoverageInfos(partition, sourcePaths)
					.stream().filter(Objects::nonNull).toList();
			if (!partitionCoverageInfos.isEmpty()) {
				partitionsContainingCoverage.add(partition);
			}

		}
		return partitionsContainingCoverage;
	}


}
