package eu.galriro.check.framework.preprocessor.rust;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Configuration for the Rust preprocessor which evaluates Rust conditional compilation attributes.
 *
 * This configuration allows specifying:
 * - Boolean flags (e.g., "unix", "windows")
 * - Key-value configurations (e.g., "target_os" -> "linux")
 * - Feature flags (e.g., "serde", "derive")
 * - Environment variables
 *
 *  The predicate names, according to <a href="https://doc.rust-lang.org/reference/conditional-compilation.html">the Rust Reference</a>, include:
 *
 * <ul>
 *   <li><code>target_arch</code>: the CPU architecture, e.g. <code>x86_64</code>.</li>
 *   <li><code>target_feature</code>: the enabled CPU target features. See <a href="https://doc.rust-lang.org/reference/linkage.html#target_feature-attribute">the target_feature documentation</a> for available features.</li>
 *   <li><code>target_os</code>: the operating system, e.g. <code>windows</code>.</li>
 *   <li><code>target_family</code>: the operating system family, e.g. <code>windows</code>.</li>
 *   <li><code>unix</code>: alias for <code>target_family = "unix"</code>.</li>
 *   <li><code>windows</code>: alias for <code>target_family = "windows"</code>.</li>
 *   <li><code>target_env</code>: further information of the environment, such as the C-library implementation.</li>
 *   <li><code>target_pointer_width</code>: the target's pointer width in number of bits, e.g. '64'.</li>
 *   <li><code>target_endian</code>: endianness of the target architecture, either <code>little</code> or <code>big</code>.</li>
 * </ul>
 *
 * These will be used to evaluate Rust cfg-Attributes.
 * The default configuration defaults the different predicates to the Linux x86_64 64-bit platform.
 *
 */
public class RustPreprocessorConfig {

    private final Set<String> enabledFlags;
    private final Map<String, String> keyValuePairs;
    private final Map<String, String> environmentVariables;
    private final Set<String> enabledFeatures;

    private RustPreprocessorConfig(Set<String> enabledFlags,
                                   Map<String, String> keyValuePairs,
                                   Map<String, String> environmentVariables,
                                   Set<String> enabledFeatures) {
        // Defensive immutable copies: later changes to a builder or caller collections never
        // affect this instance. The copy methods reject null elements, keys and values.
        this.enabledFlags = Set.copyOf(enabledFlags);
        this.keyValuePairs = Map.copyOf(keyValuePairs);
        this.environmentVariables = Map.copyOf(environmentVariables);
        this.enabledFeatures = Set.copyOf(enabledFeatures);
    }

    /**
     * Creates a default configuration typical for Linux x86_64 targets.
     */
    public static @NonNull RustPreprocessorConfig defaultConfig() {
        // Only "unix" is set as a flag; "windows" stays disabled, matching target_family "unix"
        // below.
        Set<String> flags = Set.of("unix");
        Map<String, String> kvPairs = Map.ofEntries(
                Map.entry("target_os", "linux"),
                Map.entry("target_arch", "x86_64"),
                Map.entry("target_pointer_width", "64"),
                Map.entry("target_family", "unix"),
                Map.entry("target_endian", "little")
        );
        // No environment variables and no features are enabled by default.
        return new RustPreprocessorConfig(flags, kvPairs, Map.of(), Set.of());
    }

    /**
     * Creates a configuration with the given settings.
     */
    public static @NonNull RustPreprocessorConfig of(Set<String> enabledFlags, Map<String, String> keyValuePairs) {
        // Environment variables and features start empty; use the with methods or the builder to
        // add them.
        return new RustPreprocessorConfig(enabledFlags, keyValuePairs, Map.of(), Set.of());
    }

    /**
     * Checks if a boolean flag (a cfg(flag) Attribute) is enabled.
     *
     * @param flagName the name of the flag to check
     * @return true if the flag is enabled, false otherwise
     */
    public boolean isFlagEnabled(String flagName) {
        return enabledFlags.contains(flagName);
    }

    /**
     * Gets the value for a key-value configuration.
     *
     * @param key the configuration key (e.g., <code>target_os</code>)
     * @return an Optional with the value, or empty if not present
     */
    public Optional<String> getValue(String key) {
        // An absent key yields an empty Optional, so cfg(key = "value") can be treated as false
        // rather than failing.
        return Optional.ofNullable(keyValuePairs.get(key));
    }

    /**
     * Gets the value of an environment variable.
     *
     * @param name the environment variable name
     * @return an Optional with the value, or empty if not set
     */
    public Optional<String> getEnvironmentVariable(String name) {
        return Optional.ofNullable(environmentVariables.get(name));
    }

    /**
     * Checks if a feature is enabled.
     *
     * @param featureName the feature name to check
     * @return true if the feature is enabled, false otherwise
     */
    public boolean isFeatureEnabled(String featureName) {
        return enabledFeatures.contains(featureName);
    }

    /**
     * Returns a new configuration whose enabled features are exactly the given ones.
     */
    public RustPreprocessorConfig withFeatures(Set<String> features) {
        // Replaces rather than adds features; the builder's withFeatures adds instead.
        return new RustPreprocessorConfig(enabledFlags, keyValuePairs, environmentVariables, features);
    }

    /**
     * Returns a new configuration with additional environment variables.
     */
    public RustPreprocessorConfig withEnvironmentVariables(Map<String, String> overrides) {
        Map<String, String> merged = new HashMap<>(environmentVariables);
        // Entries in overrides win over existing variables with the same name.
        merged.putAll(overrides);
        return new RustPreprocessorConfig(enabledFlags, keyValuePairs,
                merged, enabledFeatures);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for creating {@link RustPreprocessorConfig} instances.
     */
    public static class Builder {
        /**
         * Mutable collections; build copies them, so a builder can be reused and later changes do
         * not leak into built configs.
         */
        private final Set<String> enabledFlags = new HashSet<>();
        private final Map<String, String> keyValuePairs = new HashMap<>();
        private final Map<String, String> environmentVariables = new HashMap<>();
        private final Set<String> enabledFeatures = new HashSet<>();

        public Builder withFlag(String flagName) {
            enabledFlags.add(flagName);
            return this;
        }

        public Builder withKeyValue(String key, String value) {
            keyValuePairs.put(key, value);
            return this;
        }

        public Builder withEnvironmentVariable(String name, String value) {
            environmentVariables.put(name, value);
            return this;
        }

        public Builder withFeature(String featureName) {
            enabledFeatures.add(featureName);
            return this;
        }

        public Builder withFeatures(Set<String> features) {
            enabledFeatures.addAll(features);
            return this;
        }

        public boolean hasKeyValue(String key) {
            return keyValuePairs.containsKey(key);
        }

        /**
         * Later merges or put calls overwrite existing keys; flags and features are unioned.
         */
        public Builder mergeFrom(RustPreprocessorConfig config) {
            enabledFlags.addAll(config.enabledFlags);
            keyValuePairs.putAll(config.keyValuePairs);
            environmentVariables.putAll(config.environmentVariables);
            enabledFeatures.addAll(config.enabledFeatures);
            return this;
        }

        public RustPreprocessorConfig build() {
            return new RustPreprocessorConfig(enabledFlags, keyValuePairs,
                    environmentVariables, enabledFeatures);
        }
    }
}
