package com.melnevo.core.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Whether findings of projects are tracked against the findings of another instance (option
 * "findings.remote-tracking"), and the secret shared with that instance for the lookup of findings.
 */
public class RemoteFindingsTrackingServerOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "findings.remote-tracking";

	/** Whether remote tracking is enabled. */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enabled", description = "Whether findings are tracked against the findings of the remote instance")
	public boolean enabled = false;

	/** The secret with which the lookups at the remote instance are authenticated. */
	@JsonProperty("sharedSecret")
	@PasswordOption
	@OptionFieldDescription(name = "Shared secret", description = "The secret shared with the remote instance for the lookup of findings")
	public String sharedSecret = "";

	@Override
	public @Nullable String validate() {
		if (enabled && StringUtils.isEmpty(sharedSecret)) {
			return "A shared secret is needed for remote tracking.";
		}
		return null;
	}
}
