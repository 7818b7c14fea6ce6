package com.melnevo.service.findings.options;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.findings.calculation.EFindingsExportFormat;

import jakarta.ws.rs.QueryParam;

/** How the legacy findings services shape their response: as export download, wrapped with counts, or plain. */
public class LegacyFindingResponseFormatOptions {

	@QueryParam("export")
	private @Nullable EFindingsExportFormat exportFormat;

	@QueryParam("wrap-in-count")
	private boolean wrappedInCount;

	/** Returns the export format if the findings are to be downloaded. */
	public @Nullable EFindingsExportFormat getExportFormat() {
		return exportFormat;
	}

	/** Returns whether the findings are returned together with the counts of excluded findings. */
	public boolean isWrappedInCount() {
		return wrappedInCount;
	}
}
