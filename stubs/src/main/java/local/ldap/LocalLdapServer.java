/*
 * Stand-in for an LDAP directory server (e.g. OpenLDAP or Active Directory), which cannot be had on this machine. It
 * hands the work on to the in-memory directory server of UnboundID's LDAP SDK, on localhost: the directory holds the
 * entries of an LDIF file (users with their userPassword, groups with their members), under the base DNs of the
 * file's topmost entries. Searches and compares need a bind: with the account the server was started with, or with a
 * user's DN and password; a wrong password is refused with invalidCredentials (49), as a directory server does.
 */
package local.ldap;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

/** A small LDAP directory on localhost with the entries of an LDIF file. */
public final class LocalLdapServer implements AutoCloseable {

	private final InMemoryDirectoryServer directory;

	private LocalLdapServer(InMemoryDirectoryServer directory) {
		this.directory = directory;
	}

	/**
	 * Starts a directory on the given port of localhost (0: a free one) with the entries of the LDIF file, whose
	 * account {@code bindDn:password} may search it.
	 */
	public static LocalLdapServer start(int port, String credential, File ldif)
			throws LDAPException, LDIFException, IOException {
		List<Entry> entries = new ArrayList<>();
		try (LDIFReader reader = new LDIFReader(ldif)) {
			for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
				entries.add(entry);
			}
		}
		Set<DN> dns = new LinkedHashSet<>();
		for (Entry entry : entries) {
			dns.add(entry.getParsedDN());
		}
		List<DN> baseDns = new ArrayList<>();
		for (DN dn : dns) {
			if (!dns.contains(dn.getParent())) {
				baseDns.add(dn);
			}
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDns.toArray(DN[]::new));
		int colon = credential.indexOf(':');
		config.addAdditionalBindCredentials(credential.substring(0, colon), credential.substring(colon + 1));
		config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH, OperationType.COMPARE));
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, ldif);
		directory.startListening();
		return new LocalLdapServer(directory);
	}

	/** Starts the directory with the arguments port, {@code bindDn:password} and LDIF file, until it is killed. */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: LocalLdapServer <port> <bind DN:password> <LDIF file>");
			System.exit(2);
		}
		LocalLdapServer ldap = start(Integer.parseInt(args[0]), args[1], new File(args[2]));
		System.out.println("LDAP stand-in at " + ldap.getUrl() + " serving the " + ldap.directory.countEntries()
				+ " entries of " + args[2] + " under " + ldap.directory.getBaseDNs());
	}

	/** Returns the URL of the directory, e.g. {@code ldap://localhost:4567}. */
	public String getUrl() {
		return "ldap://localhost:" + directory.getListenPort();
	}

	@Override
	public void close() {
		directory.shutDown(true);
	}
}
