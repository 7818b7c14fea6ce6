// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.credentialStore;

/** Stand-in: identifies credentials by service and user name. */
public record CredentialAttributes(String serviceName, String userName) {
}
