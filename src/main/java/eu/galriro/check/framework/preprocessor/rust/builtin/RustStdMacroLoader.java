package eu.galriro.check.framework.preprocessor.rust.builtin;

import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads standard library macro definitions from a bundled resource file.
 *
 * <p>The standard library macros are loaded from {@code /rust/std_macros.rs}
 * and parsed into {@link RustMacroDefinition} objects.</p>
 */
public class RustStdMacroLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Resource path for standard library macros */
	private static final String STD_MACROS_RESOURCE = "/rust/std_macros.rs";

	/** Cached list of standard library macro definitions */
	private static List<RustMacroDefinition> cachedDefinitions;

	private RustStdMacroLoader() {
		// utility class
	}

	/**
	 * Registers all standard library macros into the given macro registry.
	 *
	 * @param registry the registry to add macros to
	 */
	public static void registerStdMacros(RustMacroRegistry registry) {
		List<RustMacroDefinition> definitions = getStdMacroDefinitions();
		for (RustMacroDefinition definition : definitions) {
			// Definitions are added in file order, so if the registry replaces on redefinition, a
			// later macro of the same name wins.
			registry.define(definition);
		}
	}

	/**
	 * Returns the list of standard library macro definitions.
	 *
	 * <p>The definitions are lazily loaded and cached. The definitions provide
	 * basic expansion templates for common macros that the preprocessor can use
	 * to expand macro invocations.</p>
	 *
	 * @return list of standard library macro definitions
	 */
	public static synchronized List<RustMacroDefinition> getStdMacroDefinitions() {
		// Synchronized so concurrent first calls load the resource once; every caller then shares
		// the same list.
		if (cachedDefinitions == null) {
			// A failed or missing load caches an empty list, so the resource is not read again for
			// the rest of the run.
			cachedDefinitions = loadStdMacros();
		}
		return cachedDefinitions;
	}

	/**
	 * Loads standard library macros from the resource file.
	 */
	private static List<RustMacroDefinition> loadStdMacros() {
		List<RustMacroDefinition> definitions = new ArrayList<>();

		String resourceContent = loadResource();
		if (resourceContent == null) {
			return definitions;
		}

		// Scan tokens using the Rust scanner
		List<IToken> tokens = scanRustCode(resourceContent);
		if (tokens.isEmpty()) {
			return definitions;
		}

		// Parse macro definitions from tokens
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);

			// Look for macro_rules! keyword
			if (token.getType() == ETokenType.MACRO_RULES) {
				// Parsing starts at the macro_rules token itself; a null result skips that
				// definition without stopping the scan.
				RustMacroDefinition definition = RustMacroDefinition.parse(
						tokens, i, "<std>");
				if (definition != null) {
					definitions.add(definition);
					LOGGER.debug("Loaded std macro: {}", definition.getName());
				}
			}
		}

		LOGGER.info("Loaded {} standard library macro definitions", definitions.size());
		return definitions;
	}

	/**
	 * Loads the standard library macros resource file.
	 */
	private static String loadResource() {
		try (InputStream is = RustStdMacroLoader.class.getResourceAsStream(STD_MACROS_RESOURCE)) {
			// A missing resource is logged and treated like an empty file, so preprocessing
			// continues without std macros.
			if (is == null) {
				LOGGER.warn("Standard library macros resource not found: {}", STD_MACROS_RESOURCE);
				return null;
			}
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.warn("Failed to load standard library macros resource: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Scans the given Rust code and returns the tokens.
	 *
	 * @param code the Rust source code
	 * @return list of tokens
	 */
	private static List<IToken> scanRustCode(String code) {
		// The fixed uniform path only labels tokens from the bundled resource; it names no real
		// file.
		return ScannerUtils.getTokens(code, ELanguage.RUST, "##macro##");
	}

}
