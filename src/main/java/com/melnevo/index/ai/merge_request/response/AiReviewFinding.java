package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * A single review comment anchored to a line range in a file.
 *
 * @param id
 * 		Content-derived identifier of the finding.
 * @param description
 * 		The review comment text in Markdown format.
 * @param filePath
 * 		The file path the comment refers to (relative to repository root).
 * @param startLine
 * 		The first line of the referenced source range (1-based, inclusive).
 * @param endLine
 * 		The last line of the referenced source range (1-based, inclusive).
 * @param severity
 * 		Severity of the finding.
 * @param agentNames
 * 		The names of the review agents that produced this finding, making contradictory findings
 * 		attributable.
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiReviewFinding(@JsonProperty String id, @JsonProperty String description, @JsonProperty String filePath, @JsonProperty int startLine,
							  @JsonProperty int endLine, @JsonProperty EAiReviewFindingSeverity severity,
							  @JsonProperty List<String> agentNames) implements Serializable {
	/**
	 * Serialized into the index and its backups, so a change to the record's fields needs care to
	 * stay readable.
	 */
	private static final long serialVersionUID = 1L;
}
