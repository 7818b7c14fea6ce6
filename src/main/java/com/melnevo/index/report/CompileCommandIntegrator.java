package com.melnevo.index.report;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Parses the added or changed compile command reports (compilation databases) of the
 * {@link CompileCommandReportContentIndex} and stores the commands of their files in the {@link CompileCommandIndex},
 * from which the content index synchronizer preprocesses the files. As for uploaded compilation databases, the
 * commands of files whose report was removed stay, since the preprocessed content was derived from them; a report that
 * fails to parse is logged and skipped.
 */
public class CompileCommandIntegrator extends AnalysisReportIntegratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandReportContentIndex reportContentIndex;

	@DeltaSource(CompileCommandReportContentIndex.class)
	private KeyDelta reportContentDelta;

	/** Written without delta, as by the upload processing: the integration reads the content its commands change. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private CompileCommandIndex compileCommandIndex;

	@Override
	public void executeReportIntegration() throws StorageException {
		List<String> reportPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		List<ReportContent> reports = reportContentIndex.getReportContents(reportPaths);
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex,
				Collections.emptyList());
		PairList<String, CompilationCommand> commands = new PairList<>();
		for (int i = 0; i < reportPaths.size(); i++) {
			if (reports.get(i) == null) {
				continue;
			}
			IReportParser parser = createAndInitParser(reports.get(i), tokenElementIndexCache, false);
			try {
				parser.parse(reports.get(i), reportPaths.get(i));
			} catch (ReportParserException | RuntimeException e) {
				LOGGER.error("Failed to parse compile command report '{}'. Skipping this report.", reportPaths.get(i),
						e);
				continue;
			}
			for (ExternalAnalysisImportInfoCompilationCommand info : parser.getInfos()
					.filterByType(ExternalAnalysisImportInfoCompilationCommand.class)) {
				commands.add(info.getUniformPath(), info.getData());
			}
		}
		compileCommandIndex.putCommands(commands);
	}
}
