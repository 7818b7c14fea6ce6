package com.melnevo.core.authenticate;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.User;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the authenticators of users who log in via a single sign-on provider ({@code <identifier>:<name of
 * the provider's option>}); they have no password in Melnevo but may use access keys.
 */
public abstract class SingleSignOnAuthenticatorBase implements IUserAuthenticator {

	/** The kind of the provider. */
	private final ESsoAuthenticatorType type;

	/** Constructor. */
	protected SingleSignOnAuthenticatorBase(ESsoAuthenticatorType type) {
		this.type = type;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		return false;
	}

	@Override
	public boolean allowsPasswordChanges() {
		return false;
	}

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	@Override
	public @Nullable String generateNewAuthenticator(byte[] password) {
		return null;
	}

	@Override
	public List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException {
		return ServerOptionRegistry.getServerMultiOptionAll(type.getOptionId(), optionIndex).keySet().stream()
				.map(optionId -> getAuthenticatorIdentifier() + SEPARATOR
						+ optionId.substring(optionId.indexOf('/') + 1)).toList();
	}

	@Override
	public String getDisplayName(String authenticator) {
		return type.getOptionDescription() + " (" + authenticator.substring(authenticator.indexOf(SEPARATOR) + 1)
				+ ")";
	}

	@Override
	public boolean allowsPasswordLogin() {
		return false;
	}

	@Override
	public boolean allowsInteractiveLogin() {
		return true;
	}

	@Override
	public boolean canLoginViaAccessKey() {
		return true;
	}

	@Override
	public String sanitizeAuthenticator(String authentication) {
		return authentication;
	}
}
