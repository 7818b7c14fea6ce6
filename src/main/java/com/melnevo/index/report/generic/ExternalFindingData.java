package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Used to import data from external tools as findings into the MelneVo index. */
public class ExternalFindingData {

	// Required:

	@JsonProperty
	private String findingTypeId;

	@JsonProperty
	private String message;

	// Optional:

	@JsonProperty
	private @Nullable ETrafficLightColor assessment = null;

	@JsonProperty
	private @Nullable Integer startOffset = null;

	@JsonProperty
	private @Nullable Integer endOffset = null;

	@JsonProperty
	private @Nullable Integer startLine = null;

	@JsonProperty
	private @Nullable Integer endLine = null;

	@JsonProperty
	private @Nullable String identifier;

	@JsonProperty
	private @Nullable Map<String, Object> findingProperties;

	/** Constructor used by jackson. */
	@SuppressWarnings("unused")
	public ExternalFindingData() {
		// used by jackson
	}

	/**
	 * Creates an {@link ExternalFindingData} instance.
	 */
	public ExternalFindingData(String findingTypeId, String message, @Nullable ETrafficLightColor assessment,
									  @Nullable Integer startLine, @Nullable Integer endLine) {
		this.findingTypeId = findingTypeId;
		this.message = message;
		this.assessment = assessment;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/** Returns the state of this object in a human-readable form (for debugging purposes). */
	@Override
	public String toString() {
		return "ExternalFindingData [findingTypeId=" + findingTypeId + ", message=" + message + ", assessment="
				+ assessment + ", startOffset=" + startOffset + ", endOffset=" + endOffset + ", startLine=" + startLine
				+ ", endLine=" + endLine + "]";
	}

	/** The type of the finding. */
	public String getFindingTypeId() {
		return findingTypeId;
	}

	/** The message (specific for the finding). */
	public String getMessage() {
		return message;
	}

	/** The assessment of the finding. If not set, this is assumed to be {@link ETrafficLightColor#YELLOW}. */
	public ETrafficLightColor getAssessment() {
		// A missing assessment is reported as YELLOW, but the raw null value is still what equals,
		// hashCode and toString use.
		if (assessment == null) {
			return ETrafficLightColor.YELLOW;
		}
		return assessment;
	}

	/** The start offset of the finding. */
	public Integer getStartOffset() {
		// The offset and line getters can return null; callers that unbox them must check for null
		// first.
		return startOffset;
	}

	/** The end offset of the finding. */
	public Integer getEndOffset() {
		return endOffset;
	}

	/** The start line number of the finding. */
	public Integer getStartLine() {
		return startLine;
	}

	/** The end line number of the finding. */
	public Integer getEndLine() {
		return endLine;
	}

	/** The matching identifier. */
	public String getIdentifier() {
		// May return null when the JSON gives no identifier.
		return identifier;
	}


	/** Validates the uploaded data and throws an exception if the information is not valid */
	public void validate() throws ReportParserException {
		// StringUtils.isEmpty covers both null and the empty string for the required fields.
		if (StringUtils.isEmpty(findingTypeId)) {
			throw new ReportParserException("The finding's attribute findingTypeId may not be empty/null! ("
					+ this.toString() + ")");
		}
		if (StringUtils.isEmpty(message)) {
			throw new ReportParserException("The finding's message may not be empty! (" + this.toString() + ")");
		}
		// The offsets must be given together or not at all; lines are not checked here, so a
		// single start or end line passes.
		if (((startOffset == null) && (endOffset != null)) || ((startOffset != null) && (endOffset == null))) {
			throw new ReportParserException(
					"When using finding offsets, both need to be non-null! (" + this.toString() + ")");
		}
	}

	/** A map of custom properties holding additional metadata. Will never be null. */
	public Map<String, Object> getProperties() {
		// An absent properties map is returned as an empty immutable map, so callers never need a
		// null check.
		if (findingProperties == null) {
			return Collections.emptyMap();
		}
		return findingProperties;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalFindingData that = (ExternalFindingData) o;
		// findingTypeId and message are compared without null guards, so equals throws on
		// instances that are missing either field.
		return findingTypeId.equals(that.findingTypeId) && message.equals(that.message) && assessment == that.assessment
				&& Objects.equals(startOffset, that.startOffset) && Objects.equals(endOffset, that.endOffset)
				&& Objects.equals(startLine, that.startLine) && Objects.equals(endLine, that.endLine) && Objects.equals(
				identifier, that.identifier) && Objects.equals(findingProperties, that.findingProperties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(findingTypeId, message, assessment, startOffset, endOffset, startLine, endLine, identifier, findingProperties);
	}
}
