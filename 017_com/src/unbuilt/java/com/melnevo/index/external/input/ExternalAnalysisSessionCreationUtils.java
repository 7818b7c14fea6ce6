package com.melnevo.index.external.input;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.external.ExternalStorageBackendResolvedCommitAndRevision;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.testimpact.CommitAndRevision;
import com.melnevo.index.utils.ExternalUploadUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Has the logic how to create an external analysis import session.
 */
public final class ExternalAnalysisSessionCreationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A record to hold all session parameters
	 */
	@NullMarked
	public record SessionParameters(Optional<ExternalStorageBackend> targetStorage, String partition,
									CommitAndRevision commitAndRevision, String uploadMessage,
									boolean moveToLastCommit, String repositoryId) {
	}


	/**
	 * Creates and persists a new session based on the provided session parameters.
	 *
	 * @param parameters                    Contains the parameters for the session
	 * @param projectId                     The ID of the project, for which to create the session
	 * @param indexLayer                    The index layer, from which to resolve the session commit and repository
	 * @param userName                      The user name of the client using the service
	 * @param shouldRejectUpload            Does a check, if the Upload should be rejected if it is to old
	 * @param openExternalResultRawStore    Opens the raw store to be able to do the timestamp adjustment
	 *
	 * @throws UploadRejectedException if the Upload is to old
	 */
	public static ExternalAnalysisSessionInfo createSession(SessionParameters parameters,
															InternalProjectId projectId, IndexLayer indexLayer,
															String userName,
															PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload,
															SupplierWithException<IStore, StorageException> openExternalResultRawStore)
			throws BadRequestException,
			StorageException, UploadRejectedException {
		// The session index is opened before anything is resolved, so a failure to open it aborts
		// the call before any upload commit is computed or rejected.
		ExternalAnalysisImportSessionIndex sessionIndex = indexLayer.openProjectIndex(projectId,
				ExternalAnalysisImportSessionIndex.class, null);
		LOGGER.traceEntry("createSession(parameters={}, sessionIndex={})",
				parameters, sessionIndex);

		// Commit resolution runs first because it may throw UploadRejectedException or
		// BadRequestException; nothing is written to the session index until it succeeds.
		CommitDescriptor resolvedSessionCommit = resolveSessionCommit(
				parameters.targetStorage().orElse(null), parameters, shouldRejectUpload, userName, projectId, indexLayer,
				openExternalResultRawStore);

		String repository = resolveRepository(parameters.commitAndRevision(), userName, projectId, indexLayer);

		LOGGER.trace("Creating session info ...");
		// The partition is trimmed here, so surrounding whitespace never reaches the stored
		// session; the revision is passed through as given, while the commit is the resolved and
		// possibly adjusted one.
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
				new ExternalStorageBackendResolvedCommitAndRevision(resolvedSessionCommit, parameters.commitAndRevision().revision(), repository),
				parameters.targetStorage().orElse(null), userName,
				parameters.uploadMessage(), parameters.partition().trim(), parameters.moveToLastCommit(),
				parameters.repositoryId());

		return LOGGER.traceExit(session);
	}

	/**
	 * Gets the session commit. If an external storage backend is targeted, the resolved upload commit is returned
	 * unchanged. Otherwise, the resolved commit is adjusted against the external result store.
	 */
	private static CommitDescriptor resolveSessionCommit(@Nullable ExternalStorageBackend targetStorage,
														 SessionParameters parameters,
														 PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload,
														 String userName,
														 InternalProjectId projectId, IndexLayer indexLayer,
														 SupplierWithException<IStore, StorageException> openExternalResultRawStore)
			throws StorageException, UploadRejectedException {
		LOGGER.trace("Resolving session commit from {}", parameters.commitAndRevision().toString());
		CommitDescriptor resolvedSessionCommit = getUploadCommit(parameters, shouldRejectUpload,
				indexLayer, projectId, userName);

		// External storage backends keep the commit exactly as resolved; only uploads without a
		// target storage get the timestamp adjustment against the external result store.
		if (targetStorage != null) {
			LOGGER.trace("Skipping timestamp adjustment for external storage backend for {}",
					parameters.commitAndRevision().toString());
			return resolvedSessionCommit;
		}

		LOGGER.trace("Resolving corrected commit from {}", resolvedSessionCommit.toString());
		// The raw store is opened only on this path, so the supplier is never called when a target
		// storage is set.
		return getCorrectedCommit(resolvedSessionCommit, openExternalResultRawStore);
	}

	/**
	 * Computes the commit to which the upload should go and rejects the upload if it is too old.
	 */
	private static CommitDescriptor getUploadCommit(SessionParameters parameters,
													PredicateWithException<CommitDescriptor, StorageException> shouldRejectUploadIfTooOld,
													IndexLayer indexLayer, InternalProjectId projectId,
													String userName) throws BadRequestException, StorageException, UploadRejectedException {

		CommitDescriptor resolvedCommit = RevisionResolver.resolveRevisionOrCommit(parameters.commitAndRevision(),
				userName, projectId, indexLayer);

		// This only logs a warning for an unknown branch and never rejects the upload, so uploads
		// to branches not yet known still go through.
		checkBranchExists(resolvedCommit.getBranchName(), indexLayer, projectId);

		// The age check runs on the resolved commit, before any timestamp adjustment, and a
		// rejection stops session creation entirely.
		if (shouldRejectUploadIfTooOld.test(resolvedCommit)) {
			throw new UploadRejectedException(resolvedCommit);
		}

		return resolvedCommit;
	}

	private static void checkBranchExists(String branchName, IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = indexLayer.openProjectIndex(projectId,
				ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
		// A branch counts as existing if it is either the default branch or listed among the
		// branch names.
		if (!branchName.equals(repositoryStatus.getDefaultBranchName()) && !repositoryStatus.getBranchNames().contains(branchName)) {
			LOGGER.warn("Branch " + branchName + " does not exist in Melnevo.");
		}
	}

	private static CommitDescriptor getCorrectedCommit(CommitDescriptor proposedCommit,
													   SupplierWithException<IStore, StorageException> openExternalResultRawStore)
			throws StorageException {
		// The adjustment is always made against a fresh branching layer over the raw store, with
		// the flag fixed to true.
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit, openExternalResultBranchingLayer(openExternalResultRawStore), true);
	}

	private static @Nullable String resolveRepository(CommitAndRevision commitAndRevision, String userName,
														  InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		String repository = commitAndRevision.repository();
		// A lookup by revision happens only when a revision is given and no repository is; an
		// explicit repository is returned unchanged, and with neither set the result is null.
		if (commitAndRevision.revision() != null && repository == null) {
			Optional<Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository>> revisionAndRepository = RevisionResolver.resolveRevisionAndRepository(
					commitAndRevision.revision(), null,
					userName, projectId, indexLayer);

			// If the revision cannot be resolved, the repository stays null instead of failing the
			// session.
			return revisionAndRepository
					.map(commitDescriptorRevisionAndRepositoryPair -> commitDescriptorRevisionAndRepositoryPair.getSecond().repositoryIdentifier())
					.orElse(null);
		}
		return repository;
	}

	private static CommitLayeringBranchingLayer openExternalResultBranchingLayer(
			SupplierWithException<IStore, StorageException> openExternalResultRawStore) throws StorageException {
		return new CommitLayeringBranchingLayer(openExternalResultRawStore.get(),
				new PlainCommitLayeringDataLayout());
	}

	/**
	 * Throws to block instantiation even through reflection.
	 */
	private ExternalAnalysisSessionCreationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
