/*
 * Acts as the Bitbucket Cloud app endpoint: it hands out the app descriptor, records installations
 * and uninstallations, and receives repository and pull request webhooks. An installation is
 * stored only after a fresh installation token has been obtained. Uninstallation and webhooks
 * first require a JWT Authorization header that verifies against the stored installations.
 * Verified push events schedule the triggers affected in the repository, and pull request created,
 * updated and fulfilled events schedule merge request update triggers. Repositories are keyed by
 * workspace UUID and repository UUID joined with a slash.
 */
package com.melnevo.service.webhook;

import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudChangeSynchronizer;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudJwtValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook.BitbucketCloudPullRequestEvent;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook.BitbucketCloudRepositoryPushEvent;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;

/**
 * Handles incoming requests from Bitbucket Cloud's webhook.
 */
@Path("api/bitbucket-cloud/app")
public class BitbucketCloudRequestsService extends GitManagementPlatformWebhookServiceBase {

	/* Log4j2 logger for this class */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * These relative paths are shared by the JAX-RS endpoints below and by the descriptor's
	 * lifecycle and webhook entries, so the descriptor always names the methods that serve them.
	 */
	private static final String WEB_HOOK_PATH = "web-hook";
	private static final String INSTALLED_PATH = "installed";
	private static final String UNINSTALLED_PATH = "uninstalled";

	/**
	 * Values of the X-Event-Key header. handleEvent dispatches only these four, and
	 * getWebhookEventType maps the same set.
	 */
	private static final String BITBUCKET_CLOUD_REPO_PUSH_EVENT = "repo:push";
	private static final String BITBUCKET_CLOUD_PULL_REQUEST_UPDATED_EVENT = "pullrequest:updated";
	private static final String BITBUCKET_CLOUD_PULL_REQUEST_CREATED_EVENT = "pullrequest:created";
	private static final String BITBUCKET_CLOUD_PULL_REQUEST_FULFILLED = "pullrequest:fulfilled";

	/**
	 * Injected by JAX-RS. The uninstall handler reads the Authorization header from this field,
	 * while the webhook handler takes its headers as a parameter instead.
	 */
	@Context
	private HttpHeaders requestHeaders;

	public BitbucketCloudRequestsService() {
		super(BitbucketCloudChangeSynchronizer.class);
	}

	/**
	 * Sends App's descriptor to Bitbucket at the time of installation.
	 */
	@GET
	@Path("install")
	@Operation(summary = "Handles the installation of the Bitbucket App.", description = "Returns the "
			+ "Bitbucket app descriptor that is needed to successfully install the app on the Bitbucket server.", tags = "Voting " +
			"" + "Connectors", responses = {
					@ApiResponse(responseCode = "500", description = "No base URL configured in Melnevo.")})
	@RequiresNoLogin
	public BitbucketAppDescriptor installBitbucketApp() throws StorageException {
		// The base URL comes from the global server options. If it is missing the request answers
		// 500, because the descriptor's base URL is built from it.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		if (baseUrl == null) {
			throw new InternalServerErrorException("No base URL configured in Melnevo. Please correctly configure " +
					"the base URL to successfully install the app.");
		}

		return new BitbucketAppDescriptor(baseUrl);
	}

	/**
	 * Handles Bitbucket's app installation event which is sent at the time of installation and saves the installation
	 * information in the index, once Bitbucket has granted an access token for the installation's client key and shared
	 * secret.
	 */
	@POST
	@Path(INSTALLED_PATH)
	@Operation(summary = "Installs the Bitbucket Cloud app.", description = "Handles the incoming request from the " +
			"Bitbucket cloud for installing the app and adds the installation in the index.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleInstallationEvent(@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload) throws SolmeRioException {
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);
		// a token cached for an earlier installation must not stand in for the new client key and shared secret
		BitbucketCloudUtils.removeInstallationToken(accessTokenIndex, installationPayload.getInstallationUsername(),
				installationPayload.getClientKey());
		// Fetching a token with the new client key and shared secret confirms the installation. A
		// failed service call answers 400, and nothing is added to the installation index.
		try {
			BitbucketCloudUtils.getInstallationToken(accessTokenIndex, installationPayload);
		} catch (ServiceCallException e) {
			throw new BadRequestException("Bitbucket did not confirm the installation: " + e.getMessage(), e);
		}
		// The installation is added only after the token call above has succeeded.
		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class);
		installationIndex.addInstallation(installationPayload);
		return Response.ok().build();
	}

	/**
	 * Handles Bitbucket's app uninstallation event which is sent at the time of uninstallation and updates the
	 * installation information in the index.
	 */
	@POST
	@Path(UNINSTALLED_PATH)
	@Operation(summary = "Un-installs the Bitbucket Cloud app.", description = "Handles the incoming request from " +
			"the Bitbucket cloud for un-installing the app and removes the installation from the index.",
			tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleUninstallationEvent(@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload) throws SolmeRioException {
		// Throws a 400 BadRequestException for a missing, malformed or unverifiable JWT. It runs
		// before the installation is removed from the index that the validator is built over.
		decodeAndVerifyJwtAuthorization(requestHeaders.getHeaderString(HttpHeaders.AUTHORIZATION));
		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class);
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);

		// Removes both the stored installation and the cached token for the same installation user
		// and client key.
		installationIndex.removeInstallation(installationPayload);
		BitbucketCloudUtils.removeInstallationToken(accessTokenIndex, installationPayload.getInstallationUsername(),
				installationPayload.getClientKey());
		return Response.ok().build();
	}

	/**
	 * Handles the webhook requests sent by the Bitbucket Cloud and processes the request body depending on the event. The
	 * events which are handled by the service are 'repo:push' and 'pullrequest:updated, pullrequest:fulfilled,
	 * pullrequest:created' for pull request events.
	 */
	@POST
	@Path(WEB_HOOK_PATH)
	@Operation(summary = "Handles the incoming requests from the Bitbucket Cloud web hooks.", description = "Handles the " +
			"incoming requests from the Bitbucket cloud web hooks and processes the request body depending on the event. " +
			"The events which are handled by the service are 'repo:push', 'pullrequest:created', 'pullrequest:updated' " +
			"and 'pullrequest:fulfilled'.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHookEvent(@HeaderParam("X-Event-Key") String eventKey, @Context HttpHeaders headers,
										@RequestBody byte[] webhookEvent) throws SolmeRioException {

		// A missing or failing JWT ends the request here with 200 and no processing. Only the
		// BadRequestException that verification throws is caught.
		try {
			String authHeader = headers.getHeaderString(HttpHeaders.AUTHORIZATION);
			decodeAndVerifyJwtAuthorization(authHeader);
		} catch (BadRequestException e) {
			// swallow exceptions to avoid unauthorized updates
			return Response.ok().build();
		}

		// The body arrives as raw bytes and is turned into a string, so it can be logged and then
		// deserialized into the event type that the header selects.
		String webhookEventJson = StringUtils.bytesToString(webhookEvent);

		LOGGER.debug("Received a web hook request from Bitbucket cloud with event \"{}\" and payload: {}",
				eventKey, webhookEventJson);

		// Exceptions from handling, such as a 400 for missing workspace data, propagate to the
		// caller instead of becoming 200.
		handleEvent(eventKey, webhookEventJson);
		return Response.ok().build();
	}

	private void handleEvent(String eventKey, @Language("JSON") String webhookEventJson) throws SolmeRioException {
		// The X-Event-Key header chooses the target type before the JSON is deserialized. Unknown
		// keys are only logged at info level and still answer 200.
		switch (eventKey) {
			case BITBUCKET_CLOUD_REPO_PUSH_EVENT:
				handlePushEvent(JsonUtils.deserializeFromJsonWithNullCheck(webhookEventJson,
						BitbucketCloudRepositoryPushEvent.class));
				break;
			case BITBUCKET_CLOUD_PULL_REQUEST_UPDATED_EVENT:
			case BITBUCKET_CLOUD_PULL_REQUEST_CREATED_EVENT:
			case BITBUCKET_CLOUD_PULL_REQUEST_FULFILLED:
				handlePullRequestEvent(
						JsonUtils.deserializeFromJsonWithNullCheck(webhookEventJson, BitbucketCloudPullRequestEvent.class));
				break;
			default:
				LOGGER.info("Unsupported webhook event with key {} at Bitbucket Cloud webhook.", eventKey);
		}
	}

	private void handlePullRequestEvent(BitbucketCloudPullRequestEvent pullRequestEvent) throws SolmeRioException {
		BitbucketCloudPullRequestEvent.BitbucketCloudPullRequestEventPayload pullRequestPayload =
				pullRequestEvent.getPayload();

		// The pull request and the workspace are both checked because they feed the repository key
		// and id used below; if either is missing the request answers 400.
		if (pullRequestPayload.getPullRequest() == null) {
			throw new BadRequestException("Invalid request: Missing pull request information in webhook payload");
		}

		if (pullRequestPayload.getRepository().getWorkspace() == null) {
			throw new BadRequestException("Invalid request: Missing workspace information in webhook payload");
		}

		// Key example: workspace UUID "{w}" and repository UUID "{r}" give "{w}/{r}", the same
		// form the push handler builds.
		String repositoryName = pullRequestPayload.getRepository().getWorkspace().getUuid()
				+ "/" + pullRequestPayload.getRepository().getUuid();

		// All three pull request events schedule the same Bitbucket Cloud merge request update
		// triggers.
		scheduleMergeRequestUpdateTriggers(repositoryName, pullRequestPayload.getPullRequest().getId(),
				BitbucketCloudMergeRequestUpdateTrigger.class);
	}

	private void handlePushEvent(BitbucketCloudRepositoryPushEvent pushEvent) throws SolmeRioException {
		BitbucketCloudRepositoryPushEvent.BitbucketCloudRepositoryPushEventPayload pushPayload =
				pushEvent.getPayload();

		// A missing workspace answers 400 before the repository key is built.
		if (pushPayload.getRepository().getWorkspace() == null) {
			throw new BadRequestException("Invalid request: Missing workspace information in webhook payload");
		}

		String repositoryName = pushPayload.getRepository().getWorkspace().getUuid()
				+ "/" + pushPayload.getRepository().getUuid();

		// Schedules the triggers affected in this repository with a push webhook reason, the same
		// call the Azure DevOps push handler makes.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryName, getIndexLayer(),
				SchedulingReason.forWebhook("push"));
	}

	/**
	 * Decodes the JWT from the given authorization header and verifies it against the stored app installations.
	 */
	private void decodeAndVerifyJwtAuthorization(String authHeader) {
		// Every rejection path throws BadRequestException. The webhook endpoint turns it into 200,
		// while the uninstall endpoint lets it through as 400.
		if (authHeader == null) {
			throw new BadRequestException("Invalid request: Missing authorization header for query");
		}

		// first part of the header is the Authorization type, second part is the JWT token. We need to verify the
		// JWT token and verify that the request is correctly authorized.
		String[] authParts = authHeader.split(" ", 2);
		// Splitting with limit 2 keeps any further spaces inside the token part. "JWT a.b.c" gives
		// ["JWT", "a.b.c"], while a header of just "JWT" gives one part and is rejected here.
		if (authParts.length < 2) {
			throw new BadRequestException("Invalid request: Invalid authorization header format for query");
		}

		// The scheme check is case sensitive, so "jwt a.b.c" and "Bearer a.b.c" are both rejected.
		if (!authParts[0].equals("JWT")) {
			throw new BadRequestException("Invalid request: Invalid authorization type for query");
		}

		// The validator is built over the installation index and passed as both arguments of the
		// Nimbus reader factory. The token is then read and verified with an empty map of claim
		// verifiers, so no extra claims are required.
		try {
			BitbucketCloudInstallationIndex installationIndex =
					openGlobalIndex(BitbucketCloudInstallationIndex.class);
			BitbucketCloudJwtValidator validator = new BitbucketCloudJwtValidator(installationIndex);
			JwtReaderFactory jwtReaderFactory = new NimbusJwtReaderFactory(validator, validator);
			jwtReaderFactory.getReader(authParts[1]).readAndVerify(authParts[1],
					new HashMap<>());
		} catch (JwtParseException | JwtVerificationException | JwtUnknownIssuerException |
				JwtIssuerLacksSharedSecretException | StorageException e) {
			// Parse, verification, issuer and storage failures all become one 400 error carrying
			// the underlying message.
			throw new BadRequestException("JWT verification of query failed: " + e.getMessage(),
					e);
		}
	}

	@Override
	protected ECcpWebhookEventType getWebhookEventType(String webhookName) {
		// Mirrors the dispatch in handleEvent: push maps to a push event, the three pull request
		// keys map to a merge request event, and anything else is unsupported.
		return switch (webhookName) {
			case BITBUCKET_CLOUD_REPO_PUSH_EVENT -> ECcpWebhookEventType.PUSH_EVENT;
			case BITBUCKET_CLOUD_PULL_REQUEST_UPDATED_EVENT, BITBUCKET_CLOUD_PULL_REQUEST_CREATED_EVENT,
					BITBUCKET_CLOUD_PULL_REQUEST_FULFILLED -> ECcpWebhookEventType.MERGE_REQUEST_EVENT;
			default -> ECcpWebhookEventType.UNSUPPORTED_EVENT;
		};
	}

	/**
	 * A descriptor for Bitbucket cloud's app.
	 */
	public static final class BitbucketAppDescriptor {

		@JsonProperty
		private final String key;

		@JsonProperty
		private final String name;

		@JsonProperty
		private final String description;

		@JsonProperty
		private final String baseUrl;

		@JsonProperty
		private final List<String> scopes;

		@JsonProperty
		private final List<String> contexts;

		@JsonProperty
		private final Vendor vendor;

		@JsonProperty
		private final AOauth authentication;

		@JsonProperty
		private final LifeCycle lifecycle;

		@JsonProperty
		private final Modules modules;

		@JsonCreator
		public BitbucketAppDescriptor(String baseUrl) {
			// Makes sure a slash separates the configured base URL from the service path: a base
			// URL already ending in "/" is kept as is, and one without it gets the slash appended.
			if (!baseUrl.endsWith("/")) {
				baseUrl = baseUrl + "/";
			}

			key = "melnevo-bitbucket-app";
			name = "Melnevo App";
			description = "This app shows a summary of the Melnevo Findings that a pull request introduces to the code base.";
			// The path is read from this class's @Path annotation, giving the base URL followed by
			// "api/bitbucket-cloud/app". Changing that annotation therefore also changes what the
			// descriptor advertises.
			this.baseUrl = baseUrl + BitbucketCloudRequestsService.class.getAnnotation(Path.class).value();
			scopes = Arrays.asList("account", "issue", "pullrequest:write", "repository", "team");
			contexts = Collections.singletonList("account");
			vendor = new Vendor();
			authentication = new AOauth();
			lifecycle = new LifeCycle();
			modules = new Modules();
		}


	}

	private static final class Vendor {

		@JsonProperty
		private final String name;

		@JsonProperty
		private final String url;

		@JsonCreator
		public Vendor() {
			name = "Example Vendor";
			url = "https://vendor.example";
		}
	}

	/**
	 * Declares JWT as the authentication type, matching the "JWT" scheme that
	 * decodeAndVerifyJwtAuthorization requires.
	 */
	private static final class AOauth {

		@JsonProperty
		private final String type;

		@JsonCreator
		public AOauth() {
			type = "jwt";
		}
	}

	private static final class LifeCycle {

		@JsonProperty
		private final String installed;

		@JsonProperty
		private final String uninstalled;

		@JsonCreator
		public LifeCycle() {
			// Built from the same constants as the POST endpoints and given a leading slash.
			// Appended to the descriptor's base URL, they name handleInstallationEvent and
			// handleUninstallationEvent.
			installed = "/" + INSTALLED_PATH;
			uninstalled = "/" + UNINSTALLED_PATH;
		}
	}

	private static final class Modules {

		/**
		 * A single webhook entry, which serializes as a one-element list.
		 */
		@JsonProperty
		private final List<Hook> webhooks = Collections.singletonList(new Hook());

		@JsonCreator
		public Modules() {
			// Everything is defined in the properties
		}
	}

	private static final class Hook {

		@JsonProperty
		private final String event;

		@JsonProperty
		private final String url;

		@JsonCreator
		public Hook() {
			event = "*"; // The webhook sends all events to the app
			// Like the lifecycle paths, this names processWebHookEvent under the descriptor's base
			// URL.
			url = "/" + WEB_HOOK_PATH;

			// Only the push event and pull request events are processed by this service
		}
	}

}
