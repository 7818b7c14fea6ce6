package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Arrays;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Groups all findings for a single file. To be used for uploading external findings. */
public class ExternalFindingFileData implements IExternalUploadRequestPart {

	@JsonProperty
	private ExternalFindingData[] findings;

	@JsonProperty
	private String path;

	@JsonProperty
	private @Nullable String content;

	/** Constructor to be used with jackson. */
	@SuppressWarnings("unused")
	public ExternalFindingFileData() {
		// used by jackson
	}

	/** Constructor. Instances of this should be serialized and uploaded to Melnevo as a findings report. */
	public ExternalFindingFileData(ExternalFindingData[] findings, String path) {
		this.findings = findings;
		this.path = path;
	}

	/** Validates the data of this object. Throws a {@link ReportParserException} if the data is not valid. */
	public void validate() throws ReportParserException {
		// The path check runs before any finding is validated, so an empty path is reported first.
		if (StringUtils.isEmpty(getPath())) {
			throw new ReportParserException("The finding path may not be empty/null!");
		}

		for (ExternalFindingData finding : getFindings()) {
			if (finding != null) {
				finding.validate();
			}
		}
	}

	/** The findings in the file. */
	public ExternalFindingData[] getFindings() {
		// An absent findings array is treated as empty, so validate passes a file that has no
		// findings.
		if (findings == null) {
			return new ExternalFindingData[0];
		}
		return findings;
	}

	/** The path of the file the findings are located in */
	public String getPath() {
		return path;
	}

	/** Optionally, contains the file's content. */
	public String getContent() {
		return content;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalFindingFileData that = (ExternalFindingFileData) o;
		// Arrays.equals compares the findings one by one through ExternalFindingData.equals; path
		// has no null guard.
		return Arrays.equals(findings, that.findings) && path.equals(that.path) && Objects.equals(content,
				that.content);
	}

	@Override
	public int hashCode() {
		// The array hash is mixed in separately, because Objects.hash would hash the array by
		// identity rather than by its contents.
		int result = Objects.hash(path, content);
		result = 31 * result + Arrays.hashCode(findings);
		return result;
	}
}
