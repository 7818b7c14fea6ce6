package com.melnevo.index.s3;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Parses S3 URIs and HTTP(s) URIs pointing to a cloud region or to a bucket.
 */
public class S3UriParser {

    public static final String S3_SCHEME = "s3";

    public static final String GS_SCHEME = "gs";

    /**
     * The default URI used by the GCS SDK.
     */
    @VisibleForTesting
    static final String GOOGLE_CLOUD_STORAGE_ENDPOINT = "https://storage.googleapis.com";

    /**
     * Detects GCS URIs that use bucket-style endpoints.
     */
    private static final Pattern BUCKET_STYLE_GCS_ENDPOINT_PATTERN = Pattern.compile(
            "https://([^.]+)\\.storage\\.googleapis\\.com"
    );

    /**
     * Parses the given S3 URI.
     *
     * Melnevo supports two formats: <ul>
     *
     * <li><b>Global</b>, only containing the endpoint, bucket and key where Melnevo automatically resolves the
     * endpoint based on the given bucket. Note: currently, only buckets on the AWS endpoint are supported.</li>
     *
     * <li><b>Non-global</b>, containing the scheme, endpoint, bucket and key and optionally credentials if they are not
     * resolved via the default credentials provider chain.</li>
     *
     * </ul>
     */
    public static ParsedUri parseUri(URI uri) {
        // mapScheme runs first so unsupported or missing schemes are rejected before any host
        // check.
        var scheme = mapScheme(uri);

        if (scheme.equalsIgnoreCase(S3_SCHEME)) {
            return parseGlobalS3Uri(uri);
        } else if (scheme.equalsIgnoreCase(GS_SCHEME)) {
            return parseGsUri(uri);
        }

        // The s3 and gs schemes take the bucket from the authority and never reach this check;
        // only http(s) URIs need a host.
        String host = requireHost(uri, uri.getHost());

        // Any host whose first label is followed by "s3." or "s3-" is read as virtual-hosted
        // style, e.g. "bucket.s3.region.example.com" gives bucket "bucket".
        if (host.matches("[^.]+\\.s3[.-].*")) {
            // For example, "http://bucket.s3.region.example.com" or "http://bucket.s3-region.example.com". Follows the
            // virtual hosted-style S3 URL format.
            return parseVirtualHostStyleS3HttpUri(uri);
        }

        Matcher gcsBucketStyleUriMatcher = BUCKET_STYLE_GCS_ENDPOINT_PATTERN.matcher(parseEndpoint(uri, true));
        if (gcsBucketStyleUriMatcher.matches()) {
            return parseGcsBucketStyleUri(uri, gcsBucketStyleUriMatcher);
        }

        // For example, "http://host:port/bucket/prefix/key", i.e. a path-style endpoint.
        return parsePathStyleS3HttpUri(uri);
    }

    private static String mapScheme(URI uri) {
        Preconditions.checkArgument(uri.getScheme() != null, "URI scheme should not be null.");

        // The "s3+" prefixed schemes are treated as plain http(s); the match is case-sensitive, so
        // "S3" is rejected here.
        return switch (uri.getScheme()) {
            case "s3+http", "http" -> "http";
            case "s3+https", "https" -> "https";
            case S3_SCHEME -> S3_SCHEME;
            case GS_SCHEME -> GS_SCHEME;
            default -> throw new IllegalArgumentException("Unsupported URI scheme: " + uri.getScheme());
        };
    }

    private static String requireHost(URI uri, @Nullable String hostComponent) {
        if (StringUtils.isEmpty(hostComponent)) {
            throw new IllegalArgumentException(
                    "The URI '" + uri + "' does not contain a host. Please make sure the scheme " +
                            "is followed by two slashes, for example 's3+https://host/bucket/key'."
            );
        }

        return hostComponent;
    }

    private static ParsedUri parseGlobalS3Uri(URI uri) {
        // for S3 global URIs the bucket is parsed from the authority
        String bucket = requireHost(uri, uri.getAuthority());

        String key = "";
        String path = uri.getPath();

        if (!StringUtils.isEmpty(path)) {
            // URI always starts with a leading '/'.
            key = dropLeadingSlash(path);
        }

        return new ParsedUri(parseEndpoint(uri, true), null, null, bucket, key);
    }

    private static ParsedUri parseGsUri(URI uri) {
        // gs URIs always point to the default GCS endpoint and carry no credentials.
        return new ParsedUri(
                GOOGLE_CLOUD_STORAGE_ENDPOINT,
                null,
                null,
                requireHost(uri, uri.getAuthority()),
                dropLeadingSlash(uri.getPath())
        );
    }

    private static ParsedUri parseVirtualHostStyleS3HttpUri(URI uri) {
        String endpoint = parseEndpoint(uri, false);
        AuthKeys authKeys = parseAuthKeys(uri);

        // For example, "http://bucket.s3.region.example.com". The bucket name is the first part of the hostname.
        String host = uri.getHost();
        String bucket = StringUtils.getFirstPart(host, '.');
        // stripPrefix removes at most one leading slash, so "//a" keeps the key "/a".
        String key = StringUtils.stripPrefix(uri.getPath(), "/");

        return new ParsedUri(endpoint, authKeys.accessKey(), authKeys.secretKey(), bucket, key);
    }

    private static ParsedUri parseGcsBucketStyleUri(URI uri, Matcher gcsBucketStyleUriMatcher) {
        return new ParsedUri(
                GOOGLE_CLOUD_STORAGE_ENDPOINT,
                null,
                null,
                gcsBucketStyleUriMatcher.group(1),
                dropLeadingSlash(uri.getPath())
        );
    }

    private static ParsedUri parsePathStyleS3HttpUri(URI uri) {
        String endpoint = parseEndpoint(uri, true);
        AuthKeys authKeys = parseAuthKeys(uri);
        BucketAndKey bucketAndKey = extractBucketAndKeyFromPath(uri);

        return new ParsedUri(endpoint, authKeys.accessKey(), authKeys.secretKey(), bucketAndKey.bucket(),
                bucketAndKey.key());
    }

    private static AuthKeys parseAuthKeys(URI uri) {
        var userInfo = uri.getUserInfo();

        if (userInfo == null) {
            return new AuthKeys(null, null);
        }

        // User info "access:secret" is split at the first colon only, so the secret may itself
        // contain colons.
        Pair<String, String> accessKeyAndSecretKey = StringUtils.splitAtFirst(userInfo, ':');
        return new AuthKeys(accessKeyAndSecretKey.getFirst(), accessKeyAndSecretKey.getSecond());
    }

    private static BucketAndKey extractBucketAndKeyFromPath(URI uri) {
        var path = uri.getPath();

        if (StringUtils.isEmpty(path)) {
            // A URI with no path yields an empty bucket and key rather than failing.
            return new BucketAndKey("", "");
        }

        path = dropLeadingSlash(path);

        // bucket name is the first component of the path but can be missing
        var bucketAndKey = StringUtils.splitAtFirst(path, '/');
        return new BucketAndKey(bucketAndKey.getFirst(), bucketAndKey.getSecond());
    }

    private static String dropLeadingSlash(String path) {
        return StringUtils.stripPrefix(StringUtils.emptyIfNull(path), "/");
    }

    private static String parseEndpoint(URI uri, boolean pathStyle) {
        String scheme = mapScheme(uri);

        StringBuilder endpoint = new StringBuilder();

        endpoint.append(scheme).append("://");

        // Global S3 URIs have no host, so the endpoint is the bare scheme marker.
        if (scheme.equals(S3_SCHEME)) {
            return endpoint.toString();
        }

        String host = uri.getHost();

        if (pathStyle) {
            // for path-style URLs the host component already contains the endpoint URL without the bucket name
            endpoint.append(host);
        } else {
            // For virtual-host-style URLs, you need to split off the bucket name from the host name.
            // The host has the form "bucketname.endpointhost".
            int indexOfDot = host.indexOf('.');
            endpoint.append(host.substring(indexOfDot + 1));
        }

        // getPort returns -1 when no port is given, so only explicit ports are appended.
        if (uri.getPort() >= 0) {
            endpoint.append(':').append(uri.getPort());
        }

        return endpoint.toString();
    }

    /**
     * @param accessKey The S3 access key for authentication. Is allowed to be empty, in that case the default AWS
     *                  credentials provider chain is used.
     * @param secretKey The S3 secret key for authentication. Is allowed to be empty, in that case the default AWS
     *                  credentials provider chain is used.
     */
    public record ParsedUri(String endpoint, @Nullable String accessKey, @Nullable String secretKey, String bucket,
                            String key) {
        public ParsedUri {
            Objects.requireNonNull(endpoint);
            Objects.requireNonNull(bucket);
            Objects.requireNonNull(key);
        }

        public ParsedUri(String endpoint, String bucket, String key) {
            this(endpoint, null, null, bucket, key);
        }

        /** Masks the secret key, so a logged URI does not reveal it. */
        @Override
        public String toString() {
            return "ParsedUri[endpoint=" + endpoint + ", accessKey=" + accessKey + ", secretKey="
                    + (secretKey == null ? null : "****") + ", bucket=" + bucket + ", key=" + key + "]";
        }

        public boolean isGlobalS3Uri() {
            // This compares with the endpoint that parseEndpoint builds for the s3 scheme.
            return endpoint.equals("s3://");
        }

        public boolean isGoogleCloudStorageUri() {
            return GOOGLE_CLOUD_STORAGE_ENDPOINT.equals(endpoint);
        }

        /**
         * Turns the parsed S3 URI into a S3 URL representation that can be used by Melnevo for caching, i.e., to link
         * S3 URIs with virtual S3 URLs. A S3 URL looks like this:
         * <ul>
         *     <li>
         *         For the Amazon S3 region buckets: <a href="https://mybucket.s3.eu-west-2.amazonaws.com/">
         *             https://mybucket.s3.eu-west-2.amazonaws.com/
         *         </a>
         *     </li>
         *     <li>
         *         For the global Amazon S3 region: <a href="https://mybucket.s3.amazonaws.com/">
         *             https://mybucket.s3.amazonaws.com/
         *         </a>
         *     </li>
         *     <li>
         *         For S3-compatible endpoints: <a href="https://mybucket.example.com/">
         *             https://mybucket.example.com/
         *         </a>
         *     </li>
         * </ul>
         * Note the trailing slash.

         */
        public String toLookupKey() {
            if (isGlobalS3Uri()) {
                return "https://" + bucket + ".s3.amazonaws.com/";
            }

            String virtualHostUrl = StringUtils.ensureStartsWith(URI.create(endpoint).getHost(), "s3.");

            return StringUtils.ensureEndsWith("https://" + bucket + "." + virtualHostUrl, "/");
        }
    }

    private record AuthKeys(@Nullable String accessKey, @Nullable String secretKey) {
    }

    private record BucketAndKey(String bucket, String key) {
    }
}
