package com.melnevo.index.findings.kubescore;

import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntityDependency;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Cache for resolved helm chart dependencies. It stores the {@code charts/} directory (and the {@code Chart.lock}, if
 * present) produced by a helm dependency update, so that later renders of a chart with the same dependencies can
 * restore it instead of downloading the dependencies again. After a cache entry is restored into a chart directory,
 * {@code helm template} can be run against it directly.
 *
 * <p>
 * Dependency-caching is only used for charts whose dependencies all come from a <em>remote</em> repository
 * ({@code http://}, {@code https://} or {@code oci://}) and are pinned to an <em>exact</em> version. The key is derived
 * from the {@code repository|name|version} triples of these dependencies.
 *
 * <p>
 * Local {@code file://} dependencies are <strong>not</strong> cached, as the content of a local dependency can change
 * while its version string does not. A chart with a {@code file://} dependency always resolves its dependencies fresh,
 * exactly as without the cache.
 *
 * <p>
 * The cache lives in a temporary directory ({@code helm-cache}) that is deleted on shutdown:
 *
 * <pre>
 * &lt;helm-cache-dir&gt;/
 *   dependency-cache/&lt;dep-key&gt;/charts/...
 * </pre>
 */
public final class HelmCache {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Subdirectory of the helm cache base directory holding the per-dependency-key entries. */
	private static final String DEPENDENCY_CACHE_SUBDIR = "dependency-cache";

	/**
	 * Primary cached artifact: the resolved {@code charts/} directory, keyed by the dependency key, so
	 * {@code helm template} can run without a repeated dependency update.
	 */
	private static final String CHARTS_DIR_NAME = "charts";

	private static final String LOCK_FILE_NAME = "Chart.lock";

	/**
	 * A version pinned to an exact {@code MAJOR.MINOR.PATCH[-pre][+build]} (optional leading {@code v}). Used as the gate
	 * for a dependency to be cacheable.
	 */
	private static final Pattern EXACT_SEMVER = Pattern
			.compile("v?\\d+\\.\\d+\\.\\d+(-[A-Za-z0-9.-]+)?(\\+[A-Za-z0-9.-]+)?");

	/** Created on demand as a temporary directory that is deleted on shutdown. */
	private static @Nullable Path helmCacheBaseDir;

	private final Path dependencyCacheDir;
	private final ILockProvider lockProvider;

	private final AtomicLong hits = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();
	private final AtomicLong stores = new AtomicLong();
	private final AtomicLong storeFailures = new AtomicLong();
	private final AtomicLong uncacheableCharts = new AtomicLong();

	private HelmCache(Path dependencyCacheDir, ILockProvider lockProvider) {
		this.dependencyCacheDir = dependencyCacheDir;
		this.lockProvider = lockProvider;
	}

	/**
	 * Creates a {@link HelmCache} in the shared helm cache base directory, which is created on first use. The
	 * dependency cache directory is (re-)created if it does not exist.
	 *
	 * @throws IOException if it is not possible to create the cache folder
	 */
	public static HelmCache getOrCreate(ILockProvider lockProvider) throws IOException {
		// Every instance from this overload shares one process-wide base directory, so the entries
		// and counters of separate instances apply to the same files.
		return getOrCreate(getOrCreateHelmCacheBaseDir(), lockProvider);
	}

	/** Creates a {@link HelmCache} rooted at {@code baseDir} (no cross-call directory memoisation). */
	@VisibleForTesting
	static HelmCache getOrCreate(Path baseDir, ILockProvider lockProvider) throws IOException {
		Path dependencyCacheDir = baseDir.resolve(DEPENDENCY_CACHE_SUBDIR);
		Files.createDirectories(dependencyCacheDir);
		return new HelmCache(dependencyCacheDir, lockProvider);
	}

	/**
	 * Synchronized so concurrent first calls create only one temporary base directory.
	 */
	private static synchronized Path getOrCreateHelmCacheBaseDir() throws IOException {
		if (helmCacheBaseDir == null) {
			helmCacheBaseDir = FileSystemUtils.getTemporaryDirectoryDeletedOnShutdown("helm-cache").getPath();
		}
		return helmCacheBaseDir;
	}

	/**
	 * Whether this chart's dependencies can be cached.
	 *
	 * <p>
	 * A chart listing any dependency not pinned to an exact {@code MAJOR.MINOR.PATCH} version from a remote repository
	 * must always be resolved (it follows the current upstream version, or a local tree that may change without a
	 * version bump).
	 *
	 * <p>
	 * Cacheable charts return a stable XXH64-based key derived from their dependencies. Charts without dependencies are
	 * not cached.
	 *
	 * @return the dependency key, or {@link Optional#empty()} if the dependencies are not cacheable.
	 */
	public static Optional<String> computeDependencyKey(@Nullable List<KubernetesEntityDependency> dependencies) {
		// A null or empty dependency list yields no key, so a chart without dependencies never
		// touches the cache.
		if (CollectionUtils.isNullOrEmpty(dependencies)) {
			return Optional.empty();
		}
		for (KubernetesEntityDependency dependency : dependencies) {
			// A single floating or local dependency makes the whole chart uncacheable, because the
			// key could otherwise stay equal while the resolved content changes.
			if (isRemoteRepository(dependency.getRepository()) && isExactVersion(dependency.getVersion())) {
				continue;
			}
			return Optional.empty();
		}
		// Sorted so the key does not depend on declaration order.
		String canonical = dependencies.stream()
				.map(HelmCache::toCanonicalString)
				.sorted()
				.collect(Collectors.joining("\n"));
		return Optional.of(hash(canonical));
	}

	private static String toCanonicalString(KubernetesEntityDependency dependency) {
		return Objects.toString(dependency.getRepository(), "").trim() + "|"
				+ Objects.toString(dependency.getName(), "").trim() + "|"
				+ Objects.toString(dependency.getVersion(), "").trim();
	}

	/** Remote (network) repositories are cacheable; local {@code file://} (or empty) ones are not. */
	private static boolean isRemoteRepository(@Nullable String repository) {
		if (repository == null) {
			return false;
		}
		String lower = repository.trim().toLowerCase(Locale.ROOT);
		return lower.startsWith("https://") || lower.startsWith("http://") || lower.startsWith("oci://");
	}

	private static boolean isExactVersion(@Nullable String version) {
		// The match covers the whole trimmed string, so ranges such as "^1.2.0", "~1.2" or "1.2.x"
		// are rejected while "v1.2.3-rc.1+b5" is accepted.
		return version != null && EXACT_SEMVER.matcher(version.trim()).matches();
	}

	/**
	 * Copies a cache hit into {@code chartDirectory}: restores the {@code charts/} directory and the {@code Chart.lock}.
	 *
	 * @return {@code true} on a cache hit, or {@code false} on a cache miss.
	 */
	public boolean restoreInto(String dependencyKey, Path chartDirectory) throws IOException {
		// The lock is per key, so restores and stores of different keys do not block each other,
		// while a restore never sees a half-replaced entry of its own key.
		Lock lock = lockProvider.obtainLock(getLockName(dependencyKey));
		lock.lock();
		try {
			Path entry = entryDirectory(dependencyKey);
			Path cachedCharts = entry.resolve(CHARTS_DIR_NAME);
			// An entry counts as present only when its charts directory exists; a lone Chart.lock
			// is still a miss.
			if (!Files.isDirectory(cachedCharts)) {
				misses.incrementAndGet();
				LOGGER.debug("Helm dependency cache miss for key {}", dependencyKey);
				return false;
			}
			// Files from the cache overwrite same-named files already in the chart's charts
			// directory, and other files there stay.
			copyTree(cachedCharts, chartDirectory.resolve(CHARTS_DIR_NAME));
			Path cachedLockFile = entry.resolve(LOCK_FILE_NAME);
			if (Files.isRegularFile(cachedLockFile)) {
				Files.copy(cachedLockFile, chartDirectory.resolve(LOCK_FILE_NAME),
						StandardCopyOption.REPLACE_EXISTING);
			}
			hits.incrementAndGet();
			LOGGER.debug("Helm dependency cache hit for key {}", dependencyKey);
			return true;
		} finally {
			lock.unlock();
		}
	}

	/** Stores the {@code charts/} (and the freshly generated {@code Chart.lock} when present) under {@code dependencyKey}. */
	public void store(String dependencyKey, Path chartDirectory) throws IOException {
		Path sourceCharts = chartDirectory.resolve(CHARTS_DIR_NAME);
		// Nothing is stored when the dependency update produced no charts directory, and such a
		// call counts neither as a store nor as a failure.
		if (!Files.isDirectory(sourceCharts)) {
			return;
		}
		Lock lock = lockProvider.obtainLock(getLockName(dependencyKey));
		lock.lock();
		// A failure while cleaning up the staging directory after the entry was stored is not counted as a store failure.
		boolean succeeded = false;
		// Staging inside the cache directory keeps the final move on the same filesystem, so the
		// entry appears in one rename instead of being copied piece by piece.
		try (TemporaryDirectory stagingDir = FileSystemUtils.getTemporaryDirectoryIn(dependencyCacheDir,
				"helm-dep-cache-")) {
			Path staging = stagingDir.getPath();
			copyTree(sourceCharts, staging.resolve(CHARTS_DIR_NAME));
			Path sourceLockFile = chartDirectory.resolve(LOCK_FILE_NAME);
			if (Files.isRegularFile(sourceLockFile)) {
				Files.copy(sourceLockFile, staging.resolve(LOCK_FILE_NAME));
			}
			Path target = entryDirectory(dependencyKey);
			// The old entry is removed first because replacing a non-empty directory with a move
			// fails.
			FileSystemUtils.deleteRecursively(target);
			Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING);
			stores.incrementAndGet();
			succeeded = true;
			LOGGER.debug("Helm dependency cache stored entry for key {}", dependencyKey);
		} catch (IOException e) {
			// Once the entry is in place, an IOException from closing the staging directory is
			// still rethrown but not counted as a failure.
			if (!succeeded) {
				storeFailures.incrementAndGet();
			}
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/** Records a chart with un-cacheable (floating/local) dependencies. */
	public void recordUncacheable() {
		uncacheableCharts.incrementAndGet();
	}

	/** Logs a one-line summary of the cache activity for this run. */
	public void logSummary() {
		LOGGER.info(
				"Helm dependency cache: {} hits, {} misses, {} stored, {} store failures, {} charts with un-cacheable deps",
				hits.get(), misses.get(), stores.get(), storeFailures.get(), uncacheableCharts.get());
	}

	private Path entryDirectory(String dependencyKey) {
		return dependencyCacheDir.resolve(dependencyKey);
	}

	private static String getLockName(String dependencyKey) {
		return "helm-dep-cache:" + dependencyKey;
	}

	/** Recursively mirrors {@code source} into {@code destination} (created as needed). */
	private static void copyTree(Path source, Path destination) throws IOException {
		Files.createDirectories(destination);
		try (Stream<Path> walk = Files.walk(source)) {
			for (Path entry : (Iterable<Path>) walk::iterator) {
				Path relative = source.relativize(entry);
				Path target = destination.resolve(relative);
				if (Files.isDirectory(entry)) {
					Files.createDirectories(target);
				} else {
					Files.copy(entry, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Lowercase-hex XXH64 digest of {@code input} (fast, non-cryptographic, filesystem-safe). */
	private static String hash(String input) {
		// Long.toHexString drops leading zeros and writes negative values as their
		// two's-complement bits, so keys have 1 to 16 hex digits with no sign.
		return Long.toHexString(XXHashUtils.xxhash64(input));
	}

}
