package com.melnevo.index.backup.s3;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** A utility to parse urls with {@code <endpoint>/<bucket>/<key>} layout. */
public class S3UriParser {

	/** The global S3 URI scheme. */
	public static final String S3_SCHEME = "s3";
	/** The scheme for Google Cloud Storage URIs. */
	public static final String GS_SCHEME = "gs";

	/** A {@link URI} with all its relevant parts parsed out. */
	public static class ParsedUri {

		private final @NonNull String endpoint;
		private final @Nullable String accessKey;
		private final @Nullable String secretKey;
		private final @NonNull String bucket;
		private final @NonNull String key;

		/**
		 * @param endpoint  the S3 server endpoint with the scheme being any of the
		 *                  following: {@link #S3_SCHEME}/{@code http}/{@code https}
		 * @param accessKey in case of {@code http} or {@code https} {@link #endpoint},
		 *                  the S3 access key
		 * @param secretKey in case of {@code http} or {@code https} {@link #endpoint},
		 *                  the S3 secret key
		 * @param bucket    the name of the bucket that the URI points to.
		 * @param key       the S3 key that the URI points to. May be empty
		 */
		public ParsedUri(@NonNull String endpoint, @Nullable String accessKey, @Nullable String secretKey,
				@NonNull String bucket, @NonNull String key) {
			this.endpoint = Objects.requireNonNull(endpoint);
			this.accessKey = accessKey;
			this.secretKey = secretKey;
			this.bucket = Objects.requireNonNull(bucket);
			this.key = Objects.requireNonNull(key);
		}

		/** Convenience constructor for parsing URIs without authentication keys. */
		public ParsedUri(String endpoint, String bucket, String key) {
			this(endpoint, null, null, bucket, key);
		}

		public @NonNull String getEndpoint() {
			return this.endpoint;
		}

		public @Nullable String getAccessKey() {
			return this.accessKey;
		}

		public @Nullable String getSecretKey() {
			return this.secretKey;
		}

		public @NonNull String getBucket() {
			return this.bucket;
		}

		public @NonNull String getKey() {
			return this.key;
		}

		@Override
		public final int hashCode() {
			// Credentials take part in equality and hashing, so the same location with different
			// keys counts as a different URI.
			return Objects.hash(endpoint, accessKey, secretKey, bucket, key);
		}

		@Override
		public final boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null) {
				return false;
			}
			if (other instanceof ParsedUri that) {

				return Objects.equals(this.endpoint, that.endpoint)
						&& Objects.equals(this.accessKey, that.accessKey)
						&& Objects.equals(this.secretKey, that.secretKey)
						&& Objects.equals(this.bucket, that.bucket)
						&& Objects.equals(this.key, that.key);
			}
			return false;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("endpoint", endpoint)
					.add("accessKey", accessKey)
					.add("secretKey", secretKey == null ? null : "****")
					.add("bucket", bucket)
					.add("key", key)
					.omitNullValues()
					.toString();
		}

		/** Whether this URI should be considered to point to AWS-S3. */
		public boolean isGlobalS3Uri() {
			return endpoint.equals(S3_SCHEME + "://");
		}

		public boolean isGoogleCloudStorageUri() {
			return GOOGLE_CLOUD_STORAGE_ENDPOINT.equals(endpoint);
		}

		/** Returns the virtual-hosted style URL of the bucket, ending with a slash. */
		public String toLookupKey() {
			if (isGlobalS3Uri()) {
				return "https://" + bucket + ".s3.amazonaws.com/";
			}
			String virtualHostUrl = StringUtils.ensureStartsWith(URI.create(endpoint).getHost(), "s3.");
			return StringUtils.ensureEndsWith("https://" + bucket + "." + virtualHostUrl, "/");
		}
	}

	/** There should be exactly one root endpoint for GCS */
	public static final String GOOGLE_CLOUD_STORAGE_ENDPOINT = "https://storage.googleapis.com";

	private record AuthKeys(@Nullable String accessKey, @Nullable String secretKey) {
	}

	private record BucketAndKey(String bucket, String key) {
	}

	/**
	 * S3 endpoints allowed are the URL endpoints and the {@value #S3_SCHEME} scheme
	 * for regional and global endpoints, respectively
	 */
	public static ParsedUri parseUri(URI uri) {
		String scheme = mapScheme(uri);
		if (scheme.equalsIgnoreCase(S3_SCHEME)) {
			return parseGlobalS3Uri(uri);
		}
		if (scheme.equalsIgnoreCase(GS_SCHEME)) {
			return parseGsUri(uri);
		}

		// Hosts whose first label is followed by ".s3." or ".s3-" are taken as virtual-host style,
		// the first label being the bucket, e.g. "b.s3.eu-west-1.amazonaws.com" gives bucket "b".
		if (uri.getHost().matches("[^.]+\\.s3[.-].*")) {
			// Virtual-host style URI: https://<bucket>.s3.(<region>.)amazonaws.com/<key>
			return parseVirtualHostStyleS3HttpUri(uri);
		}

		// Checked after the virtual-host test, so a host like "x.storage.googleapis.com" only
		// reaches here when it has no ".s3" second label; the port is part of the endpoint, so any
		// explicit port makes the pattern fail and the URI falls through to path style.
		Matcher gcsBucketStyleUriMatcher = BUCKET_STYLE_GCS_ENDPOINT_PATTERN.matcher(parseEndpoint(uri, true));
		if (gcsBucketStyleUriMatcher.matches()) {
			return parseGcsBucketStyleUri(uri, gcsBucketStyleUriMatcher);
		}

		// Anything else is path style: the host is the endpoint and the first path segment is the
		// bucket.
		return parsePathStyleS3HttpUri(uri);
	}

	private static String mapScheme(URI uri) {
		// Relative URIs have no scheme; rejecting them here keeps the switch below from receiving
		// null.
		Preconditions.checkArgument(uri.getScheme() != null, "URI scheme should not be null.");
		String s;
		// Both "s3+http(s)" and plain "http(s)" map to the same scheme, so endpoints built from
		// either compare equal.
		switch (uri.getScheme()) {
		case "s3+http", "http" -> s = "http";
		case "s3+https", "https" -> s = "https";
		case S3_SCHEME -> s = S3_SCHEME;
		case GS_SCHEME -> s = GS_SCHEME;
		default -> throw new IllegalArgumentException("Unsupported URI scheme: " + uri.getScheme());
		}
		return s;
	}

	/** Pattern for detecting bucket URLs from Google Cloud Storage. */
	private static final Pattern BUCKET_STYLE_GCS_ENDPOINT_PATTERN = Pattern
			.compile("https://" + "([^.]+)" + "\\.storage\\.googleapis\\.com");

	/** S3 endpoints allowed are s3:// */
	private static ParsedUri parseGlobalS3Uri(URI uri) {
		String bucket = uri.getAuthority();

		String key = "";
		String path = uri.getPath();
		if (!StringUtils.isEmpty(path)) {
			key = dropLeadingSlash(path);
		}
		return new ParsedUri(parseEndpoint(uri, true), null, null, bucket, key);
	}

	private static ParsedUri parseGsUri(URI uri) {
		// No access keys are parsed from gs URIs.
		// A bare GCS root, i.e., "gs://", is not supported.
		return new ParsedUri(
				GOOGLE_CLOUD_STORAGE_ENDPOINT,
				null,
				null,
				uri.getAuthority(),
				dropLeadingSlash(uri.getPath()));
	}

	/**
	 * Parse virtual-hosted-style URIs as well as the legacy {@code s3-[region]}
	 * endpoints.
	 */
	private static ParsedUri parseVirtualHostStyleS3HttpUri(URI uri) {
		String endpoint = parseEndpoint(uri, false);
		AuthKeys authKeys = parseAuthKeys(uri);

		String host = uri.getHost();
		String bucket = StringUtils.getFirstPart(host, '.');
		String key = StringUtils.stripPrefix(uri.getPath(), "/");

		return new ParsedUri(endpoint, authKeys.accessKey, authKeys.secretKey, bucket, key);
	}

	private static ParsedUri parseGcsBucketStyleUri(URI uri, Matcher gcsBucketStyleUriMatcher) {
		return new ParsedUri(
				GOOGLE_CLOUD_STORAGE_ENDPOINT,
				null,
				null,
				gcsBucketStyleUriMatcher.group(1),
				dropLeadingSlash(uri.getPath()));
	}

	private static ParsedUri parsePathStyleS3HttpUri(URI uri) {
		String endpoint = parseEndpoint(uri, true);
		AuthKeys authKeys = parseAuthKeys(uri);

		BucketAndKey bucketAndKey = extractBucketAndKeyFromPath(uri);
		return new ParsedUri(endpoint, authKeys.accessKey, authKeys.secretKey, bucketAndKey.bucket, bucketAndKey.key);
	}

	/**
	 * Parses the access key and secret key from an HTTP(S) {@link URI}'s userinfo
	 * part, i.e., {@code <scheme>://<access-key>:<secret-key>@<endpoint>}.
	 */
	private static AuthKeys parseAuthKeys(URI uri) {
		String userInfo = uri.getUserInfo();
		if (userInfo == null) {
			return new AuthKeys(null, null);
		}
		// Splits at the first colon only, so a secret key may itself contain colons.
		Pair<String, String> accessKeyAndSecretKey = StringUtils.splitAtFirst(userInfo, ':');
		return new AuthKeys(accessKeyAndSecretKey.getFirst(), accessKeyAndSecretKey.getSecond());
	}

	/**
	 * Given a URI with a path component of the shape {@code <bucketName>/<key>},
	 * splits at the first '/' and returns the bucketName and everything following
	 * the first '/' as the S3 key.
	 */
	private static BucketAndKey extractBucketAndKeyFromPath(URI uri) {
		String path = uri.getPath();
		if (StringUtils.isEmpty(path)) {
			return new BucketAndKey("", "");
		}
		path = dropLeadingSlash(path);
		// For "/bucket/dir/file" this gives bucket "bucket" and key "dir/file".
		Pair<String, String> bucketAndKey = StringUtils.splitAtFirst(path, '/');
		return new BucketAndKey(bucketAndKey.getFirst(), bucketAndKey.getSecond());
	}

	/** @return the given path without a leading slash, or an empty string for null. */
	private static @NonNull String dropLeadingSlash(String path) {
		return StringUtils.stripPrefix(StringUtils.emptyIfNull(path), "/");
	}

	/**
	 * @param pathStyle indicates whether to assume a {@code <scheme>://<host>/<path>} URI layout (when
	 * {@code true}) or non-path-style URL layout (when {@code false})
	 */
	private static String parseEndpoint(URI uri, boolean pathStyle) {
		String scheme = mapScheme(uri);
		StringBuilder endpoint = new StringBuilder();
		endpoint.append(scheme).append("://");
		if (scheme.equals(S3_SCHEME)) {
			return endpoint.toString();
		}

		String host = uri.getHost();
		if (pathStyle) {
			endpoint.append(host);
		} else {
			// For virtual-host URIs, we use the second part, after the first dot, since
			// that corresponds to the actual endpoint of the server.
			int indexOfDot = host.indexOf('.');
			// Drops the bucket label, e.g. "b.s3.amazonaws.com" becomes "s3.amazonaws.com"; the
			// caller has already ensured the host contains a dot.
			endpoint.append(host.substring(indexOfDot + 1));
		}

		// getPort returns -1 when no port is given, so only explicit ports are appended.
		if (uri.getPort() >= 0) {
			endpoint.append(':').append(uri.getPort());
		}
		return endpoint.toString();
	}
}
