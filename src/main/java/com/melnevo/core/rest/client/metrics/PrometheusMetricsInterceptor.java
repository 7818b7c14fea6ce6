package com.melnevo.core.rest.client.metrics;

import io.prometheus.metrics.core.metrics.Counter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a counter for the number of requests per request URL.
 * <p>
 * By default, the URL only reflects the hostname to keep dimensions of this metric small. This can be adjusted by
 * setting the Java system property {@code com.melnevo.rest.prometheus-url-matcher}. If the system property is
 * set to a valid regular expression, the result of the corresponding capture group (the regular expression must
 * contain exactly one set of parentheses and thus one capture group) is used as URL label. If the regular expression
 * does not match the request URL, the URL defaults to the hostname.
 */
public class PrometheusMetricsInterceptor implements Interceptor {
	private static final Counter OUTGOING_REQUESTS_COUNTER = Counter.builder().labelNames("request_url")
			.help("Number of outgoing requests per request URL target. By default, the URL only reflects the hostname to keep "
					+ "dimensions of this metric small. Can be adjusted using a JVM flag.")
			.name("outgoing_rest_requests").register();
	/**
	 * An unset property yields the empty pattern, which the check below uses to skip matching
	 * entirely.
	 */
	private static final String URL_REGEX = System.getProperty("com.melnevo.rest.prometheus-url-matcher", "");

	/**
	 * Compiled once at class load, so an invalid expression in the property fails class
	 * initialization rather than individual requests.
	 */
	private static final Pattern URL_MATCHER = Pattern.compile(URL_REGEX);

	@Override
	public @NonNull Response intercept(@NonNull Chain chain) throws IOException {
		String requestUrl = chain.request().url().host();
		if (!StringUtils.isEmpty(URL_REGEX)) {
			Matcher matcher = URL_MATCHER.matcher(chain.request().url().toString());
			// matches() must cover the whole URL string, and a pattern with any group count other
			// than one falls back to the hostname.
			if (matcher.matches() && matcher.groupCount() == 1) {
				requestUrl = matcher.group(1);
			}
		}
		OUTGOING_REQUESTS_COUNTER.labelValues(requestUrl).inc();
		// The counter is incremented before proceeding, so requests that later fail are counted
		// too.
		return chain.proceed(chain.request());
	}
}
