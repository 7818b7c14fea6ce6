package com.melnevo.index.repository.base;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.rest.client.ProxyAuthenticationUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Base class for repository connectors whose repository is given by the URL of an external account (resolved by the
 * subclass) and an optional path suffix.
 */
public abstract class UriBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@ConfigExposed(name = "Path suffix", description = "The suffix to append to the base URL of the repository.")
	private String pathSuffix = "";

	/**
	 * Must match the name given in the ConfigExposed annotation on pathSuffix.
	 */
	public static final String PATH_SUFFIX_OPTION = "Path suffix";

	protected UriBasedRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/** Resolves the external account that holds the base URL and credentials of the repository. */
	protected abstract ExternalAccount resolveExternalAccount() throws ConnectorValidationException;

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The path suffix is passed even when empty, because it defaults to "" rather than null.
		triggerBuilder.setTriggerParameter("path-suffix", getPathSuffix());
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	/**
	 * Concatenates the non-empty parameters with "/".
	 */
	protected static String concatenateNonEmptyWithSlash(String... itemsToConcatenate) {
		return ConnectorUtils.concatenateNonEmptyWithSlash(itemsToConcatenate);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// This resolves the external account, so validation fails when the account is missing,
		// before any URI check runs.
		URI uri = getRepositoryUri();
		validateUri(uri);

		// NOTE: In unit tests, these validations could fail when the network is unreachable.
		switch (uri.getScheme()) {
		case "http", "https":
			validateHttpConnection(uri);
			break;
		case "file":
			validateFileConnection(uri);
			break;
		}
	}

	/**
	 * Validates a parsed URI based on the supported parts
	 */
	private void validateUri(URI uri) throws ConnectorValidationException {
		String protocol = uri.getScheme();

		if (StringUtils.isEmpty(protocol)) {
			throw new ConnectorValidationException("No URL protocol specified.");
		}
		if (!validUriProtocol().test(protocol)) {
			throw new ConnectorValidationException("Invalid URL protocol '" + protocol + "'.");
		}
		// Rejects URIs that have a scheme but nothing after it, such as "https:".
		if (uri.getSchemeSpecificPart().isEmpty()) {
			throw new ConnectorValidationException("Invalid empty URL path in '" + uri + "'.");
		}
	}

	/**
	 * Parses the given URI string and validates it to fall back to the {@link #fallbackUriProtocol()}, if not explicitly
	 * set.
	 *
	 * @see #useFallbackProtocol(URI)
	 */
	protected final URI parseUri(String uri) throws ConnectorValidationException {
		try {
			URI parsedUri = UrlUtils.parseUri(UrlUtils.ensureParseable(uri));

			// A scheme-less input like "host/repo" parses as a relative URI, so the fallback
			// protocol is applied before the authority check below.
			if (parsedUri.getScheme() == null) {
				parsedUri = useFallbackProtocol(parsedUri);
			}

			if (parsedUri.getAuthority() == null) {
				parsedUri = new URI(parsedUri.getScheme(), "", parsedUri.getPath(), parsedUri.getQuery(),
						parsedUri.getFragment());
			}

			return parsedUri;
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL format.", e);
		}
	}

	/**
	 * Set a fallback on the protocol of the given URI if one there is an alternative defined by
	 * {@link #fallbackUriProtocol()}
	 */
	private URI useFallbackProtocol(URI uriWithoutProtocol) throws ConnectorValidationException {
		// Only reached from parseUri when the scheme is null, so an absolute URI here means a
		// caller broke that precondition.
		if (uriWithoutProtocol.isAbsolute()) {
			throw new AssertionError("Attempting to apply the fallback protocol to an absolute URI.");
		}
		String fallbackProtocol = fallbackUriProtocol().orElseThrow(() -> new ConnectorValidationException(
				"The URL '" + uriWithoutProtocol + "' is missing a protocol."));

		String authority = uriWithoutProtocol.getAuthority();
		// A URI needs a path starting with "/" when it has an authority, so "repo" becomes
		// "/repo".
		String path = StringUtils.ensureStartsWith(uriWithoutProtocol.getPath(), "/");
		String query = uriWithoutProtocol.getQuery();
		String fragment = uriWithoutProtocol.getFragment();
		try {
			return new URI(fallbackProtocol, authority, path, query, fragment);
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL format.", e);
		}

	}

	/**
	 * Predicate that allows to reject certain uri protocols.
	 */
	protected Predicate<String> validUriProtocol() {
		// By default every protocol is accepted; subclasses override this to restrict them.
		return protocol -> true;
	}

	/**
	 * Fallback protocol to be used when no explicit protocol is provided. This defaults to empty, in which case the
	 * protocol always has to be specified.
	 */
	protected Optional<String> fallbackUriProtocol() {
		return Optional.empty();
	}

	/**
	 * Validates the HTTP URI.
	 */
	protected void validateHttpConnection(URI uri) throws ConnectorValidationException {
		LOGGER.debug("Validating HTTP connection to {}", uri);
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		ProxyAuthenticationUtils.configureProxyAuthentication(builder, uri.getScheme());
		OkHttpClient client = builder.build();

		// HEAD fetches no body. Any HTTP status, even 4xx or 5xx, counts as reachable; only
		// connection failures fail validation.
		Request request = new Request.Builder().url(uri.toString()).head().build();

		try (Response response = client.newCall(request).execute()) {
			LOGGER.debug("Validated HTTP connection to {}, status={}", uri, response.code());
		} catch (UnknownHostException e) {
			throw new ConnectorValidationException("Unknown host '" + uri.getHost() + "'. Is the URL correct?", e);
		} catch (IOException | IllegalArgumentException e) {
			throw new ConnectorValidationException("Could not connect to " + uri + ". Reason: " + e.getMessage(), e);
		}
	}

	protected void validateFileConnection(URI parsedUri) throws ConnectorValidationException {
		CCSMAssert.isTrue("file".equals(parsedUri.getScheme()), () -> "Expected \"%s\" to be have a file scheme".formatted
				(parsedUri));
		// Path.of needs an absolute file URI, which parseUri's authority handling helps provide.
		Path path = Path.of(parsedUri).toAbsolutePath();

		if (Files.notExists(path)) {
			throw new ConnectorValidationException("Path '" + path + "' does not exist.");
		}
		if (!Files.isDirectory(path)) {
			throw new ConnectorValidationException("Path '" + path + "' is not a directory.");
		}
		if (!Files.isReadable(path)) {
			throw new ConnectorValidationException("Path '" + path + "' is not readable.");
		}
	}

	/**
	 * Returns the path suffix.
	 */
	public String getPathSuffix() {
		return pathSuffix;
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		return parseUri(concatenateNonEmptyWithSlash(resolveExternalAccount().uri, getPathSuffix()));
	}

	/**
	 * Testing method to directly set the path suffix.
	 */
	@TestOnly
	public void setPathSuffixForTesting(String pathSuffix) {
		// A null suffix is ignored, so the field stays non-null as getPathSuffix callers expect.
		if(pathSuffix != null){
			this.pathSuffix = pathSuffix;
		}
	}
}
