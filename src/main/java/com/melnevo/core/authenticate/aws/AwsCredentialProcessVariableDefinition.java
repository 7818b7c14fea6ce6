package com.melnevo.core.authenticate.aws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** An environment variable given to the AWS credentials process (see {@link AwsCredentialsProcessDefinition}). */
public class AwsCredentialProcessVariableDefinition implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the variable. */
	@JsonProperty("name")
	@OptionFieldDescription(name = "Name", description = "The name of the environment variable")
	public String name = "";

	/** The value of the variable. */
	@JsonProperty("value")
	@PasswordOption
	@OptionFieldDescription(name = "Value", description = "The value of the environment variable")
	public String value = "";

	@Override
	public @Nullable String validate() {
		if (StringUtils.isEmpty(name)) {
			return "The name of the variable must be set.";
		}
		return null;
	}
}
