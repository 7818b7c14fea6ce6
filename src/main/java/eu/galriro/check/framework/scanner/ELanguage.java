package eu.galriro.check.framework.scanner;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All (at least partially) supported languages.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ELanguage {

	/** Java source code. */
	JAVA("Java", true, "java"),

	/** C/C++ source code */
	CPP("C++", true, "cpp", "hpp", "cxx", "hxx", "cc", "hh", "h", "inc", "inl"),

	/** C/C++ source code with MS C++/CLI */
	CPP_MS_CLI("MS C++/CLI", true, "cpp", "hpp", "cxx", "hxx", "cc", "hh", "h", "inc", "inl"),

	/** C source code */
	C("C", true, "c", "h", "inc"),

	/** OpenCL-C/C++ code. */
	OPEN_CL("OpenCL C/C++", true, "cl"),

	/** Rust source code */
	RUST("Rust", true, "rs"),

	/** Visual Basic (classic) code. */
	VB("Visual Basic", false, "vb", "frm", "cls", "bas"),

	/** COBOL code. */
	COBOL("COBOL", false, "cbl", "cob", "cobol", "cpy", "eco"),

	/** C# code. */
	CS("C#", true, "cs"),

	/** ABAP code */
	ABAP("ABAP", false, "abap"),

	/** ABAP Dictionary files */
	ABAP_DDIC("ABAP Dictionary", false, "abap_ddic"),

	/** ADA source code */
	ADA("Ada", false, "ada", "ads", "adb"),

	/** Plain text files */
	TEXT("Plain Text", false, "txt"),

	/** - XML files */
	XML("XML", true, "xml", "xsl", "xslt", "architecture", "cqb", "csproj", "config", "prj"),

	/** SqlScript code */
	SQLSCRIPT("HANA SQLScript", false, "sql", "hdbprocedure", "hdbfunction", "hdbscalarfunction", "hdbtablefunction"),

	/** HANA Views in XML */
	HANA_VIEW("HANA View", true, "analyticview", "attributeview", "calculationview"),

	/** PL/SQL code */
	PLSQL("PL/SQL", false, "sql", "pks", "pkb", "trg", "fnc", "typ", "tyb", "prc", "plsql"),

	/** Python source code */
	PYTHON("Python", true, "py"),

	/** Transact-SQL code. */
	TSQL("Transact-SQL", false, "tsql", "sql"),

	/** Matlab source code */
	MATLAB("Matlab", true, "m"),

	/** PHP source code */
	PHP("PHP", true, "php", "php3", "php4", "php5"),

	/** JavaScript/TypeScript code */
	JAVASCRIPT("JavaScript/TypeScript", true, "js", "sj", "jsx", "ts", "tsx"),

	/**
	 * Files that are split into lines (maybe with varying length or maybe with
	 * a fixed length), such as YAML or JSON files.
	 */
	LINE("Line-based Text", false, "yaml", "yml", "json"),

	/** Delphi and Pascal files */
	DELPHI("Delphi", false, "pas", "dpr"),

	/**
	 * The variants of the IEC61131-3 standard combined into one language.
	 */
	IEC61131("IEC 61131-3 ST", true, "pu", "sv", "st", "scl", "pou", "dt", "var", "tu"),

	/** - various versions of Fortran files */
	FORTRAN("Fortran", false, "f", "for", "f77", "f90", "f95", "f03"),

	/** Xtend source code */
	XTEND("Xtend", true, "xtend"),

	/** Swift source code */
	SWIFT("Swift", true, "swift"),

	/** OCaml source code */
	OCAML("OCaml", true, "ml", "mli"),

	/** OScript source code */
	OSCRIPT("OScript", true, "osx", "lxe", "os"),

	/** Groovy source code */
	GROOVY("Groovy", true, "groovy"),

	/** Natural language requirements */
	NL_REQUIREMENTS("Natural Language Requirements", false),

	/** Natural language tests */
	NL_TESTS("Natural Language Tests", false, "nltests"),

	/** Natural language issues */
	NL_ISSUES("Natural Language Issues", false),

	/** Simulink and Stateflow files */
	SIMULINK("Simulink and Stateflow", false, "mdl", "slx", "sldd"),

	/** Gosu source code */
	GOSU("Gosu", true, "gsp", "gs", "gsx", "gr", "grs"),

	/** Kotlin source code */
	KOTLIN("Kotlin", true, "kt", "kts", "ktm"),

	/** Objective-C source code. */
	OBJECTIVE_C("Objective-C", true, "m", "h", "c"),

	/** Objective-C++ code. */
	OBJECTIVE_CPP("Objective-C++", true, "mm", "h", "inc", "inl", "cpp", "hpp"),

	/** Java file with documentation comment */
	JAVADOC("JavaDoc", true),

	/** ABAP file with documentation comment. */
	ABAPDOC("Abap Doc", true),

	/** Go source code */
	GO("Go", true, "go"),

	/** ABAP Core Data Services */
	ABAP_CDS("ABAP CDS", false, "abap_cds", "abap_ddlx", "asddls", "asddlxs", "acds"),

	/** Powershell files */
	POWERSHELL("Powershell", false, "ps1", "psd1", "psm1"),

	/** Extended SQL */
	ESQL("Extended SQL (ESQL)", false, "esql"),

	/** Kubernetes files */
	KUBERNETES("Kubernetes", false, "yaml", "json", "yml"),

	/** Dart source code */
	DART("Dart", true, "dart"),

	/** The internal programming language for testing Melnevo. */
	TOY("Melnevo Toy Language", true);

	/** Collection of all languages that are not supported on method level */
	private static final EnumSet<ELanguage> LANGUAGES_WITHOUT_METHODS = EnumSet.of(ABAP_DDIC, LINE, TEXT, XML,
			HANA_VIEW);

	/**
	 * Only contains languages that actually do text replacement to replace a
	 * preprocessor token with another.
	 */
	public static final EnumSet<ELanguage> LANGUAGES_WITH_PREPROCESSOR_EXPANSIONS = EnumSet.of(C, CPP, OBJECTIVE_C,
			OBJECTIVE_CPP, SWIFT, CPP_MS_CLI);

	/**
	 * Hidden from users unless the SHOW_HIDDEN_LANGUAGES toggle is on; see
	 * getUserVisibleLanguages.
	 */
	public static final Set<ELanguage> HIDDEN_LANGUAGES = EnumSet.of(RUST, TOY);

	/** A mapping from extension to possible languages */
	private static final Map<String, EnumSet<ELanguage>> EXTENSION_2_LANGUAGE_MAP = new HashMap<>();

	/**
	 * Declaration order of the constants matters: fromFile picks the first match in this order, so
	 * reordering changes which language ambiguous extensions such as "h", "m" or "sql" map to.
	 */
	private final String readableName;
	/** Whether the language is case sensitive. */
	private final boolean caseSensitive;

	/** File extensions of the language. */
	private final String[] extensions;

	/** Constructor including array of file extensions. */
	private ELanguage(String readableName, boolean caseSensitive, String... extensions) {
		this.readableName = readableName;
		this.caseSensitive = caseSensitive;
		// The array is kept as passed; getFileExtensions hands out copies so callers cannot change
		// the extension map's source.
		this.extensions = extensions;
	}

	/** Returns human-readable name as text. */
	public String getReadableName() {
		return readableName;
	}

	/** States whether the language is case sensitive or not. */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** Returns file extensions of the language. */
	public String[] getFileExtensions() {
		return CollectionUtils.copyArray(extensions);
	}

	/**
	 * Returns the first language whose extensions contain the extension of the
	 * given resource (ignoring case). Default is {@link ELanguage#LINE}
	 */
	public static ELanguage fromResource(Resource resource) {
		// EnumSet iterates in declaration order, so the first language declared wins, e.g. "h"
		// gives CPP before C and OBJECTIVE_C. Unknown or missing extensions give LINE.
		return getAllLanguagesForExtension(resource.getExtension()).stream().findFirst().orElse(LINE);
	}

	/**
	 * Returns the first language whose extensions contain the extension of the
	 * given path (ignoring case). Default is {@link ELanguage#LINE}
	 * 
	 * @deprecated in favor of {@link #fromResource(Resource)}
	 */
	@Deprecated
	public static ELanguage fromPath(String path) {
		return fromFile(new File(path));
	}

	/**
	 * @deprecated in favor of {@link #fromResource(Resource)}
	 */
	@Deprecated
	public static ELanguage fromFile(File file) {
		Set<ELanguage> allLanguages = getAllLanguagesForExtension(FileSystemUtils.getFileExtension(file));
		// Both C++ variants share every extension, so without this step every C++ file would be
		// ambiguous between them.
		if (allLanguages.contains(CPP) && allLanguages.contains(CPP_MS_CLI)) {
			// Prefer plain C++ over MS C++/CLI if both match.
			allLanguages.remove(CPP_MS_CLI);
		}

		// Sorting by ordinal repeats the EnumSet order; CPP already precedes CPP_MS_CLI, so the
		// removal only matters if that order changes.
		return allLanguages.stream().sorted().findFirst().orElse(LINE);
	}

	/**
	 * Returns all {@link ELanguage}s that the given extension could be part of.
	 */
	public static Set<ELanguage> getAllLanguagesForExtension(String extension) {
		// A file without an extension yields no languages rather than failing.
		if (extension == null) {
			return EnumSet.noneOf(ELanguage.class);
		}
		// Keys are stored lower case, so lookup is case-insensitive, e.g. "JAVA" finds JAVA.
		EnumSet<ELanguage> languages = EXTENSION_2_LANGUAGE_MAP.get(extension.toLowerCase());
		if (languages == null) {
			return EnumSet.noneOf(ELanguage.class);
		}
		// A copy is returned because callers such as fromFile remove elements; handing out the
		// stored set would corrupt the shared map.
		return EnumSet.copyOf(languages);
	}

	/**
	 * Returns all {@link ELanguage}s that the given path's extension could be
	 * part of.
	 */
	/** Returns the first language for the extension of the path, or LINE if none has it. */
	public static ELanguage fromFileExtension(String path) {
		return getAllLanguagesForPath(path).stream().findFirst().orElse(LINE);
	}

	public static Set<ELanguage> getAllLanguagesForPath(String path) {
		return getAllLanguagesForExtension(FileSystemUtils.getFileExtension(path));
	}

	/** Return TRUE if the given language may have method blocks */
	public static boolean languageHasMethods(ELanguage language) {
		return !LANGUAGES_WITHOUT_METHODS.contains(language);
	}

	static {
		// Runs after all constants exist, since enum constants are initialized before static
		// initializers; the map cannot be filled from the constructor because it is not yet
		// assigned then. Languages without extensions, such as JAVADOC, never appear in the map.
		for (ELanguage language : ELanguage.values()) {
			for (String extension : language.extensions) {
				// One extension may belong to several languages, e.g. "sql" maps to SQLSCRIPT,
				// PLSQL and TSQL, so values are sets.
				EnumSet<ELanguage> languagesForExtension = EXTENSION_2_LANGUAGE_MAP.computeIfAbsent(
						extension.toLowerCase(), ext -> EnumSet.noneOf(ELanguage.class));
				languagesForExtension.add(language);
			}
		}
	}

	/** Returns TRUE if the given language is Objective-C or Objective-C++ */
	public boolean isObjectiveCOrObjectiveCpp() {
		return LanguageGroups.OBJECTIVE_C_AND_OBJECTIVE_CPP.contains(this);
	}

	/** Returns TRUE if the given language is C, C++ or MS C++/CLI */
	public boolean isCppOrC() {
		return LanguageGroups.C_CPP_AND_MS_CLI.contains(this);
	}

	/** Returns TRUE if the given language is C++ or Objective-C++ */
	public boolean isCppOrObjectiveCpp() {
		return LanguageGroups.CPP_AND_DERIVATIVES.contains(this);
	}

	/**
	 * Returns all languages which should be visible to users to select during
	 * configuration. This excludes hidden languages.
	 */
	public static ELanguage[] getUserVisibleLanguages() {
		// Filtering preserves declaration order; with the toggle on, the full values() array is
		// returned.
		if (!EFeatureToggle.SHOW_HIDDEN_LANGUAGES.isEnabled()) {
			return Arrays.stream(ELanguage.values()).filter(l -> !HIDDEN_LANGUAGES.contains(l))
					.toArray(ELanguage[]::new);
		} else {
			return ELanguage.values();
		}
	}

}
