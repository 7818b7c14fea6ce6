/*
 * Maps each report format to a parser through one switch expression in createParser, creating a
 * new parser on every call. Callers therefore never share parser state between reports. The class
 * keeps no state of its own and cannot be instantiated. The two CSV formats get no parser: asking
 * for one throws instead.
 */
package com.melnevo.index.report;

import com.melnevo.index.report.coverage.JaCoCoReportParserInvoker;
import com.melnevo.index.report.coverage.MelnevoCompactCoverageReportParserInvoker;
import com.melnevo.index.report.coverage.XrBaboonReportParser;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportParser;
import com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReportParser;
import com.melnevo.index.report.cppcheck.CppcheckReportParser;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
import com.melnevo.index.report.parser.CompilationDatabaseReportParser;
import com.melnevo.index.report.parser.FxCopReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.JQAssistantReportParser;
import com.melnevo.index.report.parser.PCLintReportParser;
import com.melnevo.index.report.parser.PreparsedReportParser;
import com.melnevo.index.report.parser.fortify.FortifyReportParser;
import com.melnevo.index.report.parser.sap_code_inspector.CodeInspectorJsonParser;
import com.melnevo.index.report.parser.sonarqube.SonarqubeReportParser;
import com.melnevo.index.report.testexecution.cargo.CargoTestReportParser;
import com.melnevo.index.report.testexecution.xcresult.XCResultJsonReportParser;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the parser for reports of a format. */
public final class ReportParserFactory {

	/**
	 * The private constructor throws, so the class cannot be instantiated even through reflection.
	 * All use goes through the static method.
	 */
	private ReportParserFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a new parser for reports of the format.
	 *
	 * @throws IllegalArgumentException for the formats that are not parsed into analysis results, but read by the
	 *                                  issue and requirements connectors
	 */
	public static IReportParser createParser(EReportFormat format) {
		// The switch expression has no default branch, so it must name every constant of
		// EReportFormat. A new constant without a case here stops compilation instead of failing
		// at run time. A null format makes the switch throw NullPointerException.
		return switch (format) {
		case PREPARSED -> new PreparsedReportParser();
		case JACOCO -> new JaCoCoReportParserInvoker();
		case MELNEVO_COMPACT_COVERAGE -> new MelnevoCompactCoverageReportParserInvoker();
		case TESTWISE_COVERAGE -> new TestwiseCoverageReportParser();
		case XR_BABOON -> new XrBaboonReportParser();
		case BULLSEYE -> new BullseyeReportParser();
		case CPPCHECK -> new CppcheckReportParser();
		case FINDINGS -> new GenericExternalFindingsParser(true);
		case COMPILATION_DATABASE -> new CompilationDatabaseReportParser();
		case FXCOP -> new FxCopReportParser();
		case JQASSISTANT -> new JQAssistantReportParser();
		case PCLINT -> new PCLintReportParser();
		case FORTIFY -> new FortifyReportParser();
		case SAP_CODE_INSPECTOR -> new CodeInspectorJsonParser();
		case SONARQUBE -> new SonarqubeReportParser();
		case CARGO_TEST -> new CargoTestReportParser();
		case XCRESULT -> new XCResultJsonReportParser();
		// These two formats are listed explicitly instead of under a default branch, which keeps
		// the exhaustiveness check. Callers must route them elsewhere before calling this method,
		// or they get the exception with the format's readable name.
		case ISSUE_CSV, REQUIREMENTS_CSV -> throw new IllegalArgumentException(
				"Reports of format " + format.getReadableName() + " are read by connectors, not parsed as analysis results.");
		};
	}
}
