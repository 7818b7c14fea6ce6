/*
 * Serves SAP Code Inspector check documentation to the findings detail view and the Checks Browser
 * by fetching it over HTTPS from a configured SAP ABAP system connection. Both POST endpoints pick
 * the connection with the most recent ABAP version and hand off to downloadDescription. That
 * method checks the connector version and a global negative cache, then requests the page through
 * a REST client that is reused per connection. It rewrites SAP links to the system's ATC base URL,
 * stores the HTML in a per-system folder and returns it. Failures become WebApplicationExceptions
 * carrying either a plain-text marker or a JSON FetchFailure, and the DELETE endpoint clears
 * stored files and cache entries.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.findings.SciCheckId;
import com.melnevo.core.findings.SciFindingsDescriptionOverrideCache;
import com.melnevo.core.findings.SciFormatException;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectorVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.service.admin.sap.SciCheckDescriptorUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.logging.UncriticalStatusCodes;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * API endpoint for retrieving SAP ABAP check descriptions.
 */
@Path("api/sci-check-descriptor")
public class SciCheckDescriptorService extends ApiBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter name for the check ID in API requests. */
	public static final String CHECK_ID_PARAMETER = "check-id";

	/** Parameter name for the finding message in API requests. */
	public static final String FINDING_MESSAGE_PARAMETER = "finding-message";

	/** The path on the SAP system where check descriptions are served. */
	public static final String SAP_SYSTEM_DESCRIPTIONS_REQUEST_PATH =
			"/melnevo/api/atc/documentation/check-name/{name}/message-code/{code}";

	/**
	 * We want to request the general information page about the check but the API does not allow to give an empty
	 * message-code. Therefore, we add this value to retrieve the general information.
	 */
	private static final String CHECK_NAME_ONLY_DOCUMENTATION_MESSAGE_CODE = "NONE";

	/**
	 * Marker body for the 412 response thrown when no SAP ABAP system connection is configured.
	 */
	public static final String NO_SAP_CONNECTION_ERROR_MARKER = "NO_SAP_CONNECTION";

	/**
	 * Marker body for the 404 response thrown when no check description is available, the check offers
	 * self-explanatory messages, but no finding message was given.
	 */
	public static final String SELF_EXPLANATORY_MESSAGES_ONLY_ERROR_MARKER = "SELF_EXPLANATORY_MESSAGES_ONLY";

	/**
	 * Marker body for the 412 response thrown when the Melnevo Connector for SAP of the SAP ABAP system
	 * connection is too old to offer the documentation endpoint.
	 */
	public static final String SAP_CONNECTOR_TOO_OLD_ERROR_MARKER = "SAP_CONNECTOR_TOO_OLD";

	/**
	 * Matches links in the SAP documentation that point to SAP documentation paths ("/sap...") on any host. The
	 * link is rewritten to point to the ATC base URL of the SAP system the check description was fetched from.
	 */
	private static final Pattern SAP_INTERNAL_DOCUMENTATION_LINK_PATTERN =
			Pattern.compile("href=\"(http(s)?://)?[^/\"]+(/sap[^\"]*)\"");

	/** Maximum time to wait for the SAP system to respond while a description is fetched. */
	private static final Duration SAP_SYSTEM_READ_TIMEOUT = Duration.ofSeconds(30);

	/** One REST client per SAP ABAP system connection, reused across requests. */
	private static final ConcurrentMap<ConnectionDetails, ISapAtcDocumentationApi> DOCUMENTATION_APIS =
			new ConcurrentHashMap<>();

	/**
	 * Project-scoped variant: the connection is chosen among those relevant to the project, and
	 * the finding message serves as the fallback text for checks with self-explanatory messages.
	 */
	@POST
	@Path("{project}")
	@Operation(
			summary = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in " +
					"the findings detail view.",
			description = "Retrieves the documentation of an SAP Code Inspector check to be shown as check " +
					"descriptions in " +
					"the findings detail view.",
			tags = {"SAP", "System"},
			responses = {
					@ApiResponse(responseCode = "412",
							description = "No activated SAP ABAP system connection, or its Melnevo Connector for " +
									"SAP is too" +
									" " +
									"old to serve check documentation."),
					@ApiResponse(responseCode = "404", description =
							"The SAP system has no documentation for the check.")
			})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@UncriticalStatusCodes({
			@UncriticalStatusCode(Status.PRECONDITION_FAILED),
			@UncriticalStatusCode(Status.NOT_FOUND)
	})
	public String fetchDescriptionForUseInFindingsDetailView(
			@PathParam("project") String project,
			@Parameter(description = "The ID of the SAP Code Inspector check")
			@FormParam(CHECK_ID_PARAMETER) String sciCheck,
			@Parameter(description = "Finding message produced by the Sap Code Inspector (SCI) check")
			@FormParam(FINDING_MESSAGE_PARAMETER) String findingMessage
	) throws StorageException {
		// No suitable connection yields a 412 with the NO_SAP_CONNECTION marker instead of a
		// lookup by a null ID.
		String sapConnectionConfigId = SciCheckDescriptorUtils
				.getSapConnectionWithMostRecentAbapVersion(project, getIndexLayer()).orElse(null);
		if (sapConnectionConfigId == null) {
			throw noSapConnectionException();
		}
		return downloadDescription(sciCheck, sapConnectionConfigId, findingMessage);
	}

	/**
	 * Global variant: the connection is chosen from the global SAP version and server option
	 * indexes, and no finding message exists here.
	 */
	@POST
	@Operation(
			summary = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions " +
					"in the Checks Browser.",
			description = "Retrieves the documentation of an SAP Code Inspector check to be shown as check " +
					"descriptions " +
					"in the Checks Browser.",
			tags = {"SAP", "System"},
			responses = {
					@ApiResponse(responseCode = "412",
							description = "No activated SAP ABAP system connection, or its Melnevo Connector for " +
									"SAP is too" +
									" " +
									"old to serve check documentation."),
					@ApiResponse(responseCode = "404",
							description = "The SAP system has no documentation for the check.")
			})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@UncriticalStatusCodes({
			@UncriticalStatusCode(Status.PRECONDITION_FAILED),
			@UncriticalStatusCode(Status.NOT_FOUND)
	})
	public String fetchDescriptionForUseInChecksBrowser(
			@Parameter(description = "The ID of an SAP Code Inspector check")
			@FormParam(CHECK_ID_PARAMETER) String sciCheck
	) throws StorageException {
		SapVersionIndex sapVersionIndex = openGlobalIndex(SapVersionIndex.class);
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String sapConnectionConfigId = SciCheckDescriptorUtils
				.getSapConnectionWithMostRecentAbapVersion(sapVersionIndex, serverOptionIndex).orElse(null);
		if (sapConnectionConfigId == null) {
			throw noSapConnectionException();
		}
		// Passing an empty fallback means a check that only has self-explanatory messages ends in
		// the 404 SELF_EXPLANATORY_MESSAGES_ONLY response rather than a text.
		return downloadDescription(sciCheck, sapConnectionConfigId, "");
	}

	/**
	 * A plain-text marker body lets the client tell this 412 apart from the "connector too old"
	 * 412.
	 */
	private static WebApplicationException noSapConnectionException() {
		return new WebApplicationException(Response.status(Status.PRECONDITION_FAILED)
				.entity(NO_SAP_CONNECTION_ERROR_MARKER)
				.type(MediaType.TEXT_PLAIN)
				.build());
	}

	/**
	 * Steps run from cheapest to most expensive: configuration lookup, the enabled flag, connector
	 * version, negative cache, and only then the HTTP request. The third argument is returned
	 * as-is for self-explanatory checks when no documentation exists.
	 */
	private String downloadDescription(String sciCheck, String sapSystemId, String selfExplanatoryDescription)
			throws StorageException {
		// An ID that matches no configured connection is a client error, so it gets a 400 JSON
		// response.
		Optional<ConnectionDetails> connectionDetails = getConnectionDetails(sapSystemId);
		if (connectionDetails.isEmpty()) {
			throw fetchFailedException("Retrieval of check descriptions failed. No SAP ABAP system connection found " +
					"with ID " +
					sapSystemId + ".", null, Status.BAD_REQUEST.getStatusCode());
		}
		// When fetching is disabled, the SAP system is never contacted and nothing is written to
		// the negative cache.
		if (!connectionDetails.get().fetchCheckDescriptions()) {
			return handleMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription);
		}
		// This case is not cached, because upgrading the connector can make documentation
		// available later.
		if (determineConnectorVersion(sapSystemId)
				.isOlderThan(SapConnectorVersion.FIRST_CONNECTOR_RELEASE_WITH_DOCUMENTATION_ENDPOINT)) {
			// old connectors do not offer the documentation endpoint
			return handleConnectorWithoutDocumentationEndpoint(sciCheck, selfExplanatoryDescription);
		}
		SynchronizedCacheAccess<SciFindingsDescriptionOverrideCache> cacheAccess = getSciDescriptionCacheAccess();
		// A hit here comes from an earlier rememberMissingDocumentation call for the same system
		// and check.
		if (cacheAccess.getOrUpdate(cache -> cache.hasNoDescription(sapSystemId, sciCheck))) {
			// The SAP system had no documentation for this check before. Avoid another round-trip to the SAP system.
			return handleMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription);
		}
		// The check ID splits into check name and message code; an ID without a message code would
		// give an empty path segment, which the SAP endpoint rejects.
		SciCheckId checkId = SciCheckId.from(sciCheck);
		String messageCode = checkId.messageCode();
		// Without a message code, the general information page about the check is requested
		if (messageCode.isEmpty()) {
			messageCode = CHECK_NAME_ONLY_DOCUMENTATION_MESSAGE_CODE;
		}
		String documentation;
		// NotFoundException comes from handleFailedResponse when the SAP system answers 404; other
		// failures propagate as 4xx/5xx responses and are not cached.
		try {
			documentation = requestDocumentation(sapSystemId, connectionDetails.get(), checkId.checkName(),
					messageCode);
		} catch (NotFoundException e) {
			// the SAP system has no documentation for this check
			return rememberMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription, cacheAccess);
		}
		// An empty body, including a response with no body at all, is treated the same as a 404
		// and cached as missing.
		if (StringUtils.isEmpty(documentation)) {
			return rememberMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription, cacheAccess);
		}
		// Unwrapping happens before link rewriting, but both operate on the whole string, so their
		// order does not change the links.
		documentation = unwrapHtmlDocument(documentation);
		documentation = replaceSapSystemInternalHostNames(documentation, connectionDetails.get().atcBaseUrl());
		// A failure to persist is only logged: the caller still gets the freshly fetched
		// documentation.
		try {
			saveCheckDescriptionToFile(documentation, sciCheck, sapSystemId);
		} catch (SciFormatException | StorageException | IOException e) {
			LOGGER.error("Could not save SCI check documentation for check {}", sciCheck, e);
		}
		return documentation;
	}

	/**
	 * A connection with no recorded version falls back to SapVersion's default, whose connector
	 * version then decides the comparison.
	 */
	private SapConnectorVersion determineConnectorVersion(String sapSystemId) throws StorageException {
		SapVersion sapVersion = openGlobalIndex(SapVersionIndex.class).getVersionsByConnectionId()
				.getOrDefault(sapSystemId, SapVersion.getDefaultVersion());
		return new SapConnectorVersion(sapVersion.getConnectorVersion());
	}

	/**
	 * Self-explanatory checks with a given message still get a useful answer from an old
	 * connector; every other case yields 412 SAP_CONNECTOR_TOO_OLD.
	 */
	private static String handleConnectorWithoutDocumentationEndpoint(String sciCheck,
			String selfExplanatoryDescription) {
		if (SciCheckDescriptorUtils.checkOffersSelfExplanatoryMessages(sciCheck) &&
				!StringUtils.isEmpty(selfExplanatoryDescription)) {
			return selfExplanatoryDescription;
		}
		throw sapConnectorTooOldException();
	}

	private static WebApplicationException sapConnectorTooOldException() {
		return new WebApplicationException(Response.status(Status.PRECONDITION_FAILED)
				.entity(SAP_CONNECTOR_TOO_OLD_ERROR_MARKER)
				.type(MediaType.TEXT_PLAIN)
				.build());
	}

	/**
	 * Records the check as undocumented for this system, so the next request returns at the cache
	 * check in downloadDescription without another round-trip. The lambda returns null because
	 * getOrUpdate expects a result.
	 */
	private static String rememberMissingDocumentation(
			String sciCheck, String sapSystemId, String selfExplanatoryDescription,
			SynchronizedCacheAccess<SciFindingsDescriptionOverrideCache> cacheAccess
	) throws StorageException {
		cacheAccess.getOrUpdate(cache -> {
			cache.markAsWithoutDescription(sapSystemId, sciCheck);
			return null;
		});
		return handleMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription);
	}

	/**
	 * Three outcomes: self-explanatory check with message → the message; self-explanatory check
	 * without message → 404 marker; any other check → plain 404.
	 */
	private static String handleMissingDocumentation(String sciCheck, String sapSystemId,
			String selfExplanatoryDescription) {
		if (SciCheckDescriptorUtils.checkOffersSelfExplanatoryMessages(sciCheck)) {
			if (StringUtils.isEmpty(selfExplanatoryDescription)) {
				throw selfExplanatoryMessagesOnlyException();
			}
			return selfExplanatoryDescription;
		}
		throw new NotFoundException(
				"No detailed check description found on SAP system. SAP system configuration: " + sapSystemId);
	}

	private static WebApplicationException selfExplanatoryMessagesOnlyException() {
		return new WebApplicationException(Response.status(Status.NOT_FOUND)
				.entity(SELF_EXPLANATORY_MESSAGES_ONLY_ERROR_MARKER)
				.type(MediaType.TEXT_PLAIN)
				.build());
	}

	/**
	 * Applies only when the text ends its body and document together as "</body></html>". For
	 * example, "<html><body>x</body></html>" becomes "<body>x</body>", so the result can be
	 * embedded in a page.
	 */
	private static String unwrapHtmlDocument(String documentation) {
		if (!documentation.contains("</body></html>")) {
			return documentation;
		}
		return StringUtils.stripSuffix(StringUtils.stripPrefix(documentation, "<html>"), "</html>");
	}

	private static String replaceSapSystemInternalHostNames(String documentation, String atcBaseUrl) {
		return SAP_INTERNAL_DOCUMENTATION_LINK_PATTERN.matcher(documentation)
				.replaceAll(match -> Matcher.quoteReplacement("href=\"" + atcBaseUrl + match.group(3) + "\""));
	}

	/**
	 * Each SAP system has its own folder, created on demand; the file name is derived from the
	 * full check ID, so the DELETE endpoint finds the same file.
	 */
	private void saveCheckDescriptionToFile(
			String documentation,
			String sciCheck,
			String sapSystemId
	) throws StorageException, IOException, SciFormatException {
		ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class);
		CanonicalFile checkDescriptionsFolder =
				SciCheckDescriptorUtils.buildCheckDescriptionsLocation(sapSystemId, index);
		FileSystemUtils.ensureDirectoryExists(checkDescriptionsFolder.toPath());
		String htmlFile = SciCheckId.deriveFileNameFromCheckId(sciCheck);
		java.nio.file.Path htmlFilePath = checkDescriptionsFolder.toPath().resolve(htmlFile);
		FileSystemUtils.writeFileUTF8(htmlFilePath, documentation);
	}

	/**
	 * Scans every "sap.abap.system" multi-option; the selector part of each option key is the
	 * connection ID, and the first matching entry is used.
	 */
	private Optional<ConnectionDetails> getConnectionDetails(String sapConnectionConfigId) throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		for (Map.Entry<String, IOption> entry : ServerOptionRegistry.getServerMultiOptionAll("sap.abap.system",
				serverOptionIndex).entrySet()) {
			String configIdFromSettings = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
			if (sapConnectionConfigId.equals(configIdFromSettings)) {
				AbapSystemDescription abapSystemDescription = (AbapSystemDescription) entry.getValue();
				return Optional.of(buildConnectionDetails(sapConnectionConfigId, abapSystemDescription));
			}
		}
		return Optional.empty();
	}

	/**
	 * The ATC base URL is resolved only when fetching is enabled and otherwise stays null. This is
	 * harmless, because downloadDescription returns before any request when fetching is off. An
	 * unparsable URL is a configuration error, so it yields a 500.
	 */
	private static ConnectionDetails buildConnectionDetails(
			String sapSystemId,
			AbapSystemDescription abapSystemDescription) {
		String atcBaseUrl = null;
		if (abapSystemDescription.fetchCheckDescriptions) {
			try {
				atcBaseUrl = abapSystemDescription.resolveAtcBaseUrl().toString();
			} catch (IllegalArgumentException e) {
				throw new WebApplicationException("The configured ICF base URL for SAP ABAP system connection " +
						sapSystemId + " is invalid: " + e.getMessage(), e,
						Status.INTERNAL_SERVER_ERROR);
			}
		}
		return new ConnectionDetails(atcBaseUrl,
				abapSystemDescription.determineSystemHostAddress(),
				abapSystemDescription.jcoUser,
				abapSystemDescription.jcoPasswd,
				abapSystemDescription.fetchCheckDescriptions);
	}

	/**
	 * Maps each failure type to a user-visible response. ServiceCallException covers HTTP and
	 * connection errors. IllegalArgumentException arises while building the client from the
	 * connection details. IOException arises while reading the body.
	 */
	private static String requestDocumentation(
			String sapSystemId,
			ConnectionDetails sapConnectionConfig,
			String checkName,
			String messageCode
	) {
		// message codes are requested without spaces
		String requestedMessageCode = messageCode.replace(" ", "");
		try {
			return fetchDocumentation(sapConnectionConfig, checkName, requestedMessageCode);
		} catch (ServiceCallException e) {
			throw convertToUserVisibleException(sapSystemId, sapConnectionConfig, checkName,
					buildRequestUrl(sapConnectionConfig, checkName, requestedMessageCode), e);
		} catch (IllegalArgumentException e) {
			LOGGER.error("Cannot build a REST client for SAP ABAP system connection {} with host name '{}'",
					sapSystemId, sapConnectionConfig.systemHostAddress(), e);
			throw fetchFailedException(buildUnusableHostError(sapSystemId, sapConnectionConfig), e,
					Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (IOException e) {
			LOGGER.error("Could not read documentation of ATC check {} from {}", checkName,
					sapConnectionConfig.atcBaseUrl(), e);
			throw fetchFailedException("Retrieval of check descriptions through SAP ABAP system connection " +
					sapSystemId + " failed. The response of the SAP system could not be read.", e,
					Status.INTERNAL_SERVER_ERROR.getStatusCode());
		}
	}

	/**
	 * The same text is both the exception message and the "message" field of the JSON body the
	 * client shows.
	 */
	private static WebApplicationException fetchFailedException(
			String userVisibleError, @Nullable Throwable cause, int statusCode) {
		// JSON response carrying the user visible error as its message
		Response response = Response.status(statusCode).entity(new FetchFailure(userVisibleError))
				.type(MediaType.APPLICATION_JSON).build();
		return new WebApplicationException(userVisibleError, cause, response);
	}

	/**
	 * try-with-resources closes the response body after reading; an empty result from
	 * executeServiceCall becomes "", which downloadDescription treats as missing documentation.
	 */
	private static String fetchDocumentation(
			ConnectionDetails sapConnectionConfig,
			String checkName,
			String messageCode) throws ServiceCallException, IOException {
		ISapAtcDocumentationApi documentationApi = getDocumentationApi(sapConnectionConfig);
		try (ResponseBody responseBody = Retrofit.executeServiceCall(documentationApi.getDocumentation(
				checkName, messageCode)).orElse(null)) {
			if (responseBody == null) {
				return "";
			}
			return responseBody.string();
		}
	}

	/**
	 * Rebuilt only for log and error messages; it mirrors the path the REST client requests.
	 */
	private static String buildRequestUrl(
			ConnectionDetails sapConnectionConfig,
			String checkName,
			String messageCode) {
		return sapConnectionConfig.atcBaseUrl() + SAP_SYSTEM_DESCRIPTIONS_REQUEST_PATH
				.replace("{name}", checkName)
				.replace("{code}", messageCode);
	}

	/**
	 * The key is the whole record, including credentials and fetch flag, so a changed password or
	 * URL gets a separate client. If building throws, nothing is stored and the exception reaches
	 * requestDocumentation.
	 */
	private static ISapAtcDocumentationApi getDocumentationApi(ConnectionDetails sapConnectionConfig) {
		// reuses one client per distinct set of connection details
		return DOCUMENTATION_APIS.computeIfAbsent(sapConnectionConfig,
				SciCheckDescriptorService::buildDocumentationApi);
	}

	/**
	 * Credentials are sent as UTF-8 basic authentication, and each read waits at most 30 seconds.
	 */
	private static ISapAtcDocumentationApi buildDocumentationApi(ConnectionDetails connectionDetails) {
		return Retrofit.builder(connectionDetails.atcBaseUrl())
				.withBasicAuthentication(connectionDetails.username(), connectionDetails.password(),
						StandardCharsets.UTF_8)
				.withReadTimeout(SAP_SYSTEM_READ_TIMEOUT)
				.withRetryPolicy(null)
				.create(ISapAtcDocumentationApi.class);
	}

	private static String buildUnusableHostError(String sapSystemId, ConnectionDetails sapConnectionConfig) {
		return "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId +
				" failed. The host name of that connection ('" + sapConnectionConfig.systemHostAddress() +
				"') is not a valid address for HTTPS requests.";
	}

	/**
	 * A non-zero status code means the SAP system answered. handleFailedResponse always throws, so
	 * the code after it only handles requests that got no HTTP response, chosen by the cause's
	 * type.
	 */
	private static WebApplicationException convertToUserVisibleException(
			String sapSystemId, ConnectionDetails sapConnectionConfig, String checkName, String requestUrl,
			ServiceCallException e) {
		if (e.getStatusCode() != 0) {
			// e has been converted from an SAP system response
			handleFailedResponse(sapSystemId, checkName, requestUrl, e.getStatusCode(), e.getResponseBody(),
					e.getStatusMessage());
		}
		Status status = Status.INTERNAL_SERVER_ERROR;
		String userVisibleError;
		Throwable cause = e.getCause();
		if (cause instanceof SSLHandshakeException) {
			userVisibleError =
					"Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId + " failed. " +
							"This is due to SSL certificate issues. " +
							"See [documentation](./documentation/howto/sap-integration/melnevo-sap-connection/#check-" +
							"descriptions-for-sap-atc-checks) on how to properly set-up Melnevo.";
		} else if (cause instanceof SocketTimeoutException) {
			userVisibleError =
					"Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId + " timed " +
							"out. " +
							"The SAP system did not respond in time.";
			// Only a socket timeout gets 504; SSL, unresolvable host and other connection failures
			// stay 500.
			status = Status.GATEWAY_TIMEOUT;
		} else if (cause instanceof UnknownHostException) {
			userVisibleError = buildUnresolvableHostError(sapSystemId, sapConnectionConfig);
		} else {
			userVisibleError =
					"Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId + " failed. " +
							"Could not connect to SAP system.";
		}
		LOGGER.error("Error while fetching documentation for ATC check {} from {}", checkName, requestUrl, e);
		return fetchFailedException(userVisibleError, e, status.getStatusCode());
	}

	private static String buildUnresolvableHostError(String sapSystemId, ConnectionDetails sapConnectionConfig) {
		return "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId +
				" failed. The Melnevo server could not resolve the host name `" +
				sapConnectionConfig.systemHostAddress() +
				"`, which is taken from the RFC parameters of that connection. " +
				"Check descriptions are fetched over HTTPS and therefore do not use the SAP Router, " +
				"so the HTTPS endpoint of the SAP system needs to be reachable from the Melnevo server. " +
				"See [documentation](./documentation/howto/sap-integration/melnevo-sap-connection/#check-" +
				"descriptions-for-sap-atc-checks).";
	}

	/**
	 * Always throws. A 404 becomes NotFoundException, which downloadDescription turns into a
	 * cached "no documentation" entry; every other status becomes a JSON error.
	 */
	private static void handleFailedResponse(
			String sapSystemId,
			String checkName,
			String requestUrl,
			int sapStatusCode,
			String sapResponseBody,
			String sapReasonPhrase) {
		String detailedError =
				"HTTP " + sapStatusCode + ". " +
						"Request to " + requestUrl + " failed. " +
						"\nReason Phrase: " + sapReasonPhrase +
						"\nResponse body:" + sapResponseBody;
		if (sapStatusCode == Status.NOT_FOUND.getStatusCode()) {
			// Only the check name is tested here, not the full check ID.
			if (!SciCheckDescriptorUtils.checkOffersSelfExplanatoryMessages(checkName)) {
				// the request is expected to fail for checks that have self-explanatory messages
				LOGGER.error(detailedError);
			}
			throw new NotFoundException(
					"No detailed check description found on SAP system. SAP system configuration: " + sapSystemId);
		}
		LOGGER.error(detailedError);
		// we preserve timeouts, everything else is treated as a bad gateway
		Status status = Status.BAD_GATEWAY;
		if (sapStatusCode == Status.GATEWAY_TIMEOUT.getStatusCode()) {
			status = Status.GATEWAY_TIMEOUT;
		}
		String sapStatus = "HTTP " + sapStatusCode;
		// fromStatusCode returns null for codes outside the enum, e.g. 599, so only "HTTP 599" is
		// shown.
		Status knownSapStatus = Status.fromStatusCode(sapStatusCode);
		if (knownSapStatus != null) {
			sapStatus += " " + knownSapStatus.getReasonPhrase();
		}
		throw fetchFailedException("Retrieval of check descriptions through SAP system configuration " + sapSystemId +
				" failed. The SAP system answered with " + sapStatus + ".", null, status.getStatusCode());
	}

	/**
	 * Deletes the cached descriptions of specified SCI checks of a SAP system.
	 *
	 * @param sapSystemId The ID of the SAP system (SAP ABAP system connection ID).
	 * @param checkIds    Comma-separated list of the check IDs to delete.
	 */
	@DELETE
	@Path("{sapSystemId}/checks/{checkIds}")
	@Operation(
			summary = "Deletes cached descriptions of SAP Code Inspector checks",
			description = "Deletes the cached description files and cached entries of specified SCI checks " +
					"of a SAP system. " +
					"The correct check IDs are found in the check-mappings.tsv. " +
					"This operation removes both the HTML files from disk and the corresponding cache entries.",
			tags = {"SAP", "System"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	public void deleteDescriptions(
			@PathParam("sapSystemId") String sapSystemId,
			@Parameter(description = "Comma-separated list of SCI check IDs to delete")
			@PathParam("checkIds") String checkIds
	) throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		CanonicalFile checkDescriptionsFolder =
				SciCheckDescriptorUtils.buildCheckDescriptionsLocation(sapSystemId, serverOptionIndex);

		// Splitting, trimming and collecting into a set removes duplicates, e.g. "A, B,A" becomes
		// {A, B}; the same set is passed to the cache.
		Set<String> trimmedCheckIds = Arrays.stream(checkIds.split(","))
				.map(String::trim)
				.collect(Collectors.toSet());

		// Delete HTML files
		for (String checkId : trimmedCheckIds) {
			// Each check is handled independently: an unparsable ID or I/O error is logged and the
			// loop continues, and absent files are ignored.
			try {
				String htmlFile = SciCheckId.deriveFileNameFromCheckId(checkId);
				java.nio.file.Path htmlFilePath = checkDescriptionsFolder.toPath().resolve(htmlFile);
				Files.deleteIfExists(htmlFilePath);
			} catch (SciFormatException | IOException e) {
				LOGGER.error("Could not delete SCI check documentation file for check {} in SAP system {}", checkId, sapSystemId, e);
			}
		}

		// Delete cache entries
		getSciDescriptionCacheAccess()
				.getOrUpdate(cache -> cache.removeCachedDescriptions(sapSystemId, trimmedCheckIds));
	}

	/**
	 * One global cache shared by all projects holds both the "no description" markers and the
	 * entries removed by deleteDescriptions.
	 */
	private SynchronizedCacheAccess<SciFindingsDescriptionOverrideCache> getSciDescriptionCacheAccess() {
		return getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__")
				.getCacheAccess(SciFindingsDescriptionOverrideCache.class);
	}

	/** Everything the service needs to request check descriptions from one SAP ABAP system. */
	private record ConnectionDetails(
			String atcBaseUrl,
			String systemHostAddress,
			String username,
			String password,
			boolean fetchCheckDescriptions) {
	}

	/**
	 * Serialized as a JSON object with a single "message" field holding the user-visible error.
	 */
	private record FetchFailure(@JsonProperty String message) {
		@JsonProperty
		@Override
		public String message() {
			return message;
		}
	}
}
