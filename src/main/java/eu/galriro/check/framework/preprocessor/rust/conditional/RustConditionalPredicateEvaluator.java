/*
 * Decides whether a parsed cfg predicate holds for a given RustPreprocessorConfig by recursing
 * over the predicate tree. all and any stop at the first child that settles the result, not
 * negates, feature keys query the config's feature set, and other keys compare a single stored
 * value by exact string equality. The switch in evaluate covers every permitted subtype of the
 * sealed interface, so it needs no default branch.
 */
package eu.galriro.check.framework.preprocessor.rust.conditional;

import eu.galriro.check.framework.preprocessor.rust.RustPreprocessorConfig;

import java.util.Optional;

/**
 * Evaluates Rust conditional predicates against a configuration.
 */
public class RustConditionalPredicateEvaluator {

	private RustConditionalPredicateEvaluator() {
		// Prevent instantiation
	}

	/**
	 * Evaluates a parsed predicate against the configuration.
	 *
	 * @return The evaluation result (true or false). Never returns null.
	 */
	public static boolean evaluate(RustConditionalPredicate predicate, RustPreprocessorConfig config) {
		return switch (predicate) {
			case RustConditionalPredicate.Flag flag -> evaluateFlag(flag, config);
			case RustConditionalPredicate.KeyValue keyValue -> evaluateKeyValue(keyValue, config);
			case RustConditionalPredicate.All all -> evaluateAll(all, config);
			case RustConditionalPredicate.Any any -> evaluateAny(any, config);
			case RustConditionalPredicate.Not not -> evaluateNot(not, config);
		};
	}

	/**
	 * Evaluates a flag predicate.
	 */
	private static boolean evaluateFlag(RustConditionalPredicate.Flag flag, RustPreprocessorConfig config) {
		if (config.isFlagEnabled(flag.name())) {
			return true;
		}

		// A bare flag also holds when it equals the configured target_family, so cfg(unix) is true
		// with target_family "unix" even when no unix flag is set.
		Optional<String> targetFamily = config.getValue("target_family");
		return targetFamily.isPresent() && targetFamily.get().equals(flag.name());
	}

	/**
	 * Evaluates a key-value predicate.
	 */
	private static boolean evaluateKeyValue(RustConditionalPredicate.KeyValue keyValue,
											RustPreprocessorConfig config) {
		// feature = "std" asks the feature set, so several features can be enabled at once; any
		// other key holds one value, and a missing key makes the test false.
		if ("feature".equals(keyValue.key())) {
			return config.isFeatureEnabled(keyValue.value());
		}

		Optional<String> configValue = config.getValue(keyValue.key());
		return configValue.isPresent() && configValue.get().equals(keyValue.value());
	}

	/**
	 * Evaluates all predicate.
	 */
	private static boolean evaluateAll(RustConditionalPredicate.All all, RustPreprocessorConfig config) {
		// Returns at the first false child, so an empty all is true.
		for (RustConditionalPredicate predicate : all.predicates()) {
			if (!evaluate(predicate, config)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Evaluates any predicate.
	 */
	private static boolean evaluateAny(RustConditionalPredicate.Any any, RustPreprocessorConfig config) {
		// Returns at the first true child, so an empty any is false.
		for (RustConditionalPredicate predicate : any.predicates()) {
			if (evaluate(predicate, config)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Evaluates not predicate.
	 */
	private static boolean evaluateNot(RustConditionalPredicate.Not not, RustPreprocessorConfig config) {
		return !evaluate(not.inner(), config);
	}
}
