// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: keeps passwords in memory only, so they are lost when the IDE stops. */
public class PasswordSafe {

	private static final PasswordSafe INSTANCE = new PasswordSafe();

	private final Map<CredentialAttributes, String> passwords = new ConcurrentHashMap<>();

	/** Returns the password safe. */
	public static PasswordSafe getInstance() {
		return INSTANCE;
	}

	/** Returns the stored password, or null. */
	public String getPassword(CredentialAttributes attributes) {
		return passwords.get(attributes);
	}

	/** Stores the password; null removes it. */
	public void setPassword(CredentialAttributes attributes, String password) {
		if (password == null) {
			passwords.remove(attributes);
		} else {
			passwords.put(attributes, password);
		}
	}

	/** Returns whether passwords are kept in memory only. */
	public boolean isMemoryOnly() {
		return true;
	}
}
