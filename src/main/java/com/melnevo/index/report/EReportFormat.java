package com.melnevo.index.report;

import com.melnevo.reportparser.parser.ECoverageFormat;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.enums.EnumUtils;

/** The formats of the analysis reports that can be uploaded or read from artifact stores. */
public enum EReportFormat {

	/** Already parsed external analysis data, as written by Melnevo itself. */
	PREPARSED("Pre-parsed data", false),

	/** JaCoCo XML coverage. */
	JACOCO("JaCoCo coverage"),

	/** Melnevo's compact coverage format. */
	MELNEVO_COMPACT_COVERAGE("Melnevo compact coverage"),

	/** Testwise coverage. */
	TESTWISE_COVERAGE("Testwise coverage"),

	/** XR.Baboon coverage. */
	XR_BABOON("XR.Baboon coverage"),

	/** Bullseye coverage. */
	BULLSEYE("Bullseye coverage"),

	/** Cppcheck findings. */
	CPPCHECK("Cppcheck"),

	/** Findings in the generic findings format. */
	FINDINGS("Generic findings"),

	/** A compilation database (compile_commands.json). */
	COMPILATION_DATABASE("Compilation database"),

	/** FxCop findings. */
	FXCOP("FxCop"),

	/** jQAssistant findings. */
	JQASSISTANT("jQAssistant"),

	/** PC-lint findings. */
	PCLINT("PC-lint"),

	/** Fortify findings. */
	FORTIFY("Fortify"),

	/** SAP Code Inspector findings. */
	SAP_CODE_INSPECTOR("SAP Code Inspector"),

	/** SonarQube findings. */
	SONARQUBE("SonarQube"),

	/** Cargo test results. */
	CARGO_TEST("Cargo test results"),

	/** Xcode test results (xcresult JSON). */
	XCRESULT("Xcode test results"),

	/** Issues in CSV format. */
	ISSUE_CSV("Issue CSV", false),

	/** Requirements in CSV format. */
	REQUIREMENTS_CSV("Requirements CSV", false);

	/** The name shown to users. */
	private final String readableName;

	/** Whether reports of this format may be uploaded through the report upload service. */
	private final boolean allowedForUpload;

	EReportFormat(String readableName) {
		this(readableName, true);
	}

	EReportFormat(String readableName, boolean allowedForUpload) {
		this.readableName = readableName;
		this.allowedForUpload = allowedForUpload;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether reports of this format may be uploaded through the report upload service. */
	public boolean isAllowedForUpload() {
		return allowedForUpload;
	}

	/**
	 * Returns the coverage format that the coverage report parser reads for reports of this format, or {@code null} if
	 * this is no such coverage format.
	 */
	public @Nullable ECoverageFormat getAssociatedCoverageFormat() {
		return switch (this) {
		case JACOCO -> ECoverageFormat.JACOCO;
		case MELNEVO_COMPACT_COVERAGE -> ECoverageFormat.MELNEVO_COMPACT_COVERAGE;
		default -> null;
		};
	}

	/** Returns the format of the given name (ignoring case), if it is known. */
	public static Optional<EReportFormat> tryParse(String name) {
		return Optional.ofNullable(EnumUtils.valueOfIgnoreCase(EReportFormat.class, name));
	}
}
