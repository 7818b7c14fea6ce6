package eu.galriro.check.framework.preprocessor.swift;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Evaluates Swift conditional compilation blocks ({@code #if}, {@code #elseif}, {@code #else}, {@code #endif})
 * and keeps the code of the active branches. Conditions are compilation flags (true if configured), platform
 * conditions such as {@code os(iOS)} (false, as no platform is configured), {@code swift(>=x)} and
 * {@code compiler(>=x)} (true), combined with {@code !}, {@code &&}, {@code ||} and parentheses.
 */
public class SwiftPreprocessor implements IPreprocessor {

	private static final Pattern DIRECTIVE = Pattern.compile("^#\\s*(if|elseif|else|endif)\\b\\s*(.*)$",
			Pattern.DOTALL);

	private static final Pattern CONDITION_TOKEN = Pattern
			.compile("\\s*(&&|\\|\\||!|\\(|\\)|[A-Za-z_][A-Za-z0-9_]*\\s*\\([^)]*\\)|[A-Za-z_][A-Za-z0-9_]*)");

	private final Set<String> compilationFlags;

	/** Constructor with the compilation flags that are set. */
	public SwiftPreprocessor(Set<String> compilationFlags) {
		this.compilationFlags = compilationFlags;
	}

	/** Returns a preprocessor for which no compilation flags are set. */
	public static SwiftPreprocessor emptyConfigPreprocessor() {
		return new SwiftPreprocessor(Set.of());
	}

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		// per open #if: {parent active, branch taken, active}
		Deque<boolean[]> frames = new ArrayDeque<>();
		for (IToken token : tokens) {
			Matcher matcher = token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
					? DIRECTIVE.matcher(token.getText().strip())
					: null;
			if (matcher == null || !matcher.matches()) {
				if (frames.isEmpty() || frames.peek()[2]) {
					result.add(token);
				}
				continue;
			}
			String condition = matcher.group(2);
			switch (matcher.group(1)) {
			case "if" -> {
				boolean parentActive = frames.isEmpty() || frames.peek()[2];
				boolean active = parentActive && evaluate(condition);
				frames.push(new boolean[] { parentActive, active, active });
			}
			case "elseif" -> {
				if (!frames.isEmpty()) {
					boolean[] frame = frames.peek();
					frame[2] = frame[0] && !frame[1] && evaluate(condition);
					frame[1] |= frame[2];
				}
			}
			case "else" -> {
				if (!frames.isEmpty()) {
					boolean[] frame = frames.peek();
					frame[2] = frame[0] && !frame[1];
					frame[1] = true;
				}
			}
			default -> {
				if (!frames.isEmpty()) {
					frames.pop();
				}
			}
			}
		}
		return result;
	}

	/** Evaluates a condition; unknown syntax evaluates to false. */
	private boolean evaluate(String condition) {
		List<String> parts = new ArrayList<>();
		Matcher matcher = CONDITION_TOKEN.matcher(condition);
		int position = 0;
		while (position < condition.strip().length() && matcher.find(position) && matcher.start() == position) {
			parts.add(matcher.group(1).strip());
			position = matcher.end();
		}
		ConditionParser parser = new ConditionParser(parts);
		boolean value = parser.or();
		return parser.position == parts.size() && value;
	}

	/** Recursive descent over the parts of a condition. */
	private final class ConditionParser {

		private final List<String> parts;

		private int position = 0;

		private ConditionParser(List<String> parts) {
			this.parts = parts;
		}

		private boolean accept(String part) {
			if (position < parts.size() && parts.get(position).equals(part)) {
				position++;
				return true;
			}
			return false;
		}

		private boolean or() {
			boolean value = and();
			while (accept("||")) {
				value |= and();
			}
			return value;
		}

		private boolean and() {
			boolean value = unary();
			while (accept("&&")) {
				value &= unary();
			}
			return value;
		}

		private boolean unary() {
			if (accept("!")) {
				return !unary();
			}
			if (accept("(")) {
				boolean value = or();
				accept(")");
				return value;
			}
			if (position >= parts.size()) {
				return false;
			}
			String part = parts.get(position++);
			if (part.startsWith("swift") && part.contains("(") || part.startsWith("compiler") && part.contains("(")) {
				return true;
			}
			return !part.contains("(") && (part.equals("true") || compilationFlags.contains(part));
		}
	}
}
