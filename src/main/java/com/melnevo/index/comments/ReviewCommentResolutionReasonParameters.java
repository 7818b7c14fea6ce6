package com.melnevo.index.comments;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import org.solmerio.engine.service.user.UserAliasLookup;

/** The data the {@link ReviewCommentResolutionReasonProvider} needs to explain why a commented finding is gone. */
public class ReviewCommentResolutionReasonParameters {

	/** The base URL of the Melnevo instance, for links. */
	public final String baseUrl;

	/** The project. */
	public final PublicProjectId publicProjectId;

	/** The tracked findings by ID at the commit. */
	public final TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The finding exclusions at the commit. */
	public final FindingBlacklistIndex findingBlacklistIndex;

	/** The repository log of the project. */
	public final RepositoryLogIndex logIndex;

	/** Resolves user names to users. */
	public final UserAliasLookup userAliasLookup;

	/** Constructor. */
	public ReviewCommentResolutionReasonParameters(String baseUrl, PublicProjectId publicProjectId,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex findingBlacklistIndex,
			RepositoryLogIndex logIndex, UserAliasLookup userAliasLookup) {
		this.baseUrl = baseUrl;
		this.publicProjectId = publicProjectId;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.findingBlacklistIndex = findingBlacklistIndex;
		this.logIndex = logIndex;
		this.userAliasLookup = userAliasLookup;
	}

	/** Opens the indexes of the project at the given commit. */
	public static ReviewCommentResolutionReasonParameters create(String baseUrl, PublicProjectId publicProjectId,
			CommitDescriptor commit, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		return new ReviewCommentResolutionReasonParameters(baseUrl, publicProjectId,
				projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption),
				projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption),
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null),
				UserAliasLookup.createInstance(globalStorageSystem));
	}
}
