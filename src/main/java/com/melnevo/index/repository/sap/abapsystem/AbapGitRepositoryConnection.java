package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;

public class AbapGitRepositoryConnection extends GitRepositoryConnection {

	public AbapGitRepositoryConnection(
			RepositoryConnectorBaseParameterStep baseParameters, GitRepositoryConnectorParameterStep gitParameters,
			URI repositoryUri, String userName,
			String password, GitPrivateKeyOption privateKeyOption, ICancelable cancelable
	) throws RepositoryException {
		super(baseParameters, gitParameters,
				new GitCredentials(userName, password, repositoryUri, privateKeyOption), cancelable);
	}

	@Override
	public boolean isIncluded(String path) {
		// SAP-owned DDIC files are excluded on top of the regular include rules.
		return super.isIncluded(path) && !isDdicFileFromSAP(path);
	}

	@Override
	public boolean isAbapConnection() {
		return true;
	}

	/**
	 * Returns whether a given file stems from a SAP owned namespace. We assume that all files with "Y", "Z" or any
	 * non a-z start character are NOT from SAP.
	 *
	 * <p>
	 * See <a href=
	 * "https://help.sap.com/doc/saphelp_nw73ehp1/7.31.19/en-US/26/dccdaf0d1e4e89972125fd9e41c4ae/content.htm?no_cache=true">SAP
	 * Help page about namespaces</a> for more information.
	 */
	static boolean isDdicFileFromSAP(String filePath) {
		// Only ".abap_ddic" files are classified; other files are never treated as SAP-owned.
		if (!filePath.endsWith(".abap_ddic")) {
			return false;
		}

		// Tests the first character of the file name, uppercased, so "y" and "z" count as
		// customer names, as do digits and symbols.
		String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
		char firstChar = Character.toUpperCase(fileName.charAt(0));
		return Character.isLetter(firstChar) && firstChar != 'Y' && firstChar != 'Z';
	}

}
