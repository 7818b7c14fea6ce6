package eu.galriro.check.framework.core;

/** Interface for checks that modify the description of their findings. */
public interface IFindingDescriptionModifyingCheck {

	/**
	 * Enables the framework to record the updated description of the check of its findings.
	 * 
	 * @return the modified description of this check.
	 */
	public String computeUpdatedFindingDescription();
	
}
