package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Base class of the report parsers: holds the project's indexes, resolves the paths of the reports to the project's
 * uniform paths and turns the parse result into import infos. Subclasses parse the report in
 * {@link #parseStringReportInternal} and create the import infos in {@link #convertToImportInfos()}.
 */
public abstract class ReportParserBase implements IPathPrefixedReportParser {

	private static final Logger LOGGER = LogManager.getLogger();


	protected @Nullable BasicTokenElementIndex basicTokenElementIndex;

	protected TokenElementIndexCache tokenElementIndexCache;

	protected @Nullable TokenElementLineInfoIndex tokenElementLineInfoIndex;

	protected @Nullable BinaryElementIndex binaryElementIndex;

	/** Finds the uniform paths of the project that match the paths in a report; {@code null} to take them as is. */
	protected @Nullable IMatchingPathsLookup matchingPathsLookup;

	protected @Nullable TypeIndex typeIndex;

	/** Finds the files of types; {@code null} if there is no type index. */
	protected @Nullable TypeIndexCache typeIndexCache;

	protected @Nullable ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	protected @Nullable SimulinkModelInfoIndex simulinkModelInfoIndex;

	protected @Nullable MetaIndex projectMetaIndex;

	/** Whether findings on lines beyond the end of their file are kept. */
	protected boolean disableImplausibleLinesCheck;

	/** Whether the plausibility check of path lookups is disabled. */
	protected boolean disablePlausibilityCheckForPathMapping;

	protected ExecuteInParallelBatchesFunction executor;

	/** The repository the reports belong to, if known; a parser may drop it if its paths do not contain it. */
	protected @Nullable String repository;

	/** The repository recorded in the import infos, if known. */
	private @Nullable String repositoryId;

	/** The prefix prepended to the paths of the reports. */
	protected String pathPrefix = "";

	/** The import infos of the last parsed report. */
	private ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

	@Override
	public void init(@Nullable BasicTokenElementIndex basicTokenElementIndex,
			TokenElementIndexCache tokenElementIndexCache, @Nullable TokenElementLineInfoIndex tokenElementLineInfoIndex,
			@Nullable BinaryElementIndex binaryElementIndex, @Nullable IMatchingPathsLookup matchingPathsLookup,
			@Nullable TypeIndex typeIndex,
			@Nullable ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
			@Nullable SimulinkModelInfoIndex simulinkModelInfoIndex, @Nullable MetaIndex projectMetaIndex,
			boolean disableImplausibleLinesCheck, ExecuteInParallelBatchesFunction executor,
			@Nullable String repositoryId) {
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.tokenElementIndexCache = tokenElementIndexCache;
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.matchingPathsLookup = matchingPathsLookup;
		this.typeIndex = typeIndex;
		this.typeIndexCache = typeIndex == null ? null : new TypeIndexCache(typeIndex);
		this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.projectMetaIndex = projectMetaIndex;
		this.disableImplausibleLinesCheck = disableImplausibleLinesCheck;
		this.executor = executor;
		this.repository = repositoryId;
		this.repositoryId = repositoryId;
	}

	/** Sets whether the plausibility check of path lookups is disabled. */
	public void setDisablePlausibilityCheckForPathMapping(boolean disablePlausibilityCheckForPathMapping) {
		this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
	}

	@Override
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
	}

	@Override
	public void parseStringReport(String report, @Nullable String reportPath) throws ReportParserException {
		resetState();
		parseStringReportInternal(report, reportPath);
		ExternalAnalysisImportInfos result;
		try {
			result = convertToImportInfos();
		} catch (StorageException e) {
			throw new ReportParserException(e);
		}
		if (result == null) {
			result = new ExternalAnalysisImportInfos();
		}
		for (ExternalAnalysisImportInfo<?> info : result.getInfos()) {
			if (reportPath != null) {
				info.addReportUniformPath(reportPath);
			}
			if (repositoryId != null) {
				info.setRepositoryId(repositoryId);
			}
		}
		infos = result;
	}

	@Override
	public ExternalAnalysisImportInfos getInfos() {
		return infos;
	}

	/** Resets the state of the parser before a report is parsed. Subclasses must call this implementation. */
	protected void resetState() {
		infos = new ExternalAnalysisImportInfos();
	}

	/** Parses the report, which may have been read from the given path. */
	protected abstract void parseStringReportInternal(String report, @Nullable String reportPath)
			throws ReportParserException;

	/** Creates the import infos of the parsed report. */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/** Accepts all reports by default; parsers of the results of specific tools override this. */
	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		if (analysisProfiles.isEmpty()) {
			throw new SolmeRioException("No analysis profile is configured for project " + projectId + ".");
		}
	}

	/**
	 * Checks that the given tool is enabled in at least one of the analysis profiles.
	 *
	 * @throws SolmeRioException if it is not
	 */
	protected static void checkEnabledAnalysisTool(EAnalysisTool tool, List<AnalysisProfile> analysisProfiles,
			PublicProjectId projectId) throws SolmeRioException {
		for (AnalysisProfile profile : analysisProfiles) {
			if (profile.getTools().contains(tool)) {
				return;
			}
		}
		throw new SolmeRioException("Upload failed. The tool " + tool + " is not enabled in the analysis "
				+ "configuration for project: " + projectId + ".");
	}

	/**
	 * Resolves a path of the report (prefixed with the {@link #setPathPrefix(String) path prefix}) to a uniform path
	 * of the project. Returns empty if no such path is known.
	 */
	protected Optional<String> resolvePath(@Nullable String reportPath) throws StorageException {
		return resolvePath(reportPath, null);
	}

	/**
	 * Resolves a path of the report like {@link #resolvePath(String)}, but only accepts project paths that pass the
	 * given plausibility check (if any). Of several plausible candidates, the one closest to the report path (by edit
	 * distance) is taken. Returns empty if no candidate is plausible.
	 */
	protected Optional<String> resolvePath(@Nullable String reportPath,
			@Nullable IPathMatchingPlausibilityCheck plausibilityCheck) throws StorageException {
		if (StringUtils.isEmpty(reportPath)) {
			return Optional.empty();
		}
		String path = UniformPathUtils.normalizeAllSeparators(reportPath);
		if (!pathPrefix.isEmpty()) {
			path = UniformPathUtils.concatenate(pathPrefix, path);
		}
		if (matchingPathsLookup == null) {
			return Optional.of(path);
		}
		if (plausibilityCheck == null) {
			return matchingPathsLookup.lookupBestPath(path);
		}
		Optional<Pair<String, List<String>>> lookupResult = matchingPathsLookup.lookupPath(path);
		if (lookupResult.isEmpty() || lookupResult.get().getSecond() == null) {
			return Optional.empty();
		}
		List<String> candidates = lookupResult.get().getSecond();
		String pathFromReport = path;
		List<String> plausibleCandidates = candidates.stream()
				.filter(candidate -> plausibilityCheck.check(candidate, pathFromReport)).toList();
		if (plausibleCandidates.isEmpty()) {
			LOGGER.debug("None of the {} project paths matching {} passed the plausibility check", candidates.size(),
					path);
			return Optional.empty();
		}
		if (plausibleCandidates.size() == candidates.size()) {
			return matchingPathsLookup.lookupBestPath(path);
		}
		return plausibleCandidates.stream()
				.min(Comparator.comparingInt(candidate -> StringUtils.editDistance(candidate, pathFromReport)));
	}
}
