/*
 * Holds the import infos decoded from a JSON pre-parsed report and hands them back wrapped in
 * ExternalAnalysisImportInfos. Parsing replaces the list, resetState empties it, and conversion
 * returns whatever list is current.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.preparsed.PreparsedReportCodec;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Parses the <b>pre-parsed</b> report format for external-analysis tool findings.
 * <p>
 * The JSON report is converted into {@link ExternalAnalysisImportInfo}s by {@link PreparsedReportCodec}.
 */
public class PreparsedReportParser extends ReportParserBase {

	/**
	 * Starts empty, so converting before any parse returns no infos.
	 */
	private List<ExternalAnalysisImportInfo<?>> importInfos = Collections.emptyList();

	@Override
	protected void resetState() {
		super.resetState();
		// Clearing the list here keeps one report's infos from being returned for the next report.
		importInfos = Collections.emptyList();
	}

	@Override
	protected void parseStringReportInternal(@Language("JSON") String report, @Nullable String reportPath)
			throws ReportParserException {
		try {
			importInfos = deserialize(report);
		} catch (JsonSerializationException e) {
			throw new ReportParserException(e);
		}
	}

	/** Returns the import infos of the given pre-parsed report. */
	public static List<ExternalAnalysisImportInfo<?>> deserialize(@Language("JSON") String report)
			throws JsonSerializationException {
		// Static, so callers can decode a report without a parser instance.
		return PreparsedReportCodec.toImportInfos(report);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		return new ExternalAnalysisImportInfos(importInfos);
	}
}
