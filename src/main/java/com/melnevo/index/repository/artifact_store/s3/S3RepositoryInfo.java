/*
 * Holds the settings of an S3 bucket source and the indexes it uses. The settings are the bucket
 * name, the key prefixes, the include and exclude key patterns with their pattern type, and
 * whether a credentials process is used. They arrive either as step parameters or from a
 * ConnectorConfiguration through the setRepositoryOrBucketName, setIncludeAndExcludePatterns and
 * setUseCredentialsProcess methods. The pattern lists and the pattern type are turned into an
 * ArtifactIncludeExcludePatterns on request. completeInfo calls the superclass first and then
 * resolves the credentials process from the server options, so the use-credentials flag must be
 * set before it runs.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactIncludeExcludePatterns;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.repository.artifact_store.s3.CredentialsProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

public class S3RepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	protected static final String BUCKET_NAME = "bucket-name";
	protected static final String KEY_PREFIX_PARAMETER = "key-prefix";
	protected static final String INCLUDED_KEY_PATTERN_PARAMETER = "key-include-pattern";
	protected static final String EXCLUDED_KEY_PATTERN_PARAMETER = "key-exclude-pattern";
	static final String KEY_PATTERN_TYPE_PARAMETER = "key-pattern-type";
	static final String USE_CREDENTIALS_PROCESS_PARAMETER = "use-credentials-process";
	private static final Pattern OPTION_VALUE_SEPARATOR = Pattern.compile("[,\\n]");

	@StepParameter(BUCKET_NAME)
	private String bucketName;

	@StepParameter(USE_CREDENTIALS_PROCESS_PARAMETER)
	private boolean useCredentialsProcess;

	@StepParameter(value = KEY_PREFIX_PARAMETER, optional = true)
	private final List<String> keyPrefixes = new ArrayList<>();

	@StepParameter(value = INCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> includedKeyPatterns = new ArrayList<>();

	@StepParameter(value = EXCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> excludedKeyPatterns = new ArrayList<>();

	/**
	 * ANT applies when no pattern type option or parameter is given.
	 */
	@StepParameter(value = KEY_PATTERN_TYPE_PARAMETER, optional = true)
	private EPatternType keyPatternType = EPatternType.ANT;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private S3ArchiveIndex s3ArchiveIndex;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	protected S3CommitResolutionCacheIndex s3CommitResolutionCacheIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private S3GlobalArchiveContentIndex s3GlobalArchiveContentIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private S3SynchronizationStateIndex synchronizationStateIndex;

	/**
	 * This stays null unless completeInfo ran while useCredentialsProcess was true.
	 */
	private @Nullable CredentialsProcess credentialsProcess = null;

	@Override
	protected void initializeBackendInMemoryIndexes() {
		// Each call replaces the three dynamic indexes with fresh, empty in-memory ones. The
		// global archive content index and the server option index are left as they are.
		s3ArchiveIndex = new S3ArchiveIndex(new InMemoryStore());
		s3CommitResolutionCacheIndex = new S3CommitResolutionCacheIndex(new InMemoryStore());
		synchronizationStateIndex = new S3SynchronizationStateIndex(new InMemoryStore());
	}

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return s3CommitResolutionCacheIndex;
	}

	@Override
	protected S3ArchiveIndex getArchiveIndex() {
		return s3ArchiveIndex;
	}

	public S3SynchronizationStateIndex getSynchronizationStateIndex() {
		return synchronizationStateIndex;
	}

	@Override
	public S3GlobalArchiveContentIndex getGlobalArchiveContentIndex() {
		return s3GlobalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		return bucketName;
	}

	@Override
	public ArtifactIncludeExcludePatterns getKeyIncludeExcludePatterns() {
		// If there are no include patterns, the excludes-only factory is used, even when the
		// exclude list is also empty. If there are includes but no excludes, the includes-only
		// factory is used. Only when both lists are non-empty are they combined.
		if (includedKeyPatterns.isEmpty()) {
			return ArtifactIncludeExcludePatterns.createWithExcludedPathsPatterns(excludedKeyPatterns, keyPatternType);
		} else if (excludedKeyPatterns.isEmpty()) {
			return ArtifactIncludeExcludePatterns.createWithIncludedPathsPatterns(includedKeyPatterns, keyPatternType);
		}
		return ArtifactIncludeExcludePatterns.createWithIncludedAndExcludedPathsPatterns(includedKeyPatterns, excludedKeyPatterns, keyPatternType);
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		this.bucketName = connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.BUCKET_OPTION);
	}

	@Override
	public void setRepositoryOrBucketName(String repositoryOrBucketName) {
		this.bucketName = repositoryOrBucketName;
	}

	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// emptyIfNull turns a missing option into an empty string so the split below never sees
		// null.
		String includedKeysPattern = StringUtils.emptyIfNull(
				connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.INCLUDED_KEYS_PATTERN_OPTION));
		String excludedKeysPattern = StringUtils.emptyIfNull(
				connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.EXCLUDED_KEYS_PATTERN_OPTION));
		String includedKeyPrefixes = StringUtils.emptyIfNull(
				connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.KEY_PREFIXES_OPTION));

		// The values are appended, not replaced, so calling this twice adds the same patterns
		// again.
		includedKeyPatterns.addAll(splitPatterns(includedKeysPattern));
		excludedKeyPatterns.addAll(splitPatterns(excludedKeysPattern));
		// Unlike the patterns, prefixes are neither trimmed nor filtered. A missing option becomes
		// one empty-string prefix, and "a, b" keeps the leading space in " b".
		keyPrefixes.addAll(Arrays.asList(OPTION_VALUE_SEPARATOR.split(includedKeyPrefixes)));

		String patternTypeValue = connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.KEY_PATTERN_TYPE_OPTION);
		if (patternTypeValue != null) {
			// valueOf needs the exact constant name and throws IllegalArgumentException otherwise.
			// A null option keeps the current type.
			keyPatternType = EPatternType.valueOf(patternTypeValue);
		}
	}

	private static List<String> splitPatterns(String optionValue) {
		// Trimming and then dropping empty pieces means "x,, y\n" gives just "x" and "y".
		return Arrays.stream(OPTION_VALUE_SEPARATOR.split(optionValue)).map(String::trim)
				.filter(Predicate.not(StringUtils::isEmpty)).toList();
	}

	public void addKeyPrefix(String keyPrefix) {
		keyPrefixes.add(keyPrefix);
	}

	/**
	 * This returns the live list, so any change a caller makes alters this object's prefixes.
	 */
	public List<String> getKeyPrefixes() {
		return keyPrefixes;
	}

	public void setUseCredentialsProcess(ConnectorConfiguration config) {
		// parseBoolean yields false for a missing option or for any text other than "true" in any
		// letter case.
		this.useCredentialsProcess = Boolean.parseBoolean(
				config.getOptionValue(S3RepositoryConnectorDescriptor.USE_CREDENTIALS_PROCESS_OPTION));
	}

	@Override
	public void completeInfo(ExternalAccount externalAccount, String pathSuffix,
							 ExternalAccountIndex externalAccountIndex) throws StorageException,
			ProjectConfigurationException {
		super.completeInfo(externalAccount, pathSuffix, externalAccountIndex);
		// This runs after the superclass so that serverOptionIndex and useCredentialsProcess are
		// already in place when it reads them.
		initCredentialsProcess();
	}

	private void initCredentialsProcess() throws StorageException, ProjectConfigurationException {
		if (useCredentialsProcess) {
			credentialsProcess = CredentialsProcess.readFromServerOptions(serverOptionIndex);
		} else {
			// The reset clears a process left by an earlier call once the flag has been turned
			// off.
			credentialsProcess = null;
		}
	}

	public @Nullable CredentialsProcess getCredentialsProcess() {
		return credentialsProcess;
	}

	public String getTargetAsStringForLogging() {
		// The prefixes appear as each one passed through surroundWithSingleQuotes, joined with ",
		// " inside square brackets. An empty prefix list shows as "[]".
		return "bucket '%s' with key prefixes %s".formatted(bucketName, getKeyPrefixesAsStringForLogging());
	}

	private String getKeyPrefixesAsStringForLogging() {
		return "[" + getKeyPrefixes().stream()
				.map(StringUtils::surroundWithSingleQuotes)
				.collect(Collectors.joining(", "))
				+ "]";
	}
}
