/*
 * Represents a raw report that still has to be parsed: its text, format name and path prefix. The
 * nested Builder collects filename and content pairs and feeds each content into a streaming
 * 64-bit XXHash as it is added. build then makes one import info per pair, all sharing a uniform
 * path made from that hash. It tags each info with its filename as report uniform path and with
 * the repository id. createAnalysisResult throws for these infos, and isRawReportPath recognises
 * their paths by the prefix alone.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.preparsed.PreparsedReportCodec;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.report.EReportFormat;

import java.util.Collection;
import java.util.Objects;

import net.jpountz.xxhash.StreamingXXHash64;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Contains data related to the input format used in
 * {@link ExternalAnalysisImportInfoReport}.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<String> {

	private static final long serialVersionUID = 1;
	/**
	 * Starts every path that Builder.build creates; isRawReportPath tests only for this prefix.
	 */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	@JsonProperty
	private final String reportContent;
	@JsonProperty
	private final String pathPrefix;
	@JsonProperty
	private final String reportFormat;

	@JsonCreator
	private ExternalAnalysisImportInfoReport(@JsonProperty String uniformPath,
			@JsonProperty @Nullable String pathPrefix,
			@JsonProperty String reportFormat,
			@JsonProperty String reportContent) {
		super(uniformPath);
		this.reportFormat = reportFormat;
		// A missing prefix, from JSON or from a builder created with null, is stored as empty, so
		// getPathPrefix does not return null.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		this.reportContent = reportContent;
	}

	@Override
	public String getData() {
		return reportContent;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	public String getReportFormat() {
		return reportFormat;
	}

	@Override
	public ExternalAnalysisResult<String> createAnalysisResult() {
		throw new UnsupportedOperationException(
				"This method should never be called. Raw reports need to be parsed into regular reports instead.");
	}

	public static boolean isRawReportPath(String uniformPath) {
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.REPORT;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof ExternalAnalysisImportInfoReport that && super.equals(that)
				&& Objects.equals(reportContent, that.reportContent) && Objects.equals(pathPrefix, that.pathPrefix)
				&& Objects.equals(reportFormat, that.reportFormat);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), reportContent, pathPrefix, reportFormat);
	}

	@Override
	public String toString() {
		return "ExternalAnalysisImportInfoReport{" + "reportContent=" + reportContent + ", pathPrefix='" + pathPrefix
				+ ", reportFormat='" + reportFormat + "}";
	}

	/**
	 * @return the single report uniform path of this import info.
	 */
	public String getReportUniformPath() {
		// getReportUniformPaths is called again for the size check, the message and the result;
		// the assertion fails unless it holds exactly one entry.
		CCSMAssert.isTrue(getReportUniformPaths().size() == 1,
				"Expected report uniform paths to exactly contain one path, but were %s: %s.".formatted(
						getReportUniformPaths().size(), getReportUniformPaths()));
		return getReportUniformPaths().iterator().next();
	}

	/**
	 * Builds a preparsed report using the given import infos.
	 */
	public static ExternalAnalysisImportInfos buildPreparsedReport(String reportFileName,
			Collection<? extends ExternalAnalysisImportInfo<?>> importInfos) {
		// Uses an empty prefix and the PREPARSED format. The import infos are encoded into a
		// single report text under reportFileName, so the result holds one raw report info.
		ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder("",
				EReportFormat.PREPARSED);
		builder.addReport(reportFileName, PreparsedReportCodec.toReportContent(importInfos));
		return builder.build();
	}

	/**
	 * A builder for creating instances of {@link ExternalAnalysisImportInfoReport}.
	 */
	public static class Builder {

		/**
		 * Accumulates over every addReport call on this builder and is read once per build.
		 */
		private final StreamingXXHash64 hash = XXHashUtils.streamingHash64();

		private final @Nullable String pathPrefix;
		private final EReportFormat reportFormat;
		private static final String DEFAULT_REPORT_DOWNLOAD_NAME = "report.txt";
		private final PairList<String, String> reports = new PairList<>();
		private @Nullable String repositoryId;

		/** Creates a builder for reports of the given format. */
		public Builder(@Nullable String pathPrefix, EReportFormat reportFormat) {
			this.pathPrefix = pathPrefix;
			this.reportFormat = reportFormat;
		}

		/** Add a report with a particular filename for its "report uniform path". */
		public Builder addReport(String filename, String report) {
			reports.add(filename, report);
			// Feeds the hash in slices of at most 1000 characters. For example, a 2500-character
			// report is fed as characters 0–999, 1000–1999 and 2000–2499. An empty report adds
			// nothing to the hash but is still stored in reports.
			int chunkSize = 1000;
			for (int i = 0; i < report.length(); i += chunkSize) {
				XXHashUtils.updateHash(hash, report.substring(i, Math.min(report.length(), i + chunkSize)));
			}
			return this;
		}

		/** Sets the repository id belonging to the report(s). */
		public Builder addRepositoryId(@Nullable String repositoryId) {
			// Only the last value set is kept, and build applies it to every info.
			this.repositoryId = repositoryId;
			return this;
		}

		/** Builds the import infos for all added reports. */
		public ExternalAnalysisImportInfos build() {
			// generate a unique hash representing the content of all the reports
			String uniformPath = RAW_REPORTS_PATH_PREFIX + Long.toHexString(hash.getValue());
			ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
			for (Pair<String, String> fileAndReport : reports) {
				// All infos from one build share this hash-based path, which depends on the
				// contents of all added reports and their order; filenames never enter the hash.
				ExternalAnalysisImportInfoReport reportInfo = new ExternalAnalysisImportInfoReport(uniformPath,
						pathPrefix, reportFormat.name(), fileAndReport.getSecond());
				String filename = fileAndReport.getFirst();
				// A report added with an empty filename gets report.txt as its report uniform path
				// instead.
				if (StringUtils.isEmpty(filename)) {
					filename = DEFAULT_REPORT_DOWNLOAD_NAME;
				}
				reportInfo.addReportUniformPath(filename);
				reportInfo.setRepositoryId(repositoryId);
				importInfos.addInfo(reportInfo);
			}
			return importInfos;
		}
	}
}
