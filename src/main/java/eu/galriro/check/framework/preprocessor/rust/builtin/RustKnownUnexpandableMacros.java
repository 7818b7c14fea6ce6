package eu.galriro.check.framework.preprocessor.rust.builtin;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Known Rust macros from external crates and the standard library that cannot
 * be expanded without resolving dependencies.
 *
 * <p>Covers format macros, logging, debug, rustc-internal, std::arch intrinsics,
 * rust-analyzer internals, proc-macro helpers, and common third-party crates.</p>
 */
public final class RustKnownUnexpandableMacros {

	private RustKnownUnexpandableMacros() {
		// utility class
	}

	// -- Format and std::fmt macros --
	private static final Set<String> FORMAT_MACROS = Set.of(
			"format",
			"format_args",
			"format_args_nl",
			"print",
			"println",
			"eprint",
			"eprintln",
			"write",
			"writeln"
	);

	// -- Debug and panic macros --
	private static final Set<String> PANIC_AND_DEBUG_MACROS = Set.of(
			"dbg"
	);

	// -- Tracing and log macros --
	private static final Set<String> LOGGING_MACROS = Set.of(
			"trace", "debug", "info", "warn", "error", "log",
			"trace_span", "debug_span", "info_span", "warn_span", "error_span",
			"span", "event"
	);

	// -- rustc internal macros --
	private static final Set<String> RUSTC_INTERNAL_MACROS = Set.of(
			"bug", "span_bug", "delay_span_bug",
			"struct_span_err", "struct_err",
			"declare_features",
			"diag", "note", "help", "label", "suggestion"
	);

	// -- std::arch and core::arch intrinsic macros --
	private static final Set<String> STDARCH_INTERNAL_MACROS = Set.of(
			"simd_shuffle", "simd_insert", "simd_extract",
			"static_assert", "static_assert_uimm_bits", "static_assert_simm_bits",
			"static_assert_sae", "static_assert_rounding",
			"impl_vec_trait",
			"from_transmute",
			"intrinsics",
			"assert_biteq", "assert_eq_const_safe", "assert_approx_eq"
	);

	// -- rust-analyzer internal macros --
	private static final Set<String> RUST_ANALYZER_MACROS = Set.of(
			"T", "expect", "hit", "ast", "match_ast"
	);

	// -- Proc-macro crate helpers --
	private static final Set<String> PROC_MACRO_HELPER_MACROS = Set.of(
			"quote", "quote_spanned", "format_ident",
			"parse_quote", "parse_quote_spanned"
	);

	// -- Common external crate macros --
	private static final Set<String> OTHER_COMMON_MACROS = Set.of(
			"lazy_static", "bail", "ensure", "anyhow", "serde",
			"declare_clippy_lint", "declare_lint", "declare_lint_pass",
			"impl_lint_pass", "asm", "global_asm"
	);

	/**
	 * Built once at class load from the group sets; a name may appear in several groups because
	 * the copy keeps one of each.
	 */
	private static final Set<String> ALL_KNOWN_UNEXPANDABLE = buildCombinedSet();

	private static Set<String> buildCombinedSet() {
		// Set.copyOf drops duplicate names across groups, whereas Set.of would throw on them.
		return Set.copyOf(Stream.of(
				FORMAT_MACROS,
				PANIC_AND_DEBUG_MACROS,
				LOGGING_MACROS,
				RUSTC_INTERNAL_MACROS,
				STDARCH_INTERNAL_MACROS,
				RUST_ANALYZER_MACROS,
				PROC_MACRO_HELPER_MACROS,
				OTHER_COMMON_MACROS
		).flatMap(Collection::stream).toList());
	}

	/**
	 * Tests whether a macro name is known to be unexpandable without resolving
	 * external dependencies.
	 *
	 * @param macroName the macro name without the trailing {@code !}
	 * @return {@code true} if the macro is a known unexpandable external macro
	 */
	public static boolean isKnownUnexpandable(String macroName) {
		// Matching is exact and case-sensitive on the bare name, so names are given without the
		// trailing !.
		return ALL_KNOWN_UNEXPANDABLE.contains(macroName);
	}

}
