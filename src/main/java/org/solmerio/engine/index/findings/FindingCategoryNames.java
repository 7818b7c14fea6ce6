package org.solmerio.engine.index.findings;

/**
 * Shared constants naming the categories that findings are grouped under; the values are plain
 * display strings.
 */
public interface FindingCategoryNames {

	/** Category name used for findings related to comments. */
	String COMMENTS_CATEGORY = "Comments";

	/** Category name used for findings related to bad formatting. */
	String FORMATTING_CATEGORY = "Formatting";

	/** Category name used for findings related to redundancy. */
	String REDUNDANCY_CATEGORY = "Redundancy";

	/**
	 * Category name for findings addressing issues with code structure, such as
	 * architecture violations.
	 */
	String STRUCTURE_CATEGORY = "Structure";

}
