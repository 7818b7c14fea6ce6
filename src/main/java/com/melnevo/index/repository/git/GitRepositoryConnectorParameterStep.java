package com.melnevo.index.repository.git;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

/**
 * The git specific parameters and indexes of the git repository connector steps. The steps get them injected; other
 * code builds them with {@link #builder(GitIndices, IBranchingLayer)}.
 */
public class GitRepositoryConnectorParameterStep {

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = GitRepositoryInfoIndex.PLACEHOLDER)
	private GitRepositoryInfoIndex gitInfoIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectIndex projectIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PostponedRollbackIndex postponedRollbackIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryRevisionIndex repositoryRevisionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PendingGarbageCollectionIndex pendingGarbageCollectionIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE,
			indexName = CrossRepositoryMergeRequestSourceBranchesIndex.PLACEHOLDER)
	private CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex;

	@BranchingLayerAccess(value = GitBranchPointerIndex.class, indexName = GitBranchPointerIndex.PLACEHOLDER)
	private IBranchingLayer branchPointerIndexBranchingLayer;

	@StepParameter(value = GitRepositoryConnectorDescriptorBase.INCLUDE_SUB_MODULES_PARAMETER, optional = true)
	private boolean includeSubModules = false;

	@StepParameter(value = GitRepositoryConnectorDescriptorBase.SUB_MODULE_RECURSION_DEPTH_PARAMETER, optional = true)
	private int subModuleRecursionDepth = 0;

	@StepParameter(value = GitRepositoryConnectorDescriptorBase.SSH_KEY_IDENTIFIER_PARAMETER, optional = true)
	private @Nullable String sshKeyIdentifier;

	@StepParameter(value = GitRepositoryConnectorDescriptorBase.IMPORTANT_BRANCH_PATTERNS_PARAMETER, optional = true)
	private List<String> importantBranchPatterns = new ArrayList<>();

	@StepParameter(value = GitRepositoryConnectorDescriptorBase.USER_REQUESTED_REF_SPECS_PARAMETER, optional = true)
	private List<String> userRequestedRefSpecs = new ArrayList<>();

	@StepParameter(value = GitRepositoryConnectorDescriptorBase.GIT_CONNECTOR_TYPE_PARAMETER, optional = true)
	private ERepositoryConnector connectorType = ERepositoryConnector.GIT;

	/** The clone directory if set explicitly; otherwise it is read from the server options. */
	private @Nullable Path cloneDirectory;

	/** Returns a builder for parameters working on the given indexes. */
	public static GitRepositoryConnectorBuilder builder(GitIndices indices, IBranchingLayer branchPointerLayer) {
		GitRepositoryConnectorParameterStep parameters = new GitRepositoryConnectorParameterStep();
		parameters.gitInfoIndex = indices.gitInfoIndex();
		parameters.serverOptionIndex = indices.serverOptionIndex();
		parameters.accessTokenIndex = indices.accessTokenIndex();
		parameters.postponedRollbackIndex = indices.postponedRollbackIndex();
		parameters.repositoryRevisionIndex = indices.repositoryRevisionIndex();
		parameters.pendingGarbageCollectionIndex = indices.pendingGarbageCollectionIndex();
		parameters.crossRepositoryMergeRequestSourceBranchesIndex = indices
				.crossRepositoryMergeRequestSourceBranchesIndex();
		parameters.branchPointerIndexBranchingLayer = branchPointerLayer;
		return new GitRepositoryConnectorBuilder(parameters);
	}

	/** Returns a builder that sets further values on the given parameters (e.g. ones that get indexes injected). */
	public static GitRepositoryConnectorBuilder builder(GitRepositoryConnectorParameterStep parameters) {
		return new GitRepositoryConnectorBuilder(parameters);
	}

	/** Returns the git info index. */
	public GitRepositoryInfoIndex getGitInfoIndex() {
		return gitInfoIndex;
	}

	/** Returns the server option index. */
	public ServerOptionIndex getServerOptionIndex() {
		return serverOptionIndex;
	}

	/** Returns the access token index. */
	public AccessTokenIndex getAccessTokenIndex() {
		return accessTokenIndex;
	}

	/** Returns the project index. */
	public ProjectIndex getProjectIndex() {
		return projectIndex;
	}

	/** Returns the index of the postponed rollbacks. */
	public PostponedRollbackIndex getPostponedRollbackIndex() {
		return postponedRollbackIndex;
	}

	/** Returns the repository revision index. */
	public RepositoryRevisionIndex getRepositoryRevisionIndex() {
		return repositoryRevisionIndex;
	}

	/** Returns the index of the requested garbage collections. */
	public PendingGarbageCollectionIndex getPendingGarbageCollectionIndex() {
		return pendingGarbageCollectionIndex;
	}

	/** Returns the index of the cross-repository merge request source branches. */
	public CrossRepositoryMergeRequestSourceBranchesIndex getCrossRepositoryMergeRequestSourceBranchesIndex() {
		return crossRepositoryMergeRequestSourceBranchesIndex;
	}

	/** Opens the branch pointer index for writing the current pointers. */
	public GitBranchPointerIndex openBranchPointerIndex() {
		return new GitBranchPointerIndex(branchPointerIndexBranchingLayer.openStore(HistoryAccessOption
				.readHeadWriteTimestamp(GitBranchPointerIndex.POINTER_BRANCH, System.currentTimeMillis())));
	}

	/** Returns the submodule recursion depth; 0 if submodules are not included. */
	public int getSubModuleRecursionDepth() {
		if (!includeSubModules) {
			return 0;
		}
		return subModuleRecursionDepth;
	}

	/** Returns the id of the SSH private key setting, if any. */
	public @Nullable String getSshKeyIdentifier() {
		return sshKeyIdentifier;
	}

	/** Returns the patterns of the branches preferred when labeling commits. */
	public PatternList getImportantBranchPatterns() {
		return new PatternList(CollectionUtils.map(importantBranchPatterns, Pattern::compile));
	}

	/** Returns the ref specs fetched in addition to the branches. */
	public List<String> getUserRequestedRefSpecs() {
		return userRequestedRefSpecs;
	}

	/** Returns the type of the git connector. */
	public ERepositoryConnector getConnectorType() {
		return connectorType;
	}

	/** Returns the directory the repository is cloned into. */
	public Path getRepositoryCloneDirectory() throws RepositoryException {
		if (cloneDirectory != null) {
			return cloneDirectory;
		}
		try {
			return RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex);
		} catch (StorageException e) {
			throw new RepositoryException(
					"No working directory configured. Please configure one under Admin > Settings", e);
		}
	}

	/** Builder of {@link GitRepositoryConnectorParameterStep}s. */
	public static class GitRepositoryConnectorBuilder {

		private final GitRepositoryConnectorParameterStep parameters;

		private GitRepositoryConnectorBuilder(GitRepositoryConnectorParameterStep parameters) {
			this.parameters = parameters;
		}

		/** Sets whether submodules are included. */
		public GitRepositoryConnectorBuilder withIsIncludeSubModules(boolean includeSubModules) {
			parameters.includeSubModules = includeSubModules;
			return this;
		}

		/** Sets the submodule recursion depth. */
		public GitRepositoryConnectorBuilder withSubModuleRecursionDepth(int subModuleRecursionDepth) {
			parameters.subModuleRecursionDepth = subModuleRecursionDepth;
			return this;
		}

		/** Sets the id of the SSH private key setting. */
		public GitRepositoryConnectorBuilder withSshKeyIdentifier(@Nullable String sshKeyIdentifier) {
			parameters.sshKeyIdentifier = sshKeyIdentifier;
			return this;
		}

		/** Sets the patterns of the important branches. */
		public GitRepositoryConnectorBuilder withImportantBranchPatterns(List<String> importantBranchPatterns) {
			parameters.importantBranchPatterns = new ArrayList<>(importantBranchPatterns);
			return this;
		}

		/** Sets the additional ref specs. */
		public GitRepositoryConnectorBuilder withUserRequestedRefSpecs(Collection<String> refSpecs) {
			parameters.userRequestedRefSpecs = new ArrayList<>(refSpecs);
			return this;
		}

		/** Sets the type of the git connector. */
		public GitRepositoryConnectorBuilder withConnectorType(ERepositoryConnector connectorType) {
			parameters.connectorType = connectorType;
			return this;
		}

		/** Sets the directory the repository is cloned into. */
		public GitRepositoryConnectorBuilder withCloneDirectory(Path cloneDirectory) {
			parameters.cloneDirectory = cloneDirectory;
			return this;
		}

		/** Returns the parameters. */
		public GitRepositoryConnectorParameterStep build() {
			return parameters;
		}
	}
}
