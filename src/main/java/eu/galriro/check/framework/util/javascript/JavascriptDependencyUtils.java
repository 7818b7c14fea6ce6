package eu.galriro.check.framework.util.javascript;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Utility methods for the dependencies of JavaScript/TypeScript files. Types are named in the "type format": the
 * path without extension, with dots instead of slashes (e.g. {@code src.util.strings}); the type of a whole file
 * has the prefix {@value #FILE_TYPE_PREFIX}.
 */
public final class JavascriptDependencyUtils {

	/** The prefix of the types standing for whole files. */
	public static final String FILE_TYPE_PREFIX = "file:";

	private static final Pattern EXTENSION = Pattern.compile("\\.(js|jsx|mjs|cjs|ts|tsx|mts|cts|sj)$");

	private JavascriptDependencyUtils() {
		// utility class
	}

	/** Converts a path to the type format: without extension and leading "./", with dots as separators. */
	public static String convertUniformPathToTypeFormat(String path) {
		String withoutExtension = EXTENSION.matcher(path).replaceFirst("");
		while (withoutExtension.startsWith("./")) {
			withoutExtension = withoutExtension.substring(2);
		}
		return normalizeSlashes(withoutExtension);
	}

	/** Replaces the path separators (slashes and backslashes) by dots. */
	public static String normalizeSlashes(String path) {
		return path.replace('\\', '.').replace('/', '.');
	}

	/** Returns the type of the whole file with the prefix (in type format). */
	public static String createFileType(String typePrefix) {
		return FILE_TYPE_PREFIX + typePrefix;
	}

	/** Returns the tokens of the entities (their included tokens, in order). */
	static List<IToken> allTokens(List<ShallowEntity> entities) {
		List<IToken> tokens = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			tokens.addAll(entity.includedTokens());
		}
		return tokens;
	}

	/** Returns the text of a string literal token without its quotes. */
	static String unquote(IToken token) {
		String text = token.getText();
		return text.length() >= 2 ? text.substring(1, text.length() - 1) : text;
	}
}
