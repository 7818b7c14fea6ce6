package org.solmerio.engine.index.resource;

import com.melnevo.index.resource.ContainerInfo;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the directory structure of the elements of a project: a {@link ContainerInfo} for each directory, by uniform
 * path. The index is opened under different names (e.g. for code and for process artifacts).
 */
@Index(name = ContainerIndex.PLACEHOLDER, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ContainerIndex extends ProjectIndexWithDynamicNameBase {

	/** Placeholder for the name the index is opened under. */
	public static final String PLACEHOLDER = "container-placeholder";

	/** The stored containers. */
	private final ValueIndex<ContainerInfo> delegate;

	/** Constructor. */
	public ContainerIndex(IStore store) {
		super(store);
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the container with the given uniform path, or null if there is none. */
	public @Nullable ContainerInfo getValue(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/** Returns the container with the given uniform path, or null if there is none. */
	public @Nullable ContainerInfo getContainer(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Returns the containers with the given uniform paths (null for paths without container), in the same order. */
	public List<@Nullable ContainerInfo> getContainers(List<String> uniformPaths) throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	/** Returns the containers with the given uniform paths (null for paths without container), in the same order. */
	public List<@Nullable ContainerInfo> getValues(List<String> uniformPaths) throws StorageException {
		return getContainers(uniformPaths);
	}

	/** Whether the given uniform path denotes a file, i.e. its parent container holds it as a child that is no container. */
	public boolean isFile(String uniformPath) throws StorageException {
		if (uniformPath.isEmpty() || getValue(uniformPath) != null) {
			return false;
		}
		ContainerInfo parent = getValue(UniformPathUtils.getParentPath(uniformPath));
		return parent != null && parent.getChildren().contains(uniformPath) && !parent.childIsAContainer(uniformPath);
	}

	/** Stores the given containers by their uniform paths. */
	public void setValues(PairList<String, ContainerInfo> containers) throws StorageException {
		delegate.setValues(containers);
	}

	/** Stores the given containers by their uniform paths. */
	public void setContainers(PairList<String, ContainerInfo> containers) throws StorageException {
		setValues(containers);
	}

	/** Removes the containers with the given uniform paths. */
	public void removeValues(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/** Returns all containers whose uniform path starts with the given prefix, with their paths. */
	public PairList<String, ContainerInfo> getEntriesStartingWith(String prefix) throws StorageException {
		return delegate.getEntriesStartingWith(prefix);
	}

	/** Returns all containers whose uniform path starts with the given prefix, with their paths. */
	public PairList<String, ContainerInfo> getContainersByPathPrefix(String prefix) throws StorageException {
		return getEntriesStartingWith(prefix);
	}
}
