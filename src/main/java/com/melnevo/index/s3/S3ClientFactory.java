package com.melnevo.index.s3;

import com.melnevo.index.repository.artifact_store.s3.CredentialsProcess;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.config.MelnevoSystemProperties;

import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.lang.ProxyableFinal;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProcessCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3CrtAsyncClientBuilder;
import software.amazon.awssdk.services.s3.crt.S3CrtHttpConfiguration;
import software.amazon.awssdk.utils.Platform;

/**
 * Factory for creating {@link IS3Client} instances based on parsed S3-compatible URIs.
 *
 * <p>
 * This factory determines the appropriate authentication method based on the available credentials:
 * <ol>
 * <li>Default credential provider (for global S3 URIs)</li>
 * <li>Access key based authentication (when access key and secret are in the URI)</li>
 * <li>Account based authentication (when credentials match the endpoint)</li>
 * <li>Anonymous access (fallback for public buckets)</li>
 * </ol>
 *
 * <p>
 * The factory applies path-style URLs with the given endpoint URL.
 *
 * <p>
 * Clients are cached by endpoint and credential identity. A credential identity is built from
 * {@code accessKeyId:sha256(secretAccessKey)}. Anonymous credentials use the fixed identity
 * {@value ANONYMOUS_CREDENTIAL_IDENTITY}. Only SHA-256 digests are stored in cache keys
 * and are never logged.
 */
@ApplicationScoped
@NullMarked
@ProxyableFinal
public class S3ClientFactory implements IS3ClientFactory {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Read once at class initialization, so changing the system property later has no effect on
     * clients built by this factory.
     */
    private static final boolean DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY = MelnevoSystemProperties.DISABLE_SSL_CERTIFICATE_VALIDATION
            .getValue();

    /** The system property that specifies a custom trust store. */
    private static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";

    /** The S3 HTTP transport selected once at class initialization. */
    private static final ES3HttpTransport TRANSPORT = determineTransport(System.getProperty(JAVAX_NET_SSL_TRUST_STORE),
            DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY);

    /**
     * Used both as the CRT part size and as the Netty multipart threshold, so objects up to 8 MiB
     * go in one request and larger ones are split into parts of at least 8 MiB.
     */
    private static final long MINIMUM_PART_SIZE_BYTES = ByteUnit.MEBIBYTES.toBytes(8);

    /** The maximum Netty HTTP concurrency. */
    private static final int NETTY_MAX_CONCURRENCY = 100;

    /** The Netty connection-acquisition timeout. */
    private static final Duration NETTY_CONNECTION_ACQUISITION_TIMEOUT = Duration.ofMinutes(2);

    /** The stable credential identity used for anonymous access. */
    private static final String ANONYMOUS_CREDENTIAL_IDENTITY = "anonymous";

    /** Clients shared by endpoint and credential identity for this factory instance. */
    private final ConcurrentMap<ClientCacheKey, IS3Client> clientCache = new ConcurrentHashMap<>();

    @Override
    public IS3Client createForUri(@Nullable IExternalAccountProvider externalAccountProvider,
            S3UriParser.ParsedUri parsedUri)
            throws StorageException {
        // Global S3 URIs share one client per factory under a fixed key, because the default
        // provider chain resolves credentials itself and the URI carries none to distinguish
        // clients.
        if (parsedUri.isGlobalS3Uri()) {
            return clientCache.computeIfAbsent(
                    new ClientCacheKey("global-default", "default"),
                    key -> createWithDefaultCredentialProvider());
        }
        // Non-global URIs are cached by endpoint plus credential identity, so two URIs with the
        // same endpoint but different keys get separate clients.
        return getOrCreateFromParsedUri(parsedUri, externalAccountProvider);
    }

    @Override
    public IS3Client createWithCredentialsProcess(String baseUri, CredentialsProcess credentialsProcess) {
        // The raw command string becomes part of the cache key, so two processes with the same
        // command share one client even if their other settings differ.
        String command = credentialsProcess.createCommand();
        return clientCache.computeIfAbsent(
                new ClientCacheKey(baseUri, "process:" + command),
                key -> buildWithCredentialsProcess(baseUri, credentialsProcess));
    }

    /**
     * Builds a new S3 client with {@link ProcessCredentialsProvider} using a pre-constructed {@link CredentialsProcess}.
     *
     * @param baseUri           The base URI of the S3 service endpoint.
     * @param credentialsProcess The credentials process object containing the process command.
     * @return A new S3 client instance.
     */
    private IS3Client buildWithCredentialsProcess(String baseUri, CredentialsProcess credentialsProcess) {
        // The command runs through a shell so that quoting, pipes and arguments inside the single
        // command string are interpreted as written.
        List<String> command = new ArrayList<>();
        if (Platform.isWindows()) {
            command.add("cmd.exe");
            command.add("/C");
        } else {
            command.add("sh");
            command.add("-c");
        }
        command.add(credentialsProcess.createCommand());

        // The provider is handed to the S3Client as well, presumably so it can be closed together
        // with the async client.
        ProcessCredentialsProvider credentialsProvider =
                ProcessCredentialsProvider.builder().command(command).build();

        return new S3Client(
                buildAsyncClient(TRANSPORT, credentialsProvider, baseUri, EChecksumMode.SDK_DEFAULT),
                credentialsProvider);
    }

    private static IS3Client createWithDefaultCredentialProvider() {
        DefaultCredentialsProvider credentialsProvider = DefaultCredentialsProvider.builder().build();
        return new S3Client(
                buildAsyncClient(TRANSPORT, credentialsProvider, null, EChecksumMode.SDK_DEFAULT),
                credentialsProvider);
    }

    private IS3Client getOrCreateFromParsedUri(S3UriParser.ParsedUri parsedUri,
            @Nullable IExternalAccountProvider externalAccountProvider)
            throws StorageException {
        // Credentials are resolved before the cache lookup because the cache key depends on them;
        // an account lookup may throw StorageException here even when a client is already cached.
        AwsCredentials credentials = createCredentials(parsedUri, externalAccountProvider);
        // Only a SHA-256 hex digest of the secret goes into the key; rotating the secret yields a
        // new key and a new client, while the old client stays cached until close.
        ClientCacheKey cacheKey = new ClientCacheKey(parsedUri.endpoint(), createCredentialIdentity(credentials));
        return clientCache.computeIfAbsent(cacheKey, key -> buildFromCredentials(parsedUri, credentials));
    }

    /**
     * Anonymous credentials have null key and secret, so all anonymous access to one endpoint maps
     * to the single identity "anonymous".
     */
    private static String createCredentialIdentity(AwsCredentials credentials) {
        String secretAccessKey = credentials.secretAccessKey();
        if (credentials.accessKeyId() == null || secretAccessKey == null) {
            return ANONYMOUS_CREDENTIAL_IDENTITY;
        }
        return credentials.accessKeyId() + ":" + hashSecret(secretAccessKey);
    }

    private static String hashSecret(String secret) {
        try {
            // Example: the secret "abc" hashes to a 64-character lowercase hex string; equal
            // secrets always give equal identities.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError("SHA-256 must be available in every JVM", e);
        }
    }

    /**
     * Builds a fresh client on each call without touching the cache, so callers own and must close
     * the result.
     */
    @VisibleForTesting
    static IS3Client createFromParsedUri(S3UriParser.ParsedUri parsedUri,
            @Nullable IExternalAccountProvider externalAccountProvider)
            throws StorageException {
        AwsCredentials credentials = createCredentials(parsedUri, externalAccountProvider);
        return buildFromCredentials(parsedUri, credentials);
    }

    private static IS3Client buildFromCredentials(S3UriParser.ParsedUri parsedUri, AwsCredentials credentials) {
        StaticCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(credentials);

        // For GCS there can be credentials, which are presented to a server as anonymous S3 requests
        // which are rewritten to include Bearer Authorization header
        boolean useGcsAuth = credentials.providerName()
                .filter("AnonymousCredentialsProvider"::equals)
                .isPresent() && parsedUri.isGoogleCloudStorageUri();
        if (useGcsAuth) {
            // The GCS path bypasses the transport selection and always uses the default async
            // client, so custom trust-store and CRT settings do not apply here.
            S3AsyncClient asyncClient = S3AsyncClient.builder()
                    .credentialsProvider(credentialsProvider)
                    .overrideConfiguration(cfg -> cfg.addExecutionInterceptor(
                            GoogleCloudAuthenticationHandler.getApplicationDefault()))
                    .forcePathStyle(true)
                    .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                    .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED)
                    .endpointOverride(URI.create(parsedUri.endpoint()))
                    .region(S3RegionUtils.extractRegionFromBaseUri(parsedUri.endpoint()))
                    .build();
            return new S3Client(asyncClient, credentialsProvider);
        }

        // Other endpoints only calculate and validate checksums when required.
        return new S3Client(
                buildAsyncClient(TRANSPORT, credentialsProvider, parsedUri.endpoint(),
                        EChecksumMode.WHEN_REQUIRED),
                credentialsProvider);
    }

    /**
     * Selects the S3 HTTP transport for a given trust-store configuration. The Netty transport is chosen
     * only if a custom trust store is configured while certificate validation is not disabled;
     * otherwise the CRT transport is used. Package-private so it can be unit-tested.
     */
    @VisibleForTesting
    static ES3HttpTransport determineTransport(@Nullable String trustStorePath,
            boolean disableSslCertificateValidation) {
        // An empty trust-store property counts as unset. Disabling validation wins over a custom
        // trust store, because the CRT builder is the one that can trust all certificates.
        if (!StringUtils.isEmpty(trustStorePath) && !disableSslCertificateValidation) {
            return ES3HttpTransport.NETTY;
        }
        return ES3HttpTransport.CRT;
    }

    /**
     * Builds an {@link S3AsyncClient} for the given transport, applying the common settings plus optional
     * path-style endpoint configuration. Package-private so it can be unit-tested.
     */
    @VisibleForTesting
    static S3AsyncClient buildAsyncClient(ES3HttpTransport transport, AwsCredentialsProvider credentialsProvider,
            @Nullable String endpoint, EChecksumMode checksumMode) {
        if (transport == ES3HttpTransport.NETTY) {
            return buildNettyClient(credentialsProvider, endpoint, checksumMode);
        }
        return buildCrtClient(credentialsProvider, endpoint, checksumMode);
    }

    private static S3AsyncClient buildCrtClient(AwsCredentialsProvider credentialsProvider,
            @Nullable String endpoint, EChecksumMode checksumMode) {
        S3CrtAsyncClientBuilder builder = getS3ClientBuilder().credentialsProvider(credentialsProvider);
        // A null endpoint means the SDK resolves region and endpoint itself; with an endpoint,
        // path-style addressing is forced and the region is derived from it.
        if (endpoint != null) {
            builder.forcePathStyle(true)
                    .region(S3RegionUtils.extractRegionFromBaseUri(endpoint))
                    .endpointOverride(URI.create(endpoint));
        }
        if (checksumMode == EChecksumMode.WHEN_REQUIRED) {
            builder.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                    .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
        }
        return builder.build();
    }

    private static S3AsyncClient buildNettyClient(AwsCredentialsProvider credentialsProvider,
            @Nullable String endpoint, EChecksumMode checksumMode) {
        // Logged on every Netty client build, not once, since each cache miss calls this method.
        LOGGER.info("Using the Netty-based S3 client because a custom trust store is configured via {}.",
                JAVAX_NET_SSL_TRUST_STORE);
        S3AsyncClientBuilder builder = getNettyS3ClientBuilder().credentialsProvider(credentialsProvider);
        if (endpoint != null) {
            builder.forcePathStyle(true)
                    .region(S3RegionUtils.extractRegionFromBaseUri(endpoint))
                    .endpointOverride(URI.create(endpoint));
        }
        if (checksumMode == EChecksumMode.WHEN_REQUIRED) {
            builder.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                    .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
        }
        return builder.build();
    }

    /**
     * Creates AWS credentials from the parsed URI or external account provider.
     * <p>
     * Priority order:
     * <ol>
     * <li>Access key in URI (from URI credentials)</li>
     * <li>Account based credentials (from external account provider)</li>
     * <li>Anonymous credentials (fallback)</li>
     * </ol>
     * The default credential provider is used separately by {@link #createForUri}.
     *
     * @return AwsCredentials, never null
     */
    @VisibleForTesting
    static AwsCredentials createCredentials(S3UriParser.ParsedUri parsedUri,
            @Nullable IExternalAccountProvider externalAccountProvider)
            throws StorageException {

        // The first present source wins: URI keys, then a matching external account, then
        // anonymous. A StorageException from the account lookup propagates instead of falling
        // back.
        return OptionalWithException.ofOptional(createAccessKeyBasedAwsCredentials(parsedUri))
                .or(() -> createAccountBasedCredentials(parsedUri, externalAccountProvider))
                .orElseGet(S3ClientFactory::createAnonymousCredentials);
    }

    private static Optional<AwsCredentials> createAccountBasedCredentials(S3UriParser.ParsedUri parsedUri,
            @Nullable IExternalAccountProvider externalAccountProvider) throws StorageException {
        if (externalAccountProvider == null) {
            return Optional.empty();
        }
        // The account is looked up by endpoint and then only accepted if its own URI parses to the
        // same endpoint, so an account stored under a differing URI is ignored.
        return externalAccountProvider.getExternalAccount(parsedUri.endpoint())
                .filter(account -> hasMatchingCredentials(parsedUri, account))
                .map(account -> AwsBasicCredentials.create(account.username, account.password));
    }

    /**
     * Creates an {@link ExternalAccount} from the content of secret files.
     *
     * <p>This method reads the S3 access key id and secret access key from the files configured via
     * the respective system properties.
     *
     * @param endpoint the storage endpoint URL (e.g., "https://storage.example")
     * @return an {@link ExternalAccount} with the S3 credentials, or {@link Optional#empty()} if the secret files
     *     are not configured or cannot be read
     */
    public static Optional<ExternalAccount> createLocalSecretFilesCredentials(String endpoint) {
        Optional<Path> optAccessKeyIdFile = MelnevoSystemProperties.AWS_ACCESS_KEY_ID_FILE.getValue();
        Optional<Path> optSecretKeyFile = MelnevoSystemProperties.AWS_SECRET_ACCESS_KEY_FILE.getValue();

        // Both files must be configured; a single configured file is treated like none and only
        // logged at debug level.
        if (optAccessKeyIdFile.isEmpty() || optSecretKeyFile.isEmpty()) {
            LOGGER.debug("Files containing AWS credentials are not provided. Skipping credential provider creation from local secret files.");
            return Optional.empty();
        }

        // Missing or non-regular files are logged as errors but still yield empty, so callers
        // cannot tell this from an unconfigured setup.
        if (!Files.isRegularFile(optAccessKeyIdFile.get()) || !Files.isRegularFile(optSecretKeyFile.get())) {
            LOGGER.error("Path containing AWS access key id or secret is not a file or does not exist!");
            return Optional.empty();
        }

        try {
            String accessKeyId = readCredentialFile(optAccessKeyIdFile.get());
            String secretKey = readCredentialFile(optSecretKeyFile.get());

            // The endpoint is used as both account name and URI, which lets hasMatchingCredentials
            // match it against the same endpoint later.
            return Optional.of(new ExternalAccount(endpoint, endpoint, accessKeyId, secretKey));
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return Optional.empty();
    }

    private static String readCredentialFile(Path credentialFile) throws IOException {
        // Stripping removes trailing newlines that editors commonly add, which would otherwise
        // become part of the key or secret.
        return FileSystemUtils.readFileUTF8(credentialFile).strip();
    }

    private static Optional<AwsCredentials> createAccessKeyBasedAwsCredentials(S3UriParser.ParsedUri parsedUriInfo) {
        if (parsedUriInfo.accessKey() != null && parsedUriInfo.secretKey() != null) {
            return Optional.of(AwsBasicCredentials.create(parsedUriInfo.accessKey(), parsedUriInfo.secretKey()));
        }

        return Optional.empty();
    }

    private static AwsCredentials createAnonymousCredentials() {
        return AnonymousCredentialsProvider.create().resolveCredentials();
    }

    private static boolean hasMatchingCredentials(S3UriParser.ParsedUri parsedUri,
            @Nullable ExternalAccount externalAccount) {
        if (externalAccount == null) {
            return false;
        }

        try {
            // Any URI that does not parse is treated as non-matching rather than as an error.
            S3UriParser.ParsedUri parsedExternalAccountUri = S3UriParser.parseUri(new URI(externalAccount.uri));
            return parsedUri.endpoint().equals(parsedExternalAccountUri.endpoint());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * This interceptor enables S3 client to make requests to Google Cloud in case the credentials used are Google
     * Cloud. Essentially, to enable Google Cloud the following should be present
     * 1. The endpoint should be Google Cloud
     * 2. Credentials should be of type {@link AnonymousCredentialsProvider} (which means S3Client is configured
     * with credentials but the nature of those credentials cannot be determined automatically)
     * <p>
     * - Intercept requests and inject Google Cloud-style auth token
     */
    @VisibleForTesting
    record GoogleCloudAuthenticationHandler(GoogleCredentials credentials) implements ExecutionInterceptor {

        /**
         * The null check runs before any request, so a missing credential fails at construction
         * instead of on the first request.
         */
        @VisibleForTesting
        GoogleCloudAuthenticationHandler {
            Objects.requireNonNull(credentials, "credentials");
        }

        public static GoogleCloudAuthenticationHandler getApplicationDefault() {
            try {
                return new GoogleCloudAuthenticationHandler(GoogleCredentials.getApplicationDefault());
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to create Google Cloud credentials", e);
            }
        }

        @Override
        public SdkHttpRequest modifyHttpRequest(
                Context.ModifyHttpRequest context, ExecutionAttributes executionAttributes) {
            try {
                // The Bearer header is added after request signing, replacing any Authorization
                // header set earlier in the request pipeline.
                return context.httpRequest().toBuilder()
                        .putHeader("Authorization", "Bearer " + getToken())
                        .build();
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to obtain Google Cloud token", e);
            }
        }

        private String getToken() throws IOException {
            // Refreshing on each request keeps long-lived clients working after the token expires;
            // concurrent requests may trigger refreshes in parallel.
            credentials.refreshIfExpired();
            AccessToken accessToken = credentials.getAccessToken();
            if (accessToken == null) {
                throw new IOException("The Google Cloud credentials did not yield an access token.");
            }
            return accessToken.getTokenValue();
        }
    }

    /**
     * Gets the default builder with the service-specific defaults applied to the SDK defaults.
     */
    private static S3CrtAsyncClientBuilder getS3ClientBuilder() {
        S3CrtAsyncClientBuilder builder = S3AsyncClient.crtBuilder()
                .minimumPartSizeInBytes(MINIMUM_PART_SIZE_BYTES);

        if (DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY) {
            builder.httpConfiguration(S3CrtHttpConfiguration.builder()
                    .trustAllCertificatesEnabled(true)
                    .build()
            );
        }

        return builder;
    }

    /**
     * Gets the Netty-based S3 client builder, used when a custom trust store is configured. It sets the HTTP
     * concurrency and connection-acquisition limits.
     */
    private static S3AsyncClientBuilder getNettyS3ClientBuilder() {
        // The threshold equals the part size, so multipart upload starts as soon as a single part
        // would be exceeded.
        return S3AsyncClient.builder()
                .multipartEnabled(true)
                .multipartConfiguration(configuration -> configuration
                        .minimumPartSizeInBytes(MINIMUM_PART_SIZE_BYTES)
                        .thresholdInBytes(MINIMUM_PART_SIZE_BYTES))
                .httpClientBuilder(NettyNioAsyncHttpClient.builder()
                        .maxConcurrency(NETTY_MAX_CONCURRENCY)
                        .connectionAcquisitionTimeout(NETTY_CONNECTION_ACQUISITION_TIMEOUT));
    }

    /**
     * Closes all cached clients owned by this factory instance and releases the cache.
     */
    @PreDestroy
    void close() {
        // Each client is closed separately so one failing close does not leave the rest open.
        // Clients that are not S3Client are skipped, but the cache is cleared regardless.
        for (IS3Client client : clientCache.values()) {
            if (client instanceof S3Client s3Client) {
                try {
                    s3Client.close();
                } catch (Exception e) {
                    LOGGER.warn("Failed to close cached S3 client", e);
                }
            }
        }
        clientCache.clear();
    }

    /**
     * Combined endpoint and credential cache key. The secret access key is never stored or logged
     * in raw form; it is represented only by {@code accessKeyId:sha256(secretAccessKey)}.
     */
    private record ClientCacheKey(String endpoint, String credentialIdentity) {
    }

    /** The S3 HTTP transport used by clients built by this factory. */
    @VisibleForTesting
    enum ES3HttpTransport {
        /** The default AWS CRT-based transport. */
        CRT,
        /** The Netty-based transport, required to trust a custom trust store. */
        NETTY
    }

    /** Whether request/response checksums are calculated/validated with the SDK defaults or only when required. */
    @VisibleForTesting
    enum EChecksumMode {
        /** Keep the SDK defaults. */
        SDK_DEFAULT,
        /** Only calculate/validate checksums when strictly required. */
        WHEN_REQUIRED
    }
}
