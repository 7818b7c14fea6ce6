package com.melnevo.index.comments;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A review comment to be added to the code review. It contains the finding to
 * display and additional information like a rationale from manual review to be
 * displayed besides the finding.
 */
public interface IReviewComment {

	/**
	 * Denotes that the current comment is not labelled with a (sub)category and thus
	 * should be rendered with a simple header.
	 * 
	 * @see {@link #getCategory()}
	 */
	String NO_CATEGORY = "";

	/**
	 * @return the assessment of the finding.
	 */
	ETrafficLightColor getAssessment();

	/**
	 * @return the category of the finding. This is the name of the subcategory of
	 *         the assessment metric.
	 *         <p>
	 *         If the return value is equal to {@link IReviewComment#NO_CATEGORY},
	 *         then the finding will be shown under the general category heading,
	 *         otherwise the concrete category will be displayed.
	 */
	String getCategory();

	/**
	 * @See {@link #getCategory()}.
	 * 
	 * @return the group of the finding. This is the name of the group of categories
	 *         of the assessment metric.
	 *         <p>
	 *         If the return value is equal to {@link IReviewComment#NO_CATEGORY},
	 *         then the finding will be shown under the general category heading,
	 *         otherwise the concrete category will be displayed.
	 */
	String getGroup();

	/**
	 * @return the location for the comment. The line and offset in the location are
	 *         used for positioning the finding in the source code.
	 */
	ElementLocation getLocation();

	/** @return the locations of the negative counterparts of this review comment. */
	List<ElementLocation> getSecondaryLocations();

	/**
	 * @return the text of the comment. This might be the message of a finding or
	 *         additional text that has been entered manually.
	 */
	String getText();

	/**
	 * @return the markdown escaped text of the comment. This might be the message
	 *         of a finding or additional text that has been entered manually.
	 */
	String getMarkdownText();

	/** @return URL for viewing details of associated Melnevo commit. */
	String getMelnevoCommitDetailUrl();

	/** Returns the text of the comment without links to Melnevo. */
	default String getTextWithoutLinks() {
		return getText();
	}

	/** Returns the link to the details of the commented issue in Melnevo. */
	default String getMelnevoDetailsUrl() {
		return getMelnevoCommitDetailUrl();
	}

	/** Returns the last line of the comment's location (the start line where the location has no lines). */
	default int getEndLine() {
		if (getLocation() instanceof TextRegionLocation textRegionLocation) {
			return textRegionLocation.getRawEndLine();
		}
		return getStartLine();
	}

	/**
	 * Returns the line of the location of this comment. Defaults to the first line
	 * of the file.
	 *
	 * @return the line of this comment or the first line of the file if the line
	 *         cannot be determined
	 */
	default int getStartLine() {
		// Only text region locations carry a line; any other location, including null, gives line
		// 1.
		ElementLocation location = getLocation();
		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawStartLine();
		}
		// only text regions have lines
		return 1;
	}

	/** @return if this review comment points to architecture related findings. */
	default boolean isArchitectureReviewComment() {
		// Architecture comments are recognised by this exact group name, and only those are split
		// up per secondary location by the path mapper.
		return "Architecture Conformance".equals(getGroup());
	}

	/**
	 * @return whether this review comment has secondary locations.
	 */
	default boolean hasSecondaryLocations() {
		return !getSecondaryLocations().isEmpty();
	}

}
