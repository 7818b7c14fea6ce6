/*
 * Keeps an artifact repository index in step with the objects in an S3 bucket, and also uploads,
 * deletes and write-tests objects there. findItems picks full, incremental or time-range
 * synchronization from the timestamps and pending keys held by the S3RepositoryInfo's indexes.
 * Full and time-range runs list object summaries per key prefix, while incremental runs fetch
 * metadata for each pending key one at a time. Keys that are not found are counted in the
 * synchronization state index, dropped after more than one miss, and trigger a rescheduled run one
 * minute later. Every S3 call goes through the single IS3Client that the factory method builds
 * from an account or a credentials process.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;
import com.melnevo.index.repository.artifact_store.ItemQueryResultData;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.s3.CredentialsProcess;
import com.melnevo.index.s3.IS3Client;
import com.melnevo.index.s3.IS3ClientFactory;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3ObjectSummary;
import com.melnevo.index.s3.S3UriParser;

import jakarta.enterprise.inject.spi.CDI;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.solmerio.engine.core.cancel.RateLimitedAccessException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Client for S3 that provides simple access, i.e. only GET, PUT and DELETE operations. */
public class S3ArtifactStore extends SimpleArtifactStoreClientBase<S3RepositoryInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sent as the content type on every putFile upload, whatever the file holds.
	 */
	private static final String ZIP_MIME_TYPE = "application/zip";

	/**
	 * An entry that has not been found more than MAX_ENTRY_MISS_COUNT times will be removed from the update queue.
	 */
	private static final int MAX_ENTRY_MISS_COUNT = 1;

	/**
	 * If missing entries are encountered, we reschedule an incremental update task after that delay to search for them
	 * again.
	 */
	private static final Duration RESCHEDULE_DELAY = Duration.ofMinutes(1);

	/**
	 * The one client shared by every listing, read, upload, delete and validation in this class.
	 */
	protected final IS3Client s3;

	/**
	 * Use createS3ArtifactStore to get instances of this.
	 */
	protected S3ArtifactStore(IS3Client s3) {
		this.s3 = s3;
	}

	@NullMarked
	public static S3ArtifactStore createS3ArtifactStore(ExternalAccount account, @Nullable CredentialsProcess credentialsProcess) throws ProjectConfigurationException {
		// CDI.current() needs a running CDI container, and the factory is looked up again on each
		// call.
		IS3ClientFactory clientFactory = CDI.current().select(IS3ClientFactory.class).get();
		// A credentials process takes precedence, so the account's username and password are used
		// only when none is given.
		if (credentialsProcess != null) {
			return new S3ArtifactStore(clientFactory.createWithCredentialsProcess(account.uri, credentialsProcess));
		} else {
			try {
				return new S3ArtifactStore(createClientWithCredentials(clientFactory, account.uri, account.username,
						account.password));
			} catch (URISyntaxException e) {
				// A base URI that cannot be parsed is reported as a configuration problem rather
				// than a repository failure.
				throw new ProjectConfigurationException(e);
			}
		}
	}

	@Override
	public void forEachEntryInArchive(String bucketName, String fullPath,
									  BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		try {
			// Object content is streamed straight into the base class's archive iteration; both IO
			// and S3 failures surface as RepositoryException.
			forEachEntryInArchiveStream(fullPath, s3.getObjectContent(bucketName, fullPath), consumer);
		} catch (IOException | S3Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Determines which items can be found in the given repository on S3.
	 * <p>
	 * If a full synchronization is forced or none was done in the last 24 hours, a full synchronization is performed.
	 * Otherwise, an incremental synchronization is performed with the S3 keys that are stored in the
	 * ChangeSynchronizerInputIndex. If there are no such keys, an external storage repository gets a time-range
	 * synchronization for the days since the last full synchronization. Any other repository gets a full
	 * synchronization, unless the last one was done within the given maximum cache age, in which case no update will
	 * be performed.
	 */
	@Override
	public ItemQueryResultData findItems(S3RepositoryInfo info, Duration maxCacheAge)
			throws RepositoryException, RescheduleRequestedException {
		try {
			// This check comes first, so a forced flag or a full run older than one day wins over
			// any pending incremental keys.
			if (shouldPerformFullSynchronization(info)) {
				return findItemsFullSynchronization(info);
			}

			Set<String> keysToSynchronize = info.getChangeSynchronizerInputIndex().getKeysToSynchronizeIncrementally();
			if (!keysToSynchronize.isEmpty()) {
				return findItemsIncrementally(info, keysToSynchronize);
			}

			if (info.isExternalStorage()) {
				// Reaching here means shouldPerformFullSynchronization saw a full timestamp less
				// than a day old, so the orElseThrow inside cannot fail.
				return findItemsTimeRangeSynchronization(info, determineDatesSinceLastFullSynchronization(info));
			}

			// Since the last full run is already under a day old at this point, any maxCacheAge of
			// one day or more always skips, and shorter ages may force a new full run.
			if (wasLastFullSynchronizationPerformedWithin(info, maxCacheAge)) {
				LOGGER.info("Skipping (full) synchronization as it was done within the last {}", maxCacheAge);
				return ItemQueryResultData.forNoSynchronization();
			}
			return findItemsFullSynchronization(info);
		} catch (StorageException e) {
			throw new RepositoryException("There was a problem accessing the storage system", e);
		}
	}

	private static boolean shouldPerformFullSynchronization(S3RepositoryInfo info) throws StorageException {
		// A missing full timestamp counts as EPOCH, so a repository that was never fully
		// synchronized always gets a full run.
		return info.getChangeSynchronizerInputIndex().isFullSynchronizationForced() || !wasLastFullSynchronizationPerformedWithin(info, Duration.ofDays(1));
	}

	private static boolean wasLastFullSynchronizationPerformedWithin(S3RepositoryInfo info, Duration duration) throws StorageException {
		Instant lastFullSynchronization = info.getRepositoryIndex().getLastSynchronizationTimestamp(ArtifactStoreRepositoryIndex.ESynchronizationTimestampType.FULL).orElse(Instant.EPOCH);
		// Strict comparison: with a full run at 10:00 and a one-day duration, this is true until
		// just before 10:00 the next day and false from 10:00 on.
		return DateTimeUtils.now().isBefore(lastFullSynchronization.plus(duration));
	}


	/**
	 * Returns a list of {@link LocalDate}s that range from the day of the last full synchronization to today
	 * (inclusive).
	 */
	private static List<LocalDate> determineDatesSinceLastFullSynchronization(S3RepositoryInfo info) throws StorageException {
		LocalDate today = DateTimeUtils.today();
		List<LocalDate> result = new ArrayList<>();
		Instant lastFullSynchronization = info.getRepositoryIndex().getLastSynchronizationTimestamp(ArtifactStoreRepositoryIndex.ESynchronizationTimestampType.FULL).orElseThrow();
		// Days are taken in DateTimeUtils' zone and both ends are included: a full run late on one
		// day with today two days later gives three dates.
		for (LocalDate dateToAdd = LocalDate.ofInstant(lastFullSynchronization, DateTimeUtils.getZone());
			 !dateToAdd.isAfter(today);
			 dateToAdd = dateToAdd.plusDays(1)) {
			result.add(dateToAdd);
		}
		return result;
	}

	/**
	 * Searches all available keys on S3 under {@link S3RepositoryInfo#getKeyPrefixes()} and extracts {@link ArtifactStoreItemData} from
	 * them.
	 */
	private ItemQueryResultData findItemsFullSynchronization(S3RepositoryInfo info)
			throws RepositoryException, StorageException, RescheduleRequestedException {

		LOGGER.info("Starting full synchronization for {}", info::getTargetAsStringForLogging);

		// Previously indexed items are passed on so the listing can use the known paths; when the
		// index is empty, a plain listing is done.
		Map<String, ArtifactStoreItemData> oldResults = info.getRepositoryIndex().getItems(info.getRepositoryIndex().getItemPaths());

		// Rescheduling is enabled here, so a rate-limited listing becomes a
		// RateLimitedAccessException rather than a RepositoryException.
		List<ArtifactStoreItemData> result =
				getAvailableObjectSummariesAndRescheduleIfNecessary(info, oldResults.values())
						.stream()
						.map(S3ArtifactStore::createItemData)
						.toList();

		// Include/exclude patterns are applied only after listing, so the count logged below is
		// the unfiltered one.
		ItemQueryResultData itemData =
				ItemQueryResultData.forFullSynchronizationWithAllKeys(info.getKeyIncludeExcludePatterns().filterArtifacts(result));

		logSynchronizationResult("full synchronization", info, result);
		return itemData;
	}

	@NullMarked
	private static ArtifactStoreItemData createItemData(S3ObjectSummary objectSummary) {
		Instant lastModified = objectSummary.lastModified();
		String fullObjectPath = objectSummary.key();
		// Splits the key into path and name in the same way as retrieveKeyMetaData, so full and
		// incremental runs produce matching items.
		String itemPath = UniformPathUtils.removeLastSegments(fullObjectPath, 1);
		String itemName = StringUtils.getLastPart(fullObjectPath, "/");
		long contentSize = objectSummary.size();
		return new ArtifactStoreItemData(itemPath, itemName, lastModified.toEpochMilli(), contentSize);
	}

	/**
	 * Retrieves meta-data {@link ArtifactStoreItemData} for the provided S3 keys. It does not take {@link
	 * S3RepositoryInfo#getKeyIncludeExcludePatterns()} into account for the retrieval, because we already know the exact
	 * keys. Missing keys will be counted in the missed entries of the synchronization state index.
	 * <p>
	 * Providing corrupted keys will result in entries in the missed entries.
	 */
	private ItemQueryResultData findItemsIncrementally(S3RepositoryInfo info, Set<String> keysToSynchronize)
			throws StorageException, RescheduleRequestedException {
		// The suppliers defer size, target and sorting work until the log level is actually
		// enabled.
		LOGGER.info("Starting incremental synchronization with {} key(s) for {}: {}", keysToSynchronize::size,
				info::getTargetAsStringForLogging, () -> CollectionUtils.sort(keysToSynchronize));
		LOGGER.debug("Requested keys for incremental synchronization: \n{}", () -> String.join("\n", keysToSynchronize));

		// Order matters: missed keys are stored and may throw a reschedule before found keys are
		// removed, so with any miss the found keys stay pending and are fetched again on the next
		// run.
		IncrementalSynchronizationResult synchronizationResult = performIncrementalSynchronization(keysToSynchronize, info);
		storeMissedEntriesAndRescheduleIfNeeded(synchronizationResult.missedEntries(), info);
		return handleFoundIncrementalEntries(info, synchronizationResult.foundEntries(), synchronizationResult.data());
	}

	private static void storeMissedEntriesAndRescheduleIfNeeded(Set<String> missedEntries, S3RepositoryInfo info)
			throws StorageException, RescheduleRequestedException {
		// Counting happens before the possible exception so the miss counts persist even when the
		// run is rescheduled.
		incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(missedEntries, info);
		rescheduleIfMissingEntriesArePresent(missedEntries, info);
	}

	private static void incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(Set<String> missedEntries,
																				 S3RepositoryInfo info) throws StorageException {
		LOGGER.info("Missed {} entries for {}: \n{}", missedEntries::size, info::getTargetAsStringForLogging,
				() -> String.join("\n", missedEntries));

		info.getSynchronizationStateIndex().updateMissedEntries(storedMissedEntries -> {
			// Runs inside the index update so that incrementing and pruning are applied to the
			// same stored counter set.
			storedMissedEntries.incAll(missedEntries);
			removeEntriesWithTooManyMisses(storedMissedEntries, info);
		});
	}

	private static void rescheduleIfMissingEntriesArePresent(Set<String> missedEntries, S3RepositoryInfo info) throws RescheduleRequestedException {
		// Any missed key, even one just pruned as having too many misses, throws; only an empty
		// set returns normally.
		if (!missedEntries.isEmpty()) {
			LOGGER.warn("Found {} entries that were missed in {}. Rescheduling after {} second(s).",
					missedEntries::size, info::getTargetAsStringForLogging, RESCHEDULE_DELAY::toSeconds);
			throw new RescheduleRequestedException("Waiting for missing incremental synchronization entries.",
					DateTimeUtils.now().plus(RESCHEDULE_DELAY));
		}
	}

	private static ItemQueryResultData handleFoundIncrementalEntries(S3RepositoryInfo info, Set<String> foundEntries, List<ArtifactStoreItemData> foundData) throws StorageException {
		// Found keys leave the pending set and their miss counters are cleared, so a key that
		// reappears starts counting from zero.
		info.getChangeSynchronizerInputIndex().removeKeysToSynchronizeIncrementally(foundEntries);
		info.getSynchronizationStateIndex().updateMissedEntries(missedEntries -> missedEntries.removeAll(foundEntries));

		return ItemQueryResultData.forIncrementalSynchronizationWithAddedKeys(
				info.getKeyIncludeExcludePatterns().filterArtifacts(foundData));
	}

	/**
	 * Removes all entries with too many missed retrieval attempts.
	 */
	private static void removeEntriesWithTooManyMisses(CounterSet<String> countedMisses, S3RepositoryInfo info)
			throws StorageException {
		// With a limit of 1, a key missed once keeps count 1 and is retried after the delay;
		// missed a second time its count is 2 and it is dropped from both the pending keys and the
		// counters.
		Set<String> entriesWithTooManyMisses = countedMisses.getKeysWithCountAbove(MAX_ENTRY_MISS_COUNT);
		if (!entriesWithTooManyMisses.isEmpty()) {

			LOGGER.warn("Removing {} key(s) for {} because they were not found {} times: \n{}",
					entriesWithTooManyMisses::size, info::getTargetAsStringForLogging, () -> MAX_ENTRY_MISS_COUNT,
					() -> String.join("\n", entriesWithTooManyMisses));

			info.getChangeSynchronizerInputIndex().removeKeysToSynchronizeIncrementally(entriesWithTooManyMisses);
			countedMisses.removeAll(entriesWithTooManyMisses);
		}
	}

	private IncrementalSynchronizationResult performIncrementalSynchronization(Set<String> keysToSynchronize,
																			   S3RepositoryInfo info) {

		List<ArtifactStoreItemData> result = new ArrayList<>();
		Set<String> foundEntries = new HashSet<>();
		// Keys are queried sequentially, two S3 requests each.
		for (String s3Key : keysToSynchronize) {
			retrieveKeyMetaData(s3Key, info).ifPresent(data -> {
				result.add(data);
				foundEntries.add(s3Key);
			});
		}

		// Missed keys are the requested ones minus the found ones, so keys that failed for reasons
		// other than not-found are counted too.
		return new IncrementalSynchronizationResult(
				result,
				foundEntries,
				keysToSynchronize.stream().filter(Predicate.not(foundEntries::contains)).collect(Collectors.toSet()));
	}

	private Optional<ArtifactStoreItemData> retrieveKeyMetaData(String s3Key, S3RepositoryInfo info) {
		try {
			// Last-modified and content length come from two separate requests against the same
			// bucket and key.
			Instant lastModified = s3.getLastModified(info.getRepositoryOrBucketName(), s3Key);

			String itemPath = UniformPathUtils.removeLastSegments(s3Key, 1);
			String itemName = StringUtils.getLastPart(s3Key, "/");
			long contentSize = s3.getContentLength(info.getRepositoryOrBucketName(), s3Key);

			return Optional.of(new ArtifactStoreItemData(itemPath, itemName, lastModified.toEpochMilli(), contentSize));
		} catch (S3Exception e) {
			// Both branches return empty, so a missing object and any other S3 error are treated
			// the same by the caller.
			if (e.isNotFoundError()) {
				LOGGER.info(
						"Ignoring key '{}' for incremental synchronization of {}, as it was removed from S3. The removal will be taken into account during the next full synchronization.",
						() -> s3Key, info::getTargetAsStringForLogging);
			} else {
				LOGGER.atError().withThrowable(e).log(
						"Couldn't retrieve metadata for key '{}' from S3 {} during incremental synchronization. Continuing incremental retrieval, the missing key will be picked up during the next full synchronization.",
						() -> s3Key, info::getTargetAsStringForLogging);
			}
			return Optional.empty();
		}
	}

	/**
	 * Searches all available keys on S3 under {@link S3RepositoryInfo#getKeyPrefixes()} for the supplied dates and
	 * extracts {@link ArtifactStoreItemData} from them.
	 */
	private ItemQueryResultData findItemsTimeRangeSynchronization(S3RepositoryInfo info, List<LocalDate> dates)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		LOGGER.info("Starting time-range synchronization for {}", info.getTargetAsStringForLogging());
		LOGGER.debug("Requested dates for time-range synchronization: {}", dates);

		List<ArtifactStoreItemData> synchronizationResult =
				getAvailableObjectSummariesForKeyPrefixes(info, addDatesToPrefixes(info, dates), CollectionUtils.emptyList(), true).stream()
						.map(S3ArtifactStore::createItemData)
						.toList();

		List<ArtifactStoreItemData> filteredSynchronizationResult = info.getKeyIncludeExcludePatterns().filterArtifacts(synchronizationResult);
		logSynchronizationResult("time-range synchronization", info, synchronizationResult);
		return ItemQueryResultData.forTimeRangeSynchronizationWithDateKeys(filteredSynchronizationResult);
	}

	private static List<String> addDatesToPrefixes(S3RepositoryInfo info, List<LocalDate> dates) {
		// Forms every prefix-and-date combination: prefix "logs" with two dates gives two keys,
		// each "logs/" followed by a formatted date, and a prefix already ending in "/" is not
		// doubled.
		return info.getKeyPrefixes().stream()
				.flatMap(prefix -> dates.stream()
						.map(ExternalStorageConstants.DATE_DIRECTORY_FORMATTER::format)
						.map(date -> StringUtils.ensureEndsWith(prefix, "/") + date))
				.toList();
	}

	private static void logSynchronizationResult(String readableSynchronizationType, S3RepositoryInfo info,
												 List<ArtifactStoreItemData> synchronizationResult) {
		LOGGER.info("Finished {}. Found {} {} for {}.",
				readableSynchronizationType,
				synchronizationResult.size(),
				StringUtils.pluralize("item", synchronizationResult.size()),
				info.getTargetAsStringForLogging());

		LOGGER.debug("Items found:\n{}", synchronizationResult.stream()
				.map(ArtifactStoreItemData::toString)
				.collect(Collectors.joining("\n")));
	}

	@Override
	public void putFile(String bucketName, IOutgoingExternalStorageFile archive) throws RepositoryException {
		LOGGER.traceEntry("Uploading file '{}' with {} byte(s) to bucket '{}'.", archive.getTargetPath(), archive.getContentSizeInBytes(),
				bucketName);
		try {
			// The archive is streamed with its declared size; S3 errors are logged at TRACE and
			// rethrown as RepositoryException.
			s3.putObject(bucketName, archive.getTargetPath(), archive.getDataStream(), ZIP_MIME_TYPE, archive.getContentSizeInBytes());

			LOGGER.traceExit("Successfully uploaded file '{}' to bucket '" + bucketName + "'.", archive.getTargetPath());
		} catch (S3Exception e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	@Override
	public void deleteFiles(String repositoryOrBucketName, Collection<String> paths) throws RepositoryException {
		// Returns early so that no delete request is sent for an empty collection.
		if (paths.isEmpty()) {
			return;
		}
		try {
			// Set.copyOf drops duplicate paths and rejects null elements.
			s3.deleteObjects(repositoryOrBucketName, Set.copyOf(paths));
		} catch (S3Exception e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
		LOGGER.debug("Bucket '{}': deleted {} object(s).", repositoryOrBucketName,
				paths.size());
	}

	@Override
	public Set<String> fetchBranches(S3RepositoryInfo info) throws RepositoryException, ProjectConfigurationException {
		// The whole key must match, and only group 1 is taken: pattern "builds/([^/]+)/.*" with
		// key "builds/main/x.zip" yields "main"; a pattern without groups yields no branches.
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());
		Set<String> uniqueBranches = new HashSet<>();
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			Matcher matcher = compiledBranchExtractionPattern.matcher(objectSummary.key());
			if (matcher.matches() && matcher.groupCount() > 0) {
				uniqueBranches.add(matcher.group(1));
			}
		}
		return uniqueBranches;
	}

	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix) throws ProjectConfigurationException {
		try {
			// The prefix is trimmed and given a trailing slash, so " uploads " becomes
			// "uploads/test_write_permission".
			String testUploadKey = StringUtils.ensureEndsWith(uploadPathPrefix.trim(), "/") + "test_write_permission";

			// Writing an empty object and then deleting it checks both write and delete
			// permission; a failure in either becomes a configuration error.
			s3.putObject(repositoryOrBucketName, testUploadKey, "");
			LOGGER.trace("Connection test with bucket '{}' and test upload key '{}' was successful.",
					repositoryOrBucketName, testUploadKey);

			s3.deleteObject(repositoryOrBucketName, testUploadKey);
		} catch (S3Exception exception) {
			throw new ProjectConfigurationException(exception);
		}
	}

	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info) throws RepositoryException {
		try {
			// Rescheduling is off, so rate-limit errors already arrive as RepositoryException;
			// this catch only satisfies the declared exception.
			return getAvailableObjectSummaries(info, CollectionUtils.emptyList(), false);
		} catch (RescheduleRequestedException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves all available object summaries for the {@link S3RepositoryInfo#getKeyPrefixes()} specified in the provided {@link
	 * S3RepositoryInfo}.
	 */
	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummariesAndRescheduleIfNecessary(S3RepositoryInfo info,
																								  Collection<ArtifactStoreItemData> previousResults) throws RepositoryException, RescheduleRequestedException {
		return getAvailableObjectSummaries(info, previousResults, true);
	}

	/**
	 * Retrieves all available object summaries for the {@link S3RepositoryInfo#getKeyPrefixes()} specified in the
	 * provided {@link S3RepositoryInfo}.
	 */
	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info, Collection<ArtifactStoreItemData> previousResults,
																		  boolean shouldReschedule)
			throws RepositoryException, RescheduleRequestedException {
		List<String> keyPrefixes = info.getKeyPrefixes();
		if (keyPrefixes.isEmpty()) {
			// With no prefixes configured, the single empty prefix lists the whole bucket.
			keyPrefixes = List.of("");
		}

		return getAvailableObjectSummariesForKeyPrefixes(info, keyPrefixes, previousResults, shouldReschedule);
	}

	private @NonNull UnmodifiableList<S3ObjectSummary> getAvailableObjectSummariesForKeyPrefixes(S3RepositoryInfo info, List<String> keyPrefixes, Collection<ArtifactStoreItemData> previousResults, boolean shouldReschedule) throws RepositoryException, RescheduleRequestedException {
		try {
			List<S3ObjectSummary> list = new ArrayList<>();
			for (String prefix : keyPrefixes) {
				// The choice is made per prefix, but previousResults is the same for every prefix.
				if (previousResults.isEmpty()) {
					list.addAll(s3.getAllObjectSummaries(info.getRepositoryOrBucketName(), prefix));
				} else {
					list.addAll(s3.getAllObjectSummariesOptimizedByKnownPaths(info.getRepositoryOrBucketName(), prefix, previousResults));
				}
			}
			if (info.isExternalStorage()) {
				// For external storage, keys that ExternalStorageConstants marks as left behind
				// are dropped before returning.
				list.removeIf(summary -> ExternalStorageConstants.isLeftBehindByOlderVersion(summary.key()));
			}
			return CollectionUtils.asUnmodifiable(list);
		} catch (S3Exception e) {
			// Only when the caller asked for rescheduling does a rate-limit error become a
			// RateLimitedAccessException carrying the current time; all other errors become
			// RepositoryException.
			if (shouldReschedule && e.isRateLimitedError()) {
				throw new RateLimitedAccessException(e, DateTimeUtils.now());
			}
			throw new RepositoryException(e);
		}
	}

	/**
	 * Validates the read access to the specified S3 bucket, either for each of the given key prefixes or, if there are
	 * none, for the whole bucket. Throws an S3Exception if S3 access is invalid.
	 */
	public void validateBucket(String bucketName, List<String> keyPrefixes) throws S3Exception {
		// Mirrors the listing: an empty prefix list checks read access on the whole bucket with
		// the empty prefix.
		if(keyPrefixes.isEmpty()){
			s3.validateRead(bucketName, "");
		} else {
			for (String keyPrefix : keyPrefixes) {
				s3.validateRead(bucketName, keyPrefix.trim());
			}
		}
	}

	/**
	 * Validates if the provided S3 credentials are still valid. If the connection was not successful or credentials are
	 * invalid, an S3Exception is thrown.
	 */
	public void validateCredentials() throws S3Exception {
		s3.validateCredentials();
	}

	/**
	 * Creates a new {@link IS3Client} for the given base URI and credentials.
	 */
	@NullMarked
	protected static IS3Client createClientWithCredentials(IS3ClientFactory clientFactory, String baseUri, String username,
														   String password) throws URISyntaxException {
		try {
			// A malformed base URI throws URISyntaxException here, which createS3ArtifactStore
			// turns into a configuration error.
			return clientFactory.createForUri(createCredentialsProvider(baseUri, username, password), S3UriParser.parseUri(new URI(baseUri)));
		} catch (StorageException e) {
			// The provider built below never touches storage, so a StorageException is treated as
			// impossible and escalated to an AssertionError.
			throw new AssertionError("This should not be possible, as we pass a credential provider without storage access!", e);
		}
	}

	private static IExternalAccountProvider createCredentialsProvider(String baseUri, String username, String password) {
		// If either the username or the password is empty, no account is supplied at all rather
		// than partial credentials.
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
			return IExternalAccountProvider.provideNone();
		} else {
			// Answers every requested account name with the same base URI and credentials.
			return accountName -> Optional.of(new ExternalAccount(accountName, baseUri, username, password));
		}
	}

	/**
	 * foundEntries and missedEntries split the requested keys between them, and data holds one
	 * item per found key.
	 */
	private record IncrementalSynchronizationResult(List<ArtifactStoreItemData> data, Set<String> foundEntries,
													Set<String> missedEntries) {
	}
}
