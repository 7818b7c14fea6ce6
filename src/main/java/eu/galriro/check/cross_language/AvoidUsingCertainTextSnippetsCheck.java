package eu.galriro.check.cross_language;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The aim of this check is to prevent the usage of certain terms/words/text snippets. An example for such a term in English is <i>blacklist</i> (and its other forms, such as <i>blacklisted</i>), which is problematic in certain contexts. Using the rule in this way allows starting to remove these list of terms from your code base while you introduce better alternatives.
 */
@Check(id = "cqse-avoid-using-certain-text-snippets", languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OPEN_CL,
		ELanguage.RUST, ELanguage.VB, ELanguage.COBOL, ELanguage.CS, ELanguage.ABAP, ELanguage.ADA, ELanguage.TEXT,
		ELanguage.XML, ELanguage.SQLSCRIPT, ELanguage.HANA_VIEW, ELanguage.PLSQL, ELanguage.PYTHON, ELanguage.TSQL,
		ELanguage.MATLAB, ELanguage.PHP, ELanguage.JAVASCRIPT, ELanguage.LINE, ELanguage.DELPHI, ELanguage.IEC61131,
		ELanguage.FORTRAN, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.OCAML, ELanguage.OSCRIPT, ELanguage.GROOVY,
		ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.OBJECTIVE_C, ELanguage.JAVADOC, ELanguage.ESQL, ELanguage.GO })
public class AvoidUsingCertainTextSnippetsCheck
		extends CheckImplementationBase {

	/** The words to avoid */
	@CheckOption(name = "Text snippets to avoid", description = "The list of text snippets that should be avoided "
			+ "(case sensitive). "
			+ "Commas in text snippets need to be escaped by a backslash '\\\\,'."
			+ "You can optionally specify a preferred alternative suggestion by using the '->' operator (e.g., 'blacklist -> denylist').")
	private Set<String> snippetsToAvoid = new HashSet<>();

	private static final Pattern ARROW_PATTERN = Pattern.compile("->");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		String[] textContentLines = StringUtils
				.splitLines(context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT));

		for (String entry : snippetsToAvoid) {
			String wordToAvoid = entry;
			String suggestedAlternative = null;

			// Only the first "->" separates the snippet from its alternative; any further arrows
			// stay part of the alternative. Both sides are trimmed, so "blacklist -> denylist"
			// yields "blacklist" and "denylist".
			if (entry.contains("->")) {
				String[] parts = ARROW_PATTERN.split(entry, 2);
				wordToAvoid = parts[0].trim();
				suggestedAlternative = parts[1].trim();
			}

			// Entries that are empty after trimming, such as "-> x", are ignored, since an empty
			// snippet would match every line.
			if (StringUtils.isEmpty(wordToAvoid)) {
				continue;
			}
			
			// At most one finding is reported per line and snippet, however often the snippet
			// occurs. Matching is case-sensitive and ignores word boundaries, so "blacklisted"
			// also matches.
			for (int i = 0; i < textContentLines.length; i++) {
				String line = textContentLines[i];
				if (line.contains(wordToAvoid)) {
					String message = "Avoid using " + MarkupUtils.formatAsSourceCode(wordToAvoid) + ".";
					if (!StringUtils.isEmpty(suggestedAlternative)) {
						message += " Use instead " + MarkupUtils.formatAsSourceCode(suggestedAlternative) + ".";
					}
					// Line numbers are 1-based, hence i + 1.
					buildFinding(
							message,
							buildLocation().forLine(i + 1, ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT)).createAndStore();
				}
			}

		}
	}
}
