package com.melnevo.service.accounts;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A {@link IExternalAccountProvider} that decorates provided
 * {@link IExternalAccountProvider} with replacement of provided
 * {@link ExternalAccount}.
 */
@NullMarked
public class ReplacingExternalAccountProvider implements IExternalAccountProvider {

	private final IExternalAccountProvider underlyingExternalAccountProvider;
	private final String accountName;
	private final @Nullable ExternalAccount externalAccountReplacement;

	/**
	 * Create the {@link ReplacingExternalAccountProvider} with a given provider to
	 * replace an account with {@link ExternalAccount#accountName} equal to the
	 * given accountName.
	 * <p>
	 * The given provider is queried on {@link #getExternalAccount(String)} and the
	 * results replaced with the given replacement. If an {@link ExternalAccount}
	 * exists and the secret values are masked, they are replaced with the
	 * {@link ExternalAccount#username}/{@link ExternalAccount#password} of the
	 * original. If no {@link ExternalAccount} exists in the original provider the
	 * replacement is returned unchanged.
	 * <p>
	 * If the replacement is null, no account is returned for the given
	 * accountName.
	 *
	 * @param underlyingExternalAccountProvider The original
	 *                                          {@link IExternalAccountProvider} to
	 *                                          query for an account.
	 */
	public ReplacingExternalAccountProvider(IExternalAccountProvider underlyingExternalAccountProvider,
			String accountName,
			@Nullable ExternalAccount externalAccountReplacement) {
		this.underlyingExternalAccountProvider = underlyingExternalAccountProvider;
		this.accountName = accountName;
		this.externalAccountReplacement = externalAccountReplacement;

		// Checked after assignment; a null name fails here before the object is usable.
		CCSMAssert.isNotNull(accountName);

		// A replacement for a different account name would return an account whose name does not
		// match the query.
		CCSMAssert.isTrue(externalAccountReplacement == null
				|| accountName.equals(externalAccountReplacement.accountName),
				"Replacement must be null or the account names must be equal.");
	}

	@Override
	public Optional<ExternalAccount> getExternalAccount(String accountName) throws StorageException {
		// The underlying provider is queried for every name, even ones this decorator leaves
		// alone.
		Optional<ExternalAccount> storedAccount = underlyingExternalAccountProvider.getExternalAccount(accountName);

		// Only the configured name is affected; any other name passes the stored result through
		// unchanged.
		if (!Objects.equals(this.accountName, accountName)) {
			return storedAccount;
		}

		// With both a stored account and a replacement, masked secrets in the replacement keep the
		// stored values.
		if (externalAccountReplacement != null && storedAccount.isPresent()) {
			return replaceStoredAccount(externalAccountReplacement, storedAccount.get());
		}

		// Without a stored account the replacement is returned as is; a null replacement hides the
		// account entirely.
		return Optional.ofNullable(externalAccountReplacement);

	}

	private static Optional<ExternalAccount> replaceStoredAccount(
			ExternalAccount externalAccountReplacement, ExternalAccount storedAccount) {
		// Username and password are checked separately, so one can be kept while the other is
		// replaced.
		String password = isMasked(externalAccountReplacement.password) ? storedAccount.password
				: externalAccountReplacement.password;
		String username = isMasked(externalAccountReplacement.username) ? storedAccount.username
				: externalAccountReplacement.username;

		// Name, URI and connector type always come from the replacement, not the stored account.
		return Optional.of(new ExternalAccount(externalAccountReplacement.accountName,
				externalAccountReplacement.uri,
				username, password,
				externalAccountReplacement.connectorTypeInfo));
	}

	private static boolean isMasked(String value) {
		// Only this exact marker counts as masked; any other value, including an empty one, is
		// taken as the new secret.
		return "_#_mskd_#_".equals(value);
	}
}
