/*
 * Picks a shallow parser for a language. Two fixed sets drive the choice: one answers which
 * languages are supported, and the other marks those that share the statement-only generic parser.
 * createParser checks the generic set first and then switches to a language-specific parser, so
 * each language in the supported set gets a parser. The nested line parser handles plain
 * line-based languages by turning each non-empty line into a statement.
 */
package eu.galriro.check.framework.shallowparser;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.shallowparser.languages.esql.EsqlShallowParser;
import eu.galriro.check.framework.shallowparser.languages.go.GoShallowParser;
import eu.galriro.check.framework.shallowparser.languages.generic.GenericShallowParser;
import eu.galriro.check.framework.shallowparser.languages.groovy.GroovyShallowParser;
import eu.galriro.check.framework.shallowparser.languages.java.JavaShallowParser;
import eu.galriro.check.framework.shallowparser.languages.javascript.JavaScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser;
import eu.galriro.check.framework.shallowparser.languages.objectivec.ObjectiveCShallowParser;
import eu.galriro.check.framework.shallowparser.languages.opencl.OpenCLShallowParser;
import eu.galriro.check.framework.shallowparser.languages.plsql.PlsqlShallowParser;
import eu.galriro.check.framework.shallowparser.languages.python.PythonShallowParser;
import eu.galriro.check.framework.shallowparser.languages.rust.RustShallowParser;
import eu.galriro.check.framework.shallowparser.languages.wia.WorkItemShallowParser;
import eu.galriro.check.framework.shallowparser.languages.xtend.XtendShallowParser;

/**
 * Creates the shallow parser for a language.
 */
public final class ShallowParserFactory {

	/**
	 * Keep this set in step with the generic set and the switch in createParser, because
	 * supportsLanguage reads only this set. Each member here is either in the generic set or has a
	 * case in the switch, so createParser never throws for a language this set accepts. The set is
	 * unmodifiable, so getSupportedLanguages can hand it out directly.
	 */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections.unmodifiableSet(EnumSet.of(ELanguage.JAVA,
			ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP,
			ELanguage.OPEN_CL, ELanguage.CS, ELanguage.ABAP, ELanguage.GO, ELanguage.RUST, ELanguage.GROOVY,
			ELanguage.XTEND, ELanguage.ESQL, ELanguage.LINE, ELanguage.KUBERNETES, ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_TESTS, ELanguage.NL_ISSUES, ELanguage.MATLAB, ELanguage.PYTHON, ELanguage.JAVASCRIPT,
			ELanguage.VB, ELanguage.COBOL, ELanguage.ADA, ELanguage.SQLSCRIPT, ELanguage.PLSQL, ELanguage.TSQL,
			ELanguage.PHP, ELanguage.DELPHI, ELanguage.IEC61131, ELanguage.FORTRAN, ELanguage.SWIFT, ELanguage.OCAML,
			ELanguage.OSCRIPT, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.ABAP_CDS));

	/** The languages left on the {@link GenericShallowParser}, which makes statements only (no types or methods). */
	private static final Set<ELanguage> GENERIC_PARSER_LANGUAGES = Collections.unmodifiableSet(EnumSet.of(ELanguage.VB,
			ELanguage.COBOL, ELanguage.ADA, ELanguage.SQLSCRIPT, ELanguage.TSQL, ELanguage.PHP, ELanguage.DELPHI,
			ELanguage.IEC61131, ELanguage.FORTRAN, ELanguage.SWIFT, ELanguage.OCAML, ELanguage.OSCRIPT, ELanguage.GOSU,
			ELanguage.KOTLIN, ELanguage.ABAP_CDS));

	private ShallowParserFactory() {
		// utility class
	}

	/** Returns whether there is a shallow parser for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/** Returns the languages that have a shallow parser. */
	public static Set<ELanguage> getSupportedLanguages() {
		return SUPPORTED_LANGUAGES;
	}

	/** Returns whether the language is left on the generic shallow parser, which makes statements only. */
	public static boolean usesGenericParser(ELanguage language) {
		return GENERIC_PARSER_LANGUAGES.contains(language);
	}

	/** Creates a new shallow parser for the language. */
	public static ShallowParserBase<?> createParser(ELanguage language) throws ShallowParserException {
		// This check runs before the switch, so a generic language never reaches its own case even
		// if one is added later.
		if (usesGenericParser(language)) {
			return new GenericShallowParser();
		}
		return switch (language) {
		case JAVA -> new JavaShallowParser();
		// All three C-family variants share one parser instance type.
		case C, CPP, CPP_MS_CLI -> new CppShallowParser();
		case OBJECTIVE_C, OBJECTIVE_CPP -> new ObjectiveCShallowParser();
		case OPEN_CL -> new OpenCLShallowParser();
		case CS -> new CsShallowParser();
		case ABAP -> new AbapShallowParser();
		case GO -> new GoShallowParser();
		case RUST -> new RustShallowParser();
		case GROOVY -> new GroovyShallowParser();
		case XTEND -> new XtendShallowParser();
		case ESQL -> new EsqlShallowParser();
		// Kubernetes input is parsed line by line, just like the LINE language.
		case LINE, KUBERNETES -> new LineShallowParser();
		case NL_REQUIREMENTS -> WorkItemShallowParser.forRequirements();
		case NL_TESTS -> WorkItemShallowParser.forTests();
		case NL_ISSUES -> WorkItemShallowParser.forIssues();
		case MATLAB -> new MatlabShallowParser();
		case PYTHON -> new PythonShallowParser();
		case JAVASCRIPT -> new JavaScriptShallowParser();
		case PLSQL -> new PlsqlShallowParser();
		// Any language outside both sets ends here, for example one that supportsLanguage rejects.
		// A null language passes the generic check as false, and the switch itself then throws a
		// NullPointerException.
		default -> throw new ShallowParserException("No shallow parser for language " + language);
		};
	}

	/** The states of the {@link LineShallowParser}. */
	private enum ELineParserStates {

		/** The only state. */
		LINES
	}

	/** Parses line-based texts: each non-empty line is a statement. */
	private static final class LineShallowParser extends ShallowParserBase<ELineParserStates> {

		private LineShallowParser() {
			// The parser has a single state, so every rule below is registered in it and the
			// parser starts there.
			super(ELineParserStates.class, ELineParserStates.LINES);
			// A line end on its own is consumed without creating a node, so empty lines yield no
			// entity.
			inState(ELineParserStates.LINES).sequence(ETokenType.EOL);
			// This rule and the one above match disjoint first tokens (line end versus anything
			// else), so their order does not matter. For the tokens "a b EOL EOL c", this rule
			// makes the statements "a b" and "c", and the two line ends in between are taken by
			// the rule above.
			inState(ELineParserStates.LINES).sequence(ETokenType.EOL.negated())
					.skipWhile(ETokenType.EOL.negated()).createNode(EShallowEntityType.STATEMENT, "line").endNode();
		}
	}
}
