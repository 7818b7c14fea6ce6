package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** An index for storing BasicTokenElementInfo per file. */
@Index(name = BasicTokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class BasicTokenElementIndex
		extends SerializationBasedValueIndexBase<BasicTokenElementInfo> implements
		IProjectIndex, IUniformPathKeyIndex<BasicTokenElementInfo> {

	/** The name of this index. */
	public static final String INDEX_NAME = "basic-token-elements";

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		// The index is both compressed and branched through the annotation, so this class only
		// supplies the store; values are keyed by uniform path.
		super(store);
	}

	/** Returns the element of the given path, or null if there is none. */
	public @Nullable BasicTokenElementInfo getTokenElement(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Returns the elements of the given paths in the same order, null for paths without element. */
	public List<@Nullable BasicTokenElementInfo> getTokenElements(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/** Returns the elements of the given paths in the same order, null for paths without element. */
	public List<@Nullable BasicTokenElementInfo> getTokenElementsFor(List<UniformPath> uniformPaths)
			throws StorageException {
		return getValuesForUniformPaths(uniformPaths);
	}

	/** Returns the elements of those of the given paths that have one, keyed by path. */
	public Map<String, BasicTokenElementInfo> getTokenElementsByPath(Collection<String> uniformPaths)
			throws StorageException {
		return getValuesByKeys(uniformPaths);
	}

	/** Returns the languages of those of the given paths that have an element, keyed by path. */
	public Map<String, ELanguage> getLanguagesByPath(Collection<String> uniformPaths) throws StorageException {
		Map<String, ELanguage> languagesByPath = new HashMap<>();
		getTokenElementsByPath(uniformPaths)
				.forEach((path, element) -> languagesByPath.put(path, element.getLanguage()));
		return languagesByPath;
	}

	/** Returns those of the given paths that have an element. */
	public Set<String> getContainedUniformPaths(List<String> uniformPaths) throws StorageException {
		return new HashSet<>(getContainedKeys(uniformPaths));
	}

	/** Returns the paths of all elements. */
	public List<String> getAllUniformPaths() throws StorageException {
		return getAllKeys();
	}

	/** Stores the elements, each under its uniform path. */
	public void setTokenElements(Collection<BasicTokenElementInfo> elements) throws StorageException {
		PairList<String, BasicTokenElementInfo> pathsAndElements = new PairList<>(elements.size());
		for (BasicTokenElementInfo element : elements) {
			pathsAndElements.add(element.getUniformPath(), element);
		}
		setValues(pathsAndElements);
	}

	/** Removes the elements of the given paths. */
	public void removeTokenElements(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
