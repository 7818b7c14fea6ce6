/*
 * Builds a CSV export of audit data for a path at the default branch head, ready to open in a
 * spreadsheet. The GET handler stores a project data accessor and the default embedded analysis
 * profile in instance fields, then getProfileAndMetricsCSV creates a fresh row list and fills it
 * in three passes: fixed general metrics, options of selected groups in the profile, and metrics
 * computed on request. The rows are then sorted and written with Super CSV. Every row helper
 * writes into the shared rows field and reads projectDataAccessor, so they only work after both
 * fields are set in that order.
 */
package com.melnevo.service.audit;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.audit.csv.AuditOptionAndMetricDataRow;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.core.QualityModel;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

/** Provides audit data, that can, for example, be put into an excel sheet. */
@Path("api/projects/{project}/audit/data-export")
public class AuditDataExportService extends ApiBase {

	/**
	 * Used as the indicator and the group of the general metric rows; GENERAL_GROUP also serves as
	 * the group of the "Custom exceptions" row.
	 */
	private static final String GENERAL_INDICATOR = "General";
	private static final String GENERAL_GROUP = "General";

	/** Indicator added for all exception handling options. */
	private static final String EXCEPTION_HANDLING_QUALITY_INDICATOR = "Exception Handling";

	/** Group name for exceptions being caught. */
	private static final String EXCEPTION_CATCH_GROUP_NAME = "Catch";

	/** Group name for exceptions being thrown. */
	private static final String EXCEPTION_THROW_GROUP_NAME = "Throw";
	/**
	 * Written by ConvertNullTo in place of a missing option value or metric value.
	 */
	private static final String NO_VALUE = "<no value>";
	/**
	 * HEADER, FIELDS and processors are matched by position, so a column added to one must be
	 * added to all three at the same index.
	 */
	private static final String[] HEADER = { "Quality Indicator", "Analysis Group", "Option Name", "Option Value",
			"Metric Value" };
	/**
	 * Bean property names that CsvBeanWriter reads from each AuditOptionAndMetricDataRow.
	 */
	private static final String[] FIELDS = { "qualityIndicator", "analysisGroup", "optionName", "optionValue",
			"metricValue" };
	/**
	 * Only analysis groups whose names are in this set produce indexed rows; it is filled once in
	 * the static block below.
	 */
	private static final Set<String> GROUP_NAMES = new HashSet<>();

	static {
		GROUP_NAMES.add(QualityModel.EGroup.COMMENT_COMPLETENESS.getName());
		GROUP_NAMES.add(QualityModel.EGroup.CODE_CLONES.getName());
		GROUP_NAMES.add(QualityModel.EGroup.FILE_SIZE.getName());
		GROUP_NAMES.add(QualityModel.EGroup.METHOD_LENGTH.getName());
		GROUP_NAMES.add(QualityModel.EGroup.NESTING_DEPTH.getName());
	}

	/**
	 * The first three columns may not be null, because NotNull makes the write fail. The option
	 * and metric columns accept null and become NO_VALUE, which lets metric-only rows pass a null
	 * option value.
	 */
	private final CellProcessor[] processors = new CellProcessor[] { new NotNull(), new NotNull(), new NotNull(),
			new ConvertNullTo(NO_VALUE), new ConvertNullTo(NO_VALUE) };

	/**
	 * Set by downloadAuditData and read by every row helper.
	 */
	private ProjectDataAccessor projectDataAccessor;
	private AnalysisProfile analysisProfile;
	/**
	 * Recreated by getProfileAndMetricsCSV, so rows from an earlier call are not carried over.
	 */
	private ArrayList<AuditOptionAndMetricDataRow> rows;

	/** Downloads the audit data as a CSV file. */
	@Operation(summary = "Get audit data", description = "Download audit result data for export. "
			+ "Result data is represented with a CSV file.")
	@Path("{uniformPath: .*}")
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Produces("text/csv")
	public Response downloadAuditData(
			@Parameter(description = "The uniform path") @PathParam("uniformPath") UniformPath uniformPath)
			throws StorageException, IOException {
		// The accessor is scoped to the requested uniform path and reads the default branch head.
		// It must be set before getProfileAndMetricsCSV runs.
		projectDataAccessor = new ProjectDataAccessor(getProjectStorageSystem(), readDefaultBranchHead(), uniformPath);
		analysisProfile = AnalysisProfileUtils.getDefaultEmbeddedAnalysisProfile(getProjectStorageSystem());

		Object entity = getProfileAndMetricsCSV();
		// The download name is the project's primary public id plus a suffix; an id "foo" gives
		// "foo-audit-data.csv".
		String fileName = serviceInfo.getPrimaryPublicId() + "-audit-data.csv";
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE, fileName);
	}

	/** Assembles the CSV. */
	private String getProfileAndMetricsCSV() throws StorageException, IOException {
		rows = new ArrayList<>();

		addGeneralProjectMetrics();
		addIndexedMetrics();
		addAdditionalMetrics();

		// Output order comes from the natural ordering of AuditOptionAndMetricDataRow, not from
		// the order in which the three passes add rows.
		Collections.sort(rows);

		return createCSV();
	}

	/** Adds a row with values for both the option value and metric value. */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName,
			String optionValue, Object metricValue) {
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, optionValue, metricValue));
	}

	/** Adds a row with values for the metric value. */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, Object metricValue) {
		// The null option value is written as NO_VALUE.
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, null, metricValue));
	}

	/** Adds a row, for a metric in the {@code general} metric-schema. */
	private void addRowForGeneralMetric(String optionName) throws AssertionError {
		Object metricValue = projectDataAccessor.getMetricValue(optionName);

		if (metricValue instanceof Number) {
			// intValue truncates fractional values; a value of 12.7 would be exported as 12.
			addRowFor(GENERAL_INDICATOR, GENERAL_GROUP, optionName, ((Number) metricValue).intValue());
		} else {
			// A value that is not a Number stops the export through the assertion instead of
			// writing a row.
			CCSMAssert.fail("General metric value has type " + metricValue.getClass() + " instead of the expected " +
					"type Number.");
		}
	}

	/** Adds a new row for a comment metric. */
	private void addRowForCommentMetric(String optionName, Object metricValue) {
		addRowFor(QualityModel.ECategory.DOCUMENTATION.getName(), QualityModel.EGroup.COMMENT_COMPLETENESS.getName(),
				optionName, metricValue);
	}

	/** Adds a new row for a exception metric. */
	private void addRowForExceptionMetric(String analysisGroup, String optionName, Object metricValue) {
		addRowFor(EXCEPTION_HANDLING_QUALITY_INDICATOR, analysisGroup, optionName, metricValue);
	}

	/** Adds a new row for a clone metric. */
	private void addRowForCloningMetric(String optionName, Object metricValue) {
		addRowFor(QualityModel.ECategory.REDUNDANCY.getName(), QualityModel.EGroup.CODE_CLONES.getName(), optionName,
				metricValue);
	}

	/** Adds the general metric rows. */
	private void addGeneralProjectMetrics() throws AssertionError {
		// These names must match options in the general metric schema, because each one is looked
		// up through getMetricValue.
		addRowForGeneralMetric("Files");
		addRowForGeneralMetric("Lines of Code");
		addRowForGeneralMetric("Source Lines of Code");
	}

	/** Adds indexed metrics. */
	private void addIndexedMetrics() throws AssertionError {
		// One pass per quality indicator of the default embedded profile; the group filter is
		// applied inside.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			addRowsForQualityIndicator(qualityIndicator);
		}
	}

	/** Adds rows for additional metrics that have to be calculated during the run of this service instead of extracted
	 * from the index. */
	private void addAdditionalMetrics() throws StorageException, AssertionError {
		// The call order here does not affect the output, because getProfileAndMetricsCSV sorts
		// all rows afterwards.
		addAdditionalCloningMetrics();
		addAdditionalExceptionMetrics();
		addAdditionalCommentMetrics();
	}

	private void addAdditionalCommentMetrics() throws StorageException, AssertionError {
		// Each value comes from the accessor at call time; a null result is exported as NO_VALUE.
		addRowForCommentMetric("Task age median by months", projectDataAccessor.getTaskAgeMedianByMonths());
		addRowForCommentMetric("Mean task age by months", projectDataAccessor.getMeanTaskAgeByMonths());
		addRowForCommentMetric("Copyright Completeness", projectDataAccessor.getNumberOfCopyrightCompletenessFindings());
	}

	private void addAdditionalExceptionMetrics() throws StorageException, AssertionError {
		// The general exception row uses GENERAL_GROUP under the exception handling indicator; the
		// other rows use the catch or throw group.
		addRowForExceptionMetric(GENERAL_GROUP, "Custom exceptions",
				projectDataAccessor.getNumberOfCustomExceptions());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with high level catch",
				projectDataAccessor.getNumberOfFilesWithHighLevelCatch());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with Null Pointer Exception catch",
				projectDataAccessor.getNumberOfFilesWithNullPointerExceptionCatch());
		addRowForExceptionMetric(EXCEPTION_THROW_GROUP_NAME, "Files with high level throws",
				projectDataAccessor.getNumberOfFilesWithHighLevelThrows());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Empty Catch Blocks",
				projectDataAccessor.getNumberOfEmptyCatchBlocks());
	}

	private void addAdditionalCloningMetrics() throws StorageException {
		addRowForCloningMetric("Longest Clone", projectDataAccessor.getLongestCloneMetric());
		addRowForCloningMetric("Most Clone Instances", projectDataAccessor.getMostFrequentCloneMetric());
		addRowForCloningMetric("Clones", projectDataAccessor.getNumberOfClones());
		addRowForCloningMetric("Most frequent clone", projectDataAccessor.getMostFrequentCloneMetric());
	}

	/** Adds rows for every group under this qualityIndicator. */
	private void addRowsForQualityIndicator(QualityIndicator qualityIndicator) throws AssertionError {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			/* we filter out groups that should not be reported */
			if (GROUP_NAMES.contains(analysisGroup.getName())) {
				addRowsForAnalysisGroup(qualityIndicator, analysisGroup);
			}
		}
	}

	/** Adds rows for every option in analysis group, that is present in index. If there is no metric value, "<no value>"
	 * is used. */
	private void addRowsForAnalysisGroup(QualityIndicator qualityIndicator, AnalysisGroup analysisGroup)
			throws AssertionError {
		for (String optionName : analysisGroup.getOptionNames()) {
			// With a value in the metric schema, the row pairs the configured option value with
			// the measured metric.
			if (projectDataAccessor.metricSchemaHasValue(optionName)) {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), projectDataAccessor.getMetricValue(optionName));
			} else {
				// The option still gets a row when the schema has no value; the null metric
				// becomes NO_VALUE in the CSV.
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName, analysisGroup.getOptionValue(
						optionName), null);
			}
		}
	}

	/** Assemble CSV file. */
	private String createCSV() throws IOException {
		StringWriter stringWriter = new StringWriter();
		// EXCEL_PREFERENCE writes comma-separated, double-quoted fields with CRLF line ends.
		// Try-with-resources closes the writer, which flushes everything into stringWriter.
		try (ICsvBeanWriter beanWriter = new CsvBeanWriter(stringWriter, CsvPreference.EXCEL_PREFERENCE)) {
			beanWriter.writeHeader(HEADER);

			for (AuditOptionAndMetricDataRow line : rows) {
				// Each row passes through processors in column order, so a null in the first three
				// fields makes the write fail.
				beanWriter.write(line, FIELDS, processors);
			}
		}
		// Read only after the bean writer is closed, so the buffer holds the complete CSV.
		return stringWriter.toString();
	}

}
