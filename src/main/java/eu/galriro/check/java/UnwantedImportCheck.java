/*
 * Supplies the Java configuration of the unwanted-import base check: a configurable set of regular
 * expressions and a fixed finding message, returned through the two overrides. By default the
 * patterns match anything under com.sun. and sun.misc.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link UnwantedImportCheckBase} for Java */
@Check(id = "cqse-unwanted-import", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UnwantedImportCheck extends UnwantedImportCheckBase {

	/** Message used in finding generation */
	private static final String FINDING_MESSAGE = "Unwanted import";

	/** Regular expressions of packages or classes that should not be imported. */
	@CheckOption(name = "Java unwanted imports: patterns", description = "Regular expression denoting packages or classes that should not be imported.")
	private final Set<String> unwantedImports = new HashSet<>(
			CollectionUtils.asHashSet("com\\.sun\\..*", "sun\\.misc\\..*"));

	@Override
	public Set<String> getUnwantedImports() {
		// Returns the field itself rather than a copy, so this set holds whatever values the check
		// option has configured.
		return unwantedImports;
	}

	@Override
	public String getFindingMessage() {
		// The message names neither the import nor the pattern that matched it.
		return FINDING_MESSAGE;
	}
}
