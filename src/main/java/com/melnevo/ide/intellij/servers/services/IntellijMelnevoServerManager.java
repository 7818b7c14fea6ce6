/*
 * Keeps the server list as one serialized string in IntelliJ's PasswordSafe under a fixed
 * credential key. getServers reads and deserializes that entry and returns an empty list when
 * nothing is stored or when deserialization throws IOException; in the second case it also logs
 * the error and reports it to the user. doSetServers serializes a copy of the given collection
 * into the same entry and tells the caller whether the store keeps it beyond memory.
 */
package com.melnevo.ide.intellij.servers.services;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores the Melnevo server settings using IntelliJ's {@link PasswordSafe}.
 */
public class IntellijMelnevoServerManager extends MelnevoServerManagerBase {

	private static final Logger LOGGER = LogManager.getLogger(IntellijMelnevoServerManager.class);
	/**
	 * Service and user name of the stored entry; changing either makes lists saved earlier
	 * unreachable.
	 */
	private static final CredentialAttributes MELNEVO_CREDENTIAL_ATTRIBUTES = new CredentialAttributes(
			"com.melnevo.ide.intellij.client.MelnevoServerManager", "melnevoServers");

	private final PasswordSafe passwordSafe;
	private final INotificationService notificationService;

	public IntellijMelnevoServerManager(INotificationService notificationService) {
		this(PasswordSafe.getInstance(), notificationService);
	}

	@VisibleForTesting
	IntellijMelnevoServerManager(PasswordSafe passwordSafe, INotificationService notificationService) {
		this.passwordSafe = passwordSafe;
		this.notificationService = notificationService;
	}

	@Override
	public Collection<NamedServerDetails> getServers() {
		try {
			String serversXml = passwordSafe.getPassword(MELNEVO_CREDENTIAL_ATTRIBUTES);
			// A null password means no list has been saved yet, which is not treated as an error.
			if (serversXml == null) {
				return Collections.emptyList();
			}
			return NamedServerDetails.deserialize(serversXml);
		} catch (IOException e) {
			LOGGER.catching(e);
			notificationService.reportUserFriendlyError("Could not load server list.");
			return Collections.emptyList();
		}
	}

	public boolean doSetServers(Collection<NamedServerDetails> servers) {
		passwordSafe.setPassword(MELNEVO_CREDENTIAL_ATTRIBUTES, NamedServerDetails.serialize(new ArrayList<>(servers)));
		// False when PasswordSafe is memory-only, so the caller knows the list is not persisted.
		return !passwordSafe.isMemoryOnly();
	}
}
