/*
 * Describes how an artifact-store repository connector is configured, validated and wired into the
 * analysis pipeline, with concrete stores supplying the client, repository info, archive index and
 * step classes through abstract methods. The option fields are turned into a revision resolver
 * descriptor by initInternal, and configureIndices, setConnectorParameters, validate and
 * validateRevision all read that descriptor, so initInternal has to run before them.
 * configureIndices creates the per-connector indices, and setConnectorParameters resolves the
 * trigger placeholders to the same index names. The descriptor's referenced connector id decides
 * whether a dummy commit tree is created and used or a foreign connector's commit tree is read.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.EmptyCommitTree;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.report.EReportFormat;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolver;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.RevisionInterpretationContext;
import com.melnevo.index.repository.base.UriBasedRepositoryConnectorDescriptorBase;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Adds options and default values to the descriptors of the different Artifact Store implementations (S3, ...)
 */
public abstract class ArtifactStoreRepositoryConnectorDescriptorBase<T extends ArtifactStoreRepositoryInfoBase>
            extends UriBasedRepositoryConnectorDescriptorBase {

    /**
     * Passed to the superclass constructor as the default branch, and used by validateRevision
     * when a revision is resolved without a real branch.
     */
    public static final String DEFAULT_BRANCH_NAME = "master";

    /**
     * Option name for the respective parameter.
     */
    public static final String DELETE_PARTITIONS_WITHOUT_NEW_UPLOADS = "Delete Partitions Without New Uploads";
    /**
     * Option name for the respective parameter.
     */
    public static final String IS_EXTERNAL_STORAGE_OPTION = "Is External Storage";
    /**
     * Option name for the respective parameter.
     */
    public static final String MAX_CHANGE_DETECTION_AGE_OPTION = "Max Change Detection Age";
    /**
     * Param for extracting the branch name from artifact paths (e.g. S3 objects or Artifactory from file paths)
     */
    @ConfigExposed(name = "Branch Extraction Pattern", description = "Pattern used to extract the branch name from the full path. A regex pattern with exactly one capturing group. The group is used to find the branch name from the archive's path.", visibility = EConfigVisibility.ADVANCED)
    public String branchExtractionPattern = "uploads/([^/]+)/\\d+(?:-[abcdef0-9]+)?/[^/]+/[^/]+/.*";
    /**
     * Param for extracting the repository name from artifact paths (e.g. S3 objects or Artifactory from file paths)
     */
    @ConfigExposed(name = "Repository Extraction Pattern", description = "Pattern used to extract the repository name from the full path. A regex pattern with exactly one capturing group. The group is used to find the repository name from the archive's path.", visibility = EConfigVisibility.EXPERT)
    public String repositoryExtractionPattern = "";

    /**
     * Read only in initInternal, where it is paired with timestampInterpretation to build the
     * resolver descriptor. With the default, a path such as uploads/main/1700/a/b/c.zip yields
     * 1700, and the branch pattern above yields main for the same path.
     */
    @Deprecated
    @ConfigExposed(name = "Timestamp Extraction Pattern", description = "Pattern used to extract the timestamp or revision from the full path. A regex pattern with exactly one capturing group. The group is used to find the timestamp name from the archive's path. If this is empty, the creation date from the artifact store will be used.", visibility = EConfigVisibility.ADVANCED)
    protected String timestampExtractionPattern = "uploads/[^/]+/(\\d+)(?:-[abcdef0-9]+)?/[^/]+/[^/]+/.*";

    /**
     * A zero duration means the ignore-changes-older-than trigger parameter is never set, rather
     * than being set to zero.
     */
    @ConfigExposed(name = "Max Change Detection Age", description = "Archives uploaded for a commit older than this age are only applied if that commit is the newest analyzed commit on its branch, so that no newer commit has to be re-analyzed. Otherwise the upload is ignored and logged as a warning in the worker log. An already analyzed commit older than this age that only lost archives is left unchanged, so that retention rules in the artifact store do not remove imported data. A commit with both uploaded and removed archives is applied as a whole, including the removals. Set to 0 to always apply changes, at the cost of re-analyzing all newer commits on the branch. Defaults to 14 days.", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false)
    @DurationField(defaultUnit = EDurationUnit.DAYS)
    protected Duration ignoreChangesOlderThan = Duration.ofDays(14);

    /**
     * Paired with timestampExtractionPattern in initInternal; the pair forms the only entry of the
     * resolver descriptor.
     */
    @Deprecated
    @ConfigExposed(name = "Timestamp Interpretation", description = "Describes how to interpret the value from timestamp extraction. Possible values are 'date:pattern', where pattern is a Java time format descriptor, 'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or milliseconds, 'svn:account-name' to interpret the value as a Subversion revision, 'git:account-name' to interpret the value as a git commit hash for a repository using the 'File System' connector," +
            "and 'connector:connector-identifier' to interpret the value as a revision of a connector in the same project." +
            "For 'connector:connector-identifier', the part after the colon is optional, i.e., 'connector' is also valid. Please refer for the Melnevo documentation for details.", visibility = EConfigVisibility.ADVANCED)
    protected String timestampInterpretation = "timestamp:millis";

    /**
     * Pattern to extract an additional string value from the artifact path e.g. for prefixing paths in the zips
     */
    @ConfigExposed(name = "Prefix Extraction Pattern", description = "Pattern used to extract an additional prefix that is placed before the name of files extracted from the ZIP files. A regex pattern with exactly one capturing group. The group is used to find the prefix from the archive's path. If this is empty, no prefix will be used.", visibility = EConfigVisibility.ADVANCED)
    protected String prefixExtractionPattern = "(.*)";
    /**
     * @see ConnectorDescriptorBase
     */
    @ConfigExposed(name = "Ignore extraction failures", description = "When checked, Melnevo will try to ignore errors during timestamp extraction according to the given extraction pattern. This can be useful when many non-conforming paths are expected to be analyzed alongside the conforming paths. When this is unchecked, such errors will stop the import until they are corrected (to avoid importing inconsistent data), when checked the non-conforming path will be skipped but all conforming paths will still be imported.", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
    boolean ignoreExtractionFailures;
    /**
     * When activated skip ambiguous archives within the same commit
     */
    @ConfigExposed(name = "Filter duplicate archives per revision", description = "When activated, Melnevo will only keep the newest archive for all archives with the same simple name (without path) that are mapped to the same revision.", visibility = EConfigVisibility.EXPERT)
    boolean filterDuplicateArchivesPerRevision = false;
    /**
     * In order to skip incomplete builds we need a way to check whether all expected zip files are extracted
     */
    @ConfigExposed(name = REQUIRED_ZIP_FILE_PATTERNS_PARAMETER_NAME, description = "List of patterns (comma separated), for which at least one matching path of a ZIP file must be found. If this is not the case, the revision will be skipped by the connector. This can be used to skip incomplete builds.", changeRequiresReAnalysis = false, multilineText = true, visibility = EConfigVisibility.EXPERT)
    List<String> requiredZipFilePatterns = new ArrayList<>();

    /**
     * Forwarded only to the content updater, with the option name itself as the trigger parameter
     * key.
     */
    @ConfigExposed(name = DELETE_PARTITIONS_WITHOUT_NEW_UPLOADS, description = "Whether to remove data in partitions that have not been updated in a commit in an upload to S3/Artifactory, instead of keeping it. (off = keep data). ", visibility = EConfigVisibility.EXPERT)
    public boolean deletePartitionsWithoutNewUploads = true;

    /**
     * Hidden from the option list in the constructor and forwarded as is-external-storage in
     * setConnectorParameters.
     */
    @ConfigExposed(name = IS_EXTERNAL_STORAGE_OPTION, description = "This should only be set by the server.", visibility = EConfigVisibility.EXPERT)
    public boolean isExternalStorage = false;
    /** The name of the option for the branch extraction. */
    public static final String BRANCH_EXTRACTION_PATTERN_OPTION = "Branch Extraction Pattern";
    /** The name of the option for extracting the commit timestamp. */
    public static final String TIME_EXTRACTION_PATTERN_OPTION = "Timestamp Extraction Pattern";
    /** The name of the option for extracting the repository. */
    public static final String REPOSITORY_EXTRACTION_PATTERN_OPTION = "Repository Extraction Pattern";
    /** The name of the option for creating the prefix. */
    public static final String PREFIX_EXTRACTION_PATTERN_OPTION = "Prefix Extraction Pattern";
    /** The name of the option for Determining which interpretation of the timestamp should be used (e.g. 'date'). */
    public static final String TIMESTAMP_INTERPRETATION_OPTION = "Timestamp Interpretation";
    /**
     * Private, yet used both as the annotation name of requiredZipFilePatterns and as the option
     * name in error messages from validateRegexPatterns.
     */
    private static final String REQUIRED_ZIP_FILE_PATTERNS_PARAMETER_NAME = "Required ZIP path patterns";

    /**
     * Descriptor for how to interpret the revision extracted from the artifact path
     */
    protected CompoundCommitResolverDescriptor compoundCommitResolverDescriptor;

    /** Constructor. */
    protected ArtifactStoreRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
        // Every artifact-store connector starts with DEFAULT_BRANCH_NAME as its default branch.
        super(connectorType, DEFAULT_BRANCH_NAME);
        // The path suffix is still appended in getRepositoryUri, so hiding it here only removes it
        // from the visible options.
        hideOption("Path suffix");
        hideOption(IS_EXTERNAL_STORAGE_OPTION);
    }

    /** @see ConnectorDescriptorBase#initInternal */
    @Override
    protected void initInternal() {
        // Builds the descriptor from the current field values, so option changes made after this
        // call are not reflected until initInternal runs again.
        compoundCommitResolverDescriptor = createCompoundCommitResolverDescriptor(timestampExtractionPattern, timestampInterpretation);
    }

    /** Creates a {@link CompoundCommitResolverDescriptor} from the given connector configuration. */
    public static @Nullable CompoundCommitResolverDescriptor createCompoundCommitResolverDescriptor(ConnectorConfiguration connectorConfiguration) {
        // Reads the two options from a stored configuration, without needing an initialized
        // descriptor instance.
        String interpretation = connectorConfiguration.getOptionValue(TIMESTAMP_INTERPRETATION_OPTION);
        String extractionPattern = connectorConfiguration.getOptionValue(TIME_EXTRACTION_PATTERN_OPTION);
        // If either option is missing the method returns null instead of a descriptor built from a
        // partial pair, so callers have to handle null.
        if (extractionPattern != null && interpretation != null) {
            return createCompoundCommitResolverDescriptor(extractionPattern, interpretation);
        }
        return null;
    }

    /**
     * Shared by the instance path in initInternal and the static configuration path, so both build
     * the descriptor the same way from one pattern/interpretation pair.
     */
    private static CompoundCommitResolverDescriptor createCompoundCommitResolverDescriptor(String timestampExtractionPattern, String timestampInterpretation) {
        return new CompoundCommitResolverDescriptor(Pair.createPair(timestampExtractionPattern, timestampInterpretation));
    }

    /**
     * @see ConnectorDescriptorBase#configureIndices(IIndexCreator)
     */
    @Override
    protected void configureIndices(IIndexCreator indexCreator) {
        // The superclass indices are created first, then the five artifact-store indices keyed by
        // connectorIdentifier, whose names setConnectorParameters later resolves as placeholders.
        super.configureIndices(indexCreator);
        indexCreator.createProjectIndex(ArtifactStoreChangeSynchronizerInputIndex.class,
                ArtifactStoreChangeSynchronizerInputIndex.createIndexName(connectorIdentifier));
        indexCreator.createProjectIndex(ArtifactStoreChangeRetrieverInputIndex.class,
                ArtifactStoreChangeRetrieverInputIndex.createIndexName(connectorIdentifier));
        indexCreator.createProjectIndex(ArtifactStoreDeferredRevisionsIndex.class,
                ArtifactStoreDeferredRevisionsIndex.createIndexName(connectorIdentifier));
        indexCreator.createProjectIndex(ArtifactStoreParsedRevisionIndex.class,
                ArtifactStoreParsedRevisionIndex.createIndexName(connectorIdentifier));
        indexCreator.createProjectIndex(ArtifactStoreRepositoryIndex.class,
                ArtifactStoreRepositoryIndex.createIndexName(connectorIdentifier));
        // The archive index depends on the concrete store, so its creation is delegated to the
        // subclass, which must match the renaming done in renameArchiveIndex.
        createArchiveIndex(indexCreator);

        // The dummy commit tree is created only when no foreign connector resolves revisions,
        // which matches the else branch in setConnectorParameters that points the
        // foreign-commit-tree placeholder at this name.
        if (compoundCommitResolverDescriptor.getReferencedConnectorId().isEmpty()) {
            indexCreator.createProjectIndex(CommitTreeIndex.class,
                    getDummyCommitTreeName());
        }
    }

    /** Determines whether to use the deletePartitionsWithoutUploads flag for external storage backends. */
    public static boolean determineDeletePartitionsWithoutUploadsForExternalStorageBackend(List<PublicProjectId> projectIds) {
        // requireNonNull makes a missing property value fail at once; the map gives per-project
        // overrides of the global feature toggle.
        Map<PublicProjectId, Boolean> projectSpecificConfigs = Objects.requireNonNull(MelnevoSystemProperties.ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE_BY_PROJECT.getValue());

        // For ids A and B and a map holding only B mapped to false, the result is false; with no
        // matching id, or an empty list, the feature toggle decides.
        Optional<Boolean> projectSpecificConfig = findProjectSpecificConfiguration(projectIds, projectSpecificConfigs);

        return projectSpecificConfig.orElseGet(EFeatureToggle.ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE::isEnabled);
    }

    /**
     * Walks the ids in list order and returns the first one with an entry, so the earlier project
     * wins when several are configured.
     */
    private static Optional<Boolean> findProjectSpecificConfiguration(List<PublicProjectId> projectIds, @NonNull Map<PublicProjectId, Boolean> systemPropertyEntries) {
        for (PublicProjectId projectId : projectIds) {
            Boolean configValue = systemPropertyEntries.get(projectId);
            // A null lookup result means the project has no entry, because a Boolean map value is
            // used as the presence check.
            if (configValue != null) {
                return Optional.of(configValue);
            }
        }

        return Optional.empty();
    }

    /**
     * @see UriBasedRepositoryConnectorDescriptorBase#setConnectorParameters
     */
    @Override
    protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
                                          ITriggerCreator triggerCreator) throws ProjectConfigurationException {
        // All option values are set as trigger parameters before the superclass call at the end,
        // so the superclass adds its own parameters after these.
        triggerBuilder.setTriggerParameter("branch-extraction-pattern", branchExtractionPattern);
        triggerBuilder.setTriggerParameter("repository-extraction-pattern", repositoryExtractionPattern);
        // The whole resolver descriptor is passed as one structured parameter, so the steps
        // rebuild the same revision interpretation that validateRevision uses.
        triggerBuilder.setTriggerParameter("revision-interpretations", ITriggerParameter.of(compoundCommitResolverDescriptor));
        triggerBuilder.setTriggerParameter("prefix-extraction-pattern", prefixExtractionPattern);
        triggerBuilder.setTriggerParameter("ignore-extraction-failures", ignoreExtractionFailures);
        triggerBuilder.setTriggerParameter("filter-duplicate-archives-per-revision", filterDuplicateArchivesPerRevision);
        triggerBuilder.setTriggerParameter("required-zip-file-pattern", ITriggerParameter.of(requiredZipFilePatterns));
        // Omitting the parameter for a zero duration is how "always apply changes" reaches the
        // steps.
        if (!ignoreChangesOlderThan.isZero()) {
            triggerBuilder.setTriggerParameter("ignore-changes-older-than", ignoreChangesOlderThan);
        }
        triggerBuilder.setTriggerParameter("is-external-storage", isExternalStorage);
        // Each placeholder resolves to the same createIndexName(connectorIdentifier) value used in
        // configureIndices; if the two differ, the steps would address indices that were never
        // created.
        triggerBuilder.resolveIndexNamePlaceholder("artifact-store-synchronizer-input-placeholder", ArtifactStoreChangeSynchronizerInputIndex.createIndexName(connectorIdentifier));
        triggerBuilder.resolveIndexNamePlaceholder("artifact-store-change-retriever-input-placeholder", ArtifactStoreChangeRetrieverInputIndex.createIndexName(connectorIdentifier));
        triggerBuilder.resolveIndexNamePlaceholder("artifact-store-deferred-revisions-placeholder", ArtifactStoreDeferredRevisionsIndex.createIndexName(connectorIdentifier));
        triggerBuilder.resolveIndexNamePlaceholder("artifact-store-parsed-revision-placeholder", ArtifactStoreParsedRevisionIndex.createIndexName(connectorIdentifier));
        triggerBuilder.resolveIndexNamePlaceholder("artifact-store-respository-index-placeholder", ArtifactStoreRepositoryIndex.createIndexName(connectorIdentifier));
        // The subclass maps its own archive index placeholder, paired with createArchiveIndex.
        renameArchiveIndex(triggerBuilder);
        Optional<String> repositoryId = compoundCommitResolverDescriptor.getReferencedConnectorId();
        // A present id means revisions are looked up in another connector's commit tree, so that
        // tree's name and the connector id are both passed on.
        if (repositoryId.isPresent()) {
            // foreign connector is used to resolve revision
            triggerBuilder.resolveIndexNamePlaceholder("foreign-commit-tree", getCommitTreeName(repositoryId.get()));
            triggerBuilder.setTriggerParameter("foreign-connector-identifier", repositoryId.get());
        } else {
            // use dummy commit tree
            triggerBuilder.resolveIndexNamePlaceholder("foreign-commit-tree", getDummyCommitTreeName());
        }
        // The repository or bucket name goes to the steps separately from the URI built in
        // getRepositoryUri.
        triggerBuilder.setTriggerParameter("repository-path", getRepositoryOrBucketName());

        super.setConnectorParameters(triggerBuilder, triggerCreator);
    }

    /** @see UriBasedRepositoryConnectorDescriptorBase#getChangeSynchronizer() */
    @Override
    protected abstract Class<? extends ArtifactStoreChangeSynchronizerBase> getChangeSynchronizer();

    /** @see UriBasedRepositoryConnectorDescriptorBase#getChangeRetriever() */
    @Override
    protected abstract Class<? extends ArtifactStoreChangeRetrieverBase> getChangeRetriever();

    /** @see UriBasedRepositoryConnectorDescriptorBase#getChangePersister() */
    @Override
    protected abstract Class<? extends ArtifactStoreChangePersisterBase> getChangePersister();

    /** @see RepositoryConnectorDescriptorBase#getContentUpdater() */
    @Override
    protected abstract Class<? extends ArtifactStoreContentUpdaterBase<?>> getContentUpdater();

    /**
     * @see RepositoryConnectorDescriptorBase#setContentUpdaterParameters(TriggerBuilder,
     * ConnectorDescriptorBase.ITriggerCreator)
     */
    @Override
    protected void setContentUpdaterParameters(TriggerBuilder<? extends RepositoryContentUpdaterBase> triggerBuilder,
                                               ITriggerCreator triggerCreator) {
        // The superclass parameters are set first; this flag is the only addition for artifact
        // stores.
        super.setContentUpdaterParameters(triggerBuilder, triggerCreator);
        triggerBuilder.setTriggerParameter(DELETE_PARTITIONS_WITHOUT_NEW_UPLOADS, deletePartitionsWithoutNewUploads);
    }

    @Override
    protected void setChangeSynchronizerParameters(TriggerBuilder<? extends ChangeSynchronizerAnalysisStep> trigger) throws ProjectConfigurationException {
        super.setChangeSynchronizerParameters(trigger);
        // The synchronizer is configured to also run for post-build completeness.
        trigger.configureScheduling(config -> config.setRunPostBuildCompleteness(true));
    }

    @Override
    protected void setChangeRetrieverParameters(TriggerBuilder<? extends ChangeRetrieverAnalysisStep> trigger) throws ProjectConfigurationException {
        super.setChangeRetrieverParameters(trigger);
        // Retrieval is scheduled at low priority, leaving the other steps unchanged.
        trigger.configureScheduling(config -> config.setPriority(SchedulingConfiguration.ETriggerPriority.LOW));
    }

    @Override
    protected void setChangePersisterParameters(TriggerBuilder<? extends ChangePersisterAnalysisStep> trigger) throws ProjectConfigurationException {
        super.setChangePersisterParameters(trigger);
        // Keeps each path pattern and replaces the format string with the enum constant found by a
        // case-insensitive lookup, so a mapping value that names no constant reaches the persister
        // as whatever that lookup returns.
        trigger.setTriggerParameter("report-mapping",
                ITriggerParameter.of(reportMapping.mapSecond(format -> EnumUtils.valueOfIgnoreCase(EReportFormat.class, format))));
    }

    /** Creates the required index specific to the artifact store repository. */
    protected abstract void createArchiveIndex(IIndexCreator indexCreator);

    /** Renames the index inside the builder to match the expected place holder value. */
    protected abstract void renameArchiveIndex(TriggerBuilder<?> triggerBuilder);

    /**
     * Derived from this connector's own commit tree name, so a name of ct gives dummy-ct; used
     * both when creating and when resolving the dummy tree.
     */
    private String getDummyCommitTreeName() {
        return "dummy-" + getCommitTreeName();
    }

    /** @see ConnectorDescriptorBase#validate() */
    @Override
    public void validate() throws ConnectorValidationException {
        // Checks run from cheap to costly: syntax of the patterns, then the resolver descriptor
        // against the context, then a live connection, then the exclude patterns; the first
        // failure stops the rest.
        super.validate();
        validateRegexPatterns();
        // Fails with a NullPointerException if initInternal has not yet built the descriptor.
        compoundCommitResolverDescriptor.validate(getContext());

        // Contacts the store through the subclass, so validation can fail on network or access
        // problems as well as on bad options.
        checkConnection();
        checkZipExcludePattern();
    }

    @VisibleForTesting
    void validateRegexPatterns() throws ConnectorValidationException {
        // Each pattern is checked on its own, with its option name for the error; the required ZIP
        // patterns are checked as a list.
        ConnectorUtils.validateAndReturnPattern(branchExtractionPattern, BRANCH_EXTRACTION_PATTERN_OPTION);
        ConnectorUtils.validateAndReturnPattern(repositoryExtractionPattern, REPOSITORY_EXTRACTION_PATTERN_OPTION);
        ConnectorUtils.validateAndReturnPattern(prefixExtractionPattern, PREFIX_EXTRACTION_PATTERN_OPTION);
        ConnectorUtils.validateAndReturnPatterns(requiredZipFilePatterns, REQUIRED_ZIP_FILE_PATTERNS_PARAMETER_NAME);
    }

    /**
     * Only syntax is checked: ANT patterns are converted and regex patterns compiled, and the
     * results are discarded.
     */
    private void checkZipExcludePattern() throws ConnectorValidationException {
        for (String pattern : getExcludePatterns()) {
            try {
                // Pattern types other than ANT and REGEX fall through the switch and are not
                // checked.
                switch (getExcludePatternType()) {
                    case ANT:
                        AntPatternUtils.convertPattern(pattern, false);
                        break;
                    case REGEX:
                        Pattern.compile(pattern);
                        break;
                }

            } catch (PatternSyntaxException e) {
                // Only PatternSyntaxException is wrapped, naming the pattern that failed; other
                // exceptions from the conversion propagate unchanged.
                throw new ConnectorValidationException(
                        "Failed to parse pattern '" + pattern + "': " + e.getMessage(), e);
            }
        }
    }

    /**
     * Checks connection to the repository and throws an exception in case the connection can't be established.
     */
    protected abstract void checkConnection() throws ConnectorValidationException;

    /**
     * Tells whether a revision string can be mapped to a commit with the configured
     * interpretation.
     */
    @Override
    protected boolean validateRevision(String revision) {
        // Revisions resolved by a foreign connector cannot be checked here, so every revision is
        // accepted.
        if (compoundCommitResolverDescriptor.getReferencedConnectorId().isPresent()) {
            return true;
        }

        // The resolver is compiled with a context holding only the account provider, an empty map,
        // an empty commit tree and a fresh revision index, so only the interpretation itself is
        // exercised; try-with-resources closes it afterwards.
        try (CompoundCommitResolver resolvers = compoundCommitResolverDescriptor
                .compile(new RevisionInterpretationContext(getContext().getExternalAccountProvider(),
                        Collections.emptyMap(), null, null, EmptyCommitTree::new, null, new RepositoryRevisionIndex()
                ), true)) {
            // The revision is resolved against the default branch, and only whether a commit came
            // out is reported.
            return resolvers.resolveCommit(revision, getDefaultBranchName()).hasCommit();
        } catch (RepositoryException e) {
            // A resolution error marks the revision as invalid rather than failing validation.
            return false;
        }
    }

    /** See {@link RepositoryConnectorDescriptorBase#getRepositoryUri()}. */
    @Override
    public URI getRepositoryUri() throws ConnectorValidationException {
        // Joins the account base URI, the repository or bucket name and the path suffix with
        // slashes, skipping empty parts, then parses the result.
        return parseUri(concatenateNonEmptyWithSlash(resolveExternalAccount().uri,
                getRepositoryOrBucketName(), getPathSuffix()));
    }

    /** Returns the name of the repository in S3 or Artifactory or a prefix in Unified Store. */
    protected abstract String getRepositoryOrBucketName();

    /** Gets the exclude patterns that this configuration applies. */
    protected abstract List<String> getExcludePatterns();

    /** Returns the type of the exclude patterns. */
    protected EPatternType getExcludePatternType() {
        // Subclasses whose exclude patterns are regular expressions override this, which switches
        // checkZipExcludePattern to regex compilation.
        return EPatternType.ANT;
    }

    /** @see UriBasedRepositoryConnectorDescriptorBase#branchingEnabledDefaultValue() */
    @Override
    protected boolean branchingEnabledDefaultValue() {
        // Artifact stores extract branches from paths, so branching is on by default.
        return true;
    }

    /** @see UriBasedRepositoryConnectorDescriptorBase#reportMappingDefaultValue() */
    @Override
    protected PairList<String, String> reportMappingDefaultValue() {
        // Builds one entry per report format: the pattern matches any path with the constant's
        // name as a whole directory, and the value is the format's string form, converted back in
        // setChangePersisterParameters.
        PairList<String, String> reportMappings = new PairList<>();
        for (EReportFormat reportFormat : EReportFormat.values()) {
            reportMappings.add("**/" + reportFormat.name() + "/**", reportFormat.toString());
        }
        return reportMappings;
    }

    /** @see UriBasedRepositoryConnectorDescriptorBase#partitionPatternDefaultValue() */
    @Override
    protected String partitionPatternDefaultValue() {
        // Takes the first path segment as the partition; for a/b/c.zip the partition is a, and
        // paths with fewer than two slashes do not match.
        return "([^/]+)\\/[^/]+\\/.*";
    }

    @Override
    protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String preselectedUIBranchBeforeTransform) throws ConnectorValidationException {
        // Compares against branches actually present in the store, as found with the branch
        // extraction pattern.
        Set<String> branches;
        try {
            branches = fetchBranches();
        } catch (RepositoryException | ProjectConfigurationException e) {
            // Both fetch failures are wrapped so the caller sees a single validation error type.
            throw new ConnectorValidationException(e);
        }

        // The check uses the branch name before transformation, exactly as preselected.
        return branches.contains(preselectedUIBranchBeforeTransform);
    }

    private Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
        // The info object from the subclass is given the current bucket name and branch pattern
        // before use, so the fetched branches follow the options as they stand now.
        T repositoryInfo = getRepositoryInfo();
        repositoryInfo.setRepositoryOrBucketName(getRepositoryOrBucketName());
        repositoryInfo.setBranchExtractionPattern(branchExtractionPattern);
        // Getting the client can throw a ConnectorValidationException, which passes through
        // hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch unwrapped.
        SimpleArtifactStoreClientBase<T> client = getClient();
        return client.fetchBranches(repositoryInfo);
    }

    /** Returns the repository info. */
    protected abstract T getRepositoryInfo();

    /** Returns the client. */
    protected abstract SimpleArtifactStoreClientBase<T> getClient() throws ConnectorValidationException;
}
