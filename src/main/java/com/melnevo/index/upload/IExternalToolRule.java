package com.melnevo.index.upload;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.jspecify.annotations.Nullable;

/** A rule (finding type) of an external analysis tool, as found in a report of the tool. */
public interface IExternalToolRule {

	/** Returns the ID of the rule, which becomes the finding type ID. */
	String getId();

	/** Returns a short description of the rule. */
	String getShortDescription();

	/** Returns the name of the rule shown to users. */
	String getReadableName();

	/** Returns the full description of the rule (Markdown), if any. */
	@Nullable
	String getFullDescription();

	/** Returns the enablement (severity) of findings of this rule. */
	EFindingEnablement getFindingEnablement();

	/** Returns the analysis group the rule belongs to. */
	String getAnalysisGroup();

	/** Returns the quality indicator the rule's analysis group belongs to. */
	String getQualityIndicator();
}
