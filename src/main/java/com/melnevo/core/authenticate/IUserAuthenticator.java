package com.melnevo.core.authenticate;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.atteo.classindex.IndexSubclasses;

/**
 * Interface for classes that can authenticate a user given an username and password. Implementing classes must have a
 * constructor without arguments to be used by the {@link AuthenticationManager}.
 */
@IndexSubclasses
public interface IUserAuthenticator {

	/** Separator inside the authenticator string. */
	String SEPARATOR = ":";

	/**
	 * Returns an identifier of this authenticator. The identifier must be unique for this implementation of the
	 * interface and should be something meaningful to the user.
	 */
	String getAuthenticatorIdentifier();

	/**
	 * Checks whether the login is valid.
	 */
	boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex)
			throws StorageException;

	/** Returns true if the authenticator allows password changes. */
	boolean allowsPasswordChanges();

	/**
	 * Returns {@code true} if user can switch the authenticator
	 */
	boolean allowsSwitching();

	/**
	 * Returns the new authenticator string for the given new password. If not supported, returns null.
	 */
	String generateNewAuthenticator(byte[] password);

	/**
	 * Returns all of the user names. If this is not supported, returns empty list.
	 *
	 * @param optionIndex Option index to access text file resource option
	 */
	List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException;

	/** Returns the display name for the given authenticator string. */
	String getDisplayName(String authenticator);

	/** Whether a user can be logged in via username and password */
	boolean allowsPasswordLogin();

	/** Whether a user can log in via e.g. a Web login */
	boolean allowsInteractiveLogin();

	/** Whether a user can log in with an API access key */
	boolean canLoginViaAccessKey();

	/** Sanitizes the authentication string. */
	String sanitizeAuthenticator(String authentication);
}
