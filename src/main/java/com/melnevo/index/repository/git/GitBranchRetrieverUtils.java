package com.melnevo.index.repository.git;

import com.google.common.base.Preconditions;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.NullMarked;

@NullMarked
public final class GitBranchRetrieverUtils {

	/**
	 * Retrieves all (remote) branches of the given {@link ExternalAccount git repository}. The repository URI is
	 * provided in {@link ExternalAccount#uri} and is used together with {@link ExternalAccount#username} and
	 * {@link ExternalAccount#password} to create a
	 * {@link org.eclipse.jgit.transport.CredentialsProvider credentials provider}.
	 */
	public static Set<String> getGitBranches(ExternalAccount externalAccount) throws RepositoryException {
		return getGitBranches(URI.create(externalAccount.uri), externalAccount.username, externalAccount.password);
	}

	/**
	 * Retrieves all (remote) branches of the Git repository at the given URI, using the given authorization values if
	 * the repository is not publicly available.
	 */
	public static Set<String> getGitBranches(URI uri, String username, String installationToken)
			throws RepositoryException {
		// The third argument of the credentials provider is passed as null here.
		return getGitBranches(uri, new MelnevoGitCredentialsProvider(username, installationToken, null));
	}

	/**
	 * Retrieves all (remote) branches of the Git repository at the given URI, using the given authorization values if
	 * the repository is not publicly available. Returns branch names without the leading `refs/heads` part.
	 *
	 * <p>
	 * It is assumed that all given URIs point to remote repositories, as we cannot run JGit's LsRemote command on local
	 * repositories.
	 *
	 * @throws RepositoryException If a network error occurred while listing the branches.
	 */
	public static Set<String> getGitBranches(URI uri, MelnevoGitCredentialsProvider credentialsProvider)
			throws RepositoryException {
		// Branch names may contain slashes, so only the leading "refs/heads/" is removed and the
		// rest is kept whole.
		return getHeadRefs(Git.lsRemoteRepository(), uri, credentialsProvider).stream()
				.map(ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/"))
				.collect(Collectors.toSet());
	}

	/**
	 * Returns all (local) branches of a repository at the given repository URI.
	 *
	 * @param uri A URI pointing to a local git repository that uses the <code>file://...</code> protocol.
	 * @throws RepositoryException               Indicates that a local repository does not exist under the given URI,
	 *                                           or cannot be read.
	 * @throws ProjectConfigurationException     Indicates a configuration error.
	 * @throws IllegalArgumentException          If the uri passed points to a repository that is not stored on the
	 *                                           local file system.
	 */
	public static Set<String> getBranchesFromLocalGitRepository(URI uri)
			throws RepositoryException, ProjectConfigurationException {
		// Local repositories only; remote URIs must go through getGitBranches.
		Preconditions.checkArgument(GitPreviewUtils.getGitProtocol(uri) == EGitProtocol.FILE,
				"Assumed URI uses file protocol, but actual repository URI was '%s'.".formatted(uri));

		Set<String> branches = getRefs(uri).stream()
				.map(ref -> {
					String branchName = ref.getName();
					// Remote-tracking refs of origin and local heads with the same name collapse
					// into one entry in the set.
					if (branchName.startsWith("refs/remotes/origin/")) {
						return StringUtils.stripPrefix(branchName, "refs/remotes/origin/");
					} else if (branchName.startsWith("refs/heads/")) {
						return StringUtils.stripPrefix(branchName, "refs/heads/");
					}
					// Refs matching neither prefix keep their full name.
					return branchName;
				}).collect(Collectors.toSet());

		// If at least one commit was made, then Git creates an extra HEAD reference, which is only a duplicate of
		// the actual refs/heads/* reference.
		branches.remove("HEAD");
		return branches;
	}

	/**
	 * Retrieves the {@link Ref ref} of the given {@code branchName} in the git repository that is accessible via the
	 * given {@code uri} using the {@link MelnevoGitCredentialsProvider}.
	 */
	public static Optional<Ref> getRefForGitBranch(String branchName, URI uri,
												   MelnevoGitCredentialsProvider credentialsProvider)
			throws RepositoryException {
		// If several refs match, any one of them may be returned.
		return getHeadRefs(Git.lsRemoteRepository(), uri, credentialsProvider).stream()
				.filter(ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/").equals(branchName))
				.findAny();
	}

	/**
	 * Returns all head refs on the remote repository at the given URI.
	 */
	private static Collection<Ref> getHeadRefs(
			LsRemoteCommand lsRemoteCommand, URI uri, MelnevoGitCredentialsProvider credentialsProvider
	) throws RepositoryException {
		try {
			// The command is never canceled, so a slow remote blocks the caller until it answers.
			return GitUtils.configureCommand(uri, credentialsProvider,
					lsRemoteCommand
							.setHeads(true)
							.setRemote(uri.toString()),
					ICancelable.neverCanceled()).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Fetches all refs from the local repository at the given URI.
	 */
	private static Collection<Ref> getRefs(URI uri) throws RepositoryException {
		try (Repository repository = GitUtils.getExistingLocalRepository(uri);
			 Git git = new Git(repository)) {
			// ALL mode lists both local and remote-tracking branches.
			return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	private GitBranchRetrieverUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
