package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Maps the uniform paths of the elements of a project to the code scopes they belong to. */
@Index(name = CodeScopesMappingIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class CodeScopesMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "code-scopes-mapping";

	/** Constructor. */
	public CodeScopesMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the code scope of the element, if it is known. */
	public Optional<CodeScopeName> getCodeScope(UniformPath uniformPath) throws StorageException {
		byte[] value = store.getWithString(uniformPath.toString());
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(new CodeScopeName(StringUtils.bytesToString(value)));
	}

	/** Returns the code scopes of the given elements; elements whose code scope is not known are left out. */
	public Map<UniformPath, CodeScopeName> getMappings(Collection<UniformPath> uniformPaths) throws StorageException {
		List<UniformPath> paths = new ArrayList<>(uniformPaths);
		List<byte[]> values = store.getWithStrings(paths.stream().map(UniformPath::toString).toList());
		Map<UniformPath, CodeScopeName> mappings = new HashMap<>();
		for (int i = 0; i < paths.size(); i++) {
			if (values.get(i) != null) {
				mappings.put(paths.get(i), new CodeScopeName(StringUtils.bytesToString(values.get(i))));
			}
		}
		return mappings;
	}

	/** Stores the code scopes of the given elements (by uniform path). */
	public void setMappings(Map<String, CodeScopeName> codeScopes) throws StorageException {
		for (Map.Entry<String, CodeScopeName> entry : codeScopes.entrySet()) {
			store.putWithString(entry.getKey(), StringUtils.stringToBytes(entry.getValue().name()));
		}
	}

	/** Removes the code scopes of the given elements (by uniform path). */
	public void removeMappings(Collection<String> uniformPaths) throws StorageException {
		store.removeWithStrings(uniformPaths);
	}
}
