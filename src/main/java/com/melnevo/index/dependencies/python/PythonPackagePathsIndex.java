package com.melnevo.index.dependencies.python;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Stores the Python packages declared in manifests, by the path of their root directory. */
@Index(name = PythonPackagePathsIndex.INDEX_NAME, options = EStorageOption.BRANCHED,
		valueClasses = PythonPackagePathsIndex.StoredPackage.class)
public class PythonPackagePathsIndex extends SerializationBasedValueIndexBase<PythonPackagePathsIndex.StoredPackage>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "python-package-paths";

	/** Constructor. */
	public PythonPackagePathsIndex(IStore store) {
		super(store);
	}

	/** Stores the declarations, each with the name the package is imported by. */
	public void storePackageDeclarations(PairList<String, PythonPackageDeclaration> declarationsByImportName)
			throws StorageException {
		PairList<String, StoredPackage> values = new PairList<>();
		declarationsByImportName.forEach((importName, declaration) -> values
				.add(declaration.packageRoot().toString(), new StoredPackage(importName, declaration)));
		setValues(values);
	}

	/** Removes the packages declared in the manifests. */
	public void removeStoredPackagesForManifests(Set<UniformPath> manifestPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		getAllEntries().forEach((root, stored) -> {
			if (manifestPaths.contains(stored.declaration().manifestPath())) {
				keys.add(root);
			}
		});
		removeValues(keys);
	}

	/** Returns the names of the packages by the paths of their root directories. */
	public Map<String, String> getPackageNamesByRootUniformPath() throws StorageException {
		Map<String, String> result = new HashMap<>();
		getAllEntries().forEach((root, stored) -> result.put(root, stored.importName()));
		return result;
	}

	/**
	 * A stored package declaration.
	 *
	 * @param importName  the name the package is imported by
	 * @param declaration the declaration
	 */
	public record StoredPackage(String importName, PythonPackageDeclaration declaration) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
