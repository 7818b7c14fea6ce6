package com.melnevo.index.issues.radar.client;

import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.apple.idms.A3Authenticator;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.radar.model.RadarAuthenticationToken;
import com.melnevo.index.issues.radar.model.RadarComponent;
import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.index.issues.radar.model.RadarProblemReference;
import com.melnevo.index.issues.radar.model.RadarQuery;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

import tools.jackson.core.type.TypeReference;
import tools.jackson.core.util.Named;
import tools.jackson.databind.introspect.BeanPropertyDefinition;

public class RadarClient {

	/** Radar date format {@code YYYY-MM-DDTHH:MM:SS±HHMM}, e.g. {@code 2019-08-09T09:05:12+0200}. */
	public static final DateTimeFormatter RADAR_DATE_FORMATTER =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String STATUS_RESPONSE_FIELD = "status";
	/**
	 * Upper bound of problems per request; retrieveProblemData rejects larger batches.
	 */
	private static final int PROBLEM_BATCH_SIZE = 15;
	private static final int MAX_ATTEMPTS = 3;
	/**
	 * Computed once from the properties RadarProblem can deserialize, so the request always asks
	 * for every field the model reads.
	 */
	private static final List<String> DEFAULT_PROBLEM_ATTRIBUTES = determineDefaultProblemAttributes();
	private final IRadarApi radar;
	/**
	 * Matches a status starting with a 4xx or 5xx code followed by a non-word character, e.g. "404
	 * Not Found".
	 */
	private final Pattern errorStatusPattern = Pattern.compile("^[45]\\d\\d\\W.*");
	/** The {@link RadarAuthenticator} used by this client. */
	private final RadarAuthenticator authenticator;

	private RadarClient(IRadarApi radar, RadarAuthenticator authenticator) {
		this.radar = radar;
		this.authenticator = authenticator;
	}

	/** Creates the Radar client for the A3 Token for the given Melnevo-Apple IDMS multi-option. */
	public static RadarClient create(AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex,
									 String appleA3MultiOptionIdentifier)
			throws StorageException {
		A3Authenticator a3authenticator =
				A3Authenticator.create(accessTokenIndex, serverOptionIndex, appleA3MultiOptionIdentifier);
		RadarAuthenticator radarAuthenticator = new RadarAuthenticator(a3authenticator);
		String radarBaseUrl = a3authenticator.getRadarBaseUrl();
		IRadarApi api = Retrofit.builder(radarBaseUrl)
				.withCustomAuthenticationInterceptor(new RadarAuthenticationInterceptor(radarBaseUrl, accessTokenIndex,
						radarAuthenticator))
				.withInteractionLogger(LOGGER)
				.create(IRadarApi.class);
		return new RadarClient(api, radarAuthenticator);
	}

	private static List<String> determineDefaultProblemAttributes() {
		return JsonUtils.introspectForCreation(RadarProblem.class)
				.findProperties()
				.stream()
				.filter(BeanPropertyDefinition::couldDeserialize)
				.map(Named::getName)
				.toList();
	}

	@VisibleForTesting
	static Map<String, String> generateHeadersForGetProblem(List<String> customFields) {
		// Custom fields must not repeat default attributes, otherwise the requested-fields header
		// would list a name twice.
		Preconditions.checkState(Collections.disjoint(DEFAULT_PROBLEM_ATTRIBUTES, customFields),
				"Custom fields must never request default attributes");
		return Map.of("X-Fields-Requested",
				String.join(",", CollectionUtils.concatenateLists(DEFAULT_PROBLEM_ATTRIBUTES, customFields)));
	}

	/**
	 * Requests the token that is going to be used to authenticate specific Radar requests
	 */
	@CanIgnoreReturnValue
	public RadarAuthenticationToken requestAuthenticationToken() throws ServiceCallException {
		return authenticator.requestAuthenticationToken();
	}

	/**
	 * Requests the {@link RadarProblem} IDs that have been modified since {@code minModificationTimestamp}.
	 *
	 * @param radarQueryId              The smart query ID to use for this request.
	 * @param minModificationTimestamp The earliest modification timestamp of the problems to find.
	 * @param inclusiveDateMatching     This parameter is a little strange. The query filter only has two possible
	 *                                 settings: 'on' and 'after', with no constraints. Passing {@code true} here will
	 *                                 use the 'on' setting, returning only problems that were updated on precisely the
	 *                                 given day, while passing {@code false} will use the 'after' setting, returning
	 *                                 problems updated on or after the given day.
	 */
	public List<String> findProblemIds(String radarQueryId, long minModificationTimestamp,
									   boolean inclusiveDateMatching)
			throws BugTrackerException {
		try {
			RadarQuery radarQuery = getQuery(radarQueryId);
			RadarFindProblemIdsQuery query = RadarFindProblemIdsQuery.idsOfProblemsChangedAfter(radarQuery,
					minModificationTimestamp, inclusiveDateMatching);
			return CollectionUtils.map(radar.findProblems(query), String::valueOf);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve Problem IDs to synchronize", e);
		}
	}

	public RadarProblemReference createProblem(RadarProblemStub problemStub) throws BugTrackerException {
		try {
			return radar.createProblem(problemStub);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not create Problem", e);
		}
	}

	public RadarQuery getQuery(String radarQueryId) throws BugTrackerException {
		try {
			return radar.getQuery(radarQueryId);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve Radar query: " + radarQueryId, e);
		}
	}

	/**
	 * Requests the {@link RadarProblem}s that correspond to the provided {@code problemIds}.
	 *
	 * @param problemIds   The IDs of the Problems that should be fetched.
	 * @param customFields The custom fields that should be requested from the server.
	 */
	public @NonNull List<RadarProblem> getProblemData(List<String> problemIds, List<String> customFields)
			throws JsonSerializationException, IOException {
		Map<String, String> headers = generateHeadersForGetProblem(customFields);
		List<RadarProblem> retrievedProblems = new ArrayList<>();
		ProblemSyncQueue pendingProblems = new ProblemSyncQueue(problemIds);
		// Batches are counted for logging only; the remaining count is rounded up, e.g. 16 pending
		// IDs give 2 batches.
		int currentBatch = 1;
		while (!pendingProblems.isEmpty()) {
			LOGGER.debug("Retrieving Problem batch {}. Approximately {} batches remaining", currentBatch++,
					(int) Math.ceil((float) pendingProblems.size() / (float) PROBLEM_BATCH_SIZE));
			List<String> batchIds = pendingProblems.getNextBatch();
			try {
				List<RadarProblem> batchProblemData = retrieveProblemData(batchIds, headers);
				retrievedProblems.addAll(batchProblemData);
				// Problems missing from a successful response are retried like failed ones; those
				// that were found are kept.
				pendingProblems.updateWithFailedItems(batchIds, batchProblemData);
			} catch (ServiceCallException e) {
				LOGGER.warn(
						"Error retrieving problem data. Problem data will be fetched up to {} times per problem due to flakiness in the API.",
						MAX_ATTEMPTS, e);
				// A failed call requeues the whole batch, each ID counting one attempt; the loop
				// ends because every ID is dropped after MAX_ATTEMPTS.
				pendingProblems.reAdd(batchIds);
			}
		}
		return retrievedProblems;
	}

	private List<RadarProblem> retrieveProblemData(List<String> batchIds, Map<String, String> headers)
			throws ServiceCallException, JsonSerializationException, IOException {
		Preconditions.checkArgument(batchIds.size() <= PROBLEM_BATCH_SIZE,
				"Radar API allows for fetching a maximum of %s Problems at a time.", PROBLEM_BATCH_SIZE);
		List<Map<String, Object>> responseJsons;
		// One ID is sent through a separate path because the response then is a single object
		// rather than a list.
		if (batchIds.size() == 1) {
			// If there is more than one problem, Radar returns a List<Object>.
			// If there is only a single problem, it returns just that Object.
			responseJsons = requestSingleProblem(batchIds.getFirst(), headers);
		} else {
			responseJsons = requestProblemList(batchIds, headers);
		}
		return convertValidProblems(responseJsons);
	}

	private List<Map<String, Object>> requestProblemList(List<String> problemIds, Map<String, String> headers)
			throws ServiceCallException, IOException, JsonSerializationException {
		String idsString = String.join(",", problemIds);
		try (ResponseBody response = Retrofit.executeServiceCall(radar.getProblems(idsString, headers)).orElseThrow()) {
			return JsonUtils.deserializeFromJson(response.string(), new TypeReference<>() {
			});
		}
	}

	private List<Map<String, Object>> requestSingleProblem(String problemId, Map<String, String> headers)
			throws ServiceCallException, IOException, JsonSerializationException {
		try (ResponseBody response = Retrofit.executeServiceCall(radar.getProblems(problemId, headers)).orElseThrow()) {
			return Collections.singletonList(
					JsonUtils.deserializeFromJson(response.string(), new TypeReference<Map<String, Object>>() {
					}));
		}
	}

	private List<RadarProblem> convertValidProblems(List<Map<String, Object>> responseObjects) {
		// Entries whose status field holds an error code are dropped, so per-problem errors inside
		// a batch do not fail the conversion; the missing IDs are then retried by the caller.
		List<Map<String, Object>> nonErrors = responseObjects.stream()
				.filter(obj -> {
					if (!obj.containsKey(STATUS_RESPONSE_FIELD)) {
						return true;
					} else if (errorStatusPattern.matcher(obj.get(STATUS_RESPONSE_FIELD).toString()).matches()) {
						return false;
					} else {
						return true;
					}
				})
				.toList();
		return JsonUtils.getJsonMapper().convertValue(nonErrors, new TypeReference<>() {
		});
	}

	/** Returns the Radar component for the given component string including the version string. */
	public RadarComponent getComponent(String componentString) throws ServiceCallException {
		RadarComponentQuery componentQuery = RadarComponent.createQueryFromComponentName(componentString);
		String version = componentQuery.version();
		// Without an explicit version the component is looked up under the version "all".
		if (version == null) {
			version = "all";
		}
		return radar.getComponent(componentQuery.name(), version);
	}

	/** Helper method for finding the Radar Component Id for a given component name. */
	public long findComponentId(String componentName) throws ServiceCallException {
		return getComponent(componentName).id();
	}

	/** Handles requesting Radar A3 Authentication Tokens. */
	public static class RadarAuthenticator {

		/** The {@link A3Authenticator} used by this Radar client. */
		private final A3Authenticator a3authenticator;

		public RadarAuthenticator(A3Authenticator a3authenticator) {
			this.a3authenticator = a3authenticator;
		}

		/** Requests a Radar authentication token. */
		public RadarAuthenticationToken requestAuthenticationToken() throws ServiceCallException {
			// A separate client without authentication is built, since the token being requested
			// is what the authenticated client needs.
			IRadarApi radar = Retrofit.builder(a3authenticator.getRadarBaseUrl())
					.withNoAuthentication()
					.create(IRadarApi.class);
			try {
				String appleA3Token = a3authenticator.requestA3Token();
				return radar.requestAuthenticationToken(a3authenticator.getMelnevoAppleIdmsAppId(), appleA3Token,
						a3authenticator.getA3IdmsPersonId());
			} catch (StorageException e) {
				throw new ServiceCallException("Could not retrieve A3 token", e);
			}
		}

	}

	/**
	 * A wrapper to handle the relatively high number of flaky errors when syncing problems. Flaky errors are observed
	 * in:
	 * <ul>
	 * <li>The Radar API returning error responses for certain Problem IDs but not others</li>
	 * <li>The Radar API returning error responses constantly for certain Problem IDs, but successfully resolving others</li>
	 * <li>The Radar API forwarding invalid Apple auth tokens</li>
	 * </ul>
	 * To avoid synchronization failures, we use this synchronization queue, attempt each item up to 3 times, then give
	 * up.
	 */
	private static class ProblemSyncQueue {

		/**
		 * Insertion order is kept, and requeued IDs go to the end, so retries come after the
		 * pending IDs.
		 */
		private final Deque<String> idQueue;
		private final CounterSet<String> failedAttempts = new CounterSet<>();

		private ProblemSyncQueue(List<String> ids) {
			idQueue = new ArrayDeque<>(ids);
		}

		private List<String> getNextBatch() {
			Preconditions.checkState(!idQueue.isEmpty(), "There are no more IDs left in the queue");
			// Polls until the queue is empty or the batch is full; polling returns null on an
			// empty deque, which ends the stream.
			return Stream.generate(idQueue::poll)
					.takeWhile(Objects::nonNull)
					.limit(PROBLEM_BATCH_SIZE)
					.toList();
		}

		private void reAdd(List<String> ids) {
			for (String id : ids) {
				int count = failedAttempts.inc(id);
				// The counter survives requeues, so after the third failure the ID is dropped and
				// only logged.
				if (count >= MAX_ATTEMPTS) {
					LOGGER.error("Will not attempt to sync problem {} more than {} times", id, MAX_ATTEMPTS);
				} else {
					idQueue.add(id);
				}
			}
		}

		private void updateWithFailedItems(List<String> requestedIds, List<RadarProblem> foundProblems) {
			// Compares counts only: if the response had at least as many entries as requested, no
			// ID is requeued.
			if (foundProblems.size() < requestedIds.size()) {
				Set<String> successfulIds = CollectionUtils.mapToSet(foundProblems, RadarProblem::getIdString);
				reAdd(CollectionUtils.filter(requestedIds, id -> !successfulIds.contains(id)));
			}
		}

		private boolean isEmpty() {
			return idQueue.isEmpty();
		}

		private int size() {
			return idQueue.size();
		}
	}
}
