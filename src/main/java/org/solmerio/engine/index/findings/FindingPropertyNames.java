package org.solmerio.engine.index.findings;

/**
 * Names of properties contained in findings or in their finding type
 * descriptions.
 */
public class FindingPropertyNames {

	/** Property name for findings that contain the rule identifier */
	public static final String RULE_ID_FINDING_PROPERTY_NAME = "Rule ID";

	/** Property name for findings that contain the rule name */
	public static final String RULE_NAME_FINDING_PROPERTY_NAME = "Rule name";

}
