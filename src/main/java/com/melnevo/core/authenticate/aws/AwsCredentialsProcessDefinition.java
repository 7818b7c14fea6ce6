/*
 * Configuration option holding one command string for invoking an AWS credentials process, placed
 * in the AWS option category. BundleContext registers it with the server option registry under
 * OPTION_NAME. Its validate method returns null without looking at command or its arguments.
 */
package com.melnevo.core.authenticate.aws;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;

/** Option that represents an invocation of AWS credential processes. */
@OptionCategory(category = EOptionCategory.AWS, orderingHint = 297)
public class AwsCredentialsProcessDefinition implements IOption {

	/**
	 * This is a fixed Java serialization version identifier for this class.
	 */
	private static final long serialVersionUID = -842720199733888616L;

	/**
	 * BundleContext uses this constant as the registry key when registering this option.
	 */
	public static final String OPTION_NAME = "aws.credentials.process.definition";

	public static final String OPTION_DESCRIPTION = "AWS Credentials Process Command";

	@JsonProperty("command")
	@OptionFieldDescription(description = "Command to execute for invoking the credentials process")
	public String command = "";

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// The result is null for every input, so no check is made on command.
		return null;
	}
}
