package org.solmerio.engine.service;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.proxy.ConnectHandler;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Handler that a) filters requests for files and b) forwards these to webpack-dev-server.
 * 
 * During development in webpack mode, we need to route requests to webpack-dev-server on
 * the same host to avoid cross origin issues between the different ports.
 * 
 * The problem gives rise to the question of what requests should be proxied to
 * webpack-dev-server and what requests should be handled by the system itself via
 * the txt/html/css handlers. For this purpose, we interpret requests as files if they
 * are requested as /some/uri/with.extension or if they are requested directly from the
 * css/images/js-libs dist folders ({@link ROOT_LEVEL_FILE_WITH_EXTENSION_PATTERN}) and
 * then filter out some requests by hand that are actually served by the SolmeRio backend.
 */
public class WebpackDevServerProxyHandler extends HandlerWrapper {

	/**
	 * Regex for finding requests for static files in the web server
	 */
	private static final Pattern ROOT_LEVEL_FILE_WITH_EXTENSION_PATTERN = Pattern
			.compile("([^/]+\\.[^/]+|(css|images|js-libs)/.*)");

	/**
	 * Set of requests that are excluded from proxying to webpack-dev-server
	 */
	private static final ImmutableSet<String> NO_PROXY_EXCEPTIONS = ImmutableSet.of("index.html",
			"taint-analysis-findings-export.csv", "debug-finding-tracking-consistency.txt", "issue-finding-badge.svg",
			"finding-merge-request-badge.svg", "metric-badge.svg", "customChecks.tex", "feature-list.md",
			"performance-aggregate.csv", "performance-state-changes.csv", "performance-details.csv",
			"performance-store-details.csv", "tga-method-issue.csv", "tga-badge.svg", "openapi.json", "openapi.yaml",
			"servicedoc.html", "indexdoc.html", "custom.css");

	/**
	 * The prefix used by the main web server
	 */
	private final String prefix;

	/**
	 * Constructs the proxy handler with a proxy servlet which connects to the
	 * webpack-dev-server without a context path.
	 */
	private WebpackDevServerProxyHandler(String prefix) {
		// The servlet context hangs below the ConnectHandler, and the ConnectHandler is what this
		// wrapper delegates to, so proxied requests reach the ProxyServlet through it.
		ConnectHandler proxy = new ConnectHandler();
		// Options value 0 means the context is created without sessions or security.
		ServletContextHandler context = new ServletContextHandler(proxy, prefix, 0);
		ServletHolder proxyServlet = new ServletHolder(ProxyServlet.Transparent.class);

		// connections are proxied to a server without the context path, so a request
		// GET /solmerio/abc.txt would connect to http://127.0.0.1:9090/abc.txt
		proxyServlet.setInitParameter("proxyTo", "http://127.0.0.1:9090/");
		// the proxy servlet uses CONTEXT_PATH + PREFIX to decice which part of the
		// request path to cut off, so we need to set the prefix to "/" to cut off the
		// servlet path as the context path will already be handled by the context
		proxyServlet.setInitParameter("prefix", "/");

		context.addServlet(proxyServlet, "/*");
		setHandler(proxy);
		// Normalised after the context is built, so the context keeps the prefix as passed while
		// stripping uses the trailing-slash form.
		this.prefix = StringUtils.ensureEndsWith(prefix, "/");
	}

	/** {@inheritDoc} */
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The prefix always ends with "/", so a target of "/solmerio/app.js" under prefix "/solmerio"
		// becomes "app.js", the form the pattern and the exception set are written against.
		String targetWithoutPrefix = StringUtils.stripPrefix(target, prefix);

		// Matches a single path segment containing a dot, such as "app.js", or anything below
		// css/, images/ or js-libs/; "sub/app.js" does not match and stays with the main handler.
		if (ROOT_LEVEL_FILE_WITH_EXTENSION_PATTERN.matcher(targetWithoutPrefix).matches()
				&& !NO_PROXY_EXCEPTIONS.contains(targetWithoutPrefix)) {
			// This request is intended for the webpack-dev-server, synchronously wait for
			// the response
			super.handle(target, baseRequest, request, response);
		}
	}

	/**
	 * Wraps the mainHandler in the proxy handler if
	 * {@link EFeatureToggle#ENABLE_DEV_MODE} is active and
	 * {@link EFeatureToggle#DISABLE_WEBPACK_MODE} is not active.
	 * 
	 * @param mainHandler The mainHandler that receives requests if webpack-dev-server
	 *                    does not.
	 * @param prefix      The prefix of this web server, see {@link this.prefix}
	 */
	public static Handler wrapInProxyIfNeeded(Handler mainHandler, String prefix) {
		// Outside webpack mode the main handler is returned unchanged and no proxy is created.
		if (isInWebpackMode()) {
			WebpackDevServerProxyHandler proxy = new WebpackDevServerProxyHandler(prefix);
			// The proxy must come first: it leaves non-matching requests unhandled, so the
			// HandlerList passes them on to the main handler.
			mainHandler = new HandlerList(proxy, mainHandler);
		}
		return mainHandler;
	}

	/**
	 * Checks if the web server is in webpack-dev-server mode.
	 */
	public static boolean isInWebpackMode() {
		// Both toggles are read on every call, so the result follows their current state.
		return EFeatureToggle.ENABLE_DEV_MODE.isEnabled() && !EFeatureToggle.DISABLE_WEBPACK_MODE.isEnabled();
	}
}
