package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;

/**
 * Parses a report of an external tool (findings, coverage, test results, ...) into {@link ExternalAnalysisImportInfos}.
 * A parser is {@link #init initialized} once with the indexes of the project and may then parse several reports.
 */
public interface IReportParser {

	/**
	 * Initializes the parser with the project's indexes. All but the token element index cache and the executor may
	 * be {@code null} if the caller does not have them; the parser then does without (e.g. paths are not looked up).
	 *
	 * @param disableImplausibleLinesCheck whether findings on lines beyond the end of their file are kept
	 * @param repositoryId                 the repository the reports belong to, recorded in the import infos
	 */
	void init(@Nullable BasicTokenElementIndex basicTokenElementIndex, TokenElementIndexCache tokenElementIndexCache,
			@Nullable TokenElementLineInfoIndex tokenElementLineInfoIndex, @Nullable BinaryElementIndex binaryElementIndex,
			@Nullable IMatchingPathsLookup matchingPathsLookup, @Nullable TypeIndex typeIndex,
			@Nullable ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
			@Nullable SimulinkModelInfoIndex simulinkModelInfoIndex, @Nullable MetaIndex projectMetaIndex,
			boolean disableImplausibleLinesCheck, ExecuteInParallelBatchesFunction executor,
			@Nullable String repositoryId);

	/** Parses the stored report of the given path. */
	default void parse(ReportContent reportContent, String reportPath) throws ReportParserException {
		parseStringReport(reportContent.content, reportPath);
	}

	/** Parses the report, which may have been read from the given path. */
	void parseStringReport(String report, @Nullable String reportPath) throws ReportParserException;

	/** Returns the import infos of the last parsed report. */
	ExternalAnalysisImportInfos getInfos();

	/**
	 * Checks that the analyses and tools whose results the reports of this parser contain are enabled in the given
	 * analysis profiles of the project.
	 *
	 * @throws SolmeRioException if they are not
	 */
	void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException;

	/** Returns the rules of the external tool found in the last parsed report (empty if the format has none). */
	default Collection<IExternalToolRule> getRules() {
		return List.of();
	}

	/** Returns the tool whose rules {@link #getRules()} returns, or {@code null} if there is none. */
	default @Nullable EAnalysisTool getAnalysisTool() {
		return null;
	}
}
