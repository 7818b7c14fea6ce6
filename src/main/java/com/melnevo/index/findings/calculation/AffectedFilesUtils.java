package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.TokenElementChurnCalculator;

/** Determines the files changed (added, edited, moved, deleted, ...) by a list of commits. */
public final class AffectedFilesUtils {

	private AffectedFilesUtils() {
		// utility class
	}

	/** Returns the code files changed by the given commits. */
	public static List<TokenElementChurnWithOriginInfo> getAffectedCodeFiles(ProjectStorageSystem projectStorageSystem,
			List<CommitDescriptor> commits) throws StorageException {
		return getAffectedFiles(projectStorageSystem, commits, ECommitType.CODE_COMMIT);
	}

	/**
	 * Returns the files changed by the given commits, each compared to its first parent. Architecture changes are
	 * looked up below the architecture root, everything else below the code root. If a file is changed by several
	 * commits, the change of the latest commit is returned.
	 */
	public static List<TokenElementChurnWithOriginInfo> getAffectedFiles(ProjectStorageSystem projectStorageSystem,
			List<CommitDescriptor> commits, @Nullable ECommitType type) throws StorageException {
		UniformPath root = UniformPath.codeRoot();
		if (type == ECommitType.ARCHITECTURE_CHANGE) {
			root = UniformPath.root(UniformPath.EType.ARCHITECTURE);
		}
		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		List<CommitDescriptor> sortedCommits = new ArrayList<>(commits);
		sortedCommits.sort(Comparator.comparingLong(CommitDescriptor::getTimestamp));
		Map<String, TokenElementChurnWithOriginInfo> churnByPath = new LinkedHashMap<>();
		for (CommitDescriptor commit : sortedCommits) {
			ParentedCommitDescriptor parentedCommit = commitIndex.getCommit(commit);
			CommitDescriptor start;
			EChangeEntryOrigin origin;
			if (parentedCommit == null || parentedCommit.getParentCommits().isEmpty()) {
				start = new CommitDescriptor(commit.getBranchName(), 0);
				origin = EChangeEntryOrigin.INITIAL_COMMIT;
			} else {
				start = parentedCommit.getFirstParentCommit();
				origin = EChangeEntryOrigin.REPOSITORY_COMMIT;
			}
			churnByPath.putAll(
					TokenElementChurnCalculator.computeDelta(root, start, commit, origin, projectStorageSystem));
		}
		// below the code root lie the code scopes' views of the same files too, which are no code files
		churnByPath.keySet().removeIf(
				path -> type != ECommitType.ARCHITECTURE_CHANGE && !UniformPath.parse(path).isCodePath());
		return new ArrayList<>(churnByPath.values());
	}
}
