package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.scheduling.DeferredArtifactsIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.RevisionInterpretationContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Creates the necessary indexes for the synchronization of artifacts stored in a repository or bucket and provides
 * access to the indexes during synchronization.
 *
 * <p>
 * The indexes created by this class are:
 * <ul>
 *   <li>
 *     An empty {@link DeferredArtifactsIndex} to store all artifacts that are
 *     deferred to a later synchronization, because the commit to which the artifact needs to be assigned is not known
 *     yet.
 *   </li>
 *   <li>
 *     An empty {@link ArtifactStoreRepositoryIndex} to store the information about the repositories or buckets
 *     which need to be scanned to find the artifacts.
 *   </li>
 *   <li>
 *     An empty {@link ArtifactStoreChangeSynchronizerInputIndex} to store which artifact stored in the
 *     repository form the last synchronization is related to which commit.
 *   </li>
 * </ul>
 */
public abstract class ArtifactStoreRepositoryInfoBase {

	public static final String FOREIGN_CONNECTOR_IDENTIFIER = "foreign-connector-identifier";

	public static final String FOREIGN_COMMIT_TREE_INDEX_NAME = "foreign-commit-tree";
	public static final String BRANCH_EXTRACTION_PATTERN_PARAMETER = "branch-extraction-pattern";
	public static final String REPOSITORY_EXTRACTION_PATTERN_PARAMETER = "repository-extraction-pattern";
	public static final String REVISION_INTERPRETATIONS_PARAMETER = "revision-interpretations";
	public static final String PREFIX_EXTRACTION_PATTERN_PARAMETER = "prefix-extraction-pattern";
	public static final String IGNORE_EXTRACTION_FAILURES_PARAMETER = "ignore-extraction-failures";
	public static final String IGNORE_CHANGES_OLDER_THAN_PARAMETER = "ignore-changes-older-than";
	public static final String FILTER_DUPLICATE_ARCHIVES_PER_REVISION = "filter-duplicate-archives-per-revision";
	public static final String REQUIRED_ZIP_FILE_PATTERN = "required-zip-file-pattern";
	public static final String IS_EXTERNAL_STORAGE_PARAMETER = "is-external-storage";

	@StepParameter(value = BRANCH_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String branchExtractionPattern;
	private PatternBasedItemPathExtractor branchExtractor;

	@StepParameter(value = REPOSITORY_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String repositoryExtractionPattern;

	private PatternBasedItemPathExtractor repositoryExtractor;

	@StepParameter(value = REVISION_INTERPRETATIONS_PARAMETER, optional = true)
	private @Nullable CompoundCommitResolverDescriptor compoundCommitResolverDescriptor;

	@StepParameter(value = PREFIX_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String prefixExtractionPattern;
	private PatternBasedItemPathExtractor prefixExtractor;

	@StepParameter(value = IGNORE_EXTRACTION_FAILURES_PARAMETER, optional = true)
	private boolean allowExtractionFailures;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	@StepParameter(value = FILTER_DUPLICATE_ARCHIVES_PER_REVISION, optional = true)
	private boolean filterDuplicateArchivesPerRevision = false;
	@StepParameter(value = REQUIRED_ZIP_FILE_PATTERN, optional = true)
	private final List<String> requiredZipFilePatterns = new ArrayList<>();

	/** The age of the item for which changes are ignored */
	@StepParameter(value = IGNORE_CHANGES_OLDER_THAN_PARAMETER, optional = true)
	private @Nullable Duration ignoreChangesOlderThan = null;

	/**
	 * If true, the artifacts are contained in an external storage, such as an S3 bucket or jfrog-artifactory, which are
	 * exclusively used to store archives of binary artifacts. These archives are not nested within a repository.
	 */
	@StepParameter(value = IS_EXTERNAL_STORAGE_PARAMETER, optional = true)
	private boolean isExternalStorage = false;

	private ExternalAccount externalAccount;
	private String pathSuffix;
	private ExternalAccountIndex externalAccountIndex;
	private ProjectConfiguration projectConfiguration;

	@StepParameter(value = FOREIGN_CONNECTOR_IDENTIFIER, optional = true)
	private String foreignConnectorIdentifier;
	@IndexAccess.Dynamic(value = EIndexAccessMode.READ_ONLY, placeholder = FOREIGN_COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex foreignCommitTreeIndex;

	/** Index of the resolved repository revisions. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryRevisionIndex repositoryRevisionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private DeferredArtifactsIndex deferredArtifactsIndex;
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private ArtifactStoreRepositoryIndex repositoryIndex;
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private ArtifactStoreChangeSynchronizerInputIndex changeSynchronizerInputIndex;
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private ArtifactStoreChangeRetrieverInputIndex changeRetrieverInputIndex;
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private ArtifactStoreParsedRevisionIndex parsedRevisionIndex;
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private ArtifactStoreDeferredRevisionsIndex deferredRevisionsIndex;
	/** Loads the foreign commit tree once, on first use. */
	private final SupplierWithException<ICommitTree, StorageException> foreignCommitTreeSupplier = SupplierWithException.memoize(() ->
			foreignCommitTreeIndex.loadTree());

	protected String getForeignConnectorIdentifier() {
		return foreignConnectorIdentifier;
	}

	/**
	 * Sets the project configuration. Must be done before the in memory indexes are being initialized.
	 */
	public void setProjectConfiguration(ProjectConfiguration projectConfiguration) {
		this.projectConfiguration = projectConfiguration;
	}

	/**
	 * Prepare the repository infos for usage.
	 */
	public void completeInfo(ExternalAccount externalAccount, String pathSuffix,
			ExternalAccountIndex externalAccountIndex) throws StorageException, ProjectConfigurationException {
		this.externalAccount = externalAccount;
		this.externalAccountIndex = externalAccountIndex;
		// Empty strings become null so that the null checks in hasPathSuffix and the determine
		// methods treat an empty option the same as an unset one.
		this.pathSuffix = StringUtils.nullIfEmpty(pathSuffix);
		// Normalizing here means an empty pattern falls back to the default branch name instead of
		// compiling an empty regex.
		this.branchExtractionPattern = StringUtils.nullIfEmpty(branchExtractionPattern);
		this.prefixExtractionPattern = StringUtils.nullIfEmpty(prefixExtractionPattern);
		this.repositoryExtractionPattern = StringUtils.nullIfEmpty(repositoryExtractionPattern);
	}

	public ExternalAccount getExternalAccount() {
		return externalAccount;
	}

	public boolean hasPathSuffix() {
		return pathSuffix != null;
	}

	public String getPathSuffix() {
		return pathSuffix;
	}

	public boolean isExternalStorage() {
		return isExternalStorage;
	}

	/**
	 * Initializes the indexes with an in memory store.
	 */
	public final void initializeInMemoryIndexes() {
		// These in-memory indexes replace any injected ones; calling this after the framework has
		// wired the fields discards their contents.
		deferredArtifactsIndex = new DeferredArtifactsIndex(new InMemoryStore());
		repositoryRevisionIndex = new RepositoryRevisionIndex();
		repositoryIndex = new ArtifactStoreRepositoryIndex(new InMemoryStore());
		changeSynchronizerInputIndex = new ArtifactStoreChangeSynchronizerInputIndex(new InMemoryStore());
		changeRetrieverInputIndex = new ArtifactStoreChangeRetrieverInputIndex(new InMemoryStore());
		parsedRevisionIndex = new ArtifactStoreParsedRevisionIndex(new InMemoryStore());
		deferredRevisionsIndex = new ArtifactStoreDeferredRevisionsIndex(new InMemoryStore());
		// Runs last so a subclass can rely on the shared indexes already being set when it creates
		// its own.
		this.initializeBackendInMemoryIndexes();
	}

	protected abstract void initializeBackendInMemoryIndexes();

	/**
	 * @return Returns the deferred artifacts index used in this synchronization. Must be opened for this to return
	 * anything.
	 */
	public DeferredArtifactsIndex getDeferredArtifactsIndex() {
		return deferredArtifactsIndex;
	}

	/**
	 * Extracts a branch name from a full path. If no branch extraction pattern is set, the default branch name is
	 * returned.
	 */
	public String determineBranchName(String fullPath, String defaultBranchName)
			throws RepositoryException, ExtractionFailedException {
		// Without a pattern every path maps to the default branch, which may itself be null if the
		// connector option is absent.
		if (branchExtractionPattern == null) {
			return defaultBranchName;
		} else {
			// The extractor is built lazily and cached, so changing the pattern after the first
			// call has no effect on later extractions.
			if (branchExtractor == null) {
				branchExtractor = PatternBasedItemPathExtractor.create(branchExtractionPattern, "branch name");
			}
			// Unlike repository and prefix extraction, a failed branch extraction is propagated to
			// the caller as ExtractionFailedException.
			return branchExtractor.extractFrom(fullPath);
		}
	}

	/**
	 * Extracts a repository name from a full path
	 *
	 * @return empty optional if no repository name could be extracted
	 */
	public Optional<String> determineRepository(String fullPath) throws RepositoryException {
		if (repositoryExtractionPattern == null) {
			return Optional.empty();
		} else {
			if (repositoryExtractor == null) {
				repositoryExtractor = PatternBasedItemPathExtractor.create(repositoryExtractionPattern,
						"repository name");
			}
			// A path that does not match counts as "no repository" rather than an error.
			try {
				return Optional.of(repositoryExtractor.extractFrom(fullPath));
			} catch (ExtractionFailedException e) {
				return Optional.empty();
			}
		}
	}

	/**
	 * Creates a resolver for extracting commits and revisions from archives.
	 *
	 * @param connectionIdentifier The connection identifier to look up pattern resolvers, or {@code null} if no
	 *                             identifier is available.
	 */
	public IArtifactStoreCommitResolver createCommitResolver(@Nullable String connectionIdentifier)
			throws RepositoryException {
		// With no revision interpretations configured, commits are derived from the item creation
		// timestamp.
		if (compoundCommitResolverDescriptor == null) {
			return new CommitFromItemCreationResolver();
		}

		try {
			// The foreign commit tree supplier is wrapped so its StorageException surfaces as
			// RepositoryException inside the resolver.
			RevisionInterpretationContext context = new RevisionInterpretationContext(externalAccountIndex,
					prepareForeignRepository(connectionIdentifier), foreignConnectorIdentifier, connectionIdentifier,
					this.foreignCommitTreeSupplier.withOtherException(RepositoryException::new),
					getArtifactStoreCommitResolutionCacheIndex(), getRepositoryRevisionIndex());
			return this.compoundCommitResolverDescriptor.compile(context, this.allowExtractionFailures);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * @param connectionIdentifier The connection identifier which can be ignored in repository candidates, or
	 *                             {@code null} if no identifier is available.
	 * @return The repository connectors that should be used to resolve commits. If a specific foreign repository is
	 * referenced, only this repository is used. Otherwise, all configured connectors except the current connector are
	 * returned.
	 */
	private Map<String, ERepositoryConnector> prepareForeignRepository(@Nullable String connectionIdentifier)
			throws StorageException, RepositoryException {
		// Without an explicit foreign connector, every other connector with a repository type is a
		// candidate; the current connector is skipped so an artifact is not resolved against
		// itself.
		if (foreignConnectorIdentifier == null) {
			Map<String, ERepositoryConnector> typesById = new HashMap<>();
			for (ConnectorConfiguration connector : getConnectorConfigurations()) {
				if (connector.getIdentifier().equals(connectionIdentifier)) {
					continue;
				}
				connector.getRepositoryType()
						.ifPresent(repositoryType -> typesById.put(connector.getIdentifier(), repositoryType));
			}
			return typesById;
		}

		// When a foreign connector is named, it must exist and be a repository connector,
		// otherwise resolution cannot proceed and an exception is thrown.
		ERepositoryConnector type = getConnectorConfigurations().stream()
				.filter(connectorConfiguration -> connectorConfiguration.getIdentifier()
						.equals(foreignConnectorIdentifier))
				.map(ConnectorConfiguration::getRepositoryType)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.findFirst()
				.orElseThrow(() -> new RepositoryException(
						"Connector with identifier " + foreignConnectorIdentifier + " must be a repository connector."));

		// Map.of would reject a null key, but this point is only reached when
		// foreignConnectorIdentifier is non-null.
		return Map.of(foreignConnectorIdentifier, type);
	}

	/**
	 * Extracts a file prefix from the full item path
	 *
	 * @return empty optional if no prefix could be extracted
	 */
	public Optional<String> determineFilePrefix(String fullPath) throws RepositoryException {
		if (prefixExtractionPattern == null) {
			return Optional.empty();
		} else {
			if (prefixExtractor == null) {
				prefixExtractor = PatternBasedItemPathExtractor.create(prefixExtractionPattern, "prefix");
			}
			// As with repository names, a non-matching path yields an empty prefix instead of an
			// error.
			try {
				return Optional.of(prefixExtractor.extractFrom(fullPath));
			} catch (ExtractionFailedException e) {
				return Optional.empty();
			}
		}
	}

	protected abstract ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex();

	private RepositoryRevisionIndex getRepositoryRevisionIndex() {
		return repositoryRevisionIndex;
	}

	/**
	 * @return The index of already-processed archives.
	 */
	protected abstract ArchiveIndexBase getArchiveIndex();

	/**
	 * @return The global index of archive entry contents.
	 */
	protected abstract GlobalArchiveContentIndexBase getGlobalArchiveContentIndex();

	/**
	 * @return The index containing the synchronized items with assigned commit.
	 */
	public ArtifactStoreRepositoryIndex getRepositoryIndex() {
		return repositoryIndex;
	}

	@TestOnly
	public void setRepositoryIndex(ArtifactStoreRepositoryIndex repositoryIndex) {
		this.repositoryIndex = repositoryIndex;
	}

	/**
	 * @return The index containing information what branch changes have been analyzed before.
	 */
	public ArtifactStoreChangeSynchronizerInputIndex getChangeSynchronizerInputIndex() {
		return changeSynchronizerInputIndex;
	}

	/**
	 * @return The index containing information what branch changes have been analyzed before.
	 */
	public ArtifactStoreChangeRetrieverInputIndex getChangeRetrieverInputIndex() {
		return changeRetrieverInputIndex;
	}

	/**
	 * @return The index containing information what item versions were already parsed.
	 */
	public ArtifactStoreParsedRevisionIndex getParsedRevisionIndex() {
		return parsedRevisionIndex;
	}

	/**
	 * @return The index containing information what item versions were already put into queue.
	 */
	public ArtifactStoreDeferredRevisionsIndex getDeferredRevisionsIndex() {
		return deferredRevisionsIndex;
	}

	private List<ConnectorConfiguration> getConnectorConfigurations() {
		// Before setProjectConfiguration is called there are no connectors, so foreign repository
		// candidates are empty.
		if (projectConfiguration == null) {
			return Collections.emptyList();
		}
		return projectConfiguration.getConnectors();
	}

	/**
	 * @return The age time stamp for creation time after which changes will be ignored during synchronization.
	 * {@link Optional#empty()} if no time based synchronization was requested.
	 */
	public Optional<Duration> getIgnoreChangesOlderThan() {
		// A null duration means no age filter was configured.
		return Optional.ofNullable(ignoreChangesOlderThan);
	}

	/** Turns on extraction of a branch name from file paths. */
	public void setBranchExtractionPattern(String branchExtractionPattern) {
		this.branchExtractionPattern = branchExtractionPattern;
	}

	@VisibleForTesting
	public void setRepositoryExtractionPattern(String repositoryExtractionPattern) {
		this.repositoryExtractionPattern = repositoryExtractionPattern;
	}

	/** Provides the compound commit resolver descriptor for this connector. */
	public void setRawRevisionResolvers(@Nullable CompoundCommitResolverDescriptor compoundCommitResolverDescriptor) {
		this.compoundCommitResolverDescriptor = compoundCommitResolverDescriptor;
	}

	/**
	 * Turns on extraction of a prefix from filenames within an archive or the key of the archive itself.
	 */
	public void setPrefixExtractionPattern(String prefixExtractionPattern) {
		this.prefixExtractionPattern = prefixExtractionPattern;
	}

	/**
	 * Turns on/off tolerance of extraction failures. If "allowExtractionFailures" is set to true,
	 * the connector will log a warning and continue with the next artifact, instead of exiting.
	 */
	public void setAllowExtractionFailures(boolean allowExtractionFailures) {
		this.allowExtractionFailures = allowExtractionFailures;
	}

	/**
	 * Turns on/off storing of artifacts in an external storage, such as a S3 bucket or jfrog-artifactory.
	 */
	public void setIsExternalStorage(boolean isExternalStorage) {
		this.isExternalStorage = isExternalStorage;
	}

	/** Whether to filter duplicate archives per revision. */
	public boolean isFilterDuplicateArchivesPerRevision() {
		return this.filterDuplicateArchivesPerRevision;
	}

	/** Index representing all branches already synchronized. */
	public BranchAnalysisStateIndex getBranchAnalysisStateIndex() {
		return branchAnalysisStateIndex;
	}

	/** Apply foreign commit tree index externally, setting it manually. */
	public void setForeignCommitTreeIndex(CommitTreeIndex foreignCommitTreeIndex) {
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
	}

	public String getBranchExtractionPattern() {
		return branchExtractionPattern;
	}

	/** Regex patterns for artifacts to be included. */
	public List<Pattern> getRequiredZipFilePatterns() {
		// Patterns are compiled on every call; an invalid regex throws PatternSyntaxException here
		// rather than when the option is set.
		return CollectionUtils.map(requiredZipFilePatterns, Pattern::compile);
	}

	/**
	 * @return the name of the repository or the bucket specified in the connector options.
	 */
	public abstract String getRepositoryOrBucketName();

	/**
	 * @return include and exclude patterns for the artifact keys.
	 */
	public abstract ArtifactIncludeExcludePatterns getKeyIncludeExcludePatterns();

	/**
	 * Sets the repository or bucket name based on the connector configuration since this differs in each
	 * implementation.
	 */
	public abstract void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration);

	/**
	 * Sets the repository or bucket name.
	 */
	public abstract void setRepositoryOrBucketName(String repositoryOrBucketName);

	/**
	 * Sets the information about included and excluded artifact keys.
	 */
	public abstract void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration);

}
