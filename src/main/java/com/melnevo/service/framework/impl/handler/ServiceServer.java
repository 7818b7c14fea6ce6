package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.config.ServerConfiguration;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.service.framework.IServiceServer;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.ServerStartFailedException;
import com.melnevo.service.framework.impl.ApiApplication;
import com.melnevo.service.framework.impl.factory.StaticContextFactory;

import jakarta.servlet.Filter;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.throttle.ThrottleRequestFilter;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.ee11.cdi.CdiServletContainerInitializer;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.Rule;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.CrossOriginHandler;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.util.Callback;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jboss.weld.environment.servlet.EnhancedListener;
import org.jboss.weld.environment.servlet.WeldServletLifecycle;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Embedded Jetty HTTP server that serves the Melnevo services.
 */
public class ServiceServer implements IServiceServer {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Hostname on which the server is bound. */
	private final String hostname;

	/** Port on which the server is listening for requests. */
	private final int port;

	/** The URL prefix under which the Melnevo APIs can be reached. */
	private final String urlPrefix;

	/** The underlying CDI container that manages services and providers. */
	private final ScopedSeContainer cdiContainer;

	/** Main Jetty instance. */
	private Server server;

	/** Servlet context handler responsible for handling and scoping requests to the service resources. */
	private ServletContextHandler servletContextHandler;

	/** The server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** Whether or not the statistics collector has been registered. This is a "global" value. */
	static private boolean statisticsCollectorRegistered = false;

	/**
	 * Create an HTTP server with the given hostname, port, and URL prefix.
	 *
	 * @param configuration Configuration for the HTTP server.
	 */
	public ServiceServer(ServerConfiguration configuration, ScopedSeContainer cdiContainer) {
		// The prefix is normalized to end with a slash and have no leading slash, so "/api"
		// becomes "api/"; the redirect rule and the context path both rely on this form.
		String urlPrefix = configuration.getUrlPrefix();
		urlPrefix = StringUtils.ensureEndsWith(urlPrefix, "/");
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");
		this.urlPrefix = urlPrefix;
		this.port = configuration.getHttpPort();
		this.hostname = configuration.getBindHostname();
		this.serverConfiguration = configuration;
		this.cdiContainer = cdiContainer;
	}

	/**
	 * Starts the server for the given index.
	 *
	 * @param indexLayer   The index on which the APIs shall operate.
	 * @param lockProvider A lock provider for locking when reading or writing data.
	 * @throws ServerStartFailedException if the server could not be launched.
	 */
	@Override
	public void startServer(IndexLayer indexLayer, ILockProvider lockProvider) {
		cdiContainer.run(() -> doStartServer(indexLayer, lockProvider));
	}

	/**
	 * Starts the server for the given index using the given filters.
	 *
	 * @param indexLayer        The index on which the APIs shall operate.
	 * @param lockProvider      A lock provider for locking when reading or writing data.
	 * @param additionalFilters additional {@link Filter Filters} that are added to the server.
	 * @throws ServerStartFailedException if the server could not be launched.
	 */
	@TestOnly
	public void startServer(IndexLayer indexLayer, ILockProvider lockProvider, Filter... additionalFilters) {
		cdiContainer.run(() -> doStartServer(indexLayer, lockProvider, additionalFilters));
	}

	/**
	 * Starts the server for the given static context.
	 *
	 * @param additionalFilters additional filters that are added to the server.
	 * @throws ServerStartFailedException if the server could not be launched.
	 */
	@TestOnly
	public void startServer(@Nullable IStaticServiceContext staticServiceContext,
							Filter... additionalFilters) {
		cdiContainer.run(() -> doStartServerWithContext(staticServiceContext, additionalFilters));
	}

	private void doStartServerWithContext(
			@Nullable IStaticServiceContext staticServiceContext, Filter... additionalFilters) {
		// Only one Jetty instance may exist per object; stopServer sets the field back to null so
		// the server can be started again.
		if (server != null) {
			throw new IllegalStateException("Server already running");
		}

		server = new Server();

		// This variant always adds the HTTP connector, even when the port is 0, unlike
		// doStartServer.
		ServerConnector httpConnector = createHttpConnector(server);
		server.addConnector(httpConnector);

		try {
			// ensure the prefix starts with a slash
			String prefix = StringUtils.ensureStartsWith(UniformPathUtils.cleanPath(urlPrefix), "/");

			Handler mainHandler = createJerseyHandler(staticServiceContext, prefix, additionalFilters);

			mainHandler = wrapInRedirectHandler(mainHandler);
			// The statistics wrapper is applied at most once per JVM, so a second server started
			// here gets no statistics handler.
			mainHandler = wrapInStatisticsCollector(mainHandler);

			server.setHandler(mainHandler);

			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: {}", e.getMessage(), e);
			server = null;
			throw new ServerStartFailedException(e);
		}
		LOGGER.info("Successfully started {}", getClass().getSimpleName());
	}

	private ServerConnector createHttpConnector(Server server) {
		HttpConfiguration httpConfiguration = new HttpConfiguration();
		// The configured size is in KiB and Jetty expects bytes, so a setting of 8 gives 8192
		// bytes.
		httpConfiguration.setRequestHeaderSize(1024 * serverConfiguration.getMaxHeaderSizeKiB());
		// UNSAFE compliance lets requests with ambiguous URI segments through to the servlet
		// handler, which then decodes them.
		httpConfiguration.setUriCompliance(UriCompliance.UNSAFE);
		httpConfiguration.setSendServerVersion(false);
		if (serverConfiguration.isHttpsConfigured()) {
			// With a secure port set, Jetty knows where to send requests that need a secure
			// connection, which the HTTP-to-HTTPS redirect relies on.
			httpConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
		}

		ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
		httpConnector.setPort(port);
		// A null hostname leaves the host unset, so the connector binds to all interfaces.
		if (hostname != null) {
			httpConnector.setHost(hostname);
		}
		return httpConnector;
	}

	/** Actual implementation for starting the server. */
	private void doStartServer(IndexLayer indexLayer, ILockProvider lockProvider,
							   Filter... additionalFilters) {
		if (server != null) {
			throw new IllegalStateException("Server already running");
		}

		server = new Server();
		// A port of 0 means that no HTTP connector is added
		if (port != 0) {
			server.addConnector(createHttpConnector(server));
		}
		if (serverConfiguration.isHttpsConfigured()) {
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		// Any failure while building the handlers or starting Jetty is logged as fatal and
		// rethrown as ServerStartFailedException; the field is cleared so that a later retry can
		// start a new server.
		try {
			server.setHandler(createHandler(indexLayer, lockProvider, additionalFilters));
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: " + e.getMessage(), e);
			server = null;
			throw new ServerStartFailedException(e);
		}

		LOGGER.info("Successfully started " + getClass().getSimpleName());
	}

	/** Creates the jersey handler for the provided context. */
	private Handler createJerseyHandler(IStaticServiceContext staticServiceContext, String prefix,
								  Filter... additionalFilters) {
		ServletContextHandler context = new ServletContextHandler(prefix);
		// Kept so replaceStaticServiceContext can swap the context on the running server; it is
		// overwritten on each start.
		servletContextHandler = context;
		// Decode ambiguous URIs instead of rejecting them.
		context.getServletHandler().setDecodeAmbiguousURIs(true);

		ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
		jerseyServlet.setInitParameter("jakarta.ws.rs.Application",
				ApiApplication.class.getName());
		// A load-on-startup value of 0 makes Jersey initialize when the server starts, so
		// configuration errors surface there rather than on the first request.
		jerseyServlet.getRegistration().setLoadOnStartup(0);

		StaticContextFactory.attachTo(context, staticServiceContext);
		addCrossOriginFilter(context);
		addCdiSupport(context);
		context.addFilter(new ThrottleRequestFilter(), "/*", null);
		// Extra filters apply to every path under the context prefix, after the CORS and CDI
		// handlers have been inserted.
		for (Filter filter : additionalFilters) {
			context.addFilter(filter, "/*", null);
		}
		return context;
	}

	private void addCdiSupport(ServletContextHandler context) {
		// Tells Jetty which CDI integration mode to use, so that servlets and filters are
		// decorated through the CDI container.
		context.setInitParameter("org.eclipse.jetty.cdi", "CdiDecoratingListener");
		context.addServletContainerInitializer(new CdiServletContainerInitializer());
		context.addServletContainerInitializer(new EnhancedListener());
		// The existing bean manager is handed to Weld so that the servlet context shares the
		// application's CDI container instead of booting its own.
		context.setAttribute(WeldServletLifecycle.BEAN_MANAGER_ATTRIBUTE_NAME, cdiContainer.getBeanManager());

		// insertHandler places the binding handler inside the context, so each request runs with
		// the CDI container bound.
		context.insertHandler(new CdiBindingHandler(cdiContainer));
	}

	/**
	 * Adds a handler that applies the configured CORS settings.
	 */
	private void addCrossOriginFilter(ServletContextHandler context) {
		ServerConfiguration.CorsConfiguration corsConfiguration = serverConfiguration.getCorsConfiguration();

		CrossOriginHandler crossOriginHandler = new CrossOriginHandler();
		crossOriginHandler.setAllowedHeaders(corsConfiguration.allowedHeaders());
		// Jetty takes origin patterns as strings, so each compiled Pattern is converted back to
		// its source text.
		crossOriginHandler.setAllowedOriginPatterns(
				corsConfiguration.allowedOrigins().stream().map(Pattern::pattern).collect(Collectors.toSet()));
		crossOriginHandler.setAllowedMethods(corsConfiguration.allowedMethods());
		crossOriginHandler.setAllowCredentials(corsConfiguration.allowCredentials());
		// Preflight requests are answered by this handler and never reach the Jersey resources.
		crossOriginHandler.setDeliverPreflightRequests(false);

		context.insertHandler(crossOriginHandler);
	}

	private Handler createHandler(IndexLayer indexLayer, ILockProvider lockProvider,
								  Filter... additionalFilters)
			throws StorageException {
		StaticServiceContext staticServiceContext = new StaticServiceContext(indexLayer, serverConfiguration, lockProvider);
		// ensure the prefix starts with a slash
		String prefix = StringUtils.ensureStartsWith(UniformPathUtils.cleanPath(urlPrefix), "/");

		Handler mainHandler = createJerseyHandler(staticServiceContext, prefix, additionalFilters);

		// The order of wrapping matters: redirects run inside the HTTPS redirect and HSTS
		// handlers, and statistics, when present, wrap everything so they see every request.
		mainHandler = wrapInRedirectHandler(mainHandler);
		if (serverConfiguration.isHttpsConfigured()) {
			mainHandler = setUpHttpToHttpsRedirect(mainHandler);
			mainHandler = setUpHstsHeader(mainHandler);
		}
		mainHandler = wrapInStatisticsCollector(mainHandler);

		return mainHandler;
	}

	/**
	 * synchronized on the instance does not guard the static flag across different ServiceServer
	 * objects; the flag makes registration happen only once per JVM.
	 */
	private synchronized Handler wrapInStatisticsCollector(Handler mainHandler) {
		if (statisticsCollectorRegistered) {
			return mainHandler;
		}

		StatisticsHandler stats = new StatisticsHandler();
		stats.setHandler(mainHandler);
		new JettyStatisticsCollector(stats);
		statisticsCollectorRegistered = true;

		return stats;
	}

	private static Handler setUpHttpToHttpsRedirect(Handler mainHandler) {
		// Setting the system property com.melnevo.ssl.disable-redirect to true keeps plain HTTP
		// requests from being redirected.
		if (Boolean.getBoolean("com.melnevo.ssl.disable-redirect")) {
			return mainHandler;
		}
		// A 308 redirect keeps the request method and body, so a POST over HTTP is repeated as a
		// POST over HTTPS.
		return new SecuredRedirectHandler(mainHandler, HttpStatus.PERMANENT_REDIRECT_308);
	}

	private static Handler setUpHstsHeader(Handler mainHandler) {
		if (Boolean.getBoolean("com.melnevo.ssl.disable-hsts")) {
			return mainHandler;
		}
		RewriteHandler hstsRewriteHandler = new RewriteHandler(mainHandler);
		// The header value is max-age=31536000, which is 365 days in seconds.
		hstsRewriteHandler.addRule(new HstsHeaderRule(Duration.ofDays(365)));
		return hstsRewriteHandler;
	}

	/**
	 * @return The given main handler wrapped in a redirect handler.
	 */
	private Handler wrapInRedirectHandler(Handler primaryHandler) {
		RewriteHandler rewriteHandler = new RewriteHandler();
		rewriteHandler.addRule(new RedirectPatternRule("/", "/" + urlPrefix));
		// The Jersey handler is tried first, and the rewrite handler sees only requests it did not
		// handle, so the root path "/" is redirected to "/" + urlPrefix.
		return new Handler.Sequence(primaryHandler, rewriteHandler);
	}

	/**
	 * Can be used to reset the contexts used by the server and replace it with the given context in the currently
	 * running server. Useful for tests.
	 */
	@TestOnly
	public void replaceStaticServiceContext(IStaticServiceContext newContext) {
		if (servletContextHandler == null) {
			throw new IllegalStateException("Server not started yet");
		}
		StaticContextFactory.attachTo(servletContextHandler, newContext);
	}

	/** {@inheritDoc} */
	@Override
	public void stopServer() throws Exception {
		// Throws when the server was never started or is no longer running.
		if (!isRunning()) {
			throw new IllegalStateException("Server not running");
		}

		server.stop();
		// Clearing the field allows a later start; servletContextHandler is left pointing at the
		// old context.
		server = null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRunning() {
		return server != null && server.isRunning();
	}

	/**
	 * A {@link Rule} that adds the HSTS header to the responses of secure requests, using the given maximum age for
	 * the policy.
	 */
	private static class HstsHeaderRule extends Rule {

		private static final String STRICT_TRANSPORT_SECURITY_HEADER_NAME = "Strict-Transport-Security";
		private final String headerValue;

		private HstsHeaderRule(@NonNull Duration maxAge) {
			Objects.requireNonNull(maxAge, "maxAge");
			// Zero is rejected too, because max-age=0 would tell browsers to drop the HSTS policy.
			if (maxAge.isNegative() || maxAge.isZero()) {
				throw new IllegalArgumentException("maxAge (%s) must be positive".formatted(maxAge));
			}
			this.headerValue = "max-age=" + maxAge.toSeconds();
		}

		@Override
		public Rule.Handler matchAndApply(Rule.Handler input) {
			// Only responses on secure connections get the header, since browsers ignore HSTS sent
			// over plain HTTP; null means the rule does not apply.
			if (!input.getConnectionMetaData().isSecure()) {
				return null;
			}
			return new Handler(input) {

				@Override
				protected boolean handle(Response response, Callback callback) throws Exception {
					response.getHeaders().put(STRICT_TRANSPORT_SECURITY_HEADER_NAME, headerValue);
					return super.handle(response, callback);
				}
			};
		}
	}
}
