package org.solmerio.engine.index.issue_reference;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

@ExportToTypeScript
public enum EIssueReferenceType {
	ISSUE, REQUIREMENT, SPEC_ITEM;

	/** Returns a capitalized string representation of the enum name. */
	public String getReadableName() {
		// For example, REQUIREMENT becomes "requirement" and then "Requirement", assuming
		// capitalize upper-cases only the first letter.
		return StringUtils.capitalize(name().toLowerCase());
	}
}
