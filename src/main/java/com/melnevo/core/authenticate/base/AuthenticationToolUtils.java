package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.crowd.CrowdAuthenticationToolProvider;
import com.melnevo.core.authenticate.github.GitHubAuthenticationToolProvider;
import com.melnevo.core.authenticate.ldap.LDAPAuthenticationToolProvider;
import com.melnevo.core.authenticate.tfs.TfsAuthenticationToolProvider;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for authentication tools and their server options. */
public class AuthenticationToolUtils {

	private AuthenticationToolUtils() {
		// static utility
	}

	/** Returns the id of the server (multi) option with the servers of the tool. */
	public static String getOptionName(EAuthenticationTool tool) {
		return "auth." + tool.name().toLowerCase() + ".server";
	}

	/** Returns the provider of the strategies of the tool. */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool tool) {
		return getProvider(tool, null, null);
	}

	/**
	 * Returns the provider of the strategies of the tool; the storage and message broker are needed to synchronize
	 * the groups of users.
	 */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool tool,
			@Nullable GlobalStorageSystem globalStorageSystem, @Nullable IMessageBroker messageBroker) {
		return switch (tool) {
			case LDAP -> new LDAPAuthenticationToolProvider(globalStorageSystem, messageBroker);
			case CROWD -> new CrowdAuthenticationToolProvider();
			case TFS -> new TfsAuthenticationToolProvider(globalStorageSystem, messageBroker);
			case GITHUB -> new GitHubAuthenticationToolProvider();
			case MELNEVO, SAML -> () -> tool.name();
		};
	}

	/** Appends the hint to use another login method to the message of a failed login. */
	public static String appendAlternativeLoginText(String message) {
		return message + " Please try another login method or contact your administrator.";
	}

	/**
	 * Returns the entry (selector and option) of the multi option with the given name (selector), or the first entry
	 * if no name is given. The option of the result is {@code null} if there is no such entry.
	 */
	public static <T extends IOption> Pair<String, @Nullable T> determineConnectOption(String optionId,
			@Nullable String serverName, ServerOptionIndex optionIndex, Class<T> optionClass) throws StorageException {
		for (Map.Entry<String, IOption> entry : ServerOptionRegistry.getServerMultiOptionAll(optionId, optionIndex)
				.entrySet()) {
			String selector = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
			if (StringUtils.isEmpty(serverName) || entry.getKey().endsWith("/" + serverName)) {
				return new Pair<>(selector, optionClass.cast(entry.getValue()));
			}
		}
		return new Pair<>(serverName, null);
	}

	/** Returns the server of the tool with the given name, or {@code null} if it is not configured. */
	public static <T extends ServerDescriptionBase> @Nullable NamedServer<T> findServer(EAuthenticationTool tool,
			String serverName, Class<T> descriptionClass, ServerOptionIndex optionIndex) throws StorageException {
		String optionName = getOptionName(tool);
		if (!OptionRegistryBase.containsOptionValue(ServerOptionRegistry.SERVER_CATEGORY, optionName, serverName,
				optionIndex)) {
			return null;
		}
		return new NamedServer<>(serverName, ServerOptionRegistry.getInstance().getServerMultiOption(optionName,
				serverName, descriptionClass, optionIndex));
	}
}
