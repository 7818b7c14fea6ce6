package org.solmerio.engine.service.throttle;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Servlet filter that delays requests whose URI matches one of the configured patterns, e.g. to try how the UI copes
 * with slow services. It puts itself into each request under {@link #THROTTLE_PROPERTY_NAME}, so that a service can
 * change the configuration.
 */
public class ThrottleRequestFilter implements Filter {

	/** The name of the request attribute that holds this filter. */
	public static final String THROTTLE_PROPERTY_NAME = ThrottleRequestFilter.class.getName();

	/** The delays by URI pattern. */
	private final Map<Pattern, Duration> throttles = new ConcurrentHashMap<>();

	/** Delays the requests whose URI matches the given pattern by the given duration. */
	public void addThrottle(Pattern uriPattern, Duration throttle) {
		throttles.put(uriPattern, throttle);
	}

	/** Removes all configured delays. */
	public void clearThrottle() {
		throttles.clear();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		request.setAttribute(THROTTLE_PROPERTY_NAME, this);
		if (request instanceof HttpServletRequest httpRequest) {
			String uri = httpRequest.getRequestURI();
			for (Map.Entry<Pattern, Duration> throttle : throttles.entrySet()) {
				if (throttle.getKey().matcher(uri).find()) {
					sleep(throttle.getValue());
				}
			}
		}
		chain.doFilter(request, response);
	}

	private static void sleep(Duration duration) throws ServletException {
		try {
			Thread.sleep(duration.toMillis());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServletException("Interrupted while throttling the request", e);
		}
	}
}
