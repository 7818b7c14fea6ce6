/*
 * Each constant describes one kind of external upload: the prefix for synthetic revision names,
 * the connector id, and the change retriever and persister trigger ids built for that connector
 * id. Revision names take the form prefix:commit, which hasRevisionPrefix and stripRevisionPrefix
 * recognise and undo. isCodeUpload decides the trigger priority and whether a connector id goes
 * into NON_CODE_CONNECTOR_IDS; only PRE_COMMIT is a code upload. The commit tree index name comes
 * from the connector id.
 */
package com.melnevo.index.external.update;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangePersister;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.precommit.PreCommitRequestChangePersister;
import com.melnevo.index.precommit.PreCommitRequestChangeRetriever;
import com.melnevo.index.reviews.ElementReviewChangePersister;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Enum for the different types of external uploads we support.
 */
public enum EExternalUploadType {
	/**
	 * The constructor arguments are, in order, the revision prefix, the connector id, the
	 * retriever class and the persister class.
	 */
	ARCHITECTURE(
			"Architecture Analysis",
			"architecture-uploads",
			ExternalArchitectureUploadChangeRetriever.class,
			ExternalArchitectureUploadChangePersister.class
	),
	EXTERNAL_ANALYSIS(
			"EA",
			"external-analysis-uploads",
			ExternalAnalysisUploadsChangeRetriever.class,
			ExternalAnalysisResultsChangePersister.class
	),
	ELEMENT_REVIEW(
			"code-review",
			"review-uploads",
			ElementReviewChangeRetriever.class,
			ElementReviewChangePersister.class
	),
	FINDING_EXCLUSION(
			"finding-exclusion",
			"finding-exclusion-uploads",
			FindingBlacklistChangeRetriever.class,
			FindingBlacklistChangePersister.class
	),
	/**
	 * Analyze upload before committing them to the VCS repo.
	 */
	PRE_COMMIT(
			"pre-commit",
			"precommit-uploads",
			PreCommitRequestChangeRetriever.class,
			PreCommitRequestChangePersister.class
	);

	/**
	 * A set of all connector IDs of all non-code upload types
	 */
	public static final Set<String> NON_CODE_CONNECTOR_IDS = Arrays.stream(EExternalUploadType.values())
			.filter(v -> !v.isCodeUpload())
			.map(EExternalUploadType::getConnectorId)
			.collect(Collectors.toUnmodifiableSet());

	/**
	 * The prefix to use for synthetic revision names.
	 */
	private final String revisionPrefix;

	/**
	 * The connector id to use when processing uploads of this type.
	 */
	private final String connectorId;

	/**
	 * The change retriever to use when processing uploads of this type.
	 */
	private final TriggerId<? extends ExternalUploadChangeRetrieverBase> changeRetriever;

	/**
	 * The change persister to use when processing uploads of this type.
	 */
	private final TriggerId<? extends ExternalUploadChangePersisterBase> changePersister;

	EExternalUploadType(String revisionPrefix, String connectorId,
						Class<? extends ExternalUploadChangeRetrieverBase> changeRetrieverClass,
						Class<? extends ExternalUploadChangePersisterBase> changePersisterClass
	) {
		this.revisionPrefix = revisionPrefix;
		this.connectorId = connectorId;
		// Both trigger ids combine the given class with this constant's connector id.
		this.changeRetriever = TriggerId.ofChangeRetriever(changeRetrieverClass, connectorId);
		this.changePersister = TriggerId.ofChangePersister(changePersisterClass, connectorId);
	}

	public String getRevisionName(CommitDescriptor analysisCommit) {
		// For example, with prefix "EA" the result is "EA:" followed by the commit descriptor's
		// string form.
		return "%s:%s".formatted(revisionPrefix, analysisCommit);
	}

	public boolean hasRevisionPrefix(String revision) {
		// The colon is part of the test, so "EAx" does not match the prefix "EA".
		return revision.startsWith(revisionPrefix + ":");
	}

	public String stripRevisionPrefix(String revision) {
		// Removes the prefix and the colon: "pre-commit:abc" becomes "abc" because 10 + 1
		// characters are cut. Call hasRevisionPrefix first. Otherwise leading characters are cut
		// blindly, or an exception is thrown if the string is shorter than the prefix plus one.
		return revision.substring(revisionPrefix.length() + 1);
	}

	public String getConnectorId() {
		return connectorId;
	}

	public boolean isCodeUpload() {
		// The switch has no default, so a new constant will not compile until it is classified
		// here.
		return switch (this) {
			case ARCHITECTURE,
				 EXTERNAL_ANALYSIS,
				 ELEMENT_REVIEW,
				 FINDING_EXCLUSION -> false;
			case PRE_COMMIT -> true;
		};
	}

	public SchedulingConfiguration.ETriggerPriority getTriggerPriority() {
		// Code uploads are scheduled at normal priority and all other uploads at low priority.
		if (isCodeUpload()) {
			return SchedulingConfiguration.ETriggerPriority.NORMAL;
		}
		return SchedulingConfiguration.ETriggerPriority.LOW;
	}

	public TriggerId<? extends ExternalUploadChangeRetrieverBase> getChangeRetriever() {
		return changeRetriever;
	}

	public TriggerId<? extends ExternalUploadChangePersisterBase> getChangePersister() {
		return changePersister;
	}

	public String getCommitTreeName() {
		return CommitTreeIndex.getIndexNameForRepository(connectorId);
	}
}
