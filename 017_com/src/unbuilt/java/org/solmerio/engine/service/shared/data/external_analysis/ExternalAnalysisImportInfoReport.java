package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.jpountz.xxhash.StreamingXXHash64;

import com.melnevo.index.report.EReportFormat;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** An import info that directly contains a report. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<String> {

	/** version number for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * Path prefix to allow us to differentiate raw reports from actual uniform paths. The goal here is that this prefix
	 * is not a valid Melnevo path if it were actually to appear.
	 */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	/**
	 * These names are the JSON keys of serialized infos; changing them breaks reading stored data.
	 */
	private static final String PATH_PREFIX_PROPERTY = "pathPrefix";
	private static final String REPORT_FORMAT_PROPERTY = "reportFormat";

	private static final String REPORT_CONTENT_PROPERTY = "reportContent";

	/** The report contents for a single report. */
	@JsonProperty(REPORT_CONTENT_PROPERTY)
	private final String reportContent;

	/** The path prefix */
	@JsonProperty(PATH_PREFIX_PROPERTY)
	private final String pathPrefix;

	/** The report format */
	@JsonProperty(REPORT_FORMAT_PROPERTY)
	private final String reportFormat;

	/** Constructor */
	@JsonCreator
	protected ExternalAnalysisImportInfoReport(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(PATH_PREFIX_PROPERTY) String pathPrefix,
			@JsonProperty(REPORT_FORMAT_PROPERTY) String reportFormat,
			@JsonProperty(REPORT_CONTENT_PROPERTY) String reportContent) {
		super(uniformPath);
		this.reportFormat = reportFormat;
		// A null prefix is stored as the empty string, so getPathPrefix never returns null, unlike
		// the format and content.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		this.reportContent = reportContent;
	}

	@Override
	public String getData() {
		return reportContent;
	}

	/** Returns the path prefix */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Returns the report format */
	public String getReportFormat() {
		return reportFormat;
	}

	@Override
	public ExternalAnalysisResult<String> createAnalysisResult() {
		// Infos of this type carry unparsed content and must be turned into regular reports before
		// any analysis result exists.
		throw new UnsupportedOperationException(
				"This method should never be called. Raw reports need to be parsed into regular reports instead.");
	}

	/** Is the path a raw report path, in which case it contains multiple reports? */
	public static boolean isRawReportPath(String uniformPath) {
		// Throws on a null path. Builder paths always start with this prefix, followed by the hash
		// in hex.
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

	@Override
	public String toString() {
		// Prints the full report content, which may be large.
		return "ExternalAnalysisImportInfoReport{reportContent=" + reportContent + ", pathPrefix='" + pathPrefix
				+ ", reportFormat='" + reportFormat + "}";
	}

	/**
	 * This builder is used to merge multiple report contents with the same path prefix and report format into a single
	 * import info. As we don't know up-front whether multiple reports with different contents will be added to the same
	 * import info, we need to let the ExternalAnalysisImportInfoReport know about the other contents by creating a
	 * shared uniformPath. This is done using this builder. The uniformPath is a hash of all report contents. Thus
	 * information is only stored per import info and not for every single report.
	 * <p>
	 * Having a per-file instead of per-build report import info is necessary because if some files in the build fail to
	 * parse, the others should still be stored in the index. This is not possible for ExcternalAnalysisImportInfos that
	 * refer to all reports of a build; instead, every single report in such an ExternalAnalysisImportInfo would need to
	 * be skipped and then stored in a distributed store non-transactionally.
	 */
	public static class Builder {

		/** Hash for us to know when a new import info is required. */
		private final StreamingXXHash64 hash = XXHashUtils.streamingHash64();

		/** The path prefix */
		private final String pathPrefix;

		/** The report format */
		private final EReportFormat reportFormat;

		/** When no filename is found, this default download name will be used instead. */
		private static final String DEFAULT_REPORT_DOWNLOAD_NAME = "report.txt";

		/** List of all reports (filename and content) that are part of this import info */
		private final PairList<String, String> reports = new PairList<>();

		/** Constructor. */
		public Builder(String pathPrefix, EReportFormat reportFormat) {
			this.pathPrefix = pathPrefix;
			this.reportFormat = reportFormat;
		}

		/** Adds a report to the set with the given filename and content. */
		@SuppressWarnings("UnusedReturnValue")
		public Builder addReport(String filename, String report) {
			// Duplicates are kept: the same filename or content added twice produces two infos.
			reports.add(filename, report);

			// update the hash value in chunks to save memory and time when updating
			int chunkSize = 1000;
			// Each substring is at most 1000 characters; a 2500-character report is hashed as
			// 1000, 1000 and 500. An empty report adds nothing to the hash.
			for (int i = 0; i < report.length(); i += chunkSize) {
				XXHashUtils.updateHash(hash, report.substring(i, Math.min(report.length(), i + chunkSize)));
			}
			return this;
		}

		/** Returns an ExternalAnalysisImportInfos object containing a single info for this builder. */
		public ExternalAnalysisImportInfos build() {
			// Every info built here shares this one path, derived from the hash over all added
			// report contents in order, so the same reports added in the same order yield the same
			// path.
			String uniformPath = RAW_REPORTS_PATH_PREFIX + Long.toHexString(hash.getValue());
			ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();

			for (Pair<String, String> fileAndReport : reports) {
				ExternalAnalysisImportInfoReport reportInfo = new ExternalAnalysisImportInfoReport(uniformPath,
						pathPrefix, reportFormat.name(), fileAndReport.getSecond());
				String filename = fileAndReport.getFirst();
				// A null or empty filename falls back to the default download name, so several
				// unnamed reports all get the same report path.
				if (StringUtils.isEmpty(filename)) {
					filename = DEFAULT_REPORT_DOWNLOAD_NAME;
				}
				reportInfo.setReportUniformPath(filename);
				importInfos.addInfo(reportInfo);
			}

			return importInfos;
		}
	}
}
