package com.melnevo.index.repository.git;

import java.net.URI;
import java.util.function.Supplier;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.TagOpt;
import org.solmerio.engine.core.cancel.ICancelable;

/**
 * Fetches all refs of the "origin" remote of a repository (with its configured ref specs), removing refs deleted in
 * the remote.
 */
public class GitRefFetcher {

	/** The name of the remote to fetch from. */
	private static final String REMOTE_NAME = "origin";

	private final Supplier<Git> gitSupplier;

	private final URI location;

	private final MelnevoGitCredentialsProvider credentials;

	private final ICancelable cancelable;

	/**
	 * Constructor.
	 *
	 * @param gitSupplier supplies the repository to fetch into
	 * @param location    the location of the remote, which determines how to connect
	 */
	public GitRefFetcher(Supplier<Git> gitSupplier, URI location, MelnevoGitCredentialsProvider credentials,
			ICancelable cancelable) {
		this.gitSupplier = gitSupplier;
		this.location = location;
		this.credentials = credentials;
		this.cancelable = cancelable;
	}

	/** Fetches the refs. */
	public void fetch() throws GitAPIException {
		try (Git git = gitSupplier.get()) {
			GitUtils.configureCommand(location, credentials, git.fetch(), cancelable).setRemote(REMOTE_NAME)
					.setRemoveDeletedRefs(true).setTagOpt(TagOpt.FETCH_TAGS).call();
		}
	}
}
