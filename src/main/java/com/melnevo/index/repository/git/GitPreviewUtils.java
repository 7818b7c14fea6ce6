package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

/**
 * Reads files and commit messages of a git repository before it is analyzed, e.g. to preview the settings of a
 * connector. Remote repositories are cloned into a temporary directory that is removed afterwards.
 */
public final class GitPreviewUtils {

	/** Name of the connector option holding the id of the SSH private key setting. */
	private static final String SSH_PRIVATE_KEY_ID_OPTION = GitRepositoryConnectorDescriptorBase.SSH_PRIVATE_KEY_ID_OPTION_NAME;

	/** Name of the connector option holding the default branch. */
	private static final String DEFAULT_BRANCH_OPTION = "Default branch name";

	private GitPreviewUtils() {
		// static utility
	}

	/** Returns the protocol of the given repository URI or null if it is no recognized git URI. */
	public static @Nullable EGitProtocol getGitProtocol(URI uri) {
		return GitUtils.getProtocolFromUri(uri).orElse(null);
	}

	/**
	 * Creates the credentials for accessing a repository with the given protocol: the user name and password of the
	 * account and, for SSH, the private key of the given setting.
	 */
	public static MelnevoGitCredentialsProvider getCredentialsProvider(ServerOptionIndex serverOptionIndex,
			@Nullable EGitProtocol protocol, @Nullable ExternalAccount credentials, @Nullable String sshPrivateKeyId)
			throws RepositoryException {
		GitPrivateKeyOption privateKey = null;
		if (protocol == EGitProtocol.SSH && !StringUtils.isEmpty(sshPrivateKeyId)) {
			privateKey = GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex, sshPrivateKeyId).orElse(null);
		}
		if (credentials == null) {
			return new MelnevoGitCredentialsProvider(null, null, privateKey);
		}
		return new MelnevoGitCredentialsProvider(credentials.username, credentials.password, privateKey);
	}

	/** Returns the paths of all files on the default branch of the repository. */
	public static List<String> retrieveFilesFromGit(URI repositoryUri, ConnectorConfiguration connectorConfiguration,
			ServerOptionIndex serverOptionIndex, @Nullable ExternalAccount credentials, boolean isGerrit)
			throws RepositoryException, ProjectConfigurationException {
		return withRepository(repositoryUri, connectorConfiguration, serverOptionIndex, credentials, isGerrit,
				repository -> listFiles(repository, connectorConfiguration.getOptionValue(DEFAULT_BRANCH_OPTION)));
	}

	/**
	 * Returns the paths of all files on the default branch of the repository, which is accessed with the given
	 * credentials (e.g. empty ones for local repositories).
	 */
	public static List<String> retrieveFilesFromGit(URI repositoryUri, ConnectorConfiguration connectorConfiguration,
			ServerOptionIndex serverOptionIndex, MelnevoGitCredentialsProvider credentialsProvider, boolean isGerrit)
			throws RepositoryException, ProjectConfigurationException {
		return withRepository(repositoryUri, credentialsProvider, isGerrit,
				repository -> listFiles(repository, connectorConfiguration.getOptionValue(DEFAULT_BRANCH_OPTION)));
	}

	private static List<String> listFiles(Repository repository, @Nullable String branch) throws IOException {
		List<String> files = new ArrayList<>();
		try (TreeWalk walk = new TreeWalk(repository)) {
			walk.addTree(resolveCommit(repository, branch).getTree());
			walk.setRecursive(true);
			while (walk.next()) {
				if (GitUtils.isActualFile(walk.getRawMode(0))) {
					files.add(walk.getPathString());
				}
			}
		}
		return files;
	}

	/** Returns the messages of the latest commits (see {@link ICommitMessagesRetriever#COMMIT_MESSAGE_AMOUNT}). */
	public static List<String> retrieveCommitMessagesFromGit(String branchName, URI repositoryUri,
			ConnectorConfiguration connectorConfiguration, ServerOptionIndex serverOptionIndex,
			@Nullable ExternalAccount credentials, boolean isGerrit)
			throws RepositoryException, ProjectConfigurationException {
		return withRepository(repositoryUri, connectorConfiguration, serverOptionIndex, credentials, isGerrit,
				repository -> {
					List<String> messages = new ArrayList<>();
					try (RevWalk revWalk = new RevWalk(repository)) {
						revWalk.markStart(revWalk.parseCommit(resolveCommit(repository, branchName)));
						for (RevCommit commit : revWalk) {
							if (messages.size() >= ICommitMessagesRetriever.COMMIT_MESSAGE_AMOUNT) {
								break;
							}
							messages.add(commit.getFullMessage());
						}
					}
					return messages;
				});
	}

	/** Resolves the head commit of the given branch, or of HEAD if no branch is given. */
	private static RevCommit resolveCommit(Repository repository, @Nullable String branch) throws IOException {
		String revision = Constants.HEAD;
		if (!StringUtils.isEmpty(branch)) {
			revision = branch;
		}
		ObjectId id = repository.resolve(revision);
		if (id == null) {
			throw new IOException("Could not find '" + revision + "' in the repository.");
		}
		try (RevWalk revWalk = new RevWalk(repository)) {
			return revWalk.parseCommit(id);
		}
	}

	/** Runs the action on the repository, accessing a remote one with the credentials of the account. */
	private static <T> T withRepository(URI repositoryUri, ConnectorConfiguration connectorConfiguration,
			ServerOptionIndex serverOptionIndex, @Nullable ExternalAccount credentials, boolean isGerrit,
			FunctionWithException<Repository, T, IOException> action) throws RepositoryException {
		EGitProtocol protocol = getGitProtocol(repositoryUri);
		MelnevoGitCredentialsProvider credentialsProvider = null;
		if (protocol != EGitProtocol.FILE) {
			credentialsProvider = getCredentialsProvider(serverOptionIndex, protocol, credentials,
					connectorConfiguration.getOptionValue(SSH_PRIVATE_KEY_ID_OPTION));
		}
		return withRepository(repositoryUri, credentialsProvider, isGerrit, action);
	}

	/**
	 * Runs the action on the repository: a local repository is opened directly, a remote one is cloned with the given
	 * credentials into a temporary directory first (for Gerrit with its change refs).
	 */
	private static <T> T withRepository(URI repositoryUri, @Nullable MelnevoGitCredentialsProvider credentialsProvider,
			boolean isGerrit, FunctionWithException<Repository, T, IOException> action) throws RepositoryException {
		if (getGitProtocol(repositoryUri) == EGitProtocol.FILE) {
			try (Repository repository = GitUtils.getExistingLocalRepository(repositoryUri)) {
				return action.apply(repository);
			} catch (IOException e) {
				throw new RepositoryException(e);
			}
		}

		Path directory = null;
		try {
			directory = Files.createTempDirectory("git-preview");
			CloneCommand clone = GitUtils
					.configureCommand(repositoryUri, credentialsProvider, Git.cloneRepository(),
							ICancelable.neverCanceled())
					.setBare(true).setURI(repositoryUri.toString()).setDirectory(directory.toFile())
					.setTimeout(GitUtils.GIT_OPERATIONS_TIMEOUT_SECONDS).setCloneAllBranches(true);
			try (Git git = clone.call()) {
				if (isGerrit) {
					GitUtils.configureCommand(repositoryUri, credentialsProvider, git.fetch(),
							ICancelable.neverCanceled())
							.setRefSpecs(new RefSpec("+refs/changes/*:refs/changes/*")).call();
				}
				return action.apply(git.getRepository());
			}
		} catch (IOException | GitAPIException e) {
			throw new RepositoryException("Could not read the git repository at " + repositoryUri + ": "
					+ e.getMessage(), e);
		} finally {
			deleteQuietly(directory);
		}
	}

	private static void deleteQuietly(@Nullable Path directory) {
		if (directory == null) {
			return;
		}
		try {
			FileSystemUtils.deleteRecursively(directory);
		} catch (IOException e) {
			directory.toFile().deleteOnExit();
		}
	}
}
