/*
 * Lists the cell kinds. Each constant name matches a JSON subtype name on ICellValue,
 * IPortfolioCellSource and IPortfolioOverviewColumn, so a new kind needs entries there too.
 */
package com.melnevo.index.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enumerates the kinds of portfolio cell sources.
 */
@ExportToTypeScript
@IndexValueClass
public enum EPortfolioCellType {
	CODE_METRIC, PROJECT, ENTRY_NAME, ORGANIZATION_PATH, ANALYSIS_PROFILE, THRESHOLD_PROFILE, PROJECT_PROPERTY,
	MANUAL_ASSESSMENT, QUALITY_GOAL, TASK_SUMMARY, TEST_GAP, CODE_QUALITY_TREND
}
