package com.melnevo.index.repository;

import com.melnevo.index.report.EReportFormat;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/** Adds support for the report-mapping parameter, which maps path patterns to report formats, to an analysis step. */
public class ReportMappingSupport {

	/** The report mapping parameter. */
	public static final String REPORT_MAPPING_PARAMETER = "report-mapping";

	/** Maps ant patterns, matched against uniform paths, to the format of the reports at these paths. */
	@StepParameter(value = REPORT_MAPPING_PARAMETER, optional = true)
	@VisibleForTesting
	final PairList<String, EReportFormat> reportMapping = new PairList<>();

	/** Compiled version of {@link #reportMapping}, computed on first use. */
	private PairList<Pattern, EReportFormat> compiledReportMapping;

	/** Returns the format of the report at the given path (the first matching mapping wins), if it is a report. */
	public Optional<EReportFormat> determineReportFormat(UniformPath uniformPath) throws SolmeRioException {
		if (compiledReportMapping == null) {
			PairList<Pattern, EReportFormat> compiled = new PairList<>();
			for (int i = 0; i < reportMapping.size(); i++) {
				compiled.add(AntPatternUtils.convertPatternSafe(reportMapping.getFirst(i), false),
						reportMapping.getSecond(i));
			}
			compiledReportMapping = compiled;
		}
		String path = uniformPath.toString();
		for (int i = 0; i < compiledReportMapping.size(); i++) {
			if (compiledReportMapping.getFirst(i).matcher(path).matches()) {
				return Optional.of(compiledReportMapping.getSecond(i));
			}
		}
		return Optional.empty();
	}
}
