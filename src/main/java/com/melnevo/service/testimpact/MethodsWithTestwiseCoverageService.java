package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TokenElementServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to determine which methods are covered by testwise coverage data.
 */
@Path("api/projects/{project}/testwise-coverage/{uniformPath}/methods")
public class MethodsWithTestwiseCoverageService extends ApiBase {

	/**
	 * Offset in milliseconds by which the requested timestamp is shifted to
	 * retrieve the testwise coverage data.
	 */
	private static final int COVERAGE_UPLOAD_OFFSET = 100;

	/**
	 * Checks if there is a testwise coverage report that covers a method in the
	 * given file.
	 *
	 * @param uniformPath
	 *            Must be a path to a code file in the project.
	 * @param partitions
	 *            The partitions for which to consider testwise coverage.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get methods with testwise coverage", description = "Returns a list of methods that are covered by at least one testwise coverage report.", tags = "Test Coverage", responses = {
			@ApiResponse(responseCode = "404", description = "The requested uniformPath does not exist!") })
	public List<LineBasedMethodInfo> getMethodsWithTestwiseCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This "
					+ "can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test "
					+ "coverage partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions,
			@Parameter(description = "If this is true, the coverage is adjusted to match a pretty printed version of the code.") @QueryParam("pretty") boolean pretty)
			throws StorageException {

		// The architecture prefix is stripped before the code-path check, so architecture views of
		// a code file are resolved to that file. Non-code paths yield an empty list without
		// touching the indexes.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		if (!uniformPath.isCodePath()) {
			return new ArrayList<>();
		}

		// Coverage uploaded just after the requested commit is included: a timestamp of 1000 reads
		// coverage data as of 1100. The same shifted option is used for the content and method
		// indexes too.
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption.cloneWithNewTimestamp(
				historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + COVERAGE_UPLOAD_OFFSET);

		CoverageUnitToMethodsMapIndex coverageIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOptionPlus100ms);
		// An empty partition list means all partitions known to the coverage index at the shifted
		// timestamp.
		if (partitions.isEmpty()) {
			partitions = coverageIndex.getPartitions();
		}
		return loadCoverage(uniformPath, partitions, coverageIndex, historyAccessOptionPlus100ms, pretty);
	}

	/**
	 * Loads coverage data for a file.
	 */
	private List<LineBasedMethodInfo> loadCoverage(UniformPath uniformPath, List<String> partitions,
			CoverageUnitToMethodsMapIndex coverageIndex, HistoryAccessOption historyAccessOption, boolean pretty)
			throws StorageException {
		PairList<String, MethodLocation> result = loadCoverageData(uniformPath, partitions, coverageIndex,
				historyAccessOption);
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		BasicTokenElementInfo elementInfo = contentIndex.getValue(uniformPath.toString());

		// The file's existence is checked before the empty-result shortcut, so a missing file
		// gives 404 even when no coverage exists.
		if (elementInfo == null) {
			throw new NotFoundException("No element found for " + uniformPath + "!");
		}

		if (result.isEmpty()) {
			return Collections.emptyList();
		}

		List<LineBasedMethodInfo> lineBasedCoverage = convertToLineBasedRegions(result, elementInfo);
		if (pretty) {
			LocationAdjuster adjuster = TokenElementServiceUtils.getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
					getProjectStorageSystem());
			return adjustCoverageInfo(lineBasedCoverage, adjuster);
		}
		return lineBasedCoverage;
	}

	/**
	 * Converts the given coverage to line based regions
	 *
	 * @param coverage
	 *            The coverage to annotate
	 * @param elementInfo
	 *            The element in which the coverage was found
	 */
	private static List<LineBasedMethodInfo> convertToLineBasedRegions(PairList<String, MethodLocation> coverage,
			BasicTokenElementInfo elementInfo) {
		// Region conversion preserves order, so combine pairs each method with its own line region
		// by position.
		List<OffsetBasedRegion> offsetBasedRegions = CollectionUtils.map(coverage.extractSecondList(),
				MethodLocation::getRegion);
		List<LineBasedRegion> lineBasedRegions = LineOffsetUtils.convertToLineRegions(offsetBasedRegions,
				elementInfo.getText());

		return CollectionUtils.combine(coverage.toList(), lineBasedRegions,
				(method, region) -> new LineBasedMethodInfo(method.getFirst(), method.getSecond(), region));
	}

	/**
	 * Each line region is mapped through the pretty-printing adjuster; the name and location stay
	 * unchanged.
	 */
	private static List<LineBasedMethodInfo> adjustCoverageInfo(List<LineBasedMethodInfo> coverageInfo,
			LocationAdjuster adjuster) {
		if (coverageInfo == null) {
			return null;
		}

		List<LineBasedMethodInfo> adjustedCoverageInfo = new ArrayList<>();
		for (LineBasedMethodInfo methodInfo : coverageInfo) {
			TextRegionLocation adjustedLocation = adjuster.adjustLocation(new TextRegionLocation(
					methodInfo.location.getUniformPath().toString(), -1, -1, methodInfo.lineRegion.getStart(),
					methodInfo.lineRegion.getEnd()));
			LineBasedRegion lineRegion = new LineBasedRegion(adjustedLocation.getRawStartLine(),
					adjustedLocation.getRawEndLine());
			adjustedCoverageInfo.add(new LineBasedMethodInfo(methodInfo.name, methodInfo.location, lineRegion));
		}
		return adjustedCoverageInfo;
	}

	/**
	 * Loads the names and locations of the methods in a file that are covered by
	 * testwise coverage.
	 *
	 * @param uniformPath
	 *            The path to the file for which coverage should be obtained
	 * @param partitions
	 *            The partitions for which coverage should be obtained
	 * @param coverageIndex
	 *            An index providing the coverage data
	 * @param historyAccessOption
	 *            The history access option for the index
	 * @return The covered methods' names and locations
	 */
	private PairList<String, MethodLocation> loadCoverageData(UniformPath uniformPath, List<String> partitions,
			CoverageUnitToMethodsMapIndex coverageIndex, HistoryAccessOption historyAccessOption) throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);

		// A null mapping means no method IDs are known for the file, so no method can be reported
		// as covered.
		MethodIdMap mappings = methodIdIndex.getAllMappingsFor(Collections.singletonList(uniformPath));

		if (mappings == null) {
			return new PairList<>();
		}

		List<AssociatedMethodInfo> methods = methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
						Collections.singletonList(uniformPath));

		// Methods without a method ID are dropped here and skipped again in the loop below.
		// Partitions are turned into a set, so duplicate partition parameters have no effect.
		List<MethodId> methodIds = methods.stream().map(m -> mappings.getMethodId(m.getLocation()))
				.filter(Objects::nonNull).collect(Collectors.toList());
		Set<MethodId> methodsWithTestwiseCoverage = coverageIndex.retainMethodsWithTestwiseCoverage(methodIds,
				new HashSet<>(partitions));

		PairList<String, MethodLocation> methodNameToLocation = new PairList<>();
		// Iterating over the methods instead of the covered set keeps the index's method order in
		// the result, and one entry is added per covered method.
		for (AssociatedMethodInfo method : methods) {
			MethodId id = mappings.getMethodId(method.getLocation());
			if (id != null && methodsWithTestwiseCoverage.contains(id)) {
				methodNameToLocation.add(method.getMethodName(), method.getLocation());
			}
		}

		return methodNameToLocation;
	}

	/**
	 * JSON shape for a covered method: its name, its offset location and its line region. It is
	 * exported to TypeScript and can be deserialized through the annotated constructor.
	 */
	@ExportToTypeScript
	public static class LineBasedMethodInfo {
		/**
		 * The name of the method for which we want to retrieve testwise coverage, e.g.
		 * {@code EndOfMapOperator()}.
		 */
		private static final String NAME_PROPERTY = "name";
		/**
		 * The location of the method for which we want to retrieve testwise coverage.
		 */
		private static final String LOCATION_PROPERTY = "location";
		/**
		 * The line-based region of the method for which we want to retrieve testwise
		 * coverage.
		 */
		private static final String LINE_REGION_PROPERTY = "lineRegion";

		/**
		 * The name of the method for which we want to retrieve testwise coverage, e.g.
		 * {@code EndOfMapOperator()}.
		 */
		@JsonProperty(NAME_PROPERTY)
		public final String name;

		/**
		 * The location of the method for which we want to retrieve testwise coverage.
		 */
		@JsonProperty(LOCATION_PROPERTY)
		public final MethodLocation location;

		/**
		 * The line-based region of the method for which we want to retrieve testwise
		 * coverage.
		 */
		@JsonProperty(LINE_REGION_PROPERTY)
		public final LineBasedRegion lineRegion;

		/**
		 * Constructor.
		 *
		 * @param name
		 *            The name of the method for which we want to retrieve testwise
		 *            coverage, e.g. `EndOfMapOperator()`.
		 * @param location
		 *            The location of the method for which we want to retrieve testwise
		 *            coverage.
		 * @param lineRegion
		 *            The line-based region of the method for which we want to retrieve
		 *            testwise coverage.
		 */
		@JsonCreator
		public LineBasedMethodInfo(@JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(LOCATION_PROPERTY) MethodLocation location,
				@JsonProperty(LINE_REGION_PROPERTY) LineBasedRegion lineRegion) {
			this.name = name;
			this.location = location;
			this.lineRegion = lineRegion;
		}
	}
}
