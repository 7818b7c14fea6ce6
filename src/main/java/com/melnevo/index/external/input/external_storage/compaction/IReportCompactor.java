package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.Collection;

/**
 * Collects reports of external storage data and turns the accepted ones into compacted import info reports.
 */
interface IReportCompactor {

	/**
	 * Accepts the file content of a report in its original exchange {@code format}. Returns {@code true} if the report
	 * was accepted by this compactor, {@code false} otherwise.
	 */
	boolean accept(EReportFormat format, String fileName, String content) throws ReportParserException;

	/**
	 * Accepts an uploaded pre-parsed import info. Returns {@code true} if the import info was accepted by this
	 * compactor, {@code false} otherwise. The default implementation accepts nothing.
	 */
	default boolean accept(ExternalAnalysisImportInfo<?> importInfo) {
		// Compactors that handle only raw report files inherit this and leave pre-parsed infos to
		// other compactors.
		return false;
	}

	/**
	 * Reports compacted from the accepted reports. Empty if nothing was accepted.
	 */
	Collection<ExternalAnalysisImportInfoReport> buildReports() throws IOException;
}
