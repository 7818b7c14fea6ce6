package com.melnevo.index.repository.git;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

/**
 * A private SSH key (with an optional passphrase) used to clone git repositories via SSH. Connectors refer to it by
 * its selector ("SSH Private Key ID").
 */
@Option(id = GitPrivateKeyOption.OPTION_ID, name = "Git SSH Private Key", type = EOptionType.SERVER, multiOption = true,
		category = EOptionCategory.GIT)
public class GitPrivateKeyOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "git.privatekey";

	/** The private key in OpenSSH or PEM format. */
	@JsonProperty("privateKey")
	@OptionFieldDescription(name = "Private key", description = "The private SSH key in OpenSSH or PEM format.")
	@PasswordOption
	private String privateKey = "";

	/** The passphrase of the key; empty if it has none. */
	@JsonProperty("passphrase")
	@OptionFieldDescription(name = "Passphrase", description = "The passphrase of the private key, if any.")
	@PasswordOption
	private String passphrase = "";

	/** Returns the private key. */
	public String getPrivateKey() {
		return privateKey;
	}

	/** Returns the passphrase or null if the key has none. */
	public @Nullable String getPassphrase() {
		if (StringUtils.isEmpty(passphrase)) {
			return null;
		}
		return passphrase;
	}

	@Override
	public @Nullable String validate() {
		if (StringUtils.isEmpty(privateKey)) {
			return "The private key must not be empty.";
		}
		return null;
	}
}
