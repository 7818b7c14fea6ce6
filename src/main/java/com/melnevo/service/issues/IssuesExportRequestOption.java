package com.melnevo.service.issues;

import com.melnevo.index.testgap.TgaSummary;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The parameters of an issue export: the issue query with its TGA filter, sorting and TGA parameters, and the format.
 */
public class IssuesExportRequestOption {

	/** The issue query. */
	@Parameter(description = "Issue query", required = true, allowEmptyValue = true)
	@QueryParam("query")
	private String query;

	/** The TGA filter. */
	@Parameter(description = "TGA filter")
	@QueryParam("tga-filter")
	private @Nullable EIssueTgaFilterOption tgaFilter;

	/** The export format ("csv" or "json"). */
	@Parameter(description = "The export format: csv or json")
	@PathParam("format")
	private String format;

	@BeanParam
	private SortAndPaginationOptions parameters;

	@BeanParam
	private IssueTgaParameters tgaParameters;

	@BeanParam
	private TgaCoverageSourceQueryParameters coverageSourceQueryParameters;

	@BeanParam
	private TgaRequestAssessmentQueryOption assessmentOptions;

	/** Returns the issue query. */
	public String getIssueQuery() {
		return query;
	}

	/** Returns the TGA filter. */
	public @Nullable EIssueTgaFilterOption getTgaFilter() {
		return tgaFilter;
	}

	/** Returns the sorting and pagination options. */
	public SortAndPaginationOptions getParameters() {
		return parameters;
	}

	/** Returns the TGA parameters. */
	public IssueTgaParameters getTgaParameters() {
		return tgaParameters;
	}

	/** Returns the coverage source parameters. */
	public TgaCoverageSourceQueryParameters getCoverageSourceQueryParameters() {
		return coverageSourceQueryParameters;
	}

	/** Returns the assessment options. */
	public TgaRequestAssessmentQueryOption getAssessmentOptions() {
		return assessmentOptions;
	}

	/** Returns the requested export format; an unknown format is a bad request. */
	public EIssuesExportFormat getExportFormat() {
		for (EIssuesExportFormat exportFormat : EIssuesExportFormat.values()) {
			if (exportFormat.name().equalsIgnoreCase(format)) {
				return exportFormat;
			}
		}
		throw new BadRequestException("Unknown export format: " + format);
	}

	/**
	 * The formats issues can be exported in.
	 */
	public enum EIssuesExportFormat {

		/** Comma-separated values, one issue a line. */
		CSV {
			@Override
			public Response createIssuesExportDownload(List<MelnevoIssueWithTgaInfo> issues, PublicProjectId projectId)
					throws StorageException {
				return CsvServiceUtils.createCsvResponse(getFileName(projectId), writer -> {
					writer.writeHeader("ID", "Subject", "Status", "Assignee", "Author", "Test Gap Ratio");
					for (MelnevoIssueWithTgaInfo issue : issues) {
						TgaSummary summary = issue.getTgaSummary();
						writer.write(issue.getIdAsString(), CsvServiceUtils.neutralizeSpreadsheetFormula(issue.getSubject()),
								CsvServiceUtils.neutralizeSpreadsheetFormula(issue.getStatus()),
								CsvServiceUtils.neutralizeSpreadsheetFormula(issue.getAssignee()),
								CsvServiceUtils.neutralizeSpreadsheetFormula(issue.getAuthor()),
								summary == null ? "" : String.valueOf(summary.getTestGapRatio()));
					}
				});
			}
		},

		/** JSON, a list of the issues with their TGA information. */
		JSON {
			@Override
			public Response createIssuesExportDownload(List<MelnevoIssueWithTgaInfo> issues, PublicProjectId projectId) {
				return ResponseUtils.getFileDownloadResponse(issues, MediaType.APPLICATION_JSON_TYPE,
						getFileName(projectId) + ".json");
			}
		};

		/** Creates the download of the exported issues of the project. */
		public abstract Response createIssuesExportDownload(List<MelnevoIssueWithTgaInfo> issues,
				PublicProjectId projectId) throws StorageException;

		/** Returns the name (without extension) of the exported file. */
		private static String getFileName(PublicProjectId projectId) {
			return projectId + "-issues";
		}
	}
}
