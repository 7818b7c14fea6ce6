/*
 * Resolves the external account an outsourced analysis tool should use, in two steps: the tool's
 * server option is read from the server option registry by the tool's option id and class, its
 * trimmed account name is taken, and the given provider looks up the account with that name. If
 * either step finds nothing, a StorageException is thrown whose message names the tool and says
 * which administrator setting to fix. A separate static check, called from the option's own
 * validation, reports whether a named account exists in the global external-account index.
 */
package com.melnevo.index.findings.outsourced_analysis;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.Nullable;

/**
 * Reads external accounts configured in the administration settings for analyses executed on Melnevo servers.
 */
public class ExecutionServerAccountLookup {
	/**
	 * Both fields are fixed at construction, and instances are only created inside getAccount for
	 * a single lookup.
	 */
	private final EOutsourcedAnalysisTool tool;
	private final ServerOptionIndex serverOptions;

	/**
	 * Returns the {@link ExternalAccount} configured for use with the given {@code tool}.
	 *
	 * @throws StorageException if there is no valid account configured
	 */
	public static ExternalAccount getAccount(EOutsourcedAnalysisTool tool, ServerOptionIndex serverOptions,
											 IExternalAccountProvider externalAccountProvider) throws StorageException {
		// An unset option and an option whose name is blank after trimming both end here, so the
		// message asks for the option to be set.
		String accountName = new ExecutionServerAccountLookup(tool, serverOptions).getCredentialsName().orElseThrow(
				() -> new StorageException(createCredentialsError(tool,
						"Please set the '" + tool.getExecutionServerAccountOptionName() + "' option in the " +
								"administrator settings.")));

		// The name is configured, but the provider knows no account with it.
		return externalAccountProvider.getExternalAccount(accountName).orElseThrow(
				() -> new StorageException(createCredentialsError(tool, "Please create an external account with the " +
						"name '" + accountName + "' (configured in the administrator settings).")));
	}

	private Optional<String> getCredentialsName() throws StorageException {
		// Empty if the option is absent, or if it is present but holds no usable name.
		return readOption().flatMap(ExecutionServerAccountLookup::getAccountName);
	}

	private Optional<IExecutionServerAccountOption> readOption() throws StorageException {
		// The registry may return null, which becomes an empty Optional rather than an error.
		return Optional.ofNullable(ServerOptionRegistry.getInstance().getOption("server",
				tool.getExecutionServerAccountOptionId(), null, tool.getExecutionServerAccountOptionClass(),
				serverOptions));
	}

	private static Optional<String> getAccountName(IExecutionServerAccountOption option) {
		// For example " build-acct " becomes "build-acct", while "   " trims to an empty string
		// and is dropped, so a whitespace-only name counts as unset.
		return Optional.ofNullable(option.getAccountName()).map(String::trim)
				.filter(Predicate.not(StringUtils::isEmpty));
	}

	private static String createCredentialsError(EOutsourcedAnalysisTool tool, String details) {
		// The tool's readable name fills the first placeholder and the step-specific advice the
		// second.
		return """
				Outsourcing %s analyses was enabled, but credentials for the analysis service are not fully configured: %s""".formatted(tool.getReadableName(), details);
	}

	/**
	 * @return error message if the account is missing, null otherwise
	 */
	@Contract("_,null->null")
	public static @Nullable String validateAccountExists(IStorageInfo storageInfo, @Nullable String accountName) throws StorageException {
		// No configured name is not an error for validation, in line with the @Contract that a
		// null name gives a null result.
		if (accountName == null) {
			return null;
		}
		// The global index is opened anew for each validation call.
		if (readAccount(openExternalAccountIndex(storageInfo), accountName).isEmpty()) {
			return "No external account exists with name '" + accountName + "'.";
		}
		return null;
	}

	private static Optional<ExternalAccount> readAccount(ExternalAccountIndex externalAccountIndex,
														 String accountName) throws StorageException {
		// Routing the lookup through OptionalWithException lets the StorageException of the index
		// lookup pass out of the flatMap.
		return OptionalWithException.of(accountName).flatMap(externalAccountIndex::getExternalAccount);
	}

	private static ExternalAccountIndex openExternalAccountIndex(
			IStorageInfo storageInfo) throws StorageException {
		return storageInfo.getGlobalStorageSystem().openGlobalIndex(ExternalAccountIndex.class);
	}

	private ExecutionServerAccountLookup(EOutsourcedAnalysisTool tool, ServerOptionIndex serverOptions) {
		this.tool = tool;
		this.serverOptions = serverOptions;
	}

}
