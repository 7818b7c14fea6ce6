package com.melnevo.service.system.health;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.monitoring.prometheus.PrometheusServiceOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.monitoring.prometheus.PrometheusMetricService;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * REST end point to provide the Prometheus metrics data. This endpoint is not integrated into the Swagger
 * documentation.
 */
@Path("/prometheus-metrics")
@Hidden
@LegacyApi
public class LegacyPrometheusMetricService extends ApiBase {

	/**
	 * Appended to both error messages. Lines start with "#" so the text reads as comments in the
	 * Prometheus exposition format.
	 */
	private static final String ERROR_ACTION_HINT =
			"# To enable the end-point visit the " + "Monitoring tab under the Admin Settings in Melnevo.\n"
					+ "# When the property is enabled, the metrics are only provided if the correct token is "
					+ "appended to the end-point as a query parameter with name 'token'.";

	private static final String END_POINT_DISABLED_ERROR_MESSAGE =
			"# Prometheus end-point not enabled.\n" + ERROR_ACTION_HINT;

	private static final String UNAUTHENTICATED_TOKEN_ERROR_MESSAGE =
			"# End Point not allowed, invalid token provided.\n" + ERROR_ACTION_HINT;

	/**
	 * Injected by the JAX-RS runtime; used to obtain the current metric service.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns Melnevo metrics in Prometheus exchange format without any authentication token. If the service is
	 * configured to provide the metrics to unauthenticated clients, the metrics are returned. Otherwise, an error
	 * message is returned.
	 */
	@GET
	@RequiresNoLogin
	public Response getMetricsWithoutToken() throws StorageException {
		// Shares all checks with the token variant. Passing null only succeeds when no secret is
		// configured.
		return getMetrics(null);
	}

	/**
	 * Returns Melnevo metrics in Prometheus exchange format. The end-point must be enabled in Melnevo's
	 * configuration and a valid token must be provided if the end-point is configured with a token.
	 */
	@GET
	@Path("/{token}")
	@RequiresNoLogin
	public Response getMetrics(@PathParam("token") String token) throws StorageException {
		// Resolved before the checks, but only used once both checks pass.
		PrometheusMetricService metricService = resourceContext.getResource(PrometheusMetricService.class);

		// The enabled check comes first, so a disabled endpoint reports that it is disabled even
		// when the token is wrong.
		if (!isServiceEnabled()) {
			BadRequestException badRequestException = new BadRequestException(END_POINT_DISABLED_ERROR_MESSAGE);
			// The message is meant for the client, so no stack trace is included
			badRequestException.setStackTrace(new StackTraceElement[0]);
			throw badRequestException;
		}
		// Secret comparison happens only after the endpoint is known to be enabled.
		if (!isAuthenticated(token)) {
			ForbiddenException forbiddenException = new ForbiddenException(UNAUTHENTICATED_TOKEN_ERROR_MESSAGE);
			// Stack trace cleared for the same reason as above: the message is meant for the
			// client.
			forbiddenException.setStackTrace(new StackTraceElement[0]);
			throw forbiddenException;
		}

		// Served as plain text. Null is passed to the delegate's argument regardless of the token
		// given here.
		return LegacyApiUtils.plainText(metricService.getPrometheusMetrics(null));
	}

	/**
	 * Checks whether the prometheus end-point is enabled in the service configuration.
	 */
	private boolean isServiceEnabled() throws StorageException {
		// Reads the option freshly on every request, so configuration changes take effect without
		// a restart.
		try {
			ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
			PrometheusServiceOption serviceOption = ServerOptionRegistry.getInstance()
					.getServerOption("prometheus-service", PrometheusServiceOption.class, serverOptionIndex);
			return serviceOption.enableService;
		} catch (StorageException e) {
			// Rethrown with context while keeping the original exception as the cause.
			throw new StorageException("Could not retrieve option whether Prometheus service is enabled.", e);
		}
	}

	/**
	 * A null or empty configured secret makes every token valid, including a missing one.
	 */
	private boolean isAuthenticated(String token) throws StorageException {
		String configuredSecret = getServiceSecret();

		// A configured secret leaves the endpoint open only when the secret is unset or empty.
		if (StringUtils.isEmpty(configuredSecret)) {
			return true;
		}

		// Exact, case-sensitive match. A null token never equals a non-empty secret.
		return configuredSecret.equals(token);
	}

	/**
	 * Null when no secret is stored in the option.
	 */
	@Nullable
	private String getServiceSecret() throws StorageException {
		try {
			// Looks up the same option key as isServiceEnabled; both checks must use the same key.
			ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
			PrometheusServiceOption serviceOption = ServerOptionRegistry.getInstance()
					.getServerOption("prometheus-service", PrometheusServiceOption.class, serverOptionIndex);
			return serviceOption.secret;
		} catch (StorageException e) {
			throw new StorageException("Could not retrieve Prometheus service secret.", e);
		}
	}
}
