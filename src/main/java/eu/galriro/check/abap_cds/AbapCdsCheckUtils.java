package eu.galriro.check.abap_cds;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;

/**
 * Tells the kinds of ABAP CDS objects apart by their defining statement.
 */
final class AbapCdsCheckUtils {

	private static final Pattern ACCESS_CONTROL = Pattern.compile("(?i)\\bdefine\\s+role\\b");

	private static final Pattern SERVICE_DEFINITION = Pattern.compile("(?i)\\bdefine\\s+service\\b");

	private static final Pattern VIEW_DEFINITION = Pattern.compile(
			"(?i)\\bdefine\\s+(root\\s+)?(view|table\\s+function|custom\\s+entity|abstract\\s+entity|transient\\s+view)\\b");

	private static final Pattern METADATA_EXTENSION = Pattern.compile("(?i)\\bannotate\\s+(view|entity)\\b");

	private AbapCdsCheckUtils() {
		// utility class
	}

	/** Returns whether the file is an access control (DCL) object, i.e. defines a role. */
	static boolean isAbapCdsAccessControlObject(ITokenElementContext context) {
		return ACCESS_CONTROL.matcher(code(context)).find();
	}

	/** Returns whether the file defines a service. */
	static boolean isAbapCdsServiceDefinition(ITokenElementContext context) {
		return SERVICE_DEFINITION.matcher(code(context)).find();
	}

	/** Returns whether the file defines a view or entity. */
	static boolean isAbapCdsViewDefinition(ITokenElementContext context) {
		return VIEW_DEFINITION.matcher(code(context)).find();
	}

	/** Returns whether the file is a metadata extension, i.e. annotates a view or entity. */
	static boolean isAbapCdsMetadataExtension(ITokenElementContext context) {
		return METADATA_EXTENSION.matcher(code(context)).find();
	}

	/** Returns the texts of the file's tokens without comments, separated by spaces. */
	private static String code(ITokenElementContext context) {
		return context.getTokens(ECodeViewOption.FILTERED).stream().filter(token -> !token.getType().isComment())
				.map(token -> token.getText()).collect(Collectors.joining(" "));
	}
}
