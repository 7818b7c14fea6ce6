package com.melnevo.index.resource.rust;

import java.io.Serial;
import java.io.Serializable;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A Rust crate of the project, as declared in its Cargo.toml.
 *
 * @param libPath         the path of the library entry point of the crate
 * @param definedFeatures the features the crate defines
 * @param defaultFeatures the features enabled by default
 * @param name            the name of the crate
 * @param version         the version of the crate, if declared
 * @param authors         the authors of the crate, if declared
 * @param description     the description of the crate, if declared
 */
public record RustCrateInfo(String libPath, Set<String> definedFeatures, Set<String> defaultFeatures, String name,
		@Nullable String version, @Nullable String authors, @Nullable String description) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
