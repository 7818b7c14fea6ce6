package com.melnevo.index.configuration;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import eu.galriro.check.framework.preprocessor.c.TargetTriple;
import eu.galriro.check.framework.preprocessor.c.TargetTriple.Architecture;
import eu.galriro.check.framework.preprocessor.c.TargetTriple.OperatingSystem;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves compiler-specific predefined macros for a {@link TargetTriple} and a {@link ELanguage}. The macros are
 * stored in small {@code .inc} resource files that this class composes into the final set of predefined macros for
 * a given triple.
 *
 * <p>For the layer-path list see {@link #layerPaths(TargetTriple)}. Each layer path maps to a resource file:
 *
 * <pre>
 *   common            → compiler-defines/common.inc           (top of the cascade)
 *   family/&lt;f&gt;          → compiler-defines/family/&lt;f&gt;.inc
 *   archfam/&lt;af&gt;        → compiler-defines/archfam/&lt;af&gt;.inc
 *   arch/&lt;a&gt;            → compiler-defines/arch/&lt;a&gt;.inc
 *   model/&lt;m&gt;           → compiler-defines/model/&lt;m&gt;.inc
 *   os/&lt;os&gt;             → compiler-defines/os/&lt;os&gt;.inc
 *   triple/&lt;triple&gt;     → compiler-defines/triple/&lt;triple&gt;.inc     (leaf)
 *   lang/&lt;l&gt;/&lt;path&gt;  → compiler-defines/lang/&lt;l&gt;/&lt;path&gt;.inc
 * </pre>
 *
 * <p>Language layers are the names of all language groups containing the language, followed by the specific
 * language itself. A caller passing {@code ELanguage.CPP_MS_CLI} is treated as {@code ELanguage.CPP}.
 */
public class CompilerDefines {

	/**
	 * Melnevo-specific defines that compiler definitions do not define, but which are necessary.
	 */
	public static final List<String> MELNEVO_COMPATIBILITY_DEFINES = List.of(
			"#define __null nullptr",
			"#define __inline",
			"#define assert(x) do { if(!(x)){exit(127);} } while(0)",
			"#define __dead", "#define __pure", "#define __const", "#define __unused __attribute__((unused))",
			"#define __used __attribute__((used))", "#define __packed __attribute__((packed))",
			"#define __aligned(x) __attribute__((aligned(x)))",
			"#define afx_msg");

	/** Path (within the classpath) under which the macro resource files are stored. */
	static final String RESOURCE_DIRECTORY = "compiler-defines/";
	/** File extension used for all predefined macro resource files. */
	static final String FILE_EXTENSION = ".inc";
	/** Path of the most generic layer (the top of the cascade). */
	private static final String COMMON_PATH = "common";
	/** Subdirectory under {@link #RESOURCE_DIRECTORY} that holds the per-language layers. */
	static final String LANGUAGE_PATH_PREFIX = "lang/";
	/**
	 * Used only to report a missing common layer; missing deeper layers are expected and stay
	 * silent.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Groups of languages that share predefines. One entry names a group; {@code languages} lists the
	 * values of {@link ELanguage} that belong to this group. The order of the list determines the order of
	 * the language layers.
	 */
	private static final List<LanguageGroup> LANGUAGE_GROUPS = List.of(
			new LanguageGroup("clike", Set.of(ELanguage.C, ELanguage.OBJECTIVE_C)),
			new LanguageGroup("cpplike", Set.of(ELanguage.CPP, ELanguage.OBJECTIVE_CPP)),
			new LanguageGroup("objclike", LanguageGroups.OBJECTIVE_C_AND_OBJECTIVE_CPP));

	/**
	 * Architectures with 32-bit pointers. Used to derive the {@code model} bucket (ILP32 vs. LP64) from the
	 * architecture.
	 */
	private static final Set<Architecture> ARCHITECTURES_32_BIT = Set.of(Architecture.X86, Architecture.ARM,
			Architecture.ARMEB, Architecture.THUMB, Architecture.THUMBEB, Architecture.PPC, Architecture.PPCLE,
			Architecture.RISCV32, Architecture.MIPS, Architecture.MIPSEL, Architecture.SPARC,
			Architecture.AARCH64_32, Architecture.WASM32);

	/**
	 * Maps architectures to their architecture-family bucket. All architectures not listed here fall back to
	 * their own canonical name.
	 */
	private static final Map<Architecture, String> ARCHITECTURE_GROUPS = Map.ofEntries(
			Map.entry(Architecture.AARCH64, "arm"), Map.entry(Architecture.AARCH64_BE, "arm"),
			Map.entry(Architecture.AARCH64_32, "arm"), Map.entry(Architecture.ARM, "arm"),
			Map.entry(Architecture.ARMEB, "arm"), Map.entry(Architecture.THUMB, "arm"),
			Map.entry(Architecture.THUMBEB, "arm"), Map.entry(Architecture.X86, "x86"),
			Map.entry(Architecture.X86_64, "x86"), Map.entry(Architecture.PPC, "ppc"),
			Map.entry(Architecture.PPCLE, "ppc"), Map.entry(Architecture.PPC64, "ppc"),
			Map.entry(Architecture.PPC64LE, "ppc"), Map.entry(Architecture.RISCV32, "riscv"),
			Map.entry(Architecture.RISCV64, "riscv"));

	/** Bounded cache of the loaded macro files, keyed by layer path. Missing files are cached as empty lists. */
	private static final Cache<String, List<String>> MACROS_BY_PATH = Caffeine.newBuilder().maximumSize(2000).build();

	/**
	 * Formats an iterable of defines as a single String. (Each element already includes its leading
	 * {@code #define}.)
	 */
	public static String formatDefines(Collection<String> defines) {
		// Empty input gives an empty string; no trailing separator is appended.
		return String.join(StringUtils.LINE_SEPARATOR, defines);
	}

	/**
	 * Returns the predefined macros for {@code triple} and {@code language}: {@code common} → {@code family} →
	 * {@code archfam} → {@code arch} → {@code model} → {@code os} → {@code triple} for the target triple, plus the
	 * language layers for language-specific predefines and the {@link #MELNEVO_COMPATIBILITY_DEFINES}. Deduplicated.
	 */
	public static List<String> getDefinesByTargetTriple(TargetTriple triple, ELanguage language) {
		// Order matters: deduplication keeps the first occurrence, so target-triple defines come
		// before language defines, which come before the compatibility defines.
		List<String> defines = new ArrayList<>(getTargetTripleDefines(triple));
		defines.addAll(getLanguageSpecificDefines(triple, language));
		defines.addAll(MELNEVO_COMPATIBILITY_DEFINES);
		// Deduplication compares whole lines, so two different definitions of the same macro name
		// both remain.
		return deduplicate(defines);
	}

	/**
	 * Returns the predefined macros for a target triple, without any language-specific predefines. Same cascading as
	 * {@link #getDefinesByTargetTriple(TargetTriple, ELanguage)} but just dependent on the target triple, not on any language!
	 */
	public static List<String> getTargetTripleDefines(TargetTriple triple) {
		List<String> defines = new ArrayList<>();
		// Layers load from generic to specific, from common through to the full triple, so more
		// specific files are appended after more general ones.
		for (String path : layerPaths(triple)) {
			defines.addAll(loadFile(path));
		}
		return deduplicate(defines);
	}

	/**
	 * Convenience wrapper parsing a target-triple string via {@link TargetTriple#fromString(String)} before delegating
	 * to {@link #getDefinesByTargetTriple(TargetTriple, ELanguage)}. Returns an empty list if the string cannot be parsed.
	 */
	public static List<String> getDefinesByTargetTripleString(String targetTripleString, ELanguage language) {
		// An unparsable string gives an empty list and not the compatibility defines, unlike a
		// parsed triple.
		Optional<TargetTriple> triple = TargetTriple.fromString(targetTripleString);
		if (triple.isEmpty()) {
			return List.of();
		}
		return getDefinesByTargetTriple(triple.get(), language);
	}

	/**
	 * Returns only the language-specific macros for the given target triple and language.
	 */
	public static List<String> getLanguageSpecificDefines(TargetTriple triple, ELanguage language) {
		List<String> defines = new ArrayList<>();
		// The language layer is the outer loop, so for C every clike layer precedes every c layer,
		// and within each language layer the triple cascade repeats from common to triple.
		for (String languageLayer : languageLayers(language)) {
			for (String path : layerPaths(triple)) {
				// For example, for C on a Linux triple this yields paths such as
				// lang/clike/common, lang/clike/os/linux, then lang/c/common and so on.
				defines.addAll(loadFile(LANGUAGE_PATH_PREFIX + languageLayer + "/" + path));
			}
		}
		return deduplicate(defines);
	}

	/**
	 * Preserves order while removing duplicates (the first occurrence is kept). The returned list is immutable.
	 */
	private static List<String> deduplicate(List<String> defines) {
		// LinkedHashSet keeps insertion order, so the first occurrence of each line survives.
		return List.copyOf(new LinkedHashSet<>(defines));
	}

	/**
	 * Cascading layer paths for the target triple. Each path is later loaded via {@link #loadFile(String)} as
	 * {@code compiler-defines/<path>.inc}.
	 *
	 * @param triple The target triple, which contains the os/arch/env/vendor/objectFormat information.
	 * @return The layer paths, which can each be resolved with {@link #loadFile(String)} to get to the macro definitions.
	 */
	static List<String> layerPaths(TargetTriple triple) {
		Architecture architecture = triple.getArchitecture();
		OperatingSystem operatingSystem = triple.getOs();
		// Seven fixed layers in cascade order; every path is always produced, even if no file
		// exists for it.
		return List.of(COMMON_PATH, "family/" + familyKey(operatingSystem),
				"archfam/" + architectureGroupKey(architecture), "arch/" + canonicalName(architecture.getNames()),
				"model/" + dataModelKey(triple), "os/" + operatingSystemKey(operatingSystem), "triple/" + triplePath(triple));
	}

	/**
	 * Directories of language-specific resources: the names of all language groups that contain the language
	 * (e.g. {@code clike}, {@code cpplike}, {@code objclike}), followed by the lowercased language name.
	 */
	static List<String> languageLayers(ELanguage language) {
		ELanguage effective = language;
		// CPP_MS_CLI shares the C++ resources, so it is folded into CPP before group lookup.
		if (effective == ELanguage.CPP_MS_CLI) {
			effective = ELanguage.CPP;
		}
		List<String> layers = new ArrayList<>();
		// A language can be in several groups; OBJECTIVE_C matches both clike and objclike, giving
		// layers clike, objclike, objective_c.
		for (LanguageGroup group : LANGUAGE_GROUPS) {
			if (group.languages().contains(effective)) {
				layers.add(group.name());
			}
		}
		// Locale.ROOT keeps the lowercase directory name independent of the default locale.
		layers.add(effective.name().toLowerCase(Locale.ROOT));
		return layers;
	}

	/**
	 * Loads a single file from the classpath resources determined by its layer path. Results are cached.
	 *
	 * @param path The layer path, resolved to the resource file {@code compiler-defines/<path>.inc} (e.g. common = common.inc, family/darwin = family/darwin.inc).
	 * @return The resolved predefined macros list. Can be empty when the resource file does not exist.
	 */
	private static List<String> loadFile(String path) {
		// Cached per layer path, including empty results for missing files, so absent resources
		// are looked up only once until evicted.
		return MACROS_BY_PATH.get(path, CompilerDefines::readFile);
	}

	private static List<String> readFile(String path) {
		String resourcePath = RESOURCE_DIRECTORY + path + FILE_EXTENSION;
		Optional<Resource> resource = Resource.asOptional(CompilerDefines.class, resourcePath);
		if (resource.isEmpty()) {
			// Only a missing common file is logged, because most layer files are optional.
			if (COMMON_PATH.equals(path)) {
				LOGGER.error(
						"Missing compiler defines resource {}. C/C++/Obj-C analysis will run without any platform-specific predefined macros.",
						resourcePath);
			}
			return List.of();
		}
		// Blank lines are dropped so they do not count as defines or survive deduplication.
		return Stream.of(StringUtils.splitLines(resource.get().getContent())).filter(line -> !line.isBlank()).toList();
	}

	/**
	 * Builds the dash-separated name of the fully qualified target triple (leaf of the cascade).
	 */
	private static String triplePath(TargetTriple triple) {
		StringBuilder path = new StringBuilder(canonicalName(triple.getArchitecture().getNames()));
		path.append("-").append(triple.getVendor());
		path.append("-").append(operatingSystemKey(triple.getOs()));
		// Environment and object format are optional; when they are null they are left out rather
		// than written as "null".
		if (triple.getEnvironment() != null) {
			path.append("-").append(triple.getEnvironment());
		}
		if (triple.getObjectFormat() != null) {
			path.append("-").append(triple.getObjectFormat());
		}
		return path.toString();
	}

	/** Platform family: darwin | windows | linux | unix | <canonical os name> */
	private static String familyKey(OperatingSystem operatingSystem) {
		// Order matters: Darwin and Windows checks come before the Linux and unix-like checks, so
		// those systems never land in the unix bucket.
		if (operatingSystem.isDarwin()) {
			return "darwin";
		} else if (operatingSystem.isWindows()) {
			return "windows";
		} else if (operatingSystem == OperatingSystem.LINUX) {
			return "linux"; // linux is not "unix" for our use case
		} else if (operatingSystem.isUnixLike()) {
			return "unix";
		}
		return canonicalName(operatingSystem.getNames());
	}

	/** Maps the OS to its folder key; Darwin uses the macOS name. */
	private static String operatingSystemKey(OperatingSystem operatingSystem) {
		if (operatingSystem == OperatingSystem.DARWIN) {
			// Darwin shares the macOS resource folder, so both resolve to one os layer.
			return canonicalName(OperatingSystem.MACOSX.getNames());
		}
		return canonicalName(operatingSystem.getNames());
	}

	/** Uses {@link #ARCHITECTURE_GROUPS} if it should differ from the architecture alone. */
	private static String architectureGroupKey(Architecture architecture) {
		return ARCHITECTURE_GROUPS.getOrDefault(architecture, canonicalName(architecture.getNames()));
	}

	/** Data model: 'ilp32' for 32-bit architectures, 'llp64' for Windows, otherwise 'lp64'. */
	private static String dataModelKey(TargetTriple triple) {
		// The 32-bit check comes first, so a 32-bit Windows target is ilp32, not llp64.
		if (ARCHITECTURES_32_BIT.contains(triple.getArchitecture())) {
			return "ilp32";
		}
		if (triple.getOs().isWindows()) {
			return "llp64";
		}
		return "lp64";
	}

	/**
	 * Returns the canonical name, i.e. the first of the given equivalent names.
	 */
	private static String canonicalName(String[] names) {
		// Assumes a non-empty names array; an empty one throws.
		return names[0];
	}

	/**
	 * One group of languages that share predefines.
	 */
	private record LanguageGroup(String name, Set<ELanguage> languages) {
	}

}
