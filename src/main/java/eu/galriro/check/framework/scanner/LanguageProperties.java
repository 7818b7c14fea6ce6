package eu.galriro.check.framework.scanner;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The lexical properties of a language: its keywords, comment and string syntax and how statements end. The
 * {@link Scanner} reads its rules from here.
 */
public final class LanguageProperties {

	private static final String C_KEYWORDS = "auto break case char const continue default do double else enum extern "
			+ "float for goto if inline int long register restrict return short signed sizeof static struct switch "
			+ "typedef union unsigned void volatile while";

	private static final String CPP_KEYWORDS = C_KEYWORDS + " alignas alignof asm bool catch class constexpr "
			+ "const_cast decltype delete dynamic_cast explicit export friend mutable namespace new noexcept operator "
			+ "private protected public reinterpret_cast static_assert static_cast template this thread_local throw try "
			+ "typeid typename using virtual override final concept requires co_await co_return co_yield wchar_t";

	private static final String OBJECTIVE_C_KEYWORDS = " id self super in out nonnull nullable";

	/** Keywords of Objective-C that are written with a leading '@', e.g. "@interface". */
	private static final String OBJECTIVE_C_AT_KEYWORDS = "interface implementation protocol end property synthesize "
			+ "autoreleasepool synchronized selector encode dynamic optional required import class try catch finally "
			+ "throw private public protected package";

	private static final String JAVA_KEYWORDS = "abstract assert boolean break byte case catch char class const "
			+ "continue default do double else enum extends final finally float for goto if implements import "
			+ "instanceof int interface long native new package private protected public return short static strictfp "
			+ "super switch synchronized this throw throws transient try void volatile while var record yield";

	private static final String CS_KEYWORDS = "abstract as base bool break byte case catch char checked class const "
			+ "continue decimal default delegate do double else enum event explicit extern finally fixed float for "
			+ "foreach goto if implicit in int interface internal is lock long namespace new object operator out "
			+ "override params private protected public readonly ref return sbyte sealed short sizeof stackalloc "
			+ "static string struct switch this throw try typeof uint ulong unchecked unsafe ushort using virtual void "
			+ "volatile while var async await yield get set partial where record";

	private static final String JAVASCRIPT_KEYWORDS = "async await break case catch class const continue debugger "
			+ "default delete do else enum export extends finally for function if import in instanceof interface let "
			+ "new package private protected public return static super switch this throw try typeof var void while "
			+ "with yield of type namespace module declare abstract readonly implements";

	private static final String RUST_KEYWORDS = "as async await break const continue crate dyn else enum extern fn "
			+ "for if impl in let loop match mod move mut pub ref return self static struct super trait type union "
			+ "unsafe use where while macro_rules safe";

	private static final String GO_KEYWORDS = "break case chan const continue default defer else fallthrough for func "
			+ "go goto if import interface map package range return select struct switch type var";

	private static final String PYTHON_KEYWORDS = "and as assert async await break class continue def del elif else "
			+ "except finally for from global if import in is lambda nonlocal not or pass raise return try while with "
			+ "yield match case";

	/**
	 * What follows Python's soft keywords "match" and "case" where they open a statement: a subject or pattern, then a
	 * colon at the line end.
	 */
	private static final Pattern SOFT_KEYWORD_STATEMENT = Pattern
			.compile("(?m)[ \\t]*[^\\s=.:,;)\\]}][^\\n]*:[ \\t]*(#.*)?$");

	private static final String GROOVY_KEYWORDS = JAVA_KEYWORDS + " def as in trait";

	private static final String XTEND_KEYWORDS = JAVA_KEYWORDS + " def val extension dispatch override create annotation";

	private static final String ABAP_KEYWORDS = "add aliases and append assign assigning at authority-check begin "
			+ "break-point call case catch changing check class class-data class-method class-methods clear close "
			+ "commit compute concatenate condense constants continue create data define definition delete describe "
			+ "do else elseif end endat endcase endcatch endclass enddo endform endfunction endif endinterface "
			+ "endloop endmethod endmodule endon endprovide endselect endtry endwhile events exceptions exit "
			+ "exporting field-symbols final for form free from function function-pool get if implementation "
			+ "importing in include inheriting initialization insert interface interfaces into is leave loop method "
			+ "methods modify module move new not of on or perform private program protected public raise raising "
			+ "read redefinition ref refresh report return returning rollback select set sort split start-of-selection "
			+ "static statics submit table tables try type type-pools types update value where while with write "
			+ "abstract cleanup endexec exec using receiving deferred load section class-events end-of-selection "
			+ "top-of-page load-of-program provide endprovide system-exceptions single count when others testing "
			+ "to cast object transaction open cursor found";

	private static final String ABAP_CDS_KEYWORDS = "define entity as select from where on to expose grant with key "
			+ "and or not case when then else end group by having union all distinct cast";

	private static final String MATLAB_KEYWORDS = "break case catch classdef continue else elseif end for function "
			+ "global if otherwise parfor persistent return spmd switch try while properties methods events";

	private static final String SWIFT_KEYWORDS = "associatedtype class deinit enum extension fileprivate func import "
			+ "init inout internal let open operator private protocol public rethrows static struct subscript "
			+ "typealias var break case continue default defer do else fallthrough for guard if in repeat return "
			+ "switch where while as catch is super self throw throws try";

	private static final String KOTLIN_KEYWORDS = "as break class continue do else for fun if in interface is "
			+ "object package return super this throw try typealias val var when while";

	private static final String IEC61131_KEYWORDS = "program end_program function end_function function_block "
			+ "end_function_block var var_input var_output var_in_out var_global end_var if then elsif else end_if "
			+ "case of end_case for to by do end_for while end_while repeat until end_repeat return exit and or xor "
			+ "not mod type end_type struct end_struct";

	private static final String ESQL_KEYWORDS = "all alter and any as asc atomic attach begin between bit blob boolean broker bulk by call case "
			+ "cast char character check coalesce compute condition constant continue count create current "
			+ "data database databaseevent date day day_of_week day_of_year decimal declare default delete "
			+ "desc detach distinct do drop dynamic else elseif encoding end environment escape eval event "
			+ "except exception exec execute exists exit external false fetch field filter finalization float "
			+ "for format found from full function grant group handler having hour identity if in index "
			+ "infinity inout insert int integer intersect interval into is iterate kill label language last "
			+ "leave like list log loop max merge message min minute modifies module month months move "
			+ "namespace nan none not null number of on options or order out output parse passthru path print "
			+ "procedure propagate public reads reference repeat replace resignal result return returns revoke "
			+ "row save schema second select send set setuser shared short shutdown some sql sqlcode "
			+ "sqlexception sqlstate sqlwarning sum table terminal the then throw time timestamp to top trace "
			+ "true type union unique unknown until update use user values waitfor when where while with year";

	private static final String PLSQL_KEYWORDS = "and begin case create declare else elsif end exception exit for "
			+ "function if in is loop or procedure return then when while";

	private static final Map<ELanguage, LanguageProperties> CACHE = Collections
			.synchronizedMap(new EnumMap<>(ELanguage.class));

	private final ELanguage language;

	private final Set<String> keywords;

	private final List<String> lineCommentStarts;

	/** The delimiters of the block comments, opening to closing. */
	private final Map<String, String> blockComments = new HashMap<>();

	/** Whether block comments nest, i.e. end at their own closing delimiter. */
	private boolean nestedComments;

	private final String stringQuotes;

	private final boolean preprocessor;

	private final boolean significantNewlines;

	private final Map<String, ETokenType> operatorOverrides = new HashMap<>();

	private final Map<String, ETokenType> atKeywords = new HashMap<>();

	/**
	 * Keywords that are names unless a declared name follows them, e.g. Java's and C#'s "record", TypeScript's "type"
	 * and "module", or (Python's "match" and "case") unless they open a statement.
	 */
	private final Set<String> contextualKeywords = new HashSet<>();

	private LanguageProperties(ELanguage language, String keywords, List<String> lineCommentStarts,
			boolean blockComments, String stringQuotes, boolean preprocessor, boolean significantNewlines) {
		this.language = language;
		this.keywords = new HashSet<>(List.of(keywords.split(" ")));
		this.lineCommentStarts = lineCommentStarts;
		if (blockComments) {
			this.blockComments.put("/*", "*/");
		}
		this.stringQuotes = stringQuotes;
		this.preprocessor = preprocessor;
		this.significantNewlines = significantNewlines;
	}

	/** Returns the properties of the given language. */
	public static LanguageProperties of(ELanguage language) {
		return CACHE.computeIfAbsent(language, LanguageProperties::create);
	}

	private static LanguageProperties create(ELanguage language) {
		List<String> slashes = List.of("//");
		LanguageProperties properties = switch (language) {
		case C, OPEN_CL -> new LanguageProperties(language, C_KEYWORDS, slashes, true, "\"'", true, false);
		case CPP, CPP_MS_CLI -> new LanguageProperties(language, CPP_KEYWORDS, slashes, true, "\"'", true, false);
		case OBJECTIVE_C -> new LanguageProperties(language, C_KEYWORDS + OBJECTIVE_C_KEYWORDS, slashes, true, "\"'",
				true, false);
		case OBJECTIVE_CPP -> new LanguageProperties(language, CPP_KEYWORDS + OBJECTIVE_C_KEYWORDS, slashes, true,
				"\"'", true, false);
		case JAVA, JAVADOC -> new LanguageProperties(language, JAVA_KEYWORDS, slashes, true, "\"'", false, false);
		case CS -> new LanguageProperties(language, CS_KEYWORDS, slashes, true, "\"'", true, false);
		case JAVASCRIPT, DART -> new LanguageProperties(language, JAVASCRIPT_KEYWORDS, slashes, true, "\"'`", false,
				false);
		case RUST -> new LanguageProperties(language, RUST_KEYWORDS, slashes, true, "\"'", false, false);
		case GO -> new LanguageProperties(language, GO_KEYWORDS, slashes, true, "\"'`", false, false);
		case GROOVY, GOSU -> new LanguageProperties(language, GROOVY_KEYWORDS, slashes, true, "\"'", false, false);
		case XTEND -> new LanguageProperties(language, XTEND_KEYWORDS, slashes, true, "\"'", false, false);
		case SWIFT -> new LanguageProperties(language, SWIFT_KEYWORDS, slashes, true, "\"", true, false);
		case KOTLIN -> new LanguageProperties(language, KOTLIN_KEYWORDS, slashes, true, "\"'", false, false);
		case PYTHON -> new LanguageProperties(language, PYTHON_KEYWORDS, List.of("#"), false, "\"'", false, true);
		case MATLAB -> new LanguageProperties(language, MATLAB_KEYWORDS, List.of("%"), false, "'\"", false, true);
		case ABAP, ABAPDOC, ABAP_DDIC -> new LanguageProperties(language, ABAP_KEYWORDS, List.of("\""), false,
				"'`|", false, false);
		case ABAP_CDS -> new LanguageProperties(language, ABAP_CDS_KEYWORDS, List.of("//", "--"), true, "'", false,
				false);
		case IEC61131 -> new LanguageProperties(language, IEC61131_KEYWORDS, slashes, true, "'\"", false, false);
		case ESQL -> new LanguageProperties(language, ESQL_KEYWORDS, List.of("--"), true, "'\"", false, false);
		case PLSQL -> new LanguageProperties(language, PLSQL_KEYWORDS, List.of("--"), true, "'", false, false);
		case TSQL, SQLSCRIPT -> new LanguageProperties(language, "", List.of("--"), true, "'\"", false, false);
		case LINE, TEXT -> new LanguageProperties(language, "", List.of(), false, "", false, true);
		case VB -> new LanguageProperties(language, "", List.of("'"), false, "\"", false, false);
		case COBOL -> new LanguageProperties(language, "", List.of("*>"), false, "\"'", false, false);
		case ADA -> new LanguageProperties(language, "", List.of("--"), false, "\"'", false, false);
		case FORTRAN -> new LanguageProperties(language, "", List.of("!"), false, "\"'", false, false);
		case OCAML -> new LanguageProperties(language, "", List.of(), false, "\"'", false, false);
		case PHP -> new LanguageProperties(language, "", List.of("//", "#"), true, "\"'", false, false);
		case DELPHI -> new LanguageProperties(language, "", slashes, false, "'", false, false);
		case KUBERNETES -> new LanguageProperties(language, "", List.of("#"), false, "\"'", false, true);
		case NL_REQUIREMENTS, NL_TESTS, NL_ISSUES -> new LanguageProperties(language, "", List.of(), false, "\"",
				false, false);
		default -> new LanguageProperties(language, "", slashes, true, "\"'", false, false);
		};
		if (LanguageGroups.C_AND_DERIVATIVES.contains(language) || language == ELanguage.OPEN_CL) {
			properties.operatorOverrides.put("->", ETokenType.POINTERTO);
			properties.operatorOverrides.put("~", ETokenType.COMP);
		}
		if (language == ELanguage.OBJECTIVE_C || language == ELanguage.OBJECTIVE_CPP) {
			for (String word : OBJECTIVE_C_AT_KEYWORDS.split(" ")) {
				properties.atKeywords.put(word, ETokenType.valueOf(word.toUpperCase(Locale.ROOT)));
			}
		}
		if (language == ELanguage.GROOVY) {
			properties.atKeywords.put("interface", ETokenType.ANNOTATION_INTERFACE);
		}
		if (language == ELanguage.JAVA) {
			properties.operatorOverrides.put("::", ETokenType.DOUBLE_COLON);
			properties.contextualKeywords.add("record");
		}
		if (language == ELanguage.CS || language == ELanguage.JAVASCRIPT) {
			properties.operatorOverrides.put("??", ETokenType.QUESTIONQUESTION);
		}
		if (language == ELanguage.CS) {
			properties.contextualKeywords.add("record");
		}
		if (language == ELanguage.JAVASCRIPT) {
			properties.contextualKeywords.add("type");
			properties.contextualKeywords.add("module");
		}
		if (language == ELanguage.PYTHON) {
			properties.contextualKeywords.addAll(List.of("match", "case"));
		}
		if (LanguageGroups.SAP_LANGUAGES.contains(language)) {
			properties.operatorOverrides.put("=>", ETokenType.EQGT);
		}
		if (language == ELanguage.OCAML || language == ELanguage.DELPHI || language == ELanguage.IEC61131) {
			properties.blockComments.put("(*", "*)");
		}
		if (language == ELanguage.DELPHI) {
			properties.blockComments.put("{", "}");
		}
		properties.nestedComments = EnumSet
				.of(ELanguage.SWIFT, ELanguage.KOTLIN, ELanguage.TSQL, ELanguage.OCAML, ELanguage.RUST)
				.contains(language);
		if (language == ELanguage.PLSQL) {
			// closes a label such as <<outer>>
			properties.operatorOverrides.put(">>", ETokenType.RSHIFT);
		}
		if (language == ELanguage.MATLAB) {
			String[] matlabOperators = { "/", "MATRIX_RIGHT_DIV", "./", "RIGHT_DIV", "\\", "MATRIX_LEFT_DIV", ".\\",
					"LEFT_DIV", "*", "MATRIX_MULT", ".*", "MULT", "^", "MATRIX_POWER", ".^", "POWER", "'",
					"COMPLEX_TRANSPOSE", ".'", "COMPLEX_TRANSPOSE", "~", "COMP", "~=", "NOTEQ", ",", "ARRAY_SEPARATOR" };
			for (int i = 0; i < matlabOperators.length; i += 2) {
				properties.operatorOverrides.put(matlabOperators[i], ETokenType.valueOf(matlabOperators[i + 1]));
			}
		}
		return properties;
	}

	/** Returns the language these properties belong to. */
	public ELanguage getLanguage() {
		return language;
	}

	/**
	 * Returns the keyword type of the given word, or null if it is no keyword of this language. The words "and" and
	 * "or" give the operators AND and OR (as in ESQL's "CREATE OR REPLACE").
	 */
	ETokenType getKeywordType(String word) {
		String normalized = language.isCaseSensitive() ? word : word.toLowerCase(Locale.ROOT);
		if (!keywords.contains(normalized)) {
			return null;
		}
		String name = normalized.toUpperCase(Locale.ROOT).replace('-', '_');
		try {
			ETokenType type = ETokenType.valueOf(name);
			// the words "and" and "or" are the operators AND and OR, and Python's "not" (also in "is not") is NOT
			return type.isKeyword() || type == ETokenType.AND || type == ETokenType.OR
					|| language == ELanguage.PYTHON && type == ETokenType.NOT ? type : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Returns whether the word is a keyword only where a declared name follows it (or it opens a statement). */
	boolean isContextualKeyword(String word) {
		return contextualKeywords.contains(word);
	}

	/**
	 * Returns whether the Python soft keyword from start to end in the text opens a statement: it starts its line and
	 * the line ends with a colon (not "match = 1" or "re.match(s)").
	 */
	boolean opensSoftKeywordStatement(String text, int start, int end) {
		return text.substring(text.lastIndexOf('\n', start - 1) + 1, start).isBlank()
				&& SOFT_KEYWORD_STATEMENT.matcher(text).region(end, text.length()).lookingAt();
	}

	/** Returns the type of a keyword written with a leading '@' (given without it), or null. */
	ETokenType getAtKeywordType(String word) {
		if (language == ELanguage.ABAPDOC) {
			// AbapDoc tags such as "@parameter"
			return ETokenType.ABAPDOC_TAG;
		}
		ETokenType type = atKeywords.get(word);
		return type != null && type.isKeyword() ? type : null;
	}

	/** Returns the prefixes that start a comment reaching to the end of the line. */
	List<String> getLineCommentStarts() {
		return lineCommentStarts;
	}

	/** Returns the delimiters of the language's block comments, opening to closing. */
	Map<String, String> getBlockComments() {
		return blockComments;
	}

	/** Returns whether the language's block comments nest. */
	boolean hasNestedComments() {
		return nestedComments;
	}

	/** Returns the characters that delimit string or character literals. */
	String getStringQuotes() {
		return stringQuotes;
	}

	/** Returns whether lines starting with '#' are preprocessor directives. */
	boolean hasPreprocessor() {
		return preprocessor;
	}

	/** Returns whether line ends are tokens of their own. */
	boolean hasSignificantNewlines() {
		return significantNewlines;
	}

	/** Returns the type this language gives the operator, or null if it uses the common one. */
	ETokenType getOperatorOverride(String operator) {
		return operatorOverrides.get(operator);
	}

	/** Returns the operators whose type this language overrides (which may not be common operators). */
	Set<String> getOverriddenOperators() {
		return operatorOverrides.keySet();
	}

	/** Returns the text of a comment without its delimiters and the leading stars of its lines. */
	public String getCommentContent(String commentText) {
		String text = commentText;
		if (text.startsWith("/*")) {
			text = text.substring(text.startsWith("/**") ? 3 : 2);
			if (text.endsWith("*/")) {
				text = text.substring(0, text.length() - 2);
			}
			text = text.replaceAll("(?m)^[ \\t]*\\*(?!/)[ \\t]?", "");
		} else {
			// several line comments may be given, one per line
			text = text.lines().map(LanguageProperties::stripLineCommentStart)
					.collect(Collectors.joining(System.lineSeparator()));
		}
		return text.strip();
	}

	/** Returns the line without the start of a line comment. */
	private static String stripLineCommentStart(String line) {
		String text = line.stripLeading();
		for (String start : List.of("///", "//!", "//", "\"!", "#", "%", "--", "\"", "*>", "*", "'")) {
			if (text.startsWith(start)) {
				return text.substring(start.length());
			}
		}
		return text;
	}

	/** Returns the oracle that tells which tokens end statements in this language. */
	public IStatementOracle getStatementOracle() {
		if (LanguageGroups.SAP_LANGUAGES.contains(language)) {
			return (type, lookahead) -> type == ETokenType.DOT;
		}
		if (significantNewlines) {
			return (type, lookahead) -> type == ETokenType.EOL || type == ETokenType.SEMICOLON;
		}
		return (type, lookahead) -> type == ETokenType.SEMICOLON || type == ETokenType.RBRACE
				&& lookahead.lookahead(1) != ETokenType.SEMICOLON;
	}
}
