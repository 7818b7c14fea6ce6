package org.solmerio.engine.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import com.melnevo.service.framework.impl.ApiApplication;
import com.melnevo.service.framework.impl.factory.StaticContextFactory;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.handler.StaticServiceContext;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.Rule;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The web server that serves resources and services from the repository.
 */
public class ServiceServer extends IndexRunnableBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Host name the HTTP connector binds to, or <code>null</code>. */
	private final String hostname;

	/** Port server listens on. */
	private final int port;

	/** Prefix added to all servlets managed by this server */
	private final String urlPrefix;

	/**
	 * The Jetty server. <code>null</code> if the server was not started yet, i.e.
	 * the {@link #startDemons()} method was not invoked.
	 */
	private Server server;

	/** The server configuration */
	private final ServerConfiguration serverConfiguration;

	/**
	 * @param configuration the server configuration to use.
	 */
	public ServiceServer(ServerConfiguration configuration) {
		// Normalises the prefix to no leading and exactly one trailing slash, e.g. "/api" becomes
		// "api/". An empty prefix becomes "/" and then "" after stripping.
		String urlPrefix = configuration.getUrlPrefix();

		// ensure that the url prefix ends with a / (looks better in the location bar)
		urlPrefix = StringUtils.ensureEndsWith(urlPrefix, "/");

		// strip any leading /
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");

		this.urlPrefix = urlPrefix;

		// A port of 0 means no plain HTTP connector is opened.
		port = configuration.getHttpPort();
		hostname = configuration.getBindHostname();

		serverConfiguration = configuration;
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		// A new Server replaces any earlier one, so isRunning and stopServer only refer to the
		// server from the latest start.
		server = new Server();

		if (port != 0) {
			HttpConfiguration httpConfiguration = new HttpConfiguration();
		    httpConfiguration.setSendServerVersion(false);
			// Setting the secure port tells Jetty where to send requests that need confidential
			// transport.
			if (serverConfiguration.isHttpsConfigured()) {
				// Enable automatic redirect to HTTPS if HTTPS is configured and the server
				// is hit on a HTTP port
				httpConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
			}
			ServerConnector httpConnector = new ServerConnector(server,
					new HttpConnectionFactory(httpConfiguration));

			httpConnector.setPort(port);
			if (hostname != null) {
				httpConnector.setHost(hostname);
			}

			server.addConnector(httpConnector);
		}

		// The HTTPS connector is added even when the HTTP port is 0, so the server can run HTTPS
		// only.
		if (serverConfiguration.isHttpsConfigured()) {
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		// Setting handler & starting the server
		try {
			// The handler is built after the connectors exist. Any failure while building or
			// starting is logged as fatal and rethrown as ServerStartFailedException.
			server.setHandler(createHandler());
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: " + e.getMessage(), e);
			throw new ServerStartFailedException(e);
		}
	}

	/** Creates a servlet container to serve the Jersey API endpoints. */
	private Handler createJerseyHandler(IStaticServiceContext staticServiceContext, String prefix) {
		ServletContextHandler context = new ServletContextHandler(server, prefix);

		// adding a servlet with mapping
		ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
		jerseyServlet.setInitParameter("jakarta.ws.rs.Application", ApiApplication.class.getName());
		// Load-on-startup 0 initialises Jersey at server start rather than on the first request,
		// so configuration errors show up during start.
		jerseyServlet.getRegistration().setLoadOnStartup(0);

		StaticContextFactory.attachTo(context, staticServiceContext);
		addCrossOriginFilter(context);

		return context;
	}

	/** Add the CORS filter to all endpoints to allow cross origin calls. */
	private void addCrossOriginFilter(ServletContextHandler context) {
		ServerConfiguration.CorsConfiguration corsConfiguration = serverConfiguration.getCorsConfiguration();
		FilterHolder filterHolder = new FilterHolder(CrossOriginFilter.class);
		filterHolder.setInitParameter("allowedHeaders", corsConfiguration.allowedHeaders());
		filterHolder.setInitParameter("allowedOrigins", corsConfiguration.allowedOrigins());
		filterHolder.setInitParameter("allowedMethods", corsConfiguration.allowedMethods());
		filterHolder.setInitParameter("allowCredentials", Boolean.toString(corsConfiguration.allowCredentials()));
		// With chainPreflight false, the filter answers preflight requests itself instead of
		// passing them on to Jersey.
		filterHolder.setInitParameter("chainPreflight", Boolean.FALSE.toString());
		context.addFilter(filterHolder, "/*", null);
	}

	/** Creates the handler used by this server. */
	private Handler createHandler() throws StorageException {
		StaticServiceContext staticServiceContext = new StaticServiceContext(indexLayer, serverConfiguration, lockProvider);

		// Adds back the leading slash that was stripped in the constructor, e.g. "api/" becomes
		// "/api".
		String prefix = "/" + UniformPathUtils.cleanPath(urlPrefix);
		Handler mainHandler = createJerseyHandler(staticServiceContext, prefix);
		// Order matters: the redirect wrapping comes first, then the HTTPS constraint, then HSTS
		// as the outermost handler, so the HSTS rule runs before anything else.
		mainHandler = wrapInRedirectHandler(mainHandler);
		if (serverConfiguration.isHttpsConfigured()) {
			mainHandler = setUpHttpToHttpsRedirect(mainHandler);
			mainHandler = setUpHstsHeader(mainHandler);
		}

		return mainHandler;
	}

	/**
	 * Enforces HTTPS by ensuring that all requests are encrypted.
	 */
	private static Handler setUpHttpToHttpsRedirect(Handler mainHandler) {
		// The property only lets plain HTTP through unredirected; HSTS is controlled separately.
		if (Boolean.getBoolean("com.melnevo.ssl.disable-redirect")) {
			return mainHandler;
		}
		// Now, redirect any plain request to the HTTPS port
		var constraint = new Constraint();
		// A confidential data constraint on all paths makes Jetty redirect non-secure requests to
		// the configured secure port.
		constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);
		var constraintMapping = new ConstraintMapping();
		constraintMapping.setConstraint(constraint);
		constraintMapping.setPathSpec("/*");
		var securityHandler = new ConstraintSecurityHandler();
		securityHandler.setConstraintMappings(new ConstraintMapping[] { constraintMapping });
		securityHandler.setHandler(mainHandler);
		return securityHandler;
	}

	/**
	 * Sets up the HTTP Strict-Transport-Security (HSTS) header to disable downgrade attacks
	 * for all clients that have connected once.
	 */
	private static Handler setUpHstsHeader(Handler mainHandler) {
		if (Boolean.getBoolean("com.melnevo.ssl.disable-hsts")) {
			return mainHandler;
		}
		RewriteHandler hstsRewriteHandler = new RewriteHandler();
		hstsRewriteHandler.addRule(new HstsHeaderRule(
				Duration.ofDays(365)
		));
		// The rule only adds a response header and never changes the request URI.
		hstsRewriteHandler.setRewriteRequestURI(false);

		// The rewrite handler runs first, adds the header, and the list continues to the main
		// handler.
		return new HandlerList(hstsRewriteHandler, mainHandler);
	}

	/**
	 * Wraps the given handler into a redirect handler, redirecting '/' to '/&lt;urlPrefix&gt;'
	 */
	private Handler wrapInRedirectHandler(Handler primaryHandler) {
		RewriteHandler rewriteHandler = new RewriteHandler();

		// Matches only the exact path "/", so a request to the root is redirected into the
		// prefixed context.
		rewriteHandler.addRule(new RedirectPatternRule("/", "/" + urlPrefix));

		// The Jersey context comes first. The root redirect is tried only when the context does
		// not handle the request, for example when the prefix is not empty.
		return new HandlerList(primaryHandler, rewriteHandler);
	}

	/** Stops the server. */
	public void stopServer() throws Exception {
		// Does nothing if the server was never started.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * @return the URL prefix of this server.
	 */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** @return true if the server is currently running */
	public boolean isRunning() {
		if (server != null) {
			return server.isRunning();
		}
		return false;
	}

	private static class HstsHeaderRule extends Rule {
		private static final String STRICT_TRANSPORT_SECURITY_HEADER_NAME = "Strict-Transport-Security";
		private final String headerValue;

		private HstsHeaderRule(@NonNull Duration maxAge) {
			Objects.requireNonNull(maxAge, "maxAge");
			// The header value is "max-age=" followed by whole seconds. For 365 days this is
			// "max-age=31536000".
			if (maxAge.isNegative() || maxAge.isZero()) {
				throw new IllegalArgumentException("maxAge (%s) must be positive".formatted(maxAge));
			}
			this.headerValue = "max-age=" + maxAge.toSeconds();
		}

		@Override
		public String matchAndApply(String target, HttpServletRequest request, HttpServletResponse response) {
			// Only HTTPS-enabled ports should set the HSTS header
			if (!request.isSecure()) {
				// Returning null means the rule did not match. HSTS headers sent over plain HTTP
				// are ignored by browsers, so they are not added there.
				return null;
			}

			response.setHeader(STRICT_TRANSPORT_SECURITY_HEADER_NAME, headerValue);

			// Continue processing other rules
			return target;
		}
	}

}
