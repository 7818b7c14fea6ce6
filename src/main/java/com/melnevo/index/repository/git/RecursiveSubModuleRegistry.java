/*
 * Resolves the git submodules of a parent repository by parsing its .gitmodules file at a given
 * commit, then descends into each submodule repository to list files, read content, record changes
 * or synchronize clones. listSubModules is the shared step: it maps each configured path to a
 * cached submodule repository plus the commit recorded at that path, dropping entries whose commit
 * does not exist in the submodule. Submodule instances are cached per URL in subModules, so
 * repeated calls and different commits reuse the same object. Every public method takes a
 * recursion depth that shrinks by one per level and stops at zero.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.repository.RepositoryChangeSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class RecursiveSubModuleRegistry implements ISubModuleRegistry {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String CONFIG_URL_KEY = "url";

	private static final String CONFIG_PATH_KEY = "path";

	private static final String GIT_MODULES_PATH = ".gitmodules";

	/** reference to the parent repository */
	private final GitRepositoryBase parentRepository;

	/** Registry of all submodules of this repository. Maps from URL to submodule. */
	private final Map<String, GitSubModuleRepository> subModules = new HashMap<>();

	/**
	 * Passed to GitUtils.rewriteGitAtUrl for every configured URL before the cache lookup, so
	 * cache keys are the rewritten URLs.
	 */
	private final boolean convertSshToHttpsUrl;

	public RecursiveSubModuleRegistry(GitRepositoryBase parentRepository, boolean convertSshToHttpsUrl) {
		this.parentRepository = parentRepository;
		this.convertSshToHttpsUrl = convertSshToHttpsUrl;
	}

	/**
	 * Zero or negative depth ends recursion; each descent passes recursionDepth - 1, so nesting is
	 * bounded even if submodules reference each other.
	 */
	private static boolean isRecursionLimitReached(int recursionDepth) {
		return recursionDepth <= 0;
	}

	@Override
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		if (isRecursionLimitReached(recursionDepth)) {
			return CollectionUtils.emptySet();
		}

		Set<String> paths = new HashSet<>();

		// Each submodule is crawled at its own recorded commit, with the base path extended by the
		// submodule path, e.g. base "" and submodule "lib/a" give "lib/a/".
		for (Entry<String, GitSubModuleCommitReference> entry : listSubModules(commit).entrySet()) {
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			paths.addAll(
					subModuleCommit.getSubModule().crawl(subModuleCommit.getCommit(),
							getSubModulePath(basePath, entry.getKey()), recursionDepth - 1));
		}

		return paths;
	}

	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth) throws RepositoryException {
		if (isRecursionLimitReached(recursionDepth)) {
			return Optional.empty();
		}

		for (Entry<String, GitSubModuleCommitReference> entry : listSubModules(commit).entrySet()) {
			// Appending "/" makes the prefix match whole path segments only: submodule "lib"
			// matches "lib/x.c" but not "library/x.c", and "lib/x.c" becomes "x.c" inside the
			// submodule.
			String subModulePath = entry.getKey() + "/";
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			if (path.startsWith(subModulePath)) {
				String pathInSubModule = StringUtils.stripPrefix(path, subModulePath);
				return subModuleCommit.getSubModule()
						.getContent(pathInSubModule, subModuleCommit.getRevision(), recursionDepth - 1);
			}
		}
		// No submodule contains the path, so there is nothing to return at this level.
		return Optional.empty();
	}

	@Override
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException {
		if (isRecursionLimitReached(recursionDepth)) {
			return;
		}

		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> subModuleCommits = listSubModuleCommits(
				commit, parentCommit);

		for (Entry<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> entry : subModuleCommits
				.entrySet()) {

			// The pair holds the current commit first and the parent commit second; either side
			// may be null but never both, because each pair comes from an entry of one of the two
			// maps.
			computeChangeEntries(entry.getValue().getFirst(), entry.getValue().getSecond(), changeSet, branchName,
					getSubModulePath(basePath, entry.getKey()), recursionDepth);
		}
	}

	private static void computeChangeEntries(GitSubModuleCommitReference commit,
			GitSubModuleCommitReference parentCommit, RepositoryChangeSet changeSet, String branchName, String basePath,
			int recursionDepth) throws RepositoryException {
		// A submodule missing in the parent was added, so all of its files are recorded as ADD;
		// one missing in the current commit was removed, so its files from the parent commit are
		// recorded as DELETE; one present in both is diffed recursively between its two commits.
		if (parentCommit == null) {
			computeSubModuleAddOrDeleteChanges(commit, changeSet, basePath, recursionDepth, ERepositoryChangeType.ADD);
		} else if (commit == null) {
			computeSubModuleAddOrDeleteChanges(parentCommit, changeSet, basePath, recursionDepth,
					ERepositoryChangeType.DELETE);
		} else {
			commit.getSubModule().createChangeEntries(commit.getCommit(), parentCommit.getCommit(), changeSet,
					branchName, basePath, recursionDepth - 1);
		}
	}

	/**
	 * Computes the changes for an added or deleted sub-module by recording each file in the sub-module with the given
	 * change type in the change set.
	 */
	private static void computeSubModuleAddOrDeleteChanges(GitSubModuleCommitReference commit,
			RepositoryChangeSet changeSet, String basePath, int recursionDepth, ERepositoryChangeType changeType)
			throws RepositoryException {
		GitSubModuleRepository subModule = commit.getSubModule();
		// The submodule is crawled at the given commit one level deeper, and every path it returns
		// is recorded with the same change type.
		for (String path : subModule.crawl(commit.getCommit(), basePath, recursionDepth - 1)) {
			changeSet.addChange(path, changeType);
		}
	}

	/**
	 * Returns all sub-modules of the two given commits, mapped from their path to the corresponding commits of the
	 * sub-module repositories (first for the commit, second for the parent commit). Both commits are processed so that
	 * sub-modules that were deleted can still be correctly handled. Sub-modules that were replaced by a different
	 * repository at the same path are skipped.
	 */
	private Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> listSubModuleCommits(
			RevCommit commit,
			RevCommit parentCommit) throws RepositoryException {
		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> commits = new HashMap<>();

		Map<String, GitSubModuleCommitReference> subModules = listSubModules(commit);
		Map<String, GitSubModuleCommitReference> parentSubModules = listSubModules(parentCommit);

		for (Entry<String, GitSubModuleCommitReference> entry : subModules.entrySet()) {
			String path = entry.getKey();
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			GitSubModuleCommitReference parentSubModuleCommit = parentSubModules.get(path);

			// A sub-module was replaced by another repository at the same path
			if (parentSubModuleCommit != null
					&& !subModuleCommit.getSubModule().equals(parentSubModuleCommit.getSubModule())) {
				LOGGER.warn(
						"Computing a diff between two different sub-modules at the same path is not supported." +
								" The corresponding commits are {} and {} at path '{}'.",
						subModuleCommit.getRevision(), parentSubModuleCommit.getRevision(), path
				);
				continue;
			}

			commits.put(path, new Pair<>(subModuleCommit, parentSubModuleCommit));
		}

		// Second pass: submodules present only in the parent commit get a null current side, which
		// computeChangeEntries turns into DELETE entries.
		for (Entry<String, GitSubModuleCommitReference> entry : parentSubModules.entrySet()) {
			String path = entry.getKey();
			if (!subModules.containsKey(path)) {
				commits.put(path, new Pair<>(null, entry.getValue()));
			}
		}

		return commits;
	}

	@Override
	public void initAndSynchronizeSubModules(int recursionDepth) throws RepositoryException {
		if (isRecursionLimitReached(recursionDepth)) {
			return;
		}

		// A set, because the same submodule is typically referenced by many commits and should be
		// synchronized once.
		Set<GitSubModuleRepository> subModules = new HashSet<>();
		try (Git git = new Git(parentRepository.getRepository())) {
			// Walks every commit on any ref that touched .gitmodules, so submodules that were
			// later removed are still synchronized and historical commits stay readable.
			for (RevCommit revCommit : git.log().all().addPath(GIT_MODULES_PATH).call()) {
				subModules.addAll(listSubModules(revCommit).values().stream().map(GitSubModuleCommitReference::getSubModule).toList());
			}
		} catch (IOException | GitAPIException e) {
			throw new RepositoryException(e);
		}

		for (GitSubModuleRepository subModule : subModules) {
			try {
				// A failure is logged and skipped so the remaining submodules still synchronize;
				// synchronize runs before the nested call, which walks the submodule's own history
				// for .gitmodules.
				subModule.synchronize();
				subModule.initAndSynchronizeSubModules(recursionDepth - 1);
			} catch (RepositoryException e) {
				LOGGER.warn("Could not synchronize submodule '{}', skipping it: {}", subModule.getLocation(), e.getMessage(), e);
			}
		}
	}

	private static void logNonExistentCommitWarning(String revision, GitRepositoryBase repository) {
		LOGGER.warn("Referenced commit {} does not exist in submodule {}.", revision, repository.getLocation());
	}

	/**
	 * Retrieves and saves all sub-modules of the parent repository for the given revision.
	 *
	 * @return a map from the sub-module path to the matching sub-module instance.
	 */
	private Map<String, GitSubModuleCommitReference> listSubModules(RevCommit commit) throws RepositoryException {
		Optional<Config> config = readSubModuleConfig(commit);
		if (config.isEmpty()) {
			// No .gitmodules at this commit (or an unparsable one) means no submodules, and every
			// caller then does nothing for this level.
			return CollectionUtils.emptyMap();
		}
		return listSubModulesFromConfig(commit, config.get());
	}

	/**
	 * Reads and parses the .gitmodules file of the given commit.
	 */
	private Optional<Config> readSubModuleConfig(RevCommit commit) throws RepositoryException {
		Optional<String> gitModuleContent = parentRepository.getTextContent(commit, GIT_MODULES_PATH);
		if (gitModuleContent.isEmpty()) {
			return Optional.empty();
		}

		Config config = new Config();
		try {
			config.fromText(gitModuleContent.get());
		} catch (ConfigInvalidException e) {
			// Parse errors are treated as having no submodules instead of failing the whole run.
			LOGGER.warn("Submodule configuration could not be read.");
			return Optional.empty();
		}
		return Optional.of(config);
	}

	private Map<String, GitSubModuleCommitReference> listSubModulesFromConfig(RevCommit commit, Config config)
			throws RepositoryException {
		Map<String, GitSubModuleCommitReference> subModulesForRevision = new HashMap<>();

		// Every subsection of every section is read, e.g. [submodule "x"] with path = lib/x and
		// url = ... gives section "submodule" and subsection "x".
		for (String section : config.getSections()) {
			for (String subSection : config.getSubsections(section)) {
				String path = config.getString(section, subSection, CONFIG_PATH_KEY);
				String url = config.getString(section, subSection, CONFIG_URL_KEY);

				url = GitUtils.rewriteGitAtUrl(url, convertSshToHttpsUrl);

				// Sub-modules whose path does not exist in this commit are ignored.
				Optional<ObjectId> id = parentRepository.getId(commit, path);
				// The object id at the submodule path is the commit the parent records for it; its
				// hex name becomes the revision, and configured paths absent from this commit are
				// skipped.
				if (id.isPresent()) {
					createSubModuleCommitForRevision(subModulesForRevision, path, url, id.get().getName());
				}
			}
		}
		return subModulesForRevision;
	}

	private void createSubModuleCommitForRevision(
			Map<String, GitSubModuleCommitReference> subModulesForRevision,
			String path,
			String url,
			String revision
	) {
		// The supplier builds the context text lazily, only if submodule creation needs it.
		Optional<GitSubModuleRepository> subModule = getCachedSubModule(url, () -> "Path: " + path + ", Revision: " + revision);

		if (subModule.isPresent()) {
			GitSubModuleCommitReference commitReference = new GitSubModuleCommitReference(subModule.get(), revision);
			// Entries whose recorded commit is missing from the submodule are left out, so no
			// caller tries to read that commit.
			if (commitReference.commitExists()) {
				subModulesForRevision.put(path, commitReference);
			} else {
				logNonExistentCommitWarning(revision, commitReference.getSubModule());
			}
		}
	}

	private Optional<GitSubModuleRepository> getCachedSubModule(String url, Supplier<String> messageContextSupplier) {
		// containsKey rather than a null check, because URLs whose submodule could not be created
		// are cached as null and must not trigger another creation attempt.
		if (subModules.containsKey(url)) {
			return Optional.ofNullable(subModules.get(url));
		}

		Optional<GitSubModuleRepository> newSubModule = parentRepository.createSubModule(url, messageContextSupplier);
		subModules.put(url, newSubModule.orElse(null));
		return newSubModule;
	}

	private static String getSubModulePath(String basePath, String subModulePath) {
		// E.g. base "sub/" and submodule "lib" give "sub/lib/"; the trailing slash lets nested
		// paths be appended directly.
		return basePath + subModulePath + "/";
	}

}
