/*
 * Serves the methods of one code file as a JSON list, each with its line region, change and test
 * timestamps, triviality, test-code flag and test-gap state. getMethodsForFile answers non-code
 * paths with an empty list; otherwise loadMethodsWithTestGapInfo reads method infos and
 * last-tested records at the requested history point, pairing each method with its newest test
 * record. Only if methods exist does it build and assess a test-gap request, then open the type
 * and code-scope indexes at the commit that request resolved. convertToLineBasedRegions merges
 * both sources, preferring assessed data wherever a method's location appears in the assessment.
 */
package com.melnevo.service.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapEnablementChecker;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaIssueAndMergeRequestOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

@Path("api/projects/{project}/code/{uniformPath}/methods")
public class MethodsService extends ApiBase {

	/**
	 * The four bean parameters are bound from the request and passed on as they are, except that
	 * the merge-request options are wrapped together with the path into a TgaRequestQueryOptions.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class,
			RequestContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get methods", description = "Returns the list of methods for a given file.", tags = "Metrics", responses = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "The requested uniformPath does not exist!")
	})
	public List<LineBasedMethodInfo> getMethodsForFile(
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaIssueAndMergeRequestOptions tgaIssueAndMergeRequestOptions,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters)
			throws StorageException, RepositoryException, BranchPointNotFoundException {
		// A path that is not a code path yields an empty list rather than a 404.
		if (!uniformPath.isCodePath()) {
			return new ArrayList<>();
		}
		// The history point for reading method data comes from the end commit of the requested
		// interval.
		HistoryAccessOption historyAccessOption = determineHistoryOption(
				timeIntervalBasedParameters.getEndCommit());
		return loadMethodsWithTestGapInfo(uniformPath, historyAccessOption, coverageSourceParameters,
				timeIntervalBasedParameters,
				new TgaRequestQueryOptions(uniformPath, tgaIssueAndMergeRequestOptions),
				issueTgaParameters);
	}

	/**
	 * Loads in two phases: method data at the caller's history point, then the test-gap assessment
	 * at the commit the request itself resolves; the result keeps the order in which the method
	 * index returned the methods.
	 */
	private List<LineBasedMethodInfo> loadMethodsWithTestGapInfo(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, TgaCoverageSourceQueryParameters coverageSourceParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestQueryOptions, IssueTgaParameters issueTgaParameters)
			throws StorageException, RepositoryException, BranchPointNotFoundException {
		PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> methodData = loadMethodData(uniformPath,
				coverageSourceParameters.getPartitions(), historyAccessOption);
		// Returning here skips building and assessing a test-gap request when the file has no
		// methods.
		if (methodData.isEmpty()) {
			return Collections.emptyList();
		}

		ITgaRequest tgaRequest = createTgaRequest(timeIntervalParameters, coverageSourceParameters,
				tgaRequestQueryOptions, issueTgaParameters);
		AssessedTgaData assessedTgaData = tgaRequest.fetchAndAssessData();
		// The type and code-scope indexes are read at the request's commit rather than at
		// historyAccessOption, so the test-code and enablement flags match the assessed data.
		CommitDescriptor commit = tgaRequest.getIndexAccessCommit();
		HistoryAccessOption readAccess = HistoryAccessOption.readCommit(commit);
		ExtendedResourceTypeIndex extendedResourceTypeIndex = openProjectIndex(ExtendedResourceTypeIndex.class, readAccess);
		CodeScopesMappingIndex codeScopesMappingIndex = openProjectIndex(CodeScopesMappingIndex.class, readAccess);
		// Enablement per code scope comes from project and global storage and is not tied to the
		// commit.
		CodeScopeAware<Boolean> tgaEnablementPerCodeScope = TgaRequestUtils.getTgaEnablementPerCodeScope(
				getProjectStorageSystem(), getGlobalStorageSystem());
		// Collectors.toMap throws IllegalStateException if two assessed methods share a location;
		// the map lets each method find its assessment by location.
		return convertToLineBasedRegions(extendedResourceTypeIndex, methodData,
				assessedTgaData.getMethods().stream()
						.collect(Collectors.toMap(AssessedTgaData.AssessedMethodData::getLocation, Function.identity())),
				codeScopesMappingIndex, tgaEnablementPerCodeScope);
	}

	/**
	 * Pairs each method of the exact path with its newest last-tested record at the same location,
	 * or an empty Optional if none exists.
	 */
	private PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> loadMethodData(
			UniformPath uniformPath, List<String> partitions,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				historyAccessOption);
		// An empty partition list is taken to mean every partition the last-tested index knows,
		// not none.
		if (partitions.isEmpty()) {
			partitions = methodLastTestedIndex.getPartitions();
		}

		// Only methods recorded for exactly this path are loaded, without cross-annotation info.
		List<AssociatedMethodInfo> methodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
						Collections.singletonList(uniformPath));
		// Test records are looked up by the path's string form.
		List<AssociatedMethodTestInfo> methodTimestamps = methodLastTestedIndex.getTestInfosForPartitionsAndExactPath(
				partitions, uniformPath.toString());

		PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> result = new PairList<>();
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			// Scans all test records for each method; for example, two records at the method's
			// location with timestamps 100 and 250 give the one with 250, and no matching record
			// gives an empty Optional.
			Optional<AssociatedMethodTestInfo> methodTimestamp = methodTimestamps.stream()
					.filter(associatedMethodTimestamp -> associatedMethodTimestamp.getLocation()
							.equals(methodInfo.getLocation()))

					.max(Comparator.comparing(AssociatedMethodTestInfo::getTimestamp));
			result.add(methodInfo, methodTimestamp);
		}
		return result;
	}

	private ITgaRequest createTgaRequest(
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaCoverageSourceQueryParameters coverageSourceQueryParameters,
			TgaRequestQueryOptions tgaRequestQueryOptions,
			IssueTgaParameters issueTgaParameters) throws StorageException, RepositoryException, BranchPointNotFoundException {
		return ITgaRequest.createRequest(coverageSourceQueryParameters, timeIntervalParameters,
				tgaRequestQueryOptions, issueTgaParameters, ETgaAssessmentType.TEST_GAP, getIndexLayer(),
				serviceInfo.getPrimaryPublicId(), getUser());
	}

	/**
	 * Builds one LineBasedMethodInfo per pair in methodData, in the same order, taking the line
	 * region and triviality from the method index in every case.
	 */
	private static List<LineBasedMethodInfo> convertToLineBasedRegions(
			ExtendedResourceTypeIndex extendedResourceTypeIndex,
			PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> methodData,
			Map<MethodLocation, AssessedTgaData.AssessedMethodData> methods,
			CodeScopesMappingIndex codeScopesMappingIndex, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		List<LineBasedMethodInfo> result = new ArrayList<>();
		// Paths are made distinct through a set before enablement and test-code lookups.
		List<UniformPath> uniformPaths = new ArrayList<>(CollectionUtils.mapToSet(methodData.getFirstList(),
				AssociatedMethodInfo::getUniformPath));
		TestGapEnablementChecker tgaEnablementChecker = new TestGapEnablementChecker(uniformPaths,
				codeScopesMappingIndex, tgaEnablementPerCodeScope);
		// Test-code paths are fetched once for all paths instead of once per method.
		Set<UniformPath> testUniformPaths = extendedResourceTypeIndex.getTestCodePaths(uniformPaths);
		for (int i = 0; i < methodData.size(); i++) {
			AssociatedMethodInfo methodInfo = methodData.getFirst(i);
			Optional<AssociatedMethodTestInfo> methodTimestamp = methodData.getSecond(i);
			LineBasedRegion lineBasedRegion = methodInfo.getLineBasedRegion();
			// Stays 0 when no last-tested record matched the method.
			long lastTestedTimestamp = 0L;
			if (methodTimestamp.isPresent()) {
				lastTestedTimestamp = methodTimestamp.get().getTimestamp();
			}
			boolean isTestCode = testUniformPaths.contains(methodInfo.getLocation().getUniformPath());
			boolean isTgaEnabled = tgaEnablementChecker.isTgaEnabled(methodInfo.getLocation().getUniformPath());
			AssessedTgaData.AssessedMethodData assessedMethodData = methods.get(methodInfo.getLocation());
			// A method missing from the assessment keeps index data; it gets UNCHANGED only if
			// relevant for the treemap given its test-code and enablement flags, otherwise a null
			// state.
			if (assessedMethodData == null) {
				result.add(new LineBasedMethodInfo(methodInfo.getMethodName(), methodInfo.getLocation(),
						lineBasedRegion, methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
						methodInfo.isTrivial(), isTestCode,
						methodInfo.isRelevantForTgaTreemap(isTestCode, isTgaEnabled) ? ETestGapState.UNCHANGED : null));
				
			} else {
				// Assessed name, location and both timestamps replace the index values, and the
				// state comes from the assessment.
				result.add(new LineBasedMethodInfo(assessedMethodData.getMethodName(), assessedMethodData.getLocation(),
						lineBasedRegion, assessedMethodData.getLastChangeTimestamp(),
						assessedMethodData.getLastTestTimestamp(), methodInfo.isTrivial(), isTestCode,
						assessedMethodData.getTestGapState()));
			}
		}
		return result;
	}

	public record LineBasedMethodInfo(
			@JsonProperty String name,
			@JsonProperty MethodLocation location,
			@JsonProperty LineBasedRegion lineBasedRegion,
			@JsonProperty long lastChangedTimestamp,
			@JsonProperty long lastTestedTimestamp,
			@JsonProperty boolean isTrivial,
			@JsonProperty boolean isTestCode,
			@JsonProperty @Nullable ETestGapState testGapStatus) {

		/** Used for deserialization */
		@JsonCreator
		public LineBasedMethodInfo {}

		@JsonProperty
		public String name() {
			return name;
		}

		@JsonProperty
		public MethodLocation location() {
			return location;
		}

		@JsonProperty
		public LineBasedRegion lineBasedRegion() {
			return lineBasedRegion;
		}

		@JsonProperty
		public long lastChangedTimestamp() {
			return lastChangedTimestamp;
		}

		@JsonProperty
		public long lastTestedTimestamp() {
			return lastTestedTimestamp;
		}

		@JsonProperty
		public boolean isTrivial() {
			return isTrivial;
		}

		@JsonProperty
		public boolean isTestCode() {
			return isTestCode;
		}

		@JsonProperty
		public @Nullable ETestGapState testGapStatus() {
			return testGapStatus;
		}
	}
}
