/*
 * A Git connection for repositories filled from ABAP exports. It wraps the user name, password,
 * URI and private-key option into GitCredentials for the Git base class. It also marks itself as
 * an ABAP connection, skips file system access validation, and narrows the base inclusion filter
 * by dropping SAP-owned .abap_ddic files.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;

/** {@link GitRepositoryConnection} for ABAP-export-based Git repositories. ABAP repositories must not contain {@code .abap_ddic} - files coming from SAP. */
public class AbapGitRepositoryConnection extends GitRepositoryConnection {

	/** Creates a connection for an ABAP export repository. */
	public AbapGitRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters,
			GitRepositoryConnectorParameterStep gitParameters, URI repositoryUri, String userName, String password,
			GitPrivateKeyOption privateKeyOption, ICancelable cancelable) throws RepositoryException {
		super(baseParameters, gitParameters, new GitCredentials(userName, password, repositoryUri, privateKeyOption), cancelable);
	}

	@Override
	public boolean isIncluded(String path) {
		return super.isIncluded(path) && !isDdicFileFromSAP(path);
	}

	@Override
	public boolean isAbapConnection() {
		return true;
	}

	@Override
	public boolean requiresFileSystemAccessValidation() {
		return false;
	}

	/**
	 * Checks the first character of the file name, case-insensitively. "src/mara.abap_ddic" starts
	 * with 'M' and returns true, so it is excluded. "src/zcl_a.abap_ddic" starts with 'Z', and a
	 * name starting with '_' is not a letter; both return false and stay included.
	 */
	public static boolean isDdicFileFromSAP(String filePath) {
		if (!filePath.endsWith(".abap_ddic")) {
			return false;
		}
		// With no slash, lastIndexOf gives -1, so the whole path is used. The name cannot be empty
		// because it ends in ".abap_ddic".
		String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
		char firstChar = Character.toUpperCase(fileName.charAt(0));

		return Character.isLetter(firstChar) && firstChar != 'Y' && firstChar != 'Z';
	}
}
