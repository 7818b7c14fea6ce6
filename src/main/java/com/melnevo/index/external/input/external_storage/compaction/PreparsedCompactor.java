package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the uploaded pre-parsed import infos of a project's external storage data as they are and compacts them
 * into a single pre-parsed report, passing all collected import infos through unmodified.
 */
class PreparsedCompactor implements IReportCompactor {

    /** File name the compacted preparsed report is stored under. */
    private static final String PREPARSED_REPORT_FILE_NAME = "preparsed.json";

    private final List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();

    @Override
    public boolean accept(EReportFormat reportFormat, String reportFileName, String reportContent) {
        // Raw reports are never accepted here; only pre-parsed infos pass through.
        return false;
    }

    @Override
    public boolean accept(ExternalAnalysisImportInfo<?> importInfo) {
        // Every pre-parsed info is accepted, so this compactor catches whatever the other
        // compactors declined, provided it is asked last.
        importInfos.add(importInfo);
        return true;
    }

    @Override
    public Collection<ExternalAnalysisImportInfoReport> buildReports() {
        // Nothing collected means no preparsed.json is written.
        if (importInfos.isEmpty()) {
            return List.of();
        }
        return ExternalAnalysisImportInfoReport.buildPreparsedReport(PREPARSED_REPORT_FILE_NAME, importInfos)
                .filterByType(ExternalAnalysisImportInfoReport.class);
    }
}
