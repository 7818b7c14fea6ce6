package com.melnevo.core.tfs;

/** A connection to a collection of an Azure DevOps Server / Team Foundation Server (or Azure DevOps Services). */
public interface ITfsConnection extends AutoCloseable {

	/** Returns the client of the Team Foundation Version Control (TFVC) repositories of the collection. */
	ITfsVersionControlClient versionControl();

	/** Returns the client of the users and groups of the collection. */
	ITfsIdentityClient identityClient();

	/** Returns the URL of the collection. */
	String getCollectionUrl();

	/** Releases the resources of the connection. */
	@Override
	void close();
}
