package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The first and the last commit of a set of commits (e.g. of all commits that refer to an issue). */
@IndexValueClass(containedInBackup = true)
public class FirstLastCommit implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The first (oldest) commit. */
	public final CommitDescriptor firstCommit;

	/** The last (newest) commit. */
	public final CommitDescriptor lastCommit;

	/** Constructor. */
	public FirstLastCommit(CommitDescriptor firstCommit, CommitDescriptor lastCommit) {
		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}

	/** Returns the oldest and the newest of the given commits (by timestamp), or null if there are none. */
	public static @Nullable FirstLastCommit extractFromList(Collection<CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return null;
		}
		CommitDescriptor first = commits.stream().min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).orElseThrow();
		CommitDescriptor last = commits.stream().max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).orElseThrow();
		return new FirstLastCommit(first, last);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof FirstLastCommit other && firstCommit.equals(other.firstCommit)
				&& lastCommit.equals(other.lastCommit);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(firstCommit, lastCommit);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return firstCommit + " - " + lastCommit;
	}
}
