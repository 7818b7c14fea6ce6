package com.melnevo.service.testgap.upload;

import static eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.mapToOriginalSourceLineRegion;

import com.melnevo.index.report.coverage.IstanbulJsonReportParser.FunctionSpec;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.IstanbulJson;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.Location;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.PathData;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.GeneratedFilePosition;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.ReverseMappingResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Parser for Istanbul-based coverage data that maps coverage from generated
 * files to the original source lines using source maps.
 */
public class IstanbulSourceMappedCoverageParser {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Source mappings for generated files. */
	private final JavaScriptSourceMappingIndex mappingIndex;

	/** Timestamp of the commit of the uploaded coverage. */
	private final long uploadCommitTimestamp;

	/** Index of token elements. */
	private final TokenElementIndex tokenElementIndex;

	/** Uniform path lookup. */
	private final IMatchingPathsLookup matchingPathsLookup;

	/** Map from original paths (absolute or relative) to Melnevo uniform paths. */
	private final Map<String, String> pathLookupCache = new HashMap<>();

	/**
	 * @param uploadCommitTimestamp
	 *            Timestamp of the commit of the uploaded coverage.
	 */
	public IstanbulSourceMappedCoverageParser(JavaScriptSourceMappingIndex mappingIndex,
			TokenElementIndex tokenElementIndex, IMatchingPathsLookup matchingPathsLookup,
			long uploadCommitTimestamp) {
		this.mappingIndex = mappingIndex;
		this.tokenElementIndex = tokenElementIndex;
		this.matchingPathsLookup = matchingPathsLookup;
		this.uploadCommitTimestamp = uploadCommitTimestamp;
	}

	/** Main entry method. Takes the program version from the upload meta data. */
	public List<ExternalAnalysisImportInfoLineCoverage> parseReportAndMapToOriginalSourceLines(
			IstanbulJson jsonData) throws StorageException, ReportParserException {
		// The null version means "use the program version from the report's meta data", so this
		// overload still fails when the meta data is absent.
		return parseReportAndMapToOriginalSourceLines(jsonData, null);
	}

	/**
	 * Main entry method. Takes program version from the upload meta data unless a non-null second parameter specifies
	 * the program version that must be used to determine the source map.
	 */
	public List<ExternalAnalysisImportInfoLineCoverage> parseReportAndMapToOriginalSourceLines(
			IstanbulJson jsonData, String version) throws StorageException, ReportParserException {
		// Meta data is only needed when no explicit version is given, so only then is a report
		// without meta data rejected.
		if (version == null && jsonData.metaData == null) {
			throw new ReportParserException(
					"Uploaded coverage file has no meta data. Cannot determine from which program version to use the source maps");
		}
		if (version == null) {
			version = jsonData.metaData.programVersion;
		}
		return collectCoverage(version, jsonData.pathData.values());
	}

	private List<ExternalAnalysisImportInfoLineCoverage> collectCoverage(String appVersion,
			Collection<PathData> coverageData) throws StorageException {
		// Coverage from several generated files and functions can land on the same original file;
		// keying by uniform path lets it merge into one entry per file.
		Map<String, LineCoverageInfo> coverageInfoByPath = new HashMap<>();
		for (PathData pathData : coverageData) {
			collectPathCoverage(pathData, appVersion, coverageInfoByPath);
		}
		return CollectionUtils.map(coverageInfoByPath.entrySet(),
				entry -> new ExternalAnalysisImportInfoLineCoverage(entry.getKey(), entry.getValue()));
	}

	/**
	 * Processes the coverage of a single generated file.
	 */
	private void collectPathCoverage(PathData pathData, String appVersion,
			Map<String, LineCoverageInfo> coverageInfoByPath) throws StorageException {
		String generatedFileName = pathData.path;
		JavaScriptSourceMap sourceMap = getSourceMapFromIndex(appVersion, generatedFileName);

		// Only functions that actually ran contribute; a counter of zero adds no lines, so
		// uncovered functions simply stay absent rather than being marked uncovered.
		for (String counterId : pathData.functionCounters.keySet()) {
			long count = pathData.functionCounters.get(counterId);
			if (count == 0) {
				continue;
			}
			// Assumes every counter id also has a function definition; a missing one ends in a
			// NullPointerException on the next line.
			FunctionSpec functionSpec = pathData.functionDefinitions.get(counterId);
			Location location = functionSpec.getTotalLocation();
			collectFunctionCounterCoverage(location, coverageInfoByPath, sourceMap);
		}
	}

	private JavaScriptSourceMap getSourceMapFromIndex(String appVersion, String generatedFileName)
			throws StorageException {
		JavaScriptSourceMap generatedSourceMap = mappingIndex.getSourceMap(appVersion, generatedFileName);
		// A missing source map fails the whole upload instead of skipping the file, because no
		// location in it could be mapped.
		if (generatedSourceMap == null) {
			throw new StorageException("Source map for version: " + appVersion + " and generated file: "
					+ generatedFileName + " does not exist.");
		}
		return generatedSourceMap;
	}

	private void collectFunctionCounterCoverage(Location location,
			Map<String, LineCoverageInfo> coverageInfoByPath, JavaScriptSourceMap sourceMap) throws StorageException {
		GeneratedFilePosition startPosition = new GeneratedFilePosition(location.start.line, location.start.column);
		GeneratedFilePosition endPosition = new GeneratedFilePosition(location.end.line, location.end.column);

		ReverseMappingResult mappingResult = mapToOriginalSourceLineRegion(startPosition, endPosition, sourceMap);
		// A region that cannot be mapped back is dropped with a warning; the rest of the report
		// still goes through.
		if (mappingResult == null) {
			LOGGER.warn("Could not translate location " + location.toString() + " in generated file "
					+ sourceMap.getFile() + " to any original source file. " +
					"Ignoring the coverage for this location.");
			return;
		}
		String uniformPath = lookupPath(mappingResult.sourceFileName);

		// Unknown original files were already logged by the lookup, so they are skipped silently
		// here.
		if (uniformPath == null) {
			return;
		}
		TokenElementInfo tokenElementInfo = tokenElementIndex.getTokenElement(uniformPath);
		// A path known to the lookup but absent from the token index points to inconsistent
		// indexes, so this aborts instead of skipping.
		if (tokenElementInfo == null) {
			throw new StorageException(
					"Uniform path obtained from PathLookupIndex does not exist in TokenElementIndex: " + uniformPath);
		}

		// The innermost method that spans the whole mapped line range is used; a function mapping
		// to several methods therefore credits the enclosing one.
		ShallowEntity coveredMethod = new CoveredMethodFinder(mappingResult.startLine, mappingResult.endLine)
				.apply(tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens());
		if (coveredMethod == null) {
			logMissingMethodEntityProblem(location, sourceMap, mappingResult, tokenElementInfo);
			return;
		}
		collectCoverageForMethodEntity(coverageInfoByPath, uniformPath, coveredMethod);
	}

	private void collectCoverageForMethodEntity(Map<String, LineCoverageInfo> coverageInfoByPath, String uniformPath,
			ShallowEntity coveredMethod) {
		// Coverage is stamped with the upload commit timestamp so that merged entries for one path
		// share the same timestamp.
		LineCoverageInfo coverageInfo = new LineCoverageInfo(uploadCommitTimestamp, true);
		coverageInfo.addLineCoverage(getOwnLines(coveredMethod), ELineCoverage.FULLY_COVERED);

		// Merging keeps the first stored object and adds the new lines into it, so repeated hits
		// on one file accumulate.
		coverageInfoByPath.merge(uniformPath, coverageInfo, (storedCoverage, newCoverage) -> {
			storedCoverage.addAll(newCoverage);
			return storedCoverage;
		});
	}

	private void logMissingMethodEntityProblem(Location location,
			JavaScriptSourceMap sourceMap,
			ReverseMappingResult mappingResult,
			TokenElementInfo tokenElementInfo) {
		// if the innermost entity on the start line is a type rather than a method
		// (i.e. the function was generated from a class), this situation is regular
		Optional<ShallowEntity> innermostEntityOnStartLine = ShallowEntityTraversalUtils.findEntityForLine(
				mappingResult.startLine, tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens());

		// Functions generated from classes map onto a type entity, which has no method to credit;
		// only other misses are worth a warning.
		boolean isFunctionGeneratedFromClass = innermostEntityOnStartLine
				.filter(entity -> entity.getType() == EShallowEntityType.TYPE).isPresent();
		if (!isFunctionGeneratedFromClass) {
			LOGGER.warn("Could not find the method shallow entity that belongs to a covered function. " +
					"Coverage data in the uploaded report: "
					+ sourceMap.getFile() + ":"
					+ location + ". " + "After applying source maps: "
					+ mappingResult.sourceFileName + ":"
					+ mappingResult.startLine + "-" + mappingResult.endLine +
					". Mapped Melnevo uniform path: " + tokenElementInfo.getUniformPath()
					+ ". Ignoring this part of the coverage report.");
		}
	}

	private String lookupPath(String sourceFileName) throws StorageException {
		// containsKey rather than a null check, because a failed lookup is cached as null and must
		// not be retried or logged again.
		if (pathLookupCache.containsKey(sourceFileName)) {
			return pathLookupCache.get(sourceFileName);
		}
		Optional<String> pathMatchResult = matchingPathsLookup.lookupBestPath(sourceFileName);

		String uniformPath = pathMatchResult.orElseGet(() -> {
			LOGGER.warn(
					"Could not find a corresponding file in Melnevo for path from coverage file: "
							+ sourceFileName);
			return null;
		});
		// Null is stored on purpose so each unknown source file is warned about only once per
		// parser.
		pathLookupCache.put(sourceFileName, uniformPath);
		return uniformPath;
	}

	/** Returns line numbers of tokens belonging to this element, but not to any child elements. */
	private static IntStream getOwnLines(ShallowEntity entity) {
		// Nested methods are excluded, so calling an outer function does not mark the bodies of
		// inner functions covered; they count only through their own counters.
		List<ShallowEntity> containedMethods = ShallowEntityTraversalUtils
				.listMethodsNonRecursive(entity.getChildren());

		// #toSet: avoid counting the same token twice if it belongs to 2 nested methods
		Set<IToken> excludedTokens = containedMethods.stream()
				.flatMap(method -> method.includedTokens().stream()).collect(Collectors.toSet());

		Set<IToken> ownTokens = CollectionUtils.differenceSet(entity.includedTokens(), excludedTokens);
		// Token line numbers are zero-based and coverage lines are one-based, so a token on line 0
		// marks line 1.
		return ownTokens.stream().filter(token -> !isUncoverableToken(token)).mapToInt(token -> token.getLineNumber() + 1)
				.distinct();
	}

	/** Returns whether the given token cannot be covered. */
	private static boolean isUncoverableToken(IToken token) {
		// closing parentheses, braces and semicolons would otherwise make lines look
		// covered while they are not
		return token.getType() == ETokenType.RPAREN || token.getType() == ETokenType.RBRACE
				|| token.getType() == ETokenType.SEMICOLON;
	}

	/**
	 * Class to encapsulate traversal to retrieve the innermost method shallow entity containing the given line
	 * span.
	 */
	private static class CoveredMethodFinder extends
			ShallowEntityTraversalUtils.ShallowEntityVisitorBase {

		/**
		 * Covered entity, replaced at "deeper" startLine/endLine.
		 */
		private ShallowEntity coveredEntity = null;

		/** Start line of the traversal. */
		private final int startLine;

		/** End line of the traversal. */
		private final int endLine;

		/** @param startLine
		 *            Start line of the traversal.
		 * @param endLine
		 *            End line of the traversal.
		 */
		public CoveredMethodFinder(int startLine, int endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}

		@Override
		public boolean visit(ShallowEntity entity) {
			// Entities not spanning the whole range are not descended into, since none of their
			// children can span it either.
			if (entity.getStartLine() <= startLine &&
					entity.getEndLine() >= endLine) {

				// Non-method containers such as types are still descended into but never recorded;
				// a later, deeper matching method overwrites an outer one, leaving the innermost.
				if (entity.getType() == EShallowEntityType.METHOD) {
					this.coveredEntity = entity;
				}
				return true;
			}
			return false;
		}

		/** Returns the innermost covered method in the given list of shallow entities, or null if there is none. */
		public ShallowEntity apply(List<ShallowEntity> entities) {
			ShallowEntity.traverse(entities, this);
			return this.coveredEntity;
		}
	}
}
