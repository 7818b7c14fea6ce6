package com.melnevo.index.report;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Base class of the analysis steps that parse the reports read from repositories or artifact stores: it holds the
 * indexes the report parsers need and creates initialized parsers.
 */
public abstract class AnalysisReportIntegratorBase extends ChangeProcessorAnalysisStep {

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	protected TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected TokenElementLineInfoIndex tokenElementLineInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BinaryElementIndex binaryElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PathLookupIndex pathLookupIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected TypeIndex typeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	@Override
	public final void execute() throws StorageException, ExecutionException {
		executeReportIntegration();
	}

	/** Parses the changed reports and stores their data. */
	public abstract void executeReportIntegration() throws StorageException, ExecutionException;

	/** Runs the task for each of the items, possibly in parallel. */
	protected <T> void executeEachItemInParallel(List<T> items, ConsumerWithException<T, ?> task)
			throws ExecutionException {
		executeInParallelBatches(items, batch -> {
			for (T item : batch) {
				task.accept(item);
			}
		}, 1);
	}

	/**
	 * Creates a parser for the format of the report, initialized with this step's indexes. The project option that
	 * disables the plausibility check of covered lines applies to both the path mapping and the lines of findings.
	 */
	protected IReportParser createAndInitParser(ReportContent reportContent,
			TokenElementIndexCache tokenElementIndexCache, boolean disablePlausibilityCheckForPathMapping) {
		IReportParser parser = ReportParserFactory.createParser(reportContent.format);
		parser.init(basicTokenElementIndex, tokenElementIndexCache, tokenElementLineInfoIndex, binaryElementIndex,
				pathLookupIndex, typeIndex, externalFindingsGroupDescriptionIndex, null, projectMetaIndex,
				disablePlausibilityCheckForPathMapping, ExecuteInParallelBatchesFunction.createSingleThreadedExecutor(),
				reportContent.connectorId);
		if (parser instanceof ReportParserBase reportParserBase) {
			reportParserBase.setDisablePlausibilityCheckForPathMapping(disablePlausibilityCheckForPathMapping);
		}
		return parser;
	}
}
