package com.melnevo.core.tfs;

import java.util.List;

/** Reads the Team Foundation Version Control (TFVC) repository of a collection. Paths are server paths ($/...). */
public interface ITfsVersionControlClient {

	/** Checks that the repository can be read with the credentials of the connection. */
	void validateRepositoryAccess() throws TfsException;

	/** Checks that the server path exists. */
	void validatePathSuffix(String serverPath) throws TfsException;

	/** Returns the paths of all files below the server path, relative to it. */
	List<String> listFilesForRepositoryPath(String serverPath) throws TfsException;

	/**
	 * Returns the comments of the latest change sets below the server path that have a non-empty comment, newest
	 * first, at most the given number.
	 */
	List<String> getLatestChangeSetsWithNonEmptyComment(String serverPath, int count) throws TfsException;
}
