package com.melnevo.index.resource;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the built (rendered) manifest of each Kustomization and Helm chart by the path of its root file. */
@Index(name = KubernetesManifestIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = TokenElementInfo.class)
public class KubernetesManifestIndex extends SerializationBasedValueIndexBase<TokenElementInfo>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "kubernetes-manifests";

	/** Constructor. */
	public KubernetesManifestIndex(IStore store) {
		super(store);
	}

	/** Returns the built manifest of the root file, or {@code null}. */
	public @Nullable TokenElementInfo getKubernetesManifest(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Stores the built manifest of the root file. */
	public void setKubernetesManifest(String uniformPath, TokenElementInfo manifest) throws StorageException {
		setValue(uniformPath, manifest);
	}

	/** Removes the manifests of the root files. */
	public void removeKubernetesManifests(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
