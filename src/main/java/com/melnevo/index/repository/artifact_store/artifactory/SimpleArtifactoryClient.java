/*
 * Talks to an Artifactory server through one IArtifactoryApi proxy that the constructor builds
 * with authentication, a read timeout, retries on a fixed set of transient I/O failures, and
 * profiling of ItemQueryResultData deserialization. findItems asks getTimestampForChangeQuery for
 * a change timestamp, sends an AQL search, and drops duplicate paths, returning a full result when
 * the timestamp is zero and an incremental one otherwise. fetchBranches runs its own AQL search
 * and turns each item into a branch name, either the item name or the first regex group of its
 * path, collected into a sorted set. Archive reading streams the response into a helper of the
 * base class, while uploads, deletes and connection tests are unsupported and throw.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;
import com.melnevo.index.repository.TypeSpecificBodyConverterProfilingMonitor;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;
import com.melnevo.index.repository.artifact_store.ItemQueryResultData;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Gatherer;

import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.http.ConnectionClosedException;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.StandardGatherers;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Client for locating and retrieving files from an Artifactory instance. */
public class SimpleArtifactoryClient extends SimpleArtifactStoreClientBase<ArtifactoryRepositoryInfo> {

	/**
	 * Result of correctBaseUri, also handed to the Retrofit builder, so every API path resolves
	 * below the context path.
	 */
	private final String baseUri;

	/** Username for Artifactory service. */
	private final String username;

	/** Password for Artifactory service. */
	private final String password;

	/** Name of root folder. */
	private static final String ROOT_FOLDER = ".";

	/** Exception types that should be retried. */
	private static final Set<Class<? extends IOException>> RETRY_EXCEPTION_TYPES = Set.of(InterruptedIOException.class,
			UnknownHostException.class, ConnectException.class, SSLException.class, ConnectionClosedException.class);

	/**
	 * Every remote call in this class goes through this proxy, so all of them share its
	 * authentication, read timeout and retry policy.
	 */
	private final IArtifactoryApi artifactory;

	public SimpleArtifactoryClient(ExternalAccount credentials, String publicContextPath,
			Logger interactionLogger) {
		// Passes IProfilingMonitor.EMPTY so callers without a monitor still get the same client
		// setup.
		this(credentials, publicContextPath, interactionLogger, IProfilingMonitor.EMPTY);
	}

	/**
	 * Creates an instance to a specific Artifactory instance. The API calls are logged if an interaction logger is
	 * given.
	 */
	public SimpleArtifactoryClient(ExternalAccount credentials, String publicContextPath,
			Logger interactionLogger,
			IProfilingMonitor profilingMonitor) {
		this.username = credentials.username;
		this.password = credentials.password;
		// Must be computed before the builder below, which is created from the corrected URI
		// rather than the raw one from the account.
		this.baseUri = correctBaseUri(credentials.uri, publicContextPath);
		// The retry policy maps each of the five exception types to RETRY_ALL_MESSAGES_FILTER, so
		// those failures are retried whatever their message and any other IOException is not;
		// TIMEOUT is converted to whole seconds, dropping any fraction.
		artifactory = configureAuthenticationMode(Retrofit.builder(baseUri), credentials.username,
				credentials.password)
				.withDeserializationProfilingMonitor(
						new TypeSpecificBodyConverterProfilingMonitor(profilingMonitor,
								Set.of(ItemQueryResultData.class)))
				.withReadTimeout(TIMEOUT.toSeconds())
				.withInteractionLogger(interactionLogger)
				.withRetryPolicy(new HttpRequestRetryPolicy(RETRY_EXCEPTION_TYPES.stream().collect(
						Collectors.toMap(Function.identity(), type -> HttpRequestRetryPolicy.RETRY_ALL_MESSAGES_FILTER))))
				.create(IArtifactoryApi.class);
	}

	public String getBaseUri() {
		return baseUri;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/** Ensures the base URI ends with the public context path followed by a separator. */
	private static String correctBaseUri(String baseUri, String publicContextPath) {

		// Ensure a trailing separator
		baseUri = StringUtils.ensureEndsWith(baseUri, UniformPathUtils.SEPARATOR);

		// Append the context path if not already present
		baseUri = StringUtils.ensureEndsWith(baseUri,
				StringUtils.ensureEndsWith(publicContextPath, UniformPathUtils.SEPARATOR));

		// ensureEndsWith appends only when the suffix is missing, so a URI that already ends with
		// the context path and separator is returned as it is; an empty context path becomes just
		// the separator, which the first step already guaranteed, so the URI then only gains a
		// trailing separator.
		return baseUri;
	}

	/**
	 * Configures the authentication mode on the retrofit builder. Creates a BearerToken authentication, if no username
	 * is specified, otherwise creates a BasicAuthentication.
	 */
	private static Retrofit.Builder configureAuthenticationMode(Retrofit.Builder builder, @Nullable String username,
			String passwordOrToken) {
		// With no username the password field is sent as a bearer token instead of as a Basic
		// credential.
		if (StringUtils.isEmpty(username)) {
			return builder.withBearerAuthentication(passwordOrToken);
		}

		return builder.withBasicAuthentication(username, passwordOrToken, null);
	}

	public boolean repositoryExists(String repositoryName) throws ServiceCallException {
		// Fetches the whole repository list on every call and compares keys by exact,
		// case-sensitive equality.
		RepositoryData[] repositories = artifactory.getRepositories();
		return Arrays.stream(repositories)
				.anyMatch(repository -> repositoryName.equals(repository.key));
	}

	@Override
	public void forEachEntryInArchive(String repository, String path, BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry,
			IOException, StorageException> consumer) throws RepositoryException, StorageException {
		// The response body is closed once the consumer has finished, so the consumer must not
		// keep the stream; a StorageException thrown by the consumer passes through unwrapped.
		try (ResponseBody response = artifactory.getEntriesForPath(repository, path)) {
			forEachEntryInArchiveStream(path, response.byteStream(), consumer);
		} catch (ServiceCallException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public ItemQueryResultData findItems(ArtifactoryRepositoryInfo info, Duration maxCacheAge)
			throws RepositoryException {
		try {
			// Zero means a full synchronization is due; the branch below picks the result kind
			// from this same value.
			long changedSinceTimestamp = getTimestampForChangeQuery(info);
			String aqlQuery = ArtifactoryAqlUtils.createAqlQuery(info, changedSinceTimestamp);
			IArtifactoryApi.SearchItemsResponse responseData = artifactory
					.searchItems(createAqlRequestBody(aqlQuery));
			// Duplicates are removed before the result is built, so each full path appears at most
			// once.
			Collection<ArtifactStoreItemData> itemData = filterDuplicateItems(responseData.results());
			if (changedSinceTimestamp == 0) {
				return ItemQueryResultData.forFullSynchronizationWithAllKeys(itemData);
			} else {
				return ItemQueryResultData.forIncrementalSynchronizationWithAddedKeys(itemData);
			}
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	/** Remove items with duplicate keys/paths, keeping the oldest. */
	@VisibleForTesting
	/* package */ static Collection<ArtifactStoreItemData> filterDuplicateItems(
			List<IArtifactoryApi.ArtifactItem> items) {
		// Merges by full path, keeping the item with the smaller creation timestamp: items at the
		// same path created at 2000 ms and 1000 ms leave only the 1000 ms one. The returned values
		// come from a map, so response order is not kept.
		return items.stream()
				.map(item -> new ArtifactStoreItemData(
						item.path(),
						item.name(),
						item.created().toEpochMilli(),
						item.size()))
				.collect(Collectors.toMap(ArtifactStoreItemData::getFullPath, Function.identity(),
						ComparableUtils.minBy(Comparator.comparingLong(ArtifactStoreItemData::getCreationTimestamp))))
				.values();
	}

	private static RequestBody createAqlRequestBody(String aqlQuery) {
		// AQL is sent as a UTF-8 plain-text body, not as JSON.
		return RequestBody.create(aqlQuery, MediaType.parse("text/plain; charset=utf-8"));
	}

	@Override
	public void putFile(String repositoryName, IOutgoingExternalStorageFile archive) {
		// Artifactory is read-only here; this method, deleteFiles and testConnection all throw
		// instead of acting.
		throw new UnsupportedOperationException("This action is currently not supported for Artifactory.");
	}

	@Override
	public void deleteFiles(String repositoryOrBucketName, Collection<String> paths) {
		throw new UnsupportedOperationException("This action is currently not supported for Artifactory.");
	}

	/**
	 * Returns the epoch millis of the last synchronization to query changes since, or 0 if a full synchronization is
	 * due.
	 */
	private static long getTimestampForChangeQuery(ArtifactoryRepositoryInfo info) throws StorageException {
		// A forced full synchronization wins over any interval or stored timestamp.
		if (info.getChangeSynchronizerInputIndex().isFullSynchronizationForced()) {
			return 0L;
		}

		Duration fullSynchronizationInterval = info.getFullSynchronizationInterval();
		// A null interval turns off periodic full synchronizations, leaving only forced ones.
		if (fullSynchronizationInterval != null) {
			// With no recorded full synchronization, EPOCH plus the interval lies in the past, so
			// a full synchronization follows; with a seven-day interval and the last full run
			// eight days ago, zero is returned too.
			Instant lastFullSynchronizationInstant = info.getRepositoryIndex()
					.getLastSynchronizationTimestamp(ArtifactStoreRepositoryIndex.ESynchronizationTimestampType.FULL)
					.orElse(Instant.EPOCH);
			Instant nextFullSynchronization = lastFullSynchronizationInstant.plus(fullSynchronizationInterval);
			if (Instant.now().isAfter(nextFullSynchronization)) {
				return 0L;
			}
		}

		// Otherwise changes since the latest synchronization of any kind are queried; with none
		// recorded EPOCH gives 0, which also triggers a full synchronization.
		return info.getRepositoryIndex()
				.getLastSynchronizationTimestamp(ArtifactStoreRepositoryIndex.ESynchronizationTimestampType.ANY)
				.orElse(Instant.EPOCH).toEpochMilli();
	}

	@Override
	public Set<String> fetchBranches(ArtifactoryRepositoryInfo info)
			throws RepositoryException, ProjectConfigurationException {
		List<IArtifactoryApi.ArtifactItem> items;
		try {
			String aql = ArtifactoryAqlUtils.makeFetchBranchesQuery(info.getRepositoryOrBucketName());
			// Only service failures are wrapped here; the pattern is compiled after the query, so
			// an invalid pattern raises ProjectConfigurationException only after the request has
			// been made.
			items = artifactory.searchItems(createAqlRequestBody(aql)).results();
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
		Pattern branchExtractionPattern = getBranchExtractionPattern(info);
		return filterAndSortBranches(branchExtractionPattern, items);
	}

	private static @Nullable Pattern getBranchExtractionPattern(ArtifactoryRepositoryInfo info)
			throws ProjectConfigurationException {
		String branchExtractionFormat = info.getBranchExtractionPattern();
		// A null result tells extractBranch to use item names directly.
		if (StringUtils.isEmpty(branchExtractionFormat)) {
			return null;
		}

		try {
			// Compiled anew on every fetch, so a changed configuration takes effect on the next
			// call.
			return Pattern.compile(branchExtractionFormat);
		} catch (PatternSyntaxException e) {
			throw new ProjectConfigurationException(
					"Branch extraction (option) pattern '%s' is invalid. %s"
							.formatted(branchExtractionFormat, e.getMessage()),
					e);
		}
	}

	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix) {
		throw new UnsupportedOperationException("This action is currently not supported for Artifactory.");
	}

	private static SortedSet<String> filterAndSortBranches(@Nullable Pattern branchExtractionPattern,
			List<IArtifactoryApi.ArtifactItem> items) {
		// The TreeSet sorts names naturally and merges duplicates, so two items that both yield
		// main give one entry.
		return items.stream()
				.gather(extractBranch(branchExtractionPattern))
				.collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Returns a gatherer that extracts the branch name using the given pattern from items.
	 * <p>
	 * If no pattern is given, the branch name is treated as the item name.
	 */
	private static Gatherer<IArtifactoryApi.ArtifactItem, ?, String> extractBranch(
			@Nullable Pattern branchExtractionPattern) {
		if (branchExtractionPattern == null) {
			// Without a pattern each item name is a branch, except the root folder entry.
			return StandardGatherers.map(IArtifactoryApi.ArtifactItem::name)
					// Skip the root folder entry
					.filter(Predicate.not(ROOT_FOLDER::equals));
		}
		// Items whose path does not yield a branch come back as empty Optionals and are dropped by
		// the flatMap.
		return StandardGatherers.<IArtifactoryApi.ArtifactItem, Optional<String>>map(item -> extractBranch(branchExtractionPattern, item))
				.flatMap(Optional::stream);
	}

	private static Optional<String> extractBranch(Pattern pattern, IArtifactoryApi.ArtifactItem item) {
		if (ROOT_FOLDER.equals(item.name())) {
			return Optional.empty();
		}
		// The pattern must match the whole joined path, because matches() is used rather than
		// find().
		String fullPath = UniformPathUtils.concatenate(item.path(), item.name());
		Matcher matcher = pattern.matcher(fullPath);
		// The groupCount check keeps a pattern without capture groups from failing at group(1);
		// such a pattern yields no branches at all.
		if (matcher.matches() && matcher.groupCount() > 0) {
			return Optional.of(matcher.group(1));
		}
		return Optional.empty();
	}

	/* package */ static class RepositoryData {
		/**
		 * Filled from the JSON field of the same name; repositoryExists compares it with the
		 * requested repository name.
		 */
		@JsonProperty
		public String key;
	}
}
