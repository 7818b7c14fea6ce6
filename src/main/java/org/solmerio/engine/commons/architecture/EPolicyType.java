package org.solmerio.engine.commons.architecture;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kind of an architecture policy between two components, named as in architecture files. */
@ExportToTypeScript
public enum EPolicyType {

	/** Dependencies are allowed. */
	ALLOW("allow", EAssessmentType.VALID),

	/** Dependencies are forbidden. */
	DENY("deny", EAssessmentType.INVALID),

	/** Dependencies are forbidden, but existing ones are tolerated. */
	TOLERATE("tolerate", EAssessmentType.TOLERATED);

	/** The name in architecture files. */
	private final String xmlName;

	/** The assessment of dependencies the policy applies to. */
	private final EAssessmentType assessmentType;

	EPolicyType(String xmlName, EAssessmentType assessmentType) {
		this.xmlName = xmlName;
		this.assessmentType = assessmentType;
	}

	/** Returns the name in architecture files. */
	public String getXmlName() {
		return xmlName;
	}

	/** Returns the assessment of dependencies the policy applies to. */
	public EAssessmentType getAssessmentType() {
		return assessmentType;
	}

	/**
	 * Returns the policy type of the name in architecture files.
	 *
	 * @throws IllegalArgumentException
	 *             for unknown names
	 */
	public static EPolicyType fromXmlName(String xmlName) {
		for (EPolicyType type : values()) {
			if (type.xmlName.equalsIgnoreCase(xmlName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown policy type: " + xmlName);
	}
}
