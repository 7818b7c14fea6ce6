package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.EFindingsExportFormat;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.PathParam;

/** The parameters of a findings export request: those of the findings list plus the export format. */
public class FindingsExportRequestOptions extends FindingsRequestOptions {

	@PathParam("format")
	@Parameter(description = "The format of the export, e.g. csv.")
	private EFindingsExportFormat exportFormat;

	/** Returns the format of the export. */
	public EFindingsExportFormat getExportFormat() {
		return exportFormat;
	}
}
