package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.parser.CompilationDatabaseReportParser;
import com.melnevo.index.report.parser.CompileCommandJson;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Merges the compilation databases of a project's external storage data into a single {@code compile_commands.json}
 * report. If several databases contain a command for the same file and output, the one accepted last wins.
 */
class CompilationDatabaseCompactor implements IReportCompactor {

	/** File name the merged compilation database is stored under. */
	private static final String COMPILATION_DATABASE_FILE_NAME = "compile_commands.json";

	/** The compile commands by directory, file and output. */
	private final Map<List<String>, CompileCommandJson> commandsByFile = new LinkedHashMap<>();

	@Override
	public boolean accept(EReportFormat format, String fileName, String content) throws ReportParserException {
		if (format != EReportFormat.COMPILATION_DATABASE) {
			return false;
		}
		CompileCommandJson[] commands;
		try {
			commands = CompilationDatabaseReportParser.deserializeCompileCommandDatabase(content);
		} catch (Exception e) {
			throw new ReportParserException(e);
		}
		for (CompileCommandJson command : commands) {
			commandsByFile.put(List.of(String.valueOf(command.directory()), String.valueOf(command.file()),
					String.valueOf(command.output())), command);
		}
		return true;
	}

	@Override
	public Collection<ExternalAnalysisImportInfoReport> buildReports() {
		if (commandsByFile.isEmpty()) {
			return List.of();
		}
		return new ExternalAnalysisImportInfoReport.Builder(null, EReportFormat.COMPILATION_DATABASE)
				.addReport(COMPILATION_DATABASE_FILE_NAME, JsonUtils.serializeToJSON(commandsByFile.values()))
				.build().filterByType(ExternalAnalysisImportInfoReport.class);
	}
}
