/*
 * Wraps the Radar REST API. create builds one A3-backed RadarAuthenticator and a Retrofit client
 * whose authentication interceptor receives it. Lookup methods resolve component, bundle, group
 * and keyword names to ids and search for problem ids. getProblemData fetches problems in batches
 * of at most PROBLEM_BATCH_SIZE drawn from a ProblemSyncQueue. Each batch drops response entries
 * whose status looks like a 4xx/5xx code. Ids missing from a result, or in a failed call, go back
 * on the queue until they reach MAX_ATTEMPTS failures.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.apple.idms.A3Authenticator;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.radar.cache.ERadarCachableEntityType;
import com.melnevo.index.issues.radar.model.RadarAuthenticationToken;
import com.melnevo.index.issues.radar.model.RadarComponent;
import com.melnevo.index.issues.radar.model.RadarComponentBundle;
import com.melnevo.index.issues.radar.model.RadarComponentBundleGroup;
import com.melnevo.index.issues.radar.model.RadarKeyword;
import com.melnevo.index.issues.radar.model.RadarProblem;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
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
import org.jspecify.annotations.NonNull;

/** Retrieve data from the radar API. */
public class RadarClient {

	/**
	 * The xx pattern prints the zone offset without a colon, e.g. +0100. RadarFindProblemIDsQuery
	 * also uses this formatter for its date operators.
	 */
	public static final DateTimeFormatter RADAR_DATE_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String STATUS_RESPONSE_FIELD = "status";
	/**
	 * Upper bound on ids per getProblems call. getNextBatch enforces it and retrieveProblemData
	 * checks it.
	 */
	private static final int PROBLEM_BATCH_SIZE = 15;
	/**
	 * An id is dropped on the failure whose count reaches this value, so with 3 it is requested at
	 * most three times: the first try plus two retries.
	 */
	private static final int MAX_ATTEMPTS = 3;
	private final IRadarApi radar;
	/**
	 * Matches a status that starts with 4 or 5, has two more digits and then a non-word character.
	 * For example, "404 Not Found" matches and "200 OK" does not.
	 */
	private final Pattern errorStatusPattern = Pattern.compile("^[45]\\d\\d\\W.*");
	private final RadarAuthenticator authenticator;

	private RadarClient(IRadarApi radar, RadarAuthenticator authenticator) {
		this.radar = radar;
		this.authenticator = authenticator;
	}

	/**
	 * The same RadarAuthenticator instance goes to the interceptor and to the returned client, so
	 * explicit token requests and the interceptor share one A3 configuration.
	 */
	public static RadarClient create(AccessTokenIndex accessTokenIndex,
									 ServerOptionIndex serverOptionIndex,
									 String appleA3MultiOptionIdentifier,
									 Logger interactionLogger) throws StorageException {
		A3Authenticator a3authenticator = A3Authenticator.create(
				accessTokenIndex,
				serverOptionIndex,
				appleA3MultiOptionIdentifier
		);

		RadarAuthenticator radarAuthenticator = new RadarAuthenticator(a3authenticator);
		String radarBaseUrl = a3authenticator.getRadarBaseUrl();
		IRadarApi api = Retrofit.builder(radarBaseUrl)
				.withCustomAuthenticationInterceptor(
						new RadarAuthenticationInterceptor(
								radarBaseUrl,
								accessTokenIndex,
								radarAuthenticator
						)
				)
				.withInteractionLogger(interactionLogger)
				.create(IRadarApi.class);

		return new RadarClient(api, radarAuthenticator);
	}

	/**
	 * Takes every declared field of RadarProblem that carries JsonProperty, using the annotation
	 * value or the field name when that value is empty. Custom fields are appended. For example,
	 * fields id and title plus custom "priority" yield "id,title,priority".
	 */
	private static Map<String, String> generateHeadersForGetProblem(List<String> customFields) {

		List<String> defaultAttributes =
				Arrays.stream(RadarProblem.class.getDeclaredFields()).filter(field -> field.isAnnotationPresent(JsonProperty.class)).map(field -> {
					String annotationValue = field.getAnnotation(JsonProperty.class).value();
					if (annotationValue.isEmpty()) {
						return field.getName();
					}
					return annotationValue;
				}).toList();

		// Throws IllegalStateException if a custom field duplicates a default attribute name.
		Preconditions.checkState(Collections.disjoint(defaultAttributes, customFields), "Custom fields must never request default attributes");

		return Map.of("X-Fields-Requested", String.join(",", CollectionUtils.concatenateLists(defaultAttributes, customFields)));
	}

	/**
	 * Search results can hold other names (the keyword search takes a prefix), so this keeps the
	 * first item whose extracted name equals name exactly. If none matches, it throws
	 * ServiceCallException naming the entity type.
	 */
	private static <T> T findExactMatch(ERadarCachableEntityType elementType, String name,
										List<T> items, Function<@NonNull T, String> nameExtractor) throws ServiceCallException {
		return items.stream()
				.filter(item -> name.equals(nameExtractor.apply(item)))
				.findFirst()
				.orElseThrow(() -> new ServiceCallException(
						"Cannot find exact match for %s: %s".formatted(elementType.getReadableName(), name))
				);
	}

	@CanIgnoreReturnValue
	public RadarAuthenticationToken requestAuthenticationToken() throws ServiceCallException {
		return authenticator.requestAuthenticationToken();
	}

	/** Find problem IDs via a search query based on the given parameters. */
	public List<String> findProblemIds(List<Long> componentIds, List<Long> componentBundleIds,
									   List<Long> componentBundleGroupIds, List<Long> keywordIds, long minCreationTimestamp,
									   long minModificationTimestamp, boolean inclusiveDateMatching) throws BugTrackerException {
	// Both date bounds share the same inclusiveness, and empty keyword lists are left out of the
	// query.
	RadarFindProblemIDsQuery query =
		RadarFindProblemIDsQuery.idsOfProblemsChangedAfter(componentIds, componentBundleIds,
			componentBundleGroupIds, minCreationTimestamp, minModificationTimestamp, keywordIds,
			inclusiveDateMatching);

	try {
		// Numeric ids come back as strings for getProblemData. A ServiceCallException is rethrown
		// as BugTrackerException.
		return CollectionUtils.map(radar.findProblems(query), String::valueOf);
	} catch (ServiceCallException e) {
		throw new BugTrackerException("Could not retrieve Problem IDs to synchronize", e);
	}
	}

	/** Find component bundles based on the given name. */
	public List<RadarComponentBundle> findComponentBundles(String componentBundleName)
			throws ServiceCallException {
		return radar.findComponentBundles(new RadarComponentNameQuery(componentBundleName));
	}

	/** Find component bundle groups based on the given name. */
	public List<RadarComponentBundleGroup> findComponentBundleGroups(String componentBundleGroupName)
			throws ServiceCallException {
		return radar.findComponentBundleGroups(new RadarComponentNameQuery(componentBundleGroupName));
	}

	/** Find keywords based on the given name prefix. */
	public List<RadarKeyword> findKeyword(String keywordNamePrefix) throws ServiceCallException {
		return radar.findKeyword(new RadarKeywordQuery(keywordNamePrefix));
	}

	/** Find a component based on its name and version. */
	public RadarComponent getComponent(String componentString) throws ServiceCallException {
		RadarComponentQuery componentQuery = RadarComponent.createQueryFromComponentName(componentString);
		String version = componentQuery.version();
		// No version in the component string means the literal version "all" is sent.
		if (version == null) {
			version = "all";
		}
		return radar.getComponent(componentQuery.name(), version);
	}

	/** Calls getProblems in batches of up to {@link #PROBLEM_BATCH_SIZE} problems. */
	public @NonNull List<RadarProblem> getProblemData(List<String> problemIds, List<String> customFields)
			throws JsonSerializationException, IOException {
		// Built once and reused by every batch, including retries.
		Map<String, String> headers = generateHeadersForGetProblem(customFields);
		List<RadarProblem> retrievedProblems = new ArrayList<>();

		ProblemSyncQueue pendingProblems = new ProblemSyncQueue(problemIds);
		int currentBatch = 1;
		// Ends because each pass removes at least one id and requeues an id only while it is under
		// MAX_ATTEMPTS. Only ServiceCallException is retried: IOException and
		// JsonSerializationException escape and discard the problems gathered so far.
		while (!pendingProblems.isEmpty()) {
			LOGGER.debug("Retrieving Problem batch {}. Approximately {} batches remaining", currentBatch++,
					(int) Math.ceil(pendingProblems.size() / (float) PROBLEM_BATCH_SIZE));
			List<String> batchIds = pendingProblems.getNextBatch();
			try {
				List<RadarProblem> batchProblemData = retrieveProblemData(batchIds, headers);
				retrievedProblems.addAll(batchProblemData);
				// Ids whose entries were filtered out as errors, or were absent, are found here
				// and requeued.
				pendingProblems.updateWithFailedItems(batchIds, batchProblemData);
			} catch (ServiceCallException e) {
				LOGGER.warn(
						"Error retrieving problem data. Problem data will be fetched up to {} times per problem due to flakiness in the API.",
						MAX_ATTEMPTS, e);
				// The whole batch is requeued, and each of its ids has its failure count
				// incremented.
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
		// A single-id response is deserialized as one JSON object and wrapped in a list. A
		// multi-id response is deserialized as a JSON array.
		if (batchIds.size() == 1) {
			responseJsons = requestSingleProblem(batchIds.getFirst(), headers);
		} else {
			responseJsons = requestProblemList(batchIds, headers);
		}

		return convertValidProblems(responseJsons);
	}

	/** Retrieves data for multiple problems in a single request. */
	private List<Map<String, Object>> requestProblemList(List<String> problemIds, Map<String, String> headers)
			throws ServiceCallException, IOException, JsonSerializationException {
		String idsString = String.join(",", problemIds);
		// An empty Optional from executeServiceCall becomes NoSuchElementException.
		// try-with-resources closes the response body.
		try (ResponseBody response = Retrofit.executeServiceCall(radar.getProblems(idsString, headers)).orElseThrow()) {
			return JsonUtils.deserializeFromJson(response.string(), new TypeReference<>() {
			});
		}
	}

	/** Retrieves data for a single problem. */
	private List<Map<String, Object>> requestSingleProblem(String problemId, Map<String, String> headers)
			throws ServiceCallException, IOException, JsonSerializationException {
		try (ResponseBody response = Retrofit.executeServiceCall(radar.getProblems(problemId, headers)).orElseThrow()) {
			return Collections.singletonList(JsonUtils.deserializeFromJson(response.string(), new TypeReference<>() {
			}));
		}
	}

	/** Filters out the problem data containing error statuses and returns only valid problems */
	private List<RadarProblem> convertValidProblems(List<Map<String, Object>> responseObjects) {
		// Entries without a status field are kept as problems. Dropped error entries are noticed
		// later by updateWithFailedItems because their ids are missing.
		List<Map<String, Object>> nonErrors =
				responseObjects.stream().filter(obj -> {
					if (!obj.containsKey(STATUS_RESPONSE_FIELD)) {
						return true;
					}
					return !errorStatusPattern.matcher(obj.get(STATUS_RESPONSE_FIELD).toString()).matches();
				}).toList();
		// The shared ObjectMapper turns the remaining maps into RadarProblem objects, with the
		// target type inferred from the return type.
		return JsonUtils.getObjectMapper().convertValue(nonErrors, new TypeReference<>() {
		});
	}

	/** Finds the id for a given name of a component bundle group. */
	public long findComponentBundleGroupId(String componentBundleGroupName) throws ServiceCallException {
		return findExactMatch(ERadarCachableEntityType.COMPONENT_BUNDLE_GROUP, componentBundleGroupName,
				findComponentBundleGroups(componentBundleGroupName), RadarComponentBundleGroup::name)
				.id();
	}

	/** Finds the id for a given name of a component bundle. */
	public long findComponentBundleId(String componentBundleName) throws ServiceCallException {
		return findExactMatch(ERadarCachableEntityType.COMPONENT_BUNDLE, componentBundleName,
				findComponentBundles(componentBundleName), RadarComponentBundle::name).id();
	}

	/** Finds the id for a given name of a component. */
	public long findComponentId(String componentName) throws ServiceCallException {
		// Uses the direct name/version lookup instead of a search, so no exact-name filtering
		// happens here.
		return getComponent(componentName).id();
	}

	/** Finds the id for a given name of a keyword. */
	public long findKeywordId(String keywordName) throws ServiceCallException {
		return findExactMatch(ERadarCachableEntityType.KEYWORD, keywordName, findKeyword(keywordName),
				RadarKeyword::name).id();
	}

	/**
	 * Exchanges an A3 token, plus the IDMS app id and person id, for a Radar token. A
	 * StorageException while getting the A3 token becomes a ServiceCallException.
	 */
	static public class RadarAuthenticator {

		private final A3Authenticator a3authenticator;

		public RadarAuthenticator(A3Authenticator a3authenticator) {
			this.a3authenticator = a3authenticator;
		}

		public RadarAuthenticationToken requestAuthenticationToken() throws ServiceCallException {
			// Built without authentication on every call, since this request is the one that
			// obtains the token.
			IRadarApi radar =
					Retrofit.builder(a3authenticator.getRadarBaseUrl()).withNoAuthentication().create(IRadarApi.class);

			try {
				String appleA3Token = a3authenticator.requestA3Token();
				return radar.requestAuthenticationToken(a3authenticator.getMelnevoAppleIdmsAppId(), appleA3Token, a3authenticator.getA3IdmsPersonId());
			} catch (StorageException e) {
				throw new ServiceCallException("Could not retrieve A3 token", e);
			}
		}

	}

	/**
	 * A FIFO queue of pending ids plus a failure counter per id. Retried ids join the tail, so
	 * they come after all ids not yet tried.
	 */
	private static class ProblemSyncQueue {

		private final Deque<String> idQueue;
		/**
		 * Counts last for the queue's lifetime, and duplicate input ids share one counter.
		 */
		private final CounterSet<String> failedAttempts = new CounterSet<>();

		private ProblemSyncQueue(List<String> ids) {
			this.idQueue = new ArrayDeque<>(ids);
		}

		private List<String> getNextBatch() {
			// Callers must check isEmpty first, as getProblemData does.
			Preconditions.checkState(!idQueue.isEmpty(), "There are no more IDs left in the queue");
			// poll returns null once the queue is empty, which ends takeWhile, and limit caps the
			// batch. For example, 20 queued ids give a batch of 15, then one of 5.
			return Stream.generate(idQueue::poll).takeWhile(Objects::nonNull).limit(PROBLEM_BATCH_SIZE).toList();
		}

		private void reAdd(List<String> ids) {
			for (String id : ids) {
				int count = failedAttempts.inc(id);
				// With the count returned by inc, the third failure reaches MAX_ATTEMPTS: the id
				// is logged and not requeued.
				if (count >= MAX_ATTEMPTS) {
					LOGGER.error("Will not attempt to sync problem {} more than {} times", id, MAX_ATTEMPTS);
					continue;
				}
				idQueue.add(id);
			}
		}

		private void updateWithFailedItems(List<String> requestedIds, List<RadarProblem> foundProblems) {
			// Requeueing happens only when fewer problems than ids came back. Then each requested
			// id whose getIdString is not among the results counts as failed.
			if (foundProblems.size() < requestedIds.size()) {
				Set<String> successfulIds = CollectionUtils.mapToSet(foundProblems, RadarProblem::getIdString);
				reAdd(CollectionUtils.filter(requestedIds, id -> !successfulIds.contains(id)));
			}
		}

		private boolean isEmpty() {
			return idQueue.isEmpty();
		}

		/**
		 * Used only for the remaining-batches estimate in the debug log.
		 */
		private int size() {
			return idQueue.size();
		}
	}

}
