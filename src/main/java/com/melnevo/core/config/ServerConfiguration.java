package com.melnevo.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;

/**
 * The configuration of a server process, read from the {@code melnevo.properties} file. Unset keys take their
 * defaults; {@link #defaultConfiguration()} uses the defaults only. The keys are the {@code *_KEY} constants.
 */
public class ServerConfiguration {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Key of the HTTP port; a port of 0 or less disables HTTP. */
	public static final String HTTP_PORT_KEY = "server.port";

	/** Key of the HTTPS port; a port of 0 or less (the default) disables HTTPS. */
	public static final String HTTPS_PORT_KEY = "server.https-port";

	/** Key of the host name (address) the server binds to; unset binds to all interfaces. */
	public static final String BIND_HOSTNAME_KEY = "server.bind-hostname";

	/** Key of the URL prefix of all services. */
	public static final String URL_PREFIX_KEY = "server.url-prefix";

	/** Key of the maximum size of request headers, in KiB. */
	public static final String MAX_HEADER_SIZE_KEY = "server.max-header-size-kib";

	/** Key of the path of the key store holding the HTTPS certificate. */
	public static final String KEY_STORE_PATH_KEY = "server.keystore.path";

	/** Key of the password of the key store. */
	public static final String KEY_STORE_PASSWORD_KEY = "server.keystore.password";

	/** Key of the alias of the HTTPS certificate in the key store. */
	public static final String CERTIFICATE_ALIAS_KEY = "server.keystore.certificate-alias";

	/** Key of the comma-separated regular expressions of the origins allowed for cross-origin requests. */
	public static final String CORS_ALLOWED_ORIGINS_KEY = "server.cors.allowed-origins";

	/** Key of the comma-separated headers allowed in cross-origin requests. */
	public static final String CORS_ALLOWED_HEADERS_KEY = "server.cors.allowed-headers";

	/** Key of the comma-separated methods allowed in cross-origin requests. */
	public static final String CORS_ALLOWED_METHODS_KEY = "server.cors.allowed-methods";

	/** Key of whether cross-origin requests may carry credentials. */
	public static final String CORS_ALLOW_CREDENTIALS_KEY = "server.cors.allow-credentials";

	/** Key of the minimum level of service calls written to the service log. */
	public static final String SERVICE_LOG_LEVEL_KEY = "server.service-log.level";

	/** Key of whether the service log names the calling users. */
	public static final String SERVICE_LOG_INCLUDE_USERS_KEY = "server.service-log.include-users";

	/** Key of the name of this instance. */
	public static final String INSTANCE_NAME_KEY = "instance.name";

	/** Key of the number of workers. */
	public static final String WORKERS_KEY = "engine.workers";

	/** Key of the number of lightweight workers. */
	public static final String LIGHTWEIGHT_WORKERS_KEY = "engine.lightweight-workers";

	/** Key of the directory with custom checks. */
	public static final String CUSTOM_CHECKS_DIRECTORY_KEY = "engine.custom-checks-directory";

	/** Key of the database type, see {@link DatabaseConfiguration.EDatabaseType}. */
	public static final String DATABASE_TYPE_KEY = "database.type";

	/** Key of the directory of a database stored on local disk. */
	public static final String DATABASE_DIRECTORY_KEY = "database.directory";

	/** Key of the cache size of the database, in MB. */
	public static final String DATABASE_CACHE_SIZE_KEY = "database.cache-size";

	/** Key of the sharding description of the database; unset for a single storage. */
	public static final String DATABASE_SHARDING_KEY = "database.sharding";

	/** The settings as read. */
	private final Properties properties;

	/** The configuration of the database. */
	private final DatabaseConfiguration databaseConfiguration;

	/** The configuration of the distribution layer. */
	private final DistributionConfiguration distributionConfiguration;

	/** The CORS settings. */
	private final CorsConfiguration corsConfiguration;

	private ServerConfiguration(Properties properties) throws ConfigurationException {
		this.properties = properties;
		this.databaseConfiguration = new DatabaseConfiguration(
				parseEnum(DatabaseConfiguration.EDatabaseType.class, DATABASE_TYPE_KEY,
						DatabaseConfiguration.EDatabaseType.MEMORY),
				new File(getString(DATABASE_DIRECTORY_KEY, "storage")), getInt(DATABASE_CACHE_SIZE_KEY, 512),
				getString(DATABASE_SHARDING_KEY, null));
		this.distributionConfiguration = DistributionConfiguration.parse(getString(DistributionConfiguration.LAYER_KEY,
				DistributionConfiguration.EDistributionLayer.LOCAL.name()));
		this.corsConfiguration = new CorsConfiguration(parsePatterns(getString(CORS_ALLOWED_ORIGINS_KEY, "")),
				splitToSet(getString(CORS_ALLOWED_HEADERS_KEY, "*")),
				splitToSet(getString(CORS_ALLOWED_METHODS_KEY, "GET,POST,PUT,DELETE,HEAD,OPTIONS")),
				getBoolean(CORS_ALLOW_CREDENTIALS_KEY, false));
	}

	/** Reads the configuration from the given properties file (UTF-8). */
	public static ServerConfiguration loadFromPropertiesFile(File file) throws IOException, ConfigurationException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return new ServerConfiguration(properties);
	}

	/** Returns the configuration with all defaults. */
	public static ServerConfiguration defaultConfiguration() throws ConfigurationException {
		return new ServerConfiguration(new Properties());
	}

	/** Logs the settings that deviate from the defaults (passwords masked). */
	public void logConfigSettings() {
		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			String value = properties.getProperty(key);
			if (key.contains("password")) {
				value = "*****";
			}
			LOGGER.info("Configuration: {} = {}", key, value);
		}
	}

	/** Returns the instance-level part of this configuration. */
	public InstanceConfiguration toInstanceConfiguration() {
		return new InstanceConfiguration(getInstanceName(), getHttpPort(), getHttpsPort(), getUrlPrefix());
	}

	/** Returns the database configuration. */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}

	/** Returns the distribution layer configuration. */
	public DistributionConfiguration getDistributionConfiguration() {
		return distributionConfiguration;
	}

	/** Returns the CORS settings. */
	public CorsConfiguration getCorsConfiguration() {
		return corsConfiguration;
	}

	/** Returns the HTTP port (0 or less if HTTP is disabled). */
	public int getHttpPort() {
		return getInt(HTTP_PORT_KEY, 8080);
	}

	/** Returns whether HTTP is enabled. */
	public boolean isHttpConfigured() {
		return getHttpPort() > 0;
	}

	/** Returns the HTTPS port (0 or less if HTTPS is disabled). */
	public int getHttpsPort() {
		return getInt(HTTPS_PORT_KEY, -1);
	}

	/** Returns whether HTTPS is enabled. */
	public boolean isHttpsConfigured() {
		return getHttpsPort() > 0;
	}

	/** Returns the host name the server binds to, or null for all interfaces. */
	public @Nullable String getBindHostname() {
		return getString(BIND_HOSTNAME_KEY, null);
	}

	/** Returns the URL prefix of all services (empty by default). */
	public String getUrlPrefix() {
		return getString(URL_PREFIX_KEY, "");
	}

	/** Returns the maximum size of request headers, in KiB. */
	public int getMaxHeaderSizeKiB() {
		return getInt(MAX_HEADER_SIZE_KEY, 16);
	}

	/** Returns the path of the HTTPS key store. */
	public String getKeyStorePath() {
		return getString(KEY_STORE_PATH_KEY, "keystore.jks");
	}

	/** Returns the password of the HTTPS key store. */
	public String getKeyStorePassword() {
		return getString(KEY_STORE_PASSWORD_KEY, "");
	}

	/** Returns the alias of the HTTPS certificate in the key store. */
	public String getCertificateAlias() {
		return getString(CERTIFICATE_ALIAS_KEY, "melnevo");
	}

	/** Loads the HTTPS key store. */
	public KeyStore loadHttpsKeyStore() throws IOException {
		char[] password = getKeyStorePassword().toCharArray();
		try (InputStream input = new FileInputStream(getKeyStorePath())) {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(input, password);
			if (!keyStore.containsAlias(getCertificateAlias())) {
				throw new IOException("Key store " + getKeyStorePath() + " holds no entry " + getCertificateAlias());
			}
			return keyStore;
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not load key store " + getKeyStorePath() + ": " + e.getMessage(), e);
		}
	}

	/** Returns the minimum level of service calls written to the service log. */
	public ELogLevel getServiceLogLevel() {
		String level = getString(SERVICE_LOG_LEVEL_KEY, ELogLevel.INFO.name());
		try {
			return ELogLevel.valueOf(level.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			LOGGER.error("Invalid value '{}' for {}, using {}", level, SERVICE_LOG_LEVEL_KEY, ELogLevel.INFO);
			return ELogLevel.INFO;
		}
	}

	/** Returns whether the service log names the calling users. */
	public boolean isServiceLogIncludeUsers() {
		return getBoolean(SERVICE_LOG_INCLUDE_USERS_KEY, true);
	}

	/** Returns the name of this instance. */
	public String getInstanceName() {
		return getString(INSTANCE_NAME_KEY, "melnevo");
	}

	/** Returns the number of workers. */
	public int getNumWorkers() {
		return Math.max(1, getInt(WORKERS_KEY, 2));
	}

	/** Returns the number of lightweight workers. */
	public int getNumLightweightWorkers() {
		return Math.max(0, getInt(LIGHTWEIGHT_WORKERS_KEY, 1));
	}

	/** Returns the directory with custom checks, or null if none is configured. */
	public @Nullable File getCustomChecksDirectory() {
		String directory = getString(CUSTOM_CHECKS_DIRECTORY_KEY, null);
		if (directory == null) {
			return null;
		}
		return new File(directory);
	}

	private String getString(String key, String defaultValue) {
		String value = properties.getProperty(key);
		if (value == null || value.isBlank()) {
			return defaultValue;
		}
		return value.trim();
	}

	private int getInt(String key, int defaultValue) {
		String value = getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LOGGER.error("Invalid number '{}' for {}, using {}", value, key, defaultValue);
			return defaultValue;
		}
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}

	private <E extends Enum<E>> E parseEnum(Class<E> type, String key, E defaultValue) throws ConfigurationException {
		String value = getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Enum.valueOf(type, value.toUpperCase(Locale.ROOT).replace('-', '_'));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Invalid value '" + value + "' for " + key + ", expected one of "
					+ Arrays.toString(type.getEnumConstants()));
		}
	}

	private static Set<String> splitToSet(String value) {
		return Arrays.stream(value.split(",")).map(String::trim).filter(part -> !part.isEmpty())
				.collect(Collectors.toCollection(TreeSet::new));
	}

	private static Set<Pattern> parsePatterns(String value) throws ConfigurationException {
		try {
			return splitToSet(value).stream().map(Pattern::compile).collect(Collectors.toSet());
		} catch (PatternSyntaxException e) {
			throw new ConfigurationException("Invalid pattern in " + CORS_ALLOWED_ORIGINS_KEY + ": " + e.getMessage());
		}
	}

	/**
	 * The settings for cross-origin requests.
	 *
	 * @param allowedOrigins   patterns of the origins allowed to send cross-origin requests (none by default)
	 * @param allowedHeaders   the headers allowed in cross-origin requests
	 * @param allowedMethods   the HTTP methods allowed in cross-origin requests
	 * @param allowCredentials whether cross-origin requests may carry credentials
	 */
	public record CorsConfiguration(Set<Pattern> allowedOrigins, Set<String> allowedHeaders, Set<String> allowedMethods,
			boolean allowCredentials) {
	}
}
