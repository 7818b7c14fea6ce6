/*
 * Serves metrics in Prometheus text format on a GET request that needs no login. Two environment
 * variables gate access. They are read once when the class loads, so a new value takes effect only
 * after a restart. If the endpoint is disabled or the token is wrong, the caller gets a help text
 * instead of metrics.
 */
package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Exposes prometheus metrics of Melnevo.
 */
@Path("api/monitoring/prometheus")
public class PrometheusMetricService extends ApiBase {

	private static final String ENABLEMENT_VARIABLE = "TS_PROMETHEUS_ENABLED";
	private static final String TOKEN_VARIABLE = "TS_PROMETHEUS_TOKEN";
	/**
	 * parseBoolean is true only for "true" in any letter case, so an unset or other value disables
	 * the endpoint.
	 */
	private static final boolean ENABLED =
			Boolean.parseBoolean(System.getenv(ENABLEMENT_VARIABLE));
	private static final String TOKEN = System.getenv(TOKEN_VARIABLE);
	private static final String ERROR_MESSAGE = "# Prometheus end-point not enabled or invalid token.\n\n" +
			"# To enable the end-point set environment variable " + ENABLEMENT_VARIABLE + " to \"true\".\n" +
			"# You can configure an optional authentication token in environment variable " + TOKEN_VARIABLE + ".\n" +
			"# If this is given, the metrics are only provided if the correct token is appended to the end-point " +
			"after a slash.";

	@GET
	@Produces("text/plain")
	@RequiresNoLogin
	@Operation(summary = "Get prometheus metrics", description = "Returns metrics in prometheus format",
			tags = {"Monitoring"})
	public String getMetrics(@QueryParam("token") String token) throws StorageException {
		// Both failure cases return the same help text as a normal response body.
		if (!ENABLED || !authenticated(token)) {
			return ERROR_MESSAGE;
		}

		return new PrometheusMetricsBuilder(serviceInfo).buildMetrics();
	}

	/**
	 * If no token is configured (unset or empty), any request passes, including one with no token.
	 * Otherwise the match must be exact and case-sensitive, and a null token fails.
	 */
	private static boolean authenticated(String token) {
		if (StringUtils.isEmpty(TOKEN)) {
			return true;
		}

		return TOKEN.equals(token);
	}

}
