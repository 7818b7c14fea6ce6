/*
 * Resolves revisions against a local Git repository that the constructor opens from the
 * credentials' URI and keeps until close. Each lookup asks GitUtils for the revision's commit
 * timestamp and pairs it with the caller's branch name. Repository access is guarded by a lock,
 * which is a no-op lock when GitUtils reports the repository as thread-safe.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.concurrency.NoOpLock;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;
import com.melnevo.index.repository.git.EGitProtocol;
import com.melnevo.index.repository.git.GitUtils;

import java.net.URISyntaxException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.NonNull;

/**
 * A {@link BranchNameDependentRevisionInterpretationBase} for local Git repositories.
 * It handles artifact store revisions scoped to local Git repositories and looks up the
 * commit timestamp of each revision in the repository.
 */
@ThreadSafe
public final class GitRevisionInterpretation extends BranchNameDependentRevisionInterpretationBase {

	private final Repository repository;

	private final Lock repositoryLock;

	public GitRevisionInterpretation(ExternalAccount credentials) throws RepositoryException {
		// Non-file URIs are rejected here, so a misconfigured account fails at creation rather
		// than on the first lookup.
		if (GitUtils.getProtocolFromUrl(credentials.uri) != EGitProtocol.FILE) {
			throw new RepositoryException("Only local (file url) git repositories supported for timestamp lookup!");
		}

		try {
			repository = GitUtils.getExistingLocalRepository(UrlUtils.parseUri(credentials.uri));
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
		// A real ReentrantLock is only paid for when the repository cannot be shared across
		// threads.
		if (GitUtils.isThreadSafe(repository)) {
			repositoryLock = NoOpLock.INSTANCE;
		} else {
			repositoryLock = new ReentrantLock();
		}
	}

	@Override
	protected CommitResolutionResult interpretRevisionWithBranchName(String revision, @NonNull String branchName) {
		// The lock is taken before the try, so the finally block only unlocks a lock that was
		// actually acquired.
		repositoryLock.lock();
		try {
			// An empty timestamp maps to NotYetAvailable. A malformed revision string throws
			// RevisionSyntaxException, which is returned as Unresolvable with that exception's
			// message instead of being propagated.
			return GitUtils.getTimestampFromRevision(repository, revision)
					.<CommitResolutionResult> map(timestamp -> new CommitResolutionResult.Resolved(
							new CommitDescriptor(branchName, timestamp), revision))
					.orElseGet(() -> new CommitResolutionResult.NotYetAvailable(
							"Revision '%s' not found in local Git repository".formatted(revision)));
		} catch (RevisionSyntaxException e) {
			return new CommitResolutionResult.Unresolvable(e.getMessage());
		} finally {
			repositoryLock.unlock();
		}
	}

	@Override
	public void close() {
		// This releases the repository opened in the constructor, so lookups must not run after
		// close.
		repository.close();
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.REPOSITORY;
	}

}
