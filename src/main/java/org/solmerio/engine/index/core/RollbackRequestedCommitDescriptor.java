package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

/**
 * A {@link RichCommitDescriptor}
 * that represents the special
 * scheduling hint
 * to rollback all repositories to the given rollback commits.
 * <p>
 * It can also be created for a list of {@link RepositoryNeedsRollbackException}s, which is then combined into a collection
 * of rollback commits and a message explaining the rollback reason.
 */
public class RollbackRequestedCommitDescriptor extends RichCommitDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed pseudo branch name that marks this descriptor as a rollback request rather than a real
	 * commit.
	 */
	private static final String ROLLBACK_REQUEST_BRANCH_NAME = "###rollback-to###";

	/** The scheduling commit of rollback jobs that roll back to several commits. */
	public static final CommitDescriptor ROLLBACK_REQUESTED_COMMIT = RollbackRequest.ROLLBACK_REQUESTED_COMMIT;

	private final String rollbackReason;

	/** The id of the rollback, shared by all requests caused by the same problem. */
	private final UUID rollbackId;

	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason) {
		this(rollbackCommits, rollbackReason, UUID.randomUUID());
	}

	/** Creates the request of the rollback with the given id to the given commits. */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason,
			UUID rollbackId) {
		// Every instance uses the same branch name and timestamp 1. Only the given rollback
		// commits and the reason differ between instances.
		super(new CommitDescriptor(ROLLBACK_REQUEST_BRANCH_NAME, 1L), Collections.emptyList(), rollbackCommits, 
				Collections.emptyList());

		this.rollbackReason = rollbackReason;
		this.rollbackId = rollbackId;
	}

	/** Returns the id of the rollback. */
	public UUID getRollbackId() {
		return rollbackId;
	}

	/** Returns the rollback id of the given commit if it is a rollback request. */
	public static Optional<UUID> getRollbackId(CommitDescriptor commit) {
		if (commit instanceof RollbackRequestedCommitDescriptor rollbackRequest) {
			return Optional.of(rollbackRequest.rollbackId);
		}
		return Optional.empty();
	}

	/** Returns the collected messages of the {@link RepositoryNeedsRollbackException}s that lead to this rollback request. */
	public String getRollbackReason() {
		return rollbackReason;
	}

	/**
	 * Merges the rollback hints of all exceptions. Because they are collected in a set, duplicate
	 * commits collapse and the list order is unspecified. The reason holds one message-plus-hints
	 * block per exception. An empty list yields no commits and an empty reason.
	 */
	public static RollbackRequestedCommitDescriptor createForExceptions(
			List<RepositoryNeedsRollbackException> exceptions) {
		Set<CommitDescriptor> rollbackCommits = new HashSet<>();
		StringBuilder rollbackReason = new StringBuilder();
		for (RepositoryNeedsRollbackException exception : exceptions) {
			rollbackCommits.addAll(exception.getRollbackToAsSchedulingHints());
			rollbackReason.append(exception.getMessage()).append(" Rollback requested to:\n")
					.append(exception.getRollbackToAsSchedulingHints()).append("\n");
		}
		return new RollbackRequestedCommitDescriptor(new ArrayList<>(rollbackCommits), rollbackReason.toString());
	}
}
