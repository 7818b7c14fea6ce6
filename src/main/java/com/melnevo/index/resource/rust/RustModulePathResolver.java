package com.melnevo.index.resource.rust;

import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;

import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.Nullable;

/**
 * Resolves module file paths in Rust projects following Cargo's module conventions.
 * <p>
 * Given a parent file and a module name from a {@code mod} declaration, this resolver determines where
 * the corresponding module file lives, handling sibling file, nested directory, custom path attribute,
 * and crate root entry point resolution.
 * Loaded tokens and non-existing paths are cached in collections shared with the caller.
 */
public class RustModulePathResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Module root filenames whose parent directory is the module directory.
	 * {@code foo/mod.rs} declares the {@code foo} module itself, so the module's file location must
	 * be resolved as if it lived at {@code foo.rs} in the parent directory.
	 */
	public static final Set<String> MODULE_ROOT_FILES = Set.of("mod.rs", "lib.rs", "main.rs");

	private static final Pattern RS_EXTENSION_PATTERN = Pattern.compile("\\.rs$");

	private static final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile("::");

	private final BasicTokenElementIndex inputIndex;

	private final @Nullable RustCratePathsIndex cratePathsIndex;

	private final ConcurrentMap<String, IncludedTokens> cachedTokens;

	private final Set<String> nonExistingPaths;

	/**
	 * Creates a new resolver backed by the given shared resources.
	 *
	 * @param inputIndex       the input token index for file content lookups
	 * @param cratePathsIndex  optional crate paths index for crate lookups
	 * @param cachedTokens     shared concurrent token cache
	 * @param nonExistingPaths shared set tracking paths that have no file
	 */
	RustModulePathResolver(BasicTokenElementIndex inputIndex, @Nullable RustCratePathsIndex cratePathsIndex,
			ConcurrentMap<String, IncludedTokens> cachedTokens, Set<String> nonExistingPaths) {
		this.inputIndex = inputIndex;
		this.cratePathsIndex = cratePathsIndex;
		this.cachedTokens = cachedTokens;
		this.nonExistingPaths = nonExistingPaths;
	}

	/**
	 * Computes the ordered list of candidate paths the resolver should check for a module
	 * declared in {@code currentFilePath}. The caller is responsible for checking existence
	 * and for picking the first hit.
	 * <p>
	 * When {@code customPath} is non-null, it takes priority over the default convention
	 * regardless of what module root file the current file is named; only that single candidate
	 * is returned.
	 */
	public static List<String> computeModuleCandidates(String currentFilePath, String moduleName,
			@Nullable String customPath) {
		// The parent of a top-level file is "", which the branches below use to avoid a leading
		// '/'.
		String parentDir = UniformPathUtils.getParentPath(currentFilePath);

		if (customPath != null) {
			// A custom path is joined to the file's own directory as given, even for non-root
			// files whose modules otherwise live in a subdirectory.
			return List.of(parentDir.isEmpty() ? customPath : parentDir + "/" + customPath);
		}

		String currentFileName = UniformPathUtils.getElementName(currentFilePath);
		final String moduleDir;
		// For mod.rs, lib.rs and main.rs submodules live next to the file; for "src/foo.rs" they
		// live in "src/foo/", e.g. mod bar gives "src/foo/bar.rs" then "src/foo/bar/mod.rs".
		if (MODULE_ROOT_FILES.contains(currentFileName)) {
			moduleDir = parentDir;
		} else {
			String baseName = RS_EXTENSION_PATTERN.matcher(currentFileName).replaceFirst("");
			moduleDir = parentDir.isEmpty() ? baseName : parentDir + "/" + baseName;
		}

		String siblingPath = moduleDir.isEmpty() ? moduleName + ".rs" : moduleDir + "/" + moduleName + ".rs";
		String nestedPath = moduleDir.isEmpty() ? moduleName + "/mod.rs" : moduleDir + "/" + moduleName + "/mod.rs";

		return List.of(siblingPath, nestedPath);
	}

	/**
	 * Resolves the file path for a module declaration.
	 * <p>
	 * Computes the candidate paths and returns the first one that exists in the input index.
	 */
	Optional<String> resolveModulePath(String currentFilePath, String moduleName) {
		for (String candidate : computeModuleCandidates(currentFilePath, moduleName, null)) {
			if (pathExists(candidate)) {
				return Optional.of(candidate);
			}
		}
		return Optional.empty();
	}

	/**
	 * Resolves a possibly multi-segment module path from a crate root using Cargo's rules.
	 * Supports paths like {@code "parser::tokenizer"} by consuming segments sequentially
	 * (first segment from crate root, subsequent from the previously resolved file).
	 *
	 * @param crateRoot  the crate root path (e.g., "src/lib.rs")
	 * @param modulePath module path possibly containing "::" separators
	 * @return the resolved file path, or empty if any segment cannot be resolved
	 */
	Optional<String> resolveModulePathFromCrateRoot(String crateRoot, String modulePath) {
		// Each segment resolves relative to the previous resolved file, so "parser::tokenizer"
		// from "src/lib.rs" can give "src/parser.rs", then "src/parser/tokenizer.rs".
		String[] segments = PATH_SEPARATOR_PATTERN.split(modulePath);
		String currentFile = crateRoot;
		for (String segment : segments) {
			Optional<String> resolved = resolveModulePath(currentFile, segment);
			if (resolved.isEmpty()) {
				return Optional.empty();
			}
			currentFile = resolved.get();
		}
		return Optional.of(currentFile);
	}

	/**
	 * Resolves a possibly multi-segment {@code use} path from a source file using Cargo's rules.
	 * Supports paths like {@code "types::Color"} by consuming segments sequentially
	 * (first segment as sibling/nested module from the file, subsequent from the previously resolved file).
	 * Unlike {@link #resolveModulePathFromCrateRoot}, this preserves the caller's module scope
	 * for the first segment, following Rust's {@code use} resolution rules.
	 *
	 * @param filePath the source file's path (e.g., "src/foo/page.rs")
	 * @param modulePath module path possibly containing "::" separators (e.g., "types::Color")
	 * @return the resolved file path, or empty if any segment cannot be resolved
	 */
	Optional<String> resolveModulePathFromFile(String filePath, String modulePath) {
		// Same walk as from a crate root, but starting from a non-root file makes the first
		// segment resolve in that file's subdirectory, e.g. "src/foo/page.rs" looks in
		// "src/foo/page/".
		String[] segments = PATH_SEPARATOR_PATTERN.split(modulePath);
		String currentFile = filePath;
		for (String segment : segments) {
			Optional<String> resolved = resolveModulePath(currentFile, segment);
			if (resolved.isEmpty()) {
				return Optional.empty();
			}
			currentFile = resolved.get();
		}
		return Optional.of(currentFile);
	}

	/**
	 * Resolves the parent module's file path for a given file.
	 * <p>
	 * For module root files (mod.rs, lib.rs, main.rs) in directory bar/: checks for bar.rs in the
	 * grandparent directory first, then mod.rs in the grandparent directory.
	 * <p>
	 * For regular files like foo.rs in directory bar/: checks for bar/mod.rs first,
	 * then bar.rs in the grandparent directory.
	 *
	 * @return the parent module's file path, or empty if none found
	 */
	Optional<String> resolveParentModulePath(String uniformPath) {
		String parentDir = UniformPathUtils.getParentPath(uniformPath);
		String fileName = UniformPathUtils.getElementName(uniformPath);

		// A root file in "a/bar/" is the bar module itself, so its parent is the file owning "a/",
		// checked as "a/bar.rs" before "a/mod.rs".
		if (MODULE_ROOT_FILES.contains(fileName)) {
			String grandParentDir = UniformPathUtils.getParentPath(parentDir);
			String dirName = UniformPathUtils.getElementName(parentDir);
			String siblingPath = grandParentDir.isEmpty() ? dirName + ".rs" : grandParentDir + "/" + dirName + ".rs";
			if (pathExists(siblingPath)) {
				return Optional.of(siblingPath);
			}
			String modPath = grandParentDir.isEmpty() ? "mod.rs" : grandParentDir + "/mod.rs";
			if (pathExists(modPath)) {
				return Optional.of(modPath);
			}
		} else {
			// A regular file in "a/bar/" is declared by "a/bar/mod.rs" or "a/bar.rs", checked in
			// that order.
			String modPath = parentDir.isEmpty() ? "mod.rs" : parentDir + "/mod.rs";
			if (pathExists(modPath)) {
				return Optional.of(modPath);
			}
			String grandParentDir = UniformPathUtils.getParentPath(parentDir);
			String dirName = UniformPathUtils.getElementName(parentDir);
			String siblingPath = grandParentDir.isEmpty() ? dirName + ".rs" : grandParentDir + "/" + dirName + ".rs";
			if (pathExists(siblingPath)) {
				return Optional.of(siblingPath);
			}
		}

		return Optional.empty();
	}

	/**
	 * Resolves the owning crate's entry point file path for a given file via the crate paths index
	 * if available, falling back to walking up the parent directories otherwise.
	 * Returns the crate's {@code lib.rs} or {@code main.rs} entry point path.
	 */
	Optional<String> findCrateRoot(String uniformPath) {
		if (cratePathsIndex != null) {
			try {
				// A storage failure is only logged and falls through to the directory walk, so a
				// broken index degrades to the filesystem-style search.
				Optional<RustCrateInfo> crateInfo = cratePathsIndex.findCrateForFile(uniformPath);
				if (crateInfo.isPresent()) {
					return Optional.of(crateInfo.get().libPath());
				}
			} catch (StorageException e) {
				LOGGER.debug("Failed to look up crate root for {}: {}", uniformPath, e.getMessage());
			}
		}

		String dir = UniformPathUtils.getParentPath(uniformPath);
		// At each level lib.rs wins over main.rs; the walk starts at the file's own directory and
		// stops before the empty root, so root-level lib.rs or main.rs is never found.
		while (!dir.isEmpty()) {
			String libPath = dir + "/lib.rs";
			if (pathExists(libPath)) {
				return Optional.of(libPath);
			}
			String mainPath = dir + "/main.rs";
			if (pathExists(mainPath)) {
				return Optional.of(mainPath);
			}
			dir = UniformPathUtils.getParentPath(dir);
		}
		return Optional.empty();
	}

	/**
	 * Checks whether a file path exists in the input index, with caching of negative results.
	 */
	boolean pathExists(String uniformPath) {
		// Negative results are cached in a set shared with other resolvers; positives are not, so
		// a path that appears later is still found unless it was already recorded as missing.
		if (nonExistingPaths.contains(uniformPath)) {
			return false;
		}
		try {
			BasicTokenElementInfo element = inputIndex.getTokenElement(uniformPath);
			if (element != null) {
				return true;
			}
			nonExistingPaths.add(uniformPath);
			return false;
		} catch (StorageException e) {
			// A storage failure is not cached as non-existing, so a later call tries the path
			// again.
			LOGGER.debug("Failed to check module file {}: {}", uniformPath, e.getMessage());
			return false;
		}
	}

	/**
	 * Loads and scans a Rust file as a module, returning the token list or {@code null} if not found.
	 */
	@Nullable List<IToken> loadModuleTokens(String uniformPath) {
		// Only successful loads are cached, together with visibility taken from whether the
		// element carries a hidden-element detail.
		IncludedTokens cached = cachedTokens.get(uniformPath);
		if (cached != null) {
			return cached.includedTokens;
		}
		try {
			BasicTokenElementInfo element = inputIndex.getTokenElement(uniformPath);
			if (element == null) {
				nonExistingPaths.add(uniformPath);
				return null;
			}
			List<IToken> tokens = ScannerUtils.getTokens(element.getText(), ELanguage.RUST, uniformPath);
			boolean isVisible = element.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty();
			cachedTokens.put(uniformPath, new IncludedTokens(uniformPath, tokens, isVisible));
			return tokens;
		} catch (StorageException e) {
			LOGGER.debug("Failed to load module file {}: {}", uniformPath, e.getMessage());
			// Unlike a missing element, a storage failure is not recorded as non-existing, so a
			// later call tries again.
			return null;
		}
	}

	/**
	 * Looks up a crate by name in the crate paths index.
	 * Tries exact name first, then with underscores replaced by hyphens.
	 */
	Optional<RustCrateInfo> lookupCrateInfo(String crateName) throws StorageException {
		if (cratePathsIndex == null) {
			return Optional.empty();
		}
		Optional<RustCrateInfo> crateInfo = cratePathsIndex.getCrateInfo(crateName);
		if (crateInfo.isEmpty()) {
			// Rust code names a crate with underscores while Cargo.toml may declare it with
			// hyphens, e.g. "my_crate" also matches "my-crate".
			String hyphenatedName = crateName.replace('_', '-');
			crateInfo = cratePathsIndex.getCrateInfo(hyphenatedName);
		}
		return crateInfo;
	}

	/**
	 * Returns the crate paths index, or {@code null} if none is available.
	 */
	@Nullable RustCratePathsIndex getCratePathsIndex() {
		return cratePathsIndex;
	}
}
