package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;

/** A label that tells users which instance they are working on, e.g. "staging". */
public class InstanceLabelOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The label. */
	@JsonProperty("label")
	@OptionFieldDescription(name = "Instance label", description = "A label shown to users to tell this instance apart from others")
	public String label = "";
}
