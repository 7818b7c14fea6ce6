package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Whether the login page redirects to the single sign-on (SSO) login automatically, instead of showing the login form
 * first.
 */
@OptionCategory(category = EOptionCategory.AUTH)
@IndexValueClass(containedInBackup = true)
public class AutomaticSsoLoginRedirectOption implements IOption {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether the login page redirects to the SSO login automatically. */
	@JsonProperty("redirectAutomatically")
	@OptionFieldDescription(name = "Redirect automatically", description = "If enabled, users opening the login page "
			+ "are sent to the single sign-on login right away.")
	private boolean redirectAutomatically = false;

	/** Whether the login page redirects to the SSO login automatically. */
	public boolean isRedirectAutomatically() {
		return redirectAutomatically;
	}
}
