package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.service.base.ApiBase;

import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.Nullable;

/**
 * Collects the data of one project for an instance comparison snapshot. The data is read on the branch of the
 * snapshot options if the project has it (else on the default branch), as of the end timestamp of the snapshot.
 */
public abstract class ProjectComparisonContributorBase {

	/** The context of the snapshot creation. */
	protected final IComparisonContributorContext.ProjectContext context;

	protected ProjectComparisonContributorBase(IComparisonContributorContext.ProjectContext context) {
		this.context = context;
	}

	/** Collects the data and returns it as contribution to the snapshot. */
	public abstract ProjectComparisonContributionBase createComparisonInput() throws SolmeRioException;

	/** The project as named in the contributions (its public id, which both instances share). */
	protected String getProject() {
		return context.publicProjectId().toString();
	}

	/** The storage system of the project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		return context.indexLayer().openProjectStorageSystem(context.internalProjectId());
	}

	/** The branch the data is read on. */
	protected String getBranchName() throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem();
		if (branchExistsInProject(projectStorageSystem, context.branchName())) {
			return context.branchName();
		}
		return ApiBase.getDefaultBranchName(projectStorageSystem);
	}

	/** Reads the data as of the end timestamp on the branch of the snapshot. */
	protected HistoryAccessOption readAtEnd() throws StorageException {
		return HistoryAccessOption.readTimestamp(getBranchName(), context.endTimestamp());
	}

	/** The latest commit of the branch at or before the end timestamp, if any. */
	protected Optional<CommitDescriptor> getEndCommit() throws StorageException {
		return getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null)
				.getFirstActualCommitBeforeOrAt(new CommitDescriptor(getBranchName(), context.endTimestamp()), 0);
	}

	/** Whether the project of the given storage system has a branch of the given name. */
	public static boolean branchExistsInProject(SchemaAwareStorageSystem projectStorageSystem,
			@Nullable String branchName) throws StorageException {
		return branchName != null && projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getLatestCommitForBranch(branchName).isPresent();
	}
}
