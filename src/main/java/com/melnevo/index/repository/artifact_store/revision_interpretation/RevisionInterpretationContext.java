package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import java.util.Map;

import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Contains all relevant contextual information for interpreting revisions via an {@link IRevisionInterpretation}. */
@NullMarked
public record RevisionInterpretationContext(IExternalAccountProvider externalAccountProvider,
											Map<String, ERepositoryConnector> foreignConnectorTypesById,
											@Nullable String foreignRepositoryIdentifier,
											@Nullable String ownConnectorIdentifier,
											SupplierWithException<ICommitTree, RepositoryException> getForeignCommitTreeSupplier,
											@Nullable ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex,
											RepositoryRevisionIndex repositoryRevisionIndex) {
}
