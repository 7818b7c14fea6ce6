package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents information of a diff to be used in a slide
 */
@IndexValueClass(containedInBackup = true)
public class DiffInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * All fields are final and set only by the constructor, which Jackson also uses through
	 * JsonCreator.
	 */
	@JsonProperty
	private final List<DiffDescription> diffs;
	@JsonProperty
	private final WrappedLogEntry diffLogEntryLeft;
	@JsonProperty
	private final WrappedLogEntry diffLogEntryRight;
	@JsonProperty
	private final SelfContainedFinding.FindingContent diffContentLeft;

	@JsonProperty
	private final SelfContainedFinding.FindingContent diffContentRight;

	/**
	 * Creates an object of the DiffInfo.
	 *
	 * @param diffContentLeft   Left content of the diff.
	 * @param diffContentRight  Right content of the diff.
	 * @param diffs             Diffs between the contents.
	 * @param diffLogEntryLeft  Log entry of the left content.
	 * @param diffLogEntryRight Log entry of the right content.
	 */
	@JsonCreator
	public DiffInfo(
			@JsonProperty SelfContainedFinding.FindingContent diffContentLeft,
			@JsonProperty SelfContainedFinding.FindingContent diffContentRight,
			@JsonProperty List<DiffDescription> diffs,
			@JsonProperty WrappedLogEntry diffLogEntryLeft,
			@JsonProperty WrappedLogEntry diffLogEntryRight
	) {
		this.diffContentLeft = diffContentLeft;
		this.diffContentRight = diffContentRight;
		this.diffs = diffs;
		this.diffLogEntryLeft = diffLogEntryLeft;
		this.diffLogEntryRight = diffLogEntryRight;
	}
}
