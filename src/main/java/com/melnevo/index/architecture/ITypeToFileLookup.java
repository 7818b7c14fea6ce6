package com.melnevo.index.architecture;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.architecture.scope.ArchitectureDefinition;

/**
 * Finds the file a type of an architecture assessment is declared in. For file-based architectures the types are
 * the files themselves.
 */
@FunctionalInterface
public interface ITypeToFileLookup {

	/** Returns the file of the type, or {@code null} if no file is known. */
	@Nullable String getFile(String type);

	/** Creates the lookup for the architecture from the files of each type. */
	static ITypeToFileLookup create(ArchitectureDefinition architecture, ListMap<String, String> typeToFiles) {
		if (architecture.isFileBased()) {
			return type -> type;
		}
		return type -> {
			List<String> files = typeToFiles.getCollection(type);
			if (files == null || files.isEmpty()) {
				return null;
			}
			return files.getFirst();
		};
	}
}
