package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.melnevo.hashing.PasswordHashRouter;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.classindex.ClassIndexReader;
import org.jspecify.annotations.Nullable;

/**
 * Singleton manager for all available authentication strategies.
 */
public class AuthenticationManager {

	/**
	 * The URL for the Melnevo login page.
	 */
	public static final String LOGIN_PAGE_URL = "login";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Singleton instance.
	 */
	private static AuthenticationManager instance;

	/**
	 * All available authenticator classes. Will not be initialized but only used as a factory.
	 */
	private final Set<Class<? extends IUserAuthenticator>> authenticatorClasses = new HashSet<>();

	/**
	 * Provides a mapping from authenticator names to their instances. Please never directly use this field, but rather
	 * initialize it with the {@link #setupAuthenticators()} method at the beginning of each method in this class.
	 */
	private final HashMap<String, IUserAuthenticator> authenticators = new HashMap<>();

	/**
	 * Default constructor.
	 */
	private AuthenticationManager() {
		// Automatically search for all subclasses of IUserAuthenticator
		Set<Class<? extends IUserAuthenticator>> classes = ClassIndexReader.getConcreteSubclasses(IUserAuthenticator.class);
		// Registration only records classes; instances are created lazily by setupAuthenticators,
		// so no authenticator constructor runs while the singleton is being built.
		classes.forEach(this::registerAuthenticator);
	}

	/**
	 * Returns the singleton instance.
	 */
	public static synchronized AuthenticationManager getInstance() {
		// Creation is lazy and guarded by the class lock, so concurrent first callers share one
		// instance.
		if (instance == null) {
			instance = new AuthenticationManager();
		}
		return instance;
	}

	/**
	 * Destroy and thereby reset the internal singleton instance. MUST only be used in test scenarios!
	 */
	public static synchronized void destroyInstance() {
		// After this, the next getInstance call rescans the class index and builds a fresh manager
		// with no authenticator instances yet.
		instance = null;
	}

	/**
	 * Returns all available authenticator names.
	 *
	 * @throws StorageException In case authenticator names cannot be retrieved, e.g. if required options are not set.
	 */
	public synchronized Set<String> getAuthenticatorNames(ServerOptionIndex index) throws StorageException {
		// Names from all authenticators are merged into one set, so a name reported by two
		// authenticators appears once.
		setupAuthenticators();
		Set<String> authNames = new HashSet<>();
		for (IUserAuthenticator authenticator : authenticators.values()) {
			authNames.addAll(authenticator.getAllNames(index));
		}
		return authNames;
	}

	/**
	 * Returns the authenticator name of the given authentication string, which may contain the authenticator name and
	 * username, separated by a colon (":") such as "file:admin" or "ldap:details.of.admin@user". If the separator is
	 * not present, the whole string is assumed to be the authenticator name, which makes it possible to only use auth
	 * method
	 *
	 * @param authentication The authentication string in the format &lt;auth-name&gt;:&lt;username&gt;
	 * @return The authenticator name
	 */
	public static String getAuthenticatorName(String authentication) {
		// The limit of 2 keeps any further colons in the second part, so "ldap:a:b" yields "ldap".
		// Without a colon the whole string is returned; an empty input yields "".
		String[] authenticatorParts = authentication.split(IUserAuthenticator.SEPARATOR, 2);
		return authenticatorParts[0];
	}

	/**
	 * Returns the {@link IUserAuthenticator} instance with the given name or null if there is none registered.
	 */
	public synchronized IUserAuthenticator getAuthenticator(String name) {
		setupAuthenticators();

		if (authenticators.containsKey(name)) {
			return authenticators.get(name);
		}

		return null;
	}

	/**
	 * Adds an {@link IUserAuthenticator} subclass to the manager. This method may not be called after using one of the
	 * methods above, i.e. upon setup of the application.
	 */
	public void registerAuthenticator(Class<? extends IUserAuthenticator> authenticatorClass) {
		// Registration is only legal before the first lookup, because setupAuthenticators runs
		// once and never picks up classes added later.
		CCSMAssert.isFalse(isInitialized(), "This method may not be called after using it for authentication.");
		authenticatorClasses.add(authenticatorClass);
	}

	/**
	 * Returns whether the manager was already initialized by using it for authentication.
	 */
    public synchronized boolean isInitialized() {
		// Emptiness stands in for "not set up", so if every authenticator failed to instantiate,
		// setup is retried on each call.
		return !authenticators.isEmpty();
	}

	/**
	 * Tries to authenticate the given user, password and instance. Returns {@code null} if the authentication fails.
	 * 
	 * @param username             User name.
	 * @param password             User password.
	 * @param shouldLogFailedLogin Whether failed login attempts shall be logged or not.
	 * @return An non-{@code null} {@link User} object if login was successful or {@code null} if login failed.
	 * @throws StorageException in case authentication fails because of internal reasons.
	 */
	public synchronized @Nullable User authenticate(String username, byte[] password, UserIndex userIndex, 
													ServerOptionIndex optionIndex, boolean shouldLogFailedLogin,
													IMessageBroker messageBroker) throws StorageException {
		User user = authenticate(username, password, userIndex, optionIndex, shouldLogFailedLogin);

		// The rehash step runs only after a successful check, so the plaintext password is known
		// to match the stored hash before a new hash is derived from it.
		if (user != null) {
			computeRehash(user, password).ifPresent(newAuthenticator -> {
				user.setAuthenticator(newAuthenticator);
				try {
					userIndex.setUser(user, messageBroker);
					LOGGER.info("Upgraded password hash for user '{}'.",
							StringEscapeUtils.escapeJava(user.getUsername()));
				} catch (StorageException e) {
					// A failed save is only logged; the login still succeeds with the in-memory
					// user carrying the new authenticator string.
					LOGGER.warn("Failed to persist upgraded password hash for user '{}'.",
							StringEscapeUtils.escapeJava(user.getUsername()), e);
				}
			});
			return user;
		}
		return null;
	}

	/**
	 * Tries to authenticate the given user and password like
	 * {@link #authenticate(String, byte[], UserIndex, ServerOptionIndex, boolean, IMessageBroker)}, but without
	 * upgrading the stored password hash.
	 */
	public synchronized @Nullable User authenticate(String username, byte[] password, UserIndex userIndex,
			ServerOptionIndex optionIndex, boolean shouldLogFailedLogin) throws StorageException {
		setupAuthenticators();

		User user = userIndex.getUser(username);
		if (user == null) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '{}'. No user registered with this name.",
						StringEscapeUtils.escapeJava(username));
			}
			return null;
		}
		if (authenticate(username, password, optionIndex, user, shouldLogFailedLogin)) {
			return user;
		}
		return null;
	}

	private boolean authenticate(String username, byte[] password, ServerOptionIndex optionIndex, User user,
								 boolean shouldLogFailedLogin) throws StorageException {
		String authenticatorString = user.getAuthenticator();
		String[] authenticatorParts = authenticatorString.split(IUserAuthenticator.SEPARATOR, 2);
		// An unknown or empty prefix yields null here, which counts as a failed login rather than
		// an exception.
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);

		if (authenticator == null) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '{}'. Malformed authenticator string in escaped format: '{}'.",
						StringEscapeUtils.escapeJava(username),
						StringEscapeUtils.escapeJava(user.getAuthenticator()));
			}
			return false;
		} else {
			// With no colon the prefix itself is passed as the authentication part, e.g. "file"
			// passes "file".
			String authentication = authenticatorParts[0];
			if (authenticatorParts.length == 2) {
				authentication = authenticatorParts[1];
			}
			if (!authenticator.authenticate(user, password, authentication, optionIndex)) {
				if (shouldLogFailedLogin) {
					LOGGER.warn("Login failed for user '{}'. Authenticator rejected password.",
							StringEscapeUtils.escapeJava(username));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the new authenticator string if the current hash can be upgraded, or {@link Optional#empty()} otherwise.
	 * Users whose authenticators do not allow password changes are not affected.
	 */
	private Optional<String> computeRehash(User user, byte[] password) {
		String authenticatorString = user.getAuthenticator();
		if (authenticatorString == null) {
			return Optional.empty();
		}

		String[] authenticatorParts = authenticatorString.split(IUserAuthenticator.SEPARATOR, 2);
		// A bare prefix has no stored hash, so there is nothing to upgrade.
		if (authenticatorParts.length < 2) {
			return Optional.empty();
		}

		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		// Only authenticators that store their own password material are rehashed; external ones
		// such as directory logins are skipped.
		if (authenticator == null || !authenticator.allowsPasswordChanges()) {
			return Optional.empty();
		}

		if (!PasswordHashRouter.needsRehash(authenticatorParts[1])) {
			return Optional.empty();
		}

		// A null from the authenticator maps to empty, so the user record is left unchanged.
		return Optional.ofNullable(authenticator.generateNewAuthenticator(password));
	}

	/**
	 * Sets up the authenticator instances from the registered classes.
	 */
	private synchronized void setupAuthenticators() {
		if (isInitialized()) {
			return;
		}

		for (Class<? extends IUserAuthenticator> authenticatorClass : authenticatorClasses) {
			try {
				// Each implementation needs a public no-argument constructor; one that fails is
				// logged and left out, and the rest still load.
				IUserAuthenticator authenticator = authenticatorClass.getConstructor().newInstance();
				// Two classes with the same identifier overwrite each other, and iteration order
				// over the HashSet decides which one wins.
				authenticators.put(authenticator.getAuthenticatorIdentifier(), authenticator);
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Could not implement authenticator from class " + authenticatorClass, e);
			}
		}
	}

	public boolean authenticatorAllowsPasswordLogin(String authenticatorName) {
		IUserAuthenticator authenticator = getAuthenticator(authenticatorName);
		return authenticator!=null && authenticator.allowsPasswordLogin();
	}

	/**
	 * Makes sure we do not expose non-externalized passwords to the Admin UI by sanitizing the part after the
	 * authenticator prefix.
	 */
	public @Nullable String sanitizeAuthenticator(@Nullable String authenticatorString) {
		if (authenticatorString == null) {
			return null;
		}
		String[] authenticatorParts = authenticatorString.split(IUserAuthenticator.SEPARATOR, 2);
		var authenticatorClass = getAuthenticator(authenticatorParts[0]);
		// For unknown authenticators only the prefix is returned, so an unsanitizable secret part
		// is never shown.
		if (authenticatorClass == null || authenticatorParts.length < 2) {
			return authenticatorParts[0];
		}
		return authenticatorParts[0] + IUserAuthenticator.SEPARATOR + authenticatorClass.sanitizeAuthenticator(authenticatorParts[1]);
	}

	/**
	 * Whether the given user can log in interactively (e.g. via OAuth in a Melnevo Web login)
	 */
	public static boolean canUserLoginInteractively(@Nullable User user) {
		Optional<IUserAuthenticator> authenticator = getUserAuthenticator(user);
		return authenticator.isPresent() && authenticator.get().allowsInteractiveLogin();
	}

	/**
	 * Whether the given user can log in using an access key
	 */
	public static boolean canUserLoginViaAccessKey(@Nullable User user) {
		Optional<IUserAuthenticator> authenticator = getUserAuthenticator(user);
		return authenticator.isPresent() && authenticator.get().canLoginViaAccessKey();
	}

	public static boolean isTechnicalUser(@Nullable User user) {
		Optional<IUserAuthenticator> authenticator = getUserAuthenticator(user);
		// A technical user is one that can use access keys but cannot log in interactively.
		return authenticator.isPresent()
				&& authenticator.get().canLoginViaAccessKey()
				&& !authenticator.get().allowsInteractiveLogin();
	}

	private static Optional<IUserAuthenticator> getUserAuthenticator(@Nullable User user) {
		if (user == null || user.getAuthenticator() == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(getInstance().getAuthenticator(
				AuthenticationManager.getAuthenticatorName(user.getAuthenticator())));
	}
}
