package com.melnevo.core.authenticate.base;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Basic structure and methods for importing a user from various sources to the Melnevo user location.
 */
public abstract class ImportUsersDelegateBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * Binds the delegate to one named server; subclasses read it back through getServer() when
	 * importing.
	 */
	public ImportUsersDelegateBase(NamedServer<ServerDescription> server) {
		super(server);
	}

	/**
	 * Imports the user matching the input string with all email addresses into Melnevo.
	 *
	 * @param userName     The string to match against the user's identifiers (full name, email, username, ...)
	 * @param userIndex    The {@link UserIndex} containing the information of all known users
	 * @param optionIndex  The {@link ServerOptionIndex} containing the information for all melnevo servers.
	 * @param messageBroker The {@link IMessageBroker}
	 * @return the user or an empty optional if there was no/multiple matching user(s) from the external source
	 */
	public abstract Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
													  IMessageBroker messageBroker) throws StorageException, AuthenticationToolException;

}
