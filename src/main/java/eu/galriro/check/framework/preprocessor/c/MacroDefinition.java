package eu.galriro.check.framework.preprocessor.c;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

/**
 * A C preprocessor macro: its name, its parameters (for function-like macros) and its replacement list.
 */
public class MacroDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Matches the text of a {@code #define} directive and captures what follows the keyword. */
	private static final Pattern DEFINE_DIRECTIVE = Pattern.compile("^#\\s*define\\s+(.*)$", Pattern.DOTALL);

	/** The name of the variadic parameter. */
	public static final String VA_ARGS = "__VA_ARGS__";

	/** The name of the macro. */
	public final String macroName;

	/** Whether this is a function-like macro. */
	public final boolean isFunctionMacro;

	/** The names of the parameters; the variadic parameter is named {@link #VA_ARGS}. */
	public final List<String> parameterNames;

	/** Whether the last parameter is variadic. */
	public final boolean isVariadic;

	/** The tokens the macro is replaced by. */
	public final List<IToken> replacementList;

	/** Where the macro was defined, or null if unknown. */
	public final @Nullable TextRegionLocation macroDeclarationLocation;

	/** Whether later definitions and undefines must not change the macro. */
	public final boolean isImmutable;

	private MacroDefinition(String macroName, boolean isFunctionMacro, List<String> parameterNames,
			boolean isVariadic, List<IToken> replacementList, @Nullable TextRegionLocation macroDeclarationLocation,
			boolean isImmutable) {
		this.macroName = macroName;
		this.isFunctionMacro = isFunctionMacro;
		this.parameterNames = parameterNames;
		this.isVariadic = isVariadic;
		this.replacementList = replacementList;
		this.macroDeclarationLocation = macroDeclarationLocation;
		this.isImmutable = isImmutable;
	}

	/** Parses a definition text such as {@code MAX(a, b) ((a) > (b) ? (a) : (b))} (without "#define"). */
	public static MacroDefinition parseMacroDefinition(String definitionText, @Nullable TextRegionLocation location,
			ELanguage language) {
		return parseMacroDefinition(definitionText, location, language, false);
	}

	/** Parses a definition text (without "#define"); immutable macros cannot be redefined or undefined. */
	public static MacroDefinition parseMacroDefinition(String definitionText, @Nullable TextRegionLocation location,
			ELanguage language, boolean isImmutable) {
		String text = CPreprocessingUtils.replaceLineContinuationChars(definitionText).strip();
		List<IToken> tokens = new ArrayList<>(ScannerUtils.getTokens(text, language, CPreprocessingUtils.MACRO_ORIGIN_MARK));
		tokens.removeIf(token -> token.getType().isComment());
		if (tokens.isEmpty() || !isName(tokens.getFirst())) {
			throw new IllegalArgumentException("Invalid macro definition: " + definitionText);
		}
		IToken name = tokens.getFirst();
		int index = 1;
		boolean functionMacro = tokens.size() > 1 && tokens.get(1).getType() == ETokenType.LPAREN
				&& tokens.get(1).getOffset() == name.getEndOffset() + 1;
		List<String> parameters = new ArrayList<>();
		boolean variadic = false;
		if (functionMacro) {
			index = 2;
			while (index < tokens.size() && tokens.get(index).getType() != ETokenType.RPAREN) {
				IToken token = tokens.get(index);
				if (token.getType() == ETokenType.ELLIPSIS) {
					variadic = true;
					if (parameters.isEmpty() || index > 0 && tokens.get(index - 1).getType() != ETokenType.IDENTIFIER) {
						parameters.add(VA_ARGS);
					}
				} else if (token.getType() != ETokenType.COMMA) {
					parameters.add(token.getText());
				}
				index++;
			}
			index++;
		}
		List<IToken> replacement = new ArrayList<>(tokens.subList(Math.min(index, tokens.size()), tokens.size()));
		return new MacroDefinition(name.getText(), functionMacro, parameters, variadic, replacement, location,
				isImmutable);
	}

	private static boolean isName(IToken token) {
		return token.getType().isIdentifier() || token.getType().isKeyword()
				|| token.getType() == ETokenType.BOOLEAN_LITERAL || token.getType() == ETokenType.NULL_LITERAL;
	}

	/** Returns whether the token is a {@code #define} directive. */
	public static boolean isMacroDefinition(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& DEFINE_DIRECTIVE.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText())).matches();
	}

	/** Parses a {@code #define} directive token. */
	public static MacroDefinition fromToken(IToken defineToken) {
		java.util.regex.Matcher matcher = DEFINE_DIRECTIVE
				.matcher(CPreprocessingUtils.replaceLineContinuationChars(defineToken.getText()));
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not a macro definition: " + defineToken.getText());
		}
		return parseMacroDefinition(matcher.group(1), CPreprocessingUtils.locationFromToken(defineToken),
				defineToken.getLanguage());
	}

	/** Returns the index of the parameter with the name, or -1. */
	public int getParameterIndex(String name) {
		return parameterNames.indexOf(name);
	}

	/** Returns the definition as a compiler parameter, e.g. {@code -DMAX(a,b)=a}. */
	public String formatAsDCompilerParameter() {
		return "-D" + formatHead() + "=" + TokenStreamTextUtils.concatTokenTexts(replacementList, " ");
	}

	private String formatHead() {
		if (!isFunctionMacro) {
			return macroName;
		}
		List<String> parameters = new ArrayList<>(parameterNames);
		if (isVariadic && VA_ARGS.equals(parameters.getLast())) {
			parameters.set(parameters.size() - 1, "...");
		} else if (isVariadic) {
			parameters.set(parameters.size() - 1, parameters.getLast() + "...");
		}
		return macroName + "(" + String.join(",", parameters) + ")";
	}

	private List<String> replacementTexts() {
		return replacementList.stream().map(IToken::getText).toList();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof MacroDefinition definition && macroName.equals(definition.macroName)
				&& isFunctionMacro == definition.isFunctionMacro && isVariadic == definition.isVariadic
				&& parameterNames.equals(definition.parameterNames)
				&& replacementTexts().equals(definition.replacementTexts());
	}

	@Override
	public int hashCode() {
		return Objects.hash(macroName, isFunctionMacro, parameterNames, replacementTexts());
	}

	@Override
	public String toString() {
		return "#define " + formatHead() + " " + TokenStreamTextUtils.concatTokenTexts(replacementList, " ");
	}
}
