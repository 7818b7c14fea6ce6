package eu.galriro.check.framework.preprocessor.rust.macro;

/**
 * A single arm ({@code pattern => transcriber}) of a parsed Rust
 * {@code macro_rules!} definition.
 */
public record RustMacroArm(RustMacroPattern pattern, RustMacroTranscriber transcriber) {
}
