package org.solmerio.engine.index.option;

/**
 * Categorizes different options
 */
public enum EOptionCategory {
	/** Global server options */
	SERVER("Server Settings"),

	/** Settings regarding Git **/
	GIT("Git"),

	/** Settings regarding authentication and access management. **/
	AUTH("Authentication"),

	/** Settings regarding email server configuration **/
	EMAIL("Email Server"),

	/** Metric thresholds **/
	THRESHOLDS("Metric Thresholds"),

	/** Settings regarding SAP **/
	SAP("SAP"),

	/** Settings regarding Simulink **/
	SIMULINK("Simulink"),

	/** Settings for the GitHub integration **/
	GITHUB("GitHub Integration"),
	
	/** Settings for the automatic backup **/
	BACKUP("Automatic Backup"),
	
	/** Settings for limits **/
	LIMITS("Server Limits"),
	
	/** Settings for usage data reporting **/
	USAGE_DATA_REPORTING("Usage Data Reporting"),

	/** Settings regarding user registration. **/
	REGISTRATION("User Registration"),

	/** Settings for the code reviews. **/
	CODE_REVIEW("Code Review"),

	/** Settings for external upload endpoints. **/
	EXTERNAL_UPLOADS("External Uploads"),

	/** AI features. */
	AI("AI"),

	/** Amazon Web Services. */
	AWS("AWS"),

	/** The workflow for excluding findings. */
	EXCLUSION_WORKFLOW("Exclusion Workflow"),

	/** Comparison of instances. */
	INSTANCE_COMPARISON("Instance Comparison"),

	/** Monitoring of the server. */
	MONITORING("Monitoring"),

	/** The project portfolio. */
	PORTFOLIO("Portfolio"),

	/** Other/uncategorized options **/
	OTHER("Other");

	/** The name of the category shown to users. */
	private final String name;

	/** Constructor */
	private EOptionCategory(String name) {
		// This display name is what OptionDescriptor sends as the category. The constant order
		// supplies the categoryIndex used for sorting, so reordering constants changes category
		// order.
		this.name = name;
	}

	/** The name of the category shown to users. */
	public String getName() {
		return name;
	}
}
