/*
 * Connects the artifact store to S3 through the AWS SDK v1 client and answers item queries with
 * either a full listing or an incremental per-key lookup. One client is built per instance from
 * the base URI, a signing region guessed from that URI, and either a credentials process or the
 * username and password. findItems reads the shared S3ArchiveIndex through its incremental-scan
 * lock methods to choose the scan kind. Both kinds update the index's scan timestamp and cached
 * results, and the incremental path also tracks missed keys and may request a reschedule. Upload,
 * deletion, branch extraction and a write-permission connection test use the same client.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ItemQueryResultData;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.ProcessCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.external.input.IOutgoingExternalAnalysisArchive;
import com.melnevo.index.repository.artifact_store.EArtifactStoreScanType;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex.LockedIncrementalScanIndex;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;

/** Simple client for accessing artifact archives stored in S3. */
public class SimpleS3Client extends SimpleArtifactStoreClientBase<S3RepositoryInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Some S3 setups do not have a standard AWS endpoint, but have a custom region name instead.
	 * <p>
	 * Without registering the custom region name, the AWS SDK cannot determine the signing region automatically from
	 * the base URL and cannot authenticate requests to S3 successfully.
	 */
	private static final List<String> CUSTOM_REGION_NAMES = parseCustomRegionNames(
			MelnevoSystemProperties.CUSTOM_AWS_REGIONS.getValue());

	/**
	 * Configured seconds converted to milliseconds, e.g. 60 s gives 60000. Math.toIntExact throws
	 * if the value exceeds int range, which would fail class initialization. The value is the
	 * client's socket timeout and also the SDK timeout of each listing request.
	 */
	private static final int REQUEST_TIMEOUT_MILLISECONDS = Math.toIntExact(
			Duration.ofSeconds(MelnevoSystemProperties.S3_REQUEST_TIMEOUT_SECONDS.getValue()).toMillis());

	/**
	 * Page size requested per listing call in full scans; it equals the most keys S3 returns in
	 * one ListObjectsV2 page.
	 */
	private static final int MAX_KEYS_PER_BATCH = 1000;

	/**
	 * Threshold passed to getKeysWithCountAbove when pruning the incremental queue, so a key
	 * missed only once is kept for the rescheduled retry.
	 */
	private static final int MAX_ENTRY_MISS_COUNT = 1;

	/**
	 * How long after now a rescheduled incremental scan should run when any queued key was not
	 * found.
	 */
	private static final Duration RESCHEDULE_DELAY = Duration.ofMinutes(1);

	/**
	 * Splits the comma-separated property, trims each part and skips empty parts. Null or empty
	 * input gives an empty list. Example: "eu-x, eu-y" gives [eu-x, eu-y], and ",eu-x" gives
	 * [eu-x] because the empty leading segment is dropped.
	 */
	@VisibleForTesting
	static @NonNull List<String> parseCustomRegionNames(@Nullable String customAwsRegionProperty) {
		if (StringUtils.isEmpty(customAwsRegionProperty)) {
			return Collections.emptyList();
		}

		List<String> customRegionNames = new ArrayList<>();
		for (String regionName : customAwsRegionProperty.split(",")) {
			if (!StringUtils.isEmpty(regionName)) {
				customRegionNames.add(regionName.trim());
			}
		}
		return customRegionNames;
	}

	/** Suppresses the deprecation announcement of the AWS SDK v1. */
	static {
		// Runs once at class loading, before any client in this class is built.
		System.setProperty("aws.java.v1.disableDeprecationAnnouncement", Boolean.TRUE.toString());
	}

	/**
	 * When non-null, it replaces the username and password as the credentials source.
	 */
	private final @Nullable CredentialsProcess credentialsProcess;

	/**
	 * Built once in the constructor and shared by every S3 call of this instance.
	 */
	private final AmazonS3 client;

	public SimpleS3Client(String baseUri, String username, String password,
						  @Nullable CredentialsProcess credentialsProcess) {
		super(baseUri, username, password);
		this.credentialsProcess = credentialsProcess;
		// Must come after the credentialsProcess assignment, since building the client reads that
		// field to pick the credentials provider.
		this.client = createAmazonS3Client();
	}

	/**
	 * Path-style access puts the bucket in the URL path instead of the host name, so custom
	 * endpoints work without per-bucket host names. The endpoint configuration needs a signing
	 * region, which is derived from the base URI.
	 */
	@VisibleForTesting
	public AmazonS3 createAmazonS3Client() {
		ClientConfiguration clientConfiguration = new ClientConfiguration();
		clientConfiguration.setSocketTimeout(REQUEST_TIMEOUT_MILLISECONDS);

		return AmazonS3Client.builder().withCredentials(createCredentialsProvider())
				.withClientConfiguration(clientConfiguration).withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(
						new AwsClientBuilder.EndpointConfiguration(getBaseUri(), extractRegionFromBaseUri())).build();
	}

	/**
	 * A credentials process takes precedence; static credentials from the username and password
	 * are used only without one. A new provider is created on every call.
	 */
	private @NonNull AWSCredentialsProvider createCredentialsProvider() {
		if (credentialsProcess != null) {
			return ProcessCredentialsProvider.builder().withCommand(credentialsProcess.createCommand()).build();
		}
		return new AWSStaticCredentialsProvider(new BasicAWSCredentials(getUsername(), getPassword()));
	}

	/**
	 * Streams the object body straight into the base class's archive walker. I/O and S3 service
	 * errors are wrapped as RepositoryException.
	 */
	@Override
	public void forEachEntryInArchive(String bucketName, String fullPath, BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		try {
			forEachEntryInArchiveStream(fullPath, client.getObject(bucketName, fullPath).getObjectContent(), consumer);
		} catch (IOException | AmazonS3Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Picks the scan kind. An empty incremental queue or a set force flag leads to a full scan;
	 * otherwise only the queued keys are checked. Example: queue {main/a.zip} and no force flag
	 * gives an incremental scan. Storage errors become RepositoryException, while a reschedule
	 * request propagates to the caller.
	 */
	@Override
	public ItemQueryResultData findItems(S3RepositoryInfo info, int maxCacheAgeSeconds) throws RepositoryException, RescheduleRequestedException {
		try {
			S3ArchiveIndex archiveIndex = info.getArchiveIndex();

			Set<String> keysToScan = readKeysToScan(archiveIndex);

			// Read in a second locked step, separate from the queue read above.
			boolean forceFullScan = archiveIndex.computeWithIncrementalScanLock(
					LockedIncrementalScanIndex::isForceFullScan);
			if (keysToScan.isEmpty() || forceFullScan) {
				return findItemsFullScan(info, maxCacheAgeSeconds, forceFullScan);
			} else {
				return findItemsIncrementally(info, keysToScan);
			}
		} catch (StorageException e) {
			throw new RepositoryException("There was a problem accessing the storage system", e);
		}
	}

	private static Set<String> readKeysToScan(S3ArchiveIndex index) throws StorageException {
		return index.computeWithIncrementalScanLock(LockedIncrementalScanIndex::getKeysToScanIncrementally);
	}

	/**
	 * Unless forced, cached results are returned while now is before the last full scan plus
	 * maxCacheAgeSeconds. Example: last scan at T, age 300, now T+120 returns the cache. A missing
	 * timestamp counts as epoch 0, so the window has already passed. Otherwise every key under the
	 * configured prefixes is listed and turned into an item.
	 */
	private ItemQueryResultData findItemsFullScan(S3RepositoryInfo info, long maxCacheAgeSeconds, boolean forceFullScan)
			throws RepositoryException, StorageException {
		LOGGER.info("Starting full scan for {}.", info::getTargetAsStringForLogging);
		Instant previousLastScan = Instant.ofEpochMilli(info.getArchiveIndex().getLastFullScanTimestamp()
				.orElse(0L));
		Instant now = Instant.now();
		if (!forceFullScan && now.isBefore(previousLastScan.plus(Duration.ofSeconds(maxCacheAgeSeconds)))) {
			Optional<ItemQueryResultData> oldResults = info.getArchiveIndex().getItemQueryResultData();
			if (oldResults.isPresent()) {
				LOGGER.info("Full scan was skipped; using cached results for {}.", info::getTargetAsStringForLogging);
				LOGGER.debug("Cached results: \n{}", () -> oldResults.get().stream().map(ItemData::toString).collect(Collectors.joining("\n")));
				return oldResults.get();
			}
		}
		// Recorded before listing, so the cache window counts from the start of this scan. This
		// call also clears the force flag.
		setLastScanTimestamp(now, info, true);
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);
		List<ItemData> result = new ArrayList<>();
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			String lastModifiedDate = objectSummary.getLastModified().toInstant().toString();
			String fullObjectPath = objectSummary.getKey();
			// For a key like main/a.zip, the item path is main and the name is a.zip.
			String itemPath = UniformPathUtils.removeLastSegments(fullObjectPath, 1);
			String itemName = StringUtils.getLastPart(fullObjectPath, "/");
			result.add(new ItemData(itemPath, itemName, lastModifiedDate));
		}
		// Filtering happens after all items are built. The completion log below reports the
		// unfiltered count.
		ItemQueryResultData itemData = filterItemData(info.getIncludedKeyPatterns(), result);
		itemData.setScanType(EArtifactStoreScanType.FULL_SCAN);
		// Replaces the whole cached result list with this scan's filtered items.
		info.getArchiveIndex().storeItemQueryResultData(itemData);
		LOGGER.info("Full scan completed. Found {} items for {}.", result::size, info::getTargetAsStringForLogging);
		LOGGER.debug("Items found: \n{}", () -> result.stream().map(ItemData::toString).collect(Collectors.joining("\n")));
		return itemData;
	}

	/**
	 * Writes the timestamp with its full-or-incremental flag, then clears the force flag in a
	 * separate locked step. Storage failures in either step surface as RepositoryException.
	 */
	private static void setLastScanTimestamp(Instant newScanTimestamp, S3RepositoryInfo info, boolean isFullScan) throws RepositoryException {
		try {
			info.getArchiveIndex().setLastScanTimestamp(newScanTimestamp.toEpochMilli(), isFullScan);
			info.getArchiveIndex().runWithIncrementalScanLock(lockedIndex -> lockedIndex.setForceFullScan(false));
		} catch (StorageException e) {
			throw new RepositoryException("Couldn't update last scan timestamp.", e);
		}
	}

	/**
	 * Order matters. The timestamp is written first, then every queued key is looked up, then
	 * misses are counted. If any key was missed, the reschedule exception ends the call before
	 * handleFoundEntries, so found keys stay queued and are looked up again on the retry.
	 */
	private ItemQueryResultData findItemsIncrementally(S3RepositoryInfo info, Set<String> keysToScan)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		LOGGER.info("Starting incremental scan with {} key(s) for {}: {}", keysToScan::size,
				info::getTargetAsStringForLogging, () -> CollectionUtils.sort(keysToScan));
		LOGGER.debug("Requested keys for incremental scan: \n{}", () -> String.join("\n", keysToScan));
		setLastScanTimestamp(DateTimeUtils.now(), info, false);
		IncrementalScanResult scanResult = performIncrementalScan(keysToScan, info);
		storeMissedEntriesAndRescheduleIfNeeded(info.getArchiveIndex(), scanResult.missedEntries(), info);
		return handleFoundEntries(info, scanResult.foundEntries(), scanResult.data());
	}

	/**
	 * Miss counts are updated under the lock. The reschedule decision is made after the lock work
	 * has finished.
	 */
	private static void storeMissedEntriesAndRescheduleIfNeeded(S3ArchiveIndex archiveIndex,
																Set<String> missedEntries, S3RepositoryInfo info) throws StorageException, RescheduleRequestedException {
		archiveIndex.runWithIncrementalScanLock(
				lockedIndex -> incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(missedEntries, lockedIndex,
						info));
		rescheduleIfMissingEntriesArePresent(missedEntries, info);
	}

	/**
	 * Increments first, so a key missed in this scan already counts toward the pruning threshold.
	 */
	private static void incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(Set<String> missedEntries,
			LockedIncrementalScanIndex lockedIndex, S3RepositoryInfo info) throws StorageException {
		LOGGER.info("Missed {} entries for {}: \n{}", missedEntries::size, info::getTargetAsStringForLogging,
				() -> String.join("\n", missedEntries));
		lockedIndex.incrementAndStoreMissedCounts(missedEntries);
		removeEntriesWithTooManyMisses(lockedIndex, info);
	}

	/**
	 * Any single miss triggers a reschedule one minute from now. An empty set returns normally.
	 */
	private static void rescheduleIfMissingEntriesArePresent(Set<String> missedEntries, S3RepositoryInfo info)
			throws RescheduleRequestedException {
		if (!missedEntries.isEmpty()) {
			LOGGER.warn("Found {} entries that were missed in {}. Rescheduling after {} second(s).",
					missedEntries::size, info::getTargetAsStringForLogging, RESCHEDULE_DELAY::toSeconds);

			throw new RescheduleRequestedException(DateTimeUtils.now().plus(RESCHEDULE_DELAY));
		}
	}

	/**
	 * Found keys leave the queue before filtering, so keys excluded by the patterns are dequeued
	 * too. The filtered new items are appended to the cached list, and that combined list is
	 * stored. Only the new items are returned. Example: 3 cached and 2 new gives 5 stored and 2
	 * returned.
	 */
	private static ItemQueryResultData handleFoundEntries(S3RepositoryInfo info, Set<String> foundEntries,
			List<ItemData> foundData) throws StorageException {
		info.getArchiveIndex()
				.runWithIncrementalScanLock(archiveIndex -> archiveIndex.removeKeysToScanIncrementally(foundEntries));
		ItemQueryResultData itemData = filterItemData(info.getIncludedKeyPatterns(), foundData);
		itemData.setScanType(EArtifactStoreScanType.INCREMENTAL_ADDITIVE_SCAN);
		ItemQueryResultData fullData = getOldData(info.getArchiveIndex());
		fullData.results.addAll(itemData.results);
		info.getArchiveIndex().storeItemQueryResultData(fullData);
		return itemData;
	}

	/**
	 * Falls back to an empty mutable list so the caller's addAll works when nothing was cached
	 * yet.
	 */
	private static ItemQueryResultData getOldData(S3ArchiveIndex archiveIndex) throws StorageException {
		return archiveIndex.getItemQueryResultData()
				.orElse(new ItemQueryResultData(new ArrayList<>()));
	}

	/**
	 * Pruned keys are removed from the incremental queue, so they will no longer be looked up
	 * until queued again.
	 */
	private static void removeEntriesWithTooManyMisses(LockedIncrementalScanIndex index, S3RepositoryInfo info)
			throws StorageException {
		CounterSet<String> countedMisses = index.getMissedEntryCounts();
		Set<String> entriesWithTooManyMisses = countedMisses.getKeysWithCountAbove(MAX_ENTRY_MISS_COUNT);

		if (!entriesWithTooManyMisses.isEmpty()) {
			LOGGER.warn("Removing {} key(s) for {} because they were not found {} times: \n{}",
					entriesWithTooManyMisses::size, info::getTargetAsStringForLogging, () -> MAX_ENTRY_MISS_COUNT,
					() -> String.join("\n", entriesWithTooManyMisses));
			index.removeKeysToScanIncrementally(entriesWithTooManyMisses);
		}
	}

	/**
	 * Makes one metadata request per queued key. Missed keys are the queued keys with no result.
	 * Example: keys {a, b, c} with b failing gives found {a, c} and missed {b}.
	 */
	private IncrementalScanResult performIncrementalScan(Set<String> keysToScan, S3RepositoryInfo info) {
		List<ItemData> result = new ArrayList<>();
		Set<String> foundEntries = new HashSet<>();

		for (String s3Key : keysToScan) {
			retrieveKeyMetaData(s3Key, info).ifPresent(data -> {
				result.add(data);
				foundEntries.add(s3Key);
			});
		}

		return new IncrementalScanResult(result, foundEntries,
				keysToScan.stream().filter(
						Predicate.not(
								foundEntries::contains)).collect(Collectors.toSet()));
	}

	/**
	 * Any SDK client or service failure yields empty, so the key counts as missed. A 404 is
	 * recognized by a substring of the exception message and only changes the log message.
	 */
	private Optional<ItemData> retrieveKeyMetaData(String s3Key, S3RepositoryInfo info) {
		try {
			ObjectMetadata metadata = client.getObjectMetadata(info.getRepositoryOrBucketName(), s3Key);
			String lastModifiedDate = metadata.getLastModified().toInstant().toString();
			String itemPath = UniformPathUtils.removeLastSegments(s3Key, 1);
			String itemName = StringUtils.getLastPart(s3Key, "/");
			return Optional.of(new ItemData(itemPath, itemName, lastModifiedDate));
		} catch (SdkClientException e) {
			if (e.getMessage().contains("Status Code: 404;")) {
				LOGGER.info(
						"Ignoring key '{}' for incremental scan of {}, as it was removed from S3. The removal will be taken into account during the next full scan.",
						() -> s3Key, info::getTargetAsStringForLogging);
			} else {
				LOGGER.atError().withThrowable(e).log(
						"Couldn't retrieve metadata for key '{}' from S3 {} during incremental scan. Continuing incremental retrieval, the missing key will be picked up during the next full scan.",
						() -> s3Key, info::getTargetAsStringForLogging);
			}
			return Optional.empty();
		}
	}

	/**
	 * If every pattern is blank, which includes an empty list, all items are kept. Otherwise each
	 * pattern is converted as an Ant pattern and matched against the item name only, not its path.
	 * An item is kept if any pattern matches, e.g. *.zip keeps a.zip and drops a.txt.
	 */
	private static @NonNull ItemQueryResultData filterItemData(List<String> includedKeyPatterns,
															   List<ItemData> result) {
		if (includedKeyPatterns.stream().allMatch(String::isBlank)) {
			return new ItemQueryResultData(result);
		}

		List<Pattern> compiledNameSearchPatterns = CollectionUtils.map(includedKeyPatterns,
				pattern -> AntPatternUtils.convertPattern(pattern, false));
		return new ItemQueryResultData(
				CollectionUtils.filter(result, item ->
						compiledNameSearchPatterns.stream().anyMatch(pattern -> pattern.matcher(item.name).matches())));
	}

	/**
	 * The content length is set explicitly so the SDK knows the upload size up front instead of
	 * buffering the stream to measure it. The content type is always zip.
	 */
	@Override
	public void putArchive(String bucketName, IOutgoingExternalAnalysisArchive archive) throws RepositoryException {
		LOGGER.traceEntry(bucketName, archive.getTargetPath(), archive.getDataSize());
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(archive.getDataSize());
		metadata.setContentType("application/zip");
		try {
			LOGGER.traceExit(client.putObject(bucketName, archive.getTargetPath(), archive.getDataStream(), metadata));
		} catch (SdkClientException e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	/** deletes the specified archive. */
	@VisibleForTesting
	public void deleteArchive(String bucketName, String path) throws RepositoryException {
		try {
			client.deleteObject(bucketName, path);
		} catch (SdkClientException e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	/** Deletes all archives whose keys start with the given prefix. */
	@VisibleForTesting
	public void deleteAllArchives(String bucketName, String pathPrefix) throws RepositoryException {
		try {
			// Each page of the listing is deleted in turn, following continuation tokens until the
			// listing is no longer truncated.
			ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(pathPrefix);
			ListObjectsV2Result objects;
			do {
				objects = client.listObjectsV2(request);

				// An empty key list is skipped because a delete request needs at least one key.
				if (objects.getKeyCount() > 0) {
					String[] keys = objects.getObjectSummaries().stream().map(S3ObjectSummary::getKey)
							.toArray(String[]::new);
					client.deleteObjects(new DeleteObjectsRequest(bucketName).withKeys(keys));
				}
				request.setContinuationToken(objects.getNextContinuationToken());
			} while (objects.isTruncated());
		} catch (SdkClientException e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	/** Fetches all the unique branch names from the S3 bucket's objects. */
	@Override
	public Set<String> fetchBranches(S3RepositoryInfo info) throws RepositoryException, ProjectConfigurationException {
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());
		Set<String> uniqueBranches = new HashSet<>();
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			Matcher matcher = compiledBranchExtractionPattern.matcher(objectSummary.getKey());
			if (matcher.matches() && matcher.groupCount() > 0) {
				uniqueBranches.add(matcher.group(1));
			}
		}
		return uniqueBranches;
	}

	/** Checks the connector settings once. Throws an exception when connection fails. */
	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix) {
		try {
			String testUploadKey = StringUtils.ensureEndsWith(uploadPathPrefix.trim(), "/") + "test_write_permission";
			client.putObject(repositoryOrBucketName, testUploadKey, "");
			client.deleteObject(repositoryOrBucketName, testUploadKey);
		} catch (AmazonServiceException exception) {
			throw new BadRequestException(S3RepositoryConnectorDescriptor.getDescriptionForAmazonS3Exception(
							repositoryOrBucketName, exception.getStatusCode())
					+ exception.getErrorMessage(), exception);
		} catch (SdkClientException exception) {
			throw new BadRequestException(
					"Could not connect to S3: " + exception.getMessage()
							+ ". Please make sure that the URI, username, and password from the selected account are correct.",
					exception);
		}
	}

	/**
	 * Runs one complete listing per prefix and concatenates the results in prefix order.
	 */
	private List<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info) {
		List<String> keyPrefixes = info.getKeyPrefixes();
		// If no prefix is available, convert list to contain one empty prefix to query all keys in the bucket.
		if (keyPrefixes.isEmpty()) {
			keyPrefixes = List.of("");
		}
		return keyPrefixes
				.stream()
				.flatMap(prefix -> getAllObjectSummaries(info, client, prefix).stream())
				.collect(Collectors.toList());
	}

	/**
	 * Lists all objects below the given prefix, following the continuation tokens of truncated responses.
	 */
	private static List<S3ObjectSummary> getAllObjectSummaries(S3RepositoryInfo info, AmazonS3 client, String prefix) {
		// One request object is reused, and each follow-up call only sets the next continuation
		// token on it. The prefix is trimmed before use.
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(info.getRepositoryOrBucketName())
				.withPrefix(prefix.trim()).withMaxKeys(MAX_KEYS_PER_BATCH).withSdkRequestTimeout(REQUEST_TIMEOUT_MILLISECONDS);
		ListObjectsV2Result response = client.listObjectsV2(request);
		List<S3ObjectSummary> summaries = new ArrayList<>(response.getObjectSummaries());
		while (response.isTruncated()) {
			response = client.listObjectsV2(request.withContinuationToken(response.getNextContinuationToken()));
			summaries.addAll(response.getObjectSummaries());
		}
		return summaries;
	}

	private String extractRegionFromBaseUri() {
		return extractRegionFromBaseUri(getBaseUri());
	}

	/**
	 * Extract the region from the base URI. The region must be extractable to support custom regions. As we do not know
	 * all custom regions, we can only support those specified through the {@link MelnevoSystemProperties#CUSTOM_AWS_REGIONS}.
	 */
	public static String extractRegionFromBaseUri(String baseUri) {
		return extractRegionFromUri(baseUri, CUSTOM_REGION_NAMES);
	}

	@VisibleForTesting
	static @NonNull String extractRegionFromUri(@NonNull String uri, @NonNull List<String> customRegionNames) {
		for (Regions region : Regions.values()) {
			if (StringUtils.containsIgnoreCase(uri, region.getName())) {
				return Region.getRegion(region).getName();
			}
		}

		for (String customRegionName : customRegionNames) {
			if (StringUtils.containsIgnoreCase(uri, customRegionName)) {
				return customRegionName;
			}
		}

		// For testing, we want to set the default region
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			return Region.getRegion(Regions.DEFAULT_REGION).getName();
		}
		// If no region could be determined, fall back to region of current environment, or the default
		return Optional.ofNullable(Regions.getCurrentRegion()).orElse(Region.getRegion(Regions.DEFAULT_REGION))
				.getName();
	}

	/**
	 * Validates the current credentials by refreshing them through the credentials provider.
	 *
	 * @throws ConfigurationException if the credentials cannot be obtained.
	 */
	void validateCredentials() throws ConfigurationException {
		try {
			createCredentialsProvider().refresh();
		} catch (IllegalStateException e) {
			throw new ConfigurationException(String.format("Failed to validate S3 credentials: %s", e.getMessage()), e);
		}
	}

	/**
	 * data holds the items built from keys that returned metadata, foundEntries those keys, and
	 * missedEntries the remaining queued keys.
	 */
	private record IncrementalScanResult(List<ItemData> data, Set<String> foundEntries, Set<String> missedEntries) {
	}
}
