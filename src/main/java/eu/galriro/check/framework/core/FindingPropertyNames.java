package eu.galriro.check.framework.core;

/**
 * Collection of property names used in multiple checks when creating the
 * according findings.
 */
public class FindingPropertyNames {

	/** for use in {@link FindingPropertyList#addProperty(String, Object)}. */
	public static final String RULE_ID_FINDING_PROPERTY_NAME = "Rule ID";

	/** for use in {@link FindingPropertyList#addProperty(String, Object)}. */
	public static final String RULE_NAME_FINDING_PROPERTY_NAME = "Rule name";
	/**
	 * for use in {@link FindingPropertyList#addProperty(String, Object)} as
	 * recommended action
	 */
	public static final String RECOMMENDED_ACTION_FINDING_PROPERTY_NAME = "Recommended Action";

	/**
	 * Set on each sibling finding to the number of linked locations.
	 */
	public static final String INSTANCES_PROPERTY = "Instances";

	/**
	 * Holds the raw end offset minus the raw start offset of the finding's location.
	 */
	public static final String LENGTH_PROPERTY = "Character Length";

	public static final String KUBE_SCORE_COMMENT = "kube-score Comment";

	public static final String IMPORTANT_PROPERTY_SUFFIX = " [important]";

}
