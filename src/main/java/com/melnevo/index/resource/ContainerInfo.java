package com.melnevo.index.resource;

import org.solmerio.engine.index.resource.ContainerIndex;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.XXHashUtils;
import org.solmerio.engine.index.resource.utils.EResourceType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Object stored in the {@link ContainerIndex}. Represents a container
 * including its direct content, i.e., the folders and files directly in it,
 * together with the content hash of each child (see {@link #getHash(String)}).
 */
@IndexValueClass
public class ContainerInfo implements Serializable {

	/**
	 * Prefix that indicates that a child is a container. The prefix is followed
	 * by the child's deepest relative path with more than one child, i.e. the
	 * path along a chain of single-child containers down to the first container
	 * that has more than one child. It is empty if the child container itself
	 * has more than one child.
	 */
	public static final String CONTAINER_HASH_PREFIX = "container:";

	/** Generated serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path this {@link ContainerInfo} represents. */
	@JsonProperty
	private final String uniformPath;

	/**
	 * Usually an empty path. If this container has only a single child
	 * container, this holds the relative path down to the first descendant
	 * container with more than one child.
	 */
	@JsonProperty
	private @NonNull String deepestRelativePathWithMoreThanOneChild = "";

	/**
	 * Mapping from child uniform path to content. If the child is a container,
	 * the entry has the form
	 * {@code "container:<deepestRelativePathWithMoreThanOneChild>"} otherwise
	 * the content is the content hash of the whole child element.
	 */
	@JsonProperty
	private final Map<String, String> children = new HashMap<>();

	/**
	 * Starts with no children and an empty deep path.
	 */
	@JsonCreator
	public ContainerInfo(@JsonProperty String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns all child paths. The returned set is backed by the children. */
	public Set<String> getChildren() {
		return children.keySet();
	}

	/**
	 * Returns hash of the content of the given child. Returns container hashes
	 * with their prefix, see {@link #CONTAINER_HASH_PREFIX}.
	 */
	public String getHash(String relativeChildPath) {
		// Returns null if the path is not a child.
		return children.get(relativeChildPath);
	}

	/**
	 * Returns true if the child with the given uniform path is a container.
	 * Only valid for existing children.
	 */
	public boolean childIsAContainer(String relativeChildPath) {
		// Throws if the path is not a child, because get returns null.
		return children.get(relativeChildPath).startsWith(CONTAINER_HASH_PREFIX);
	}

	/** Returns all child paths with their resource type. */
	public Map<String, EResourceType> getChildrenWithResourceType() {
		// Builds a new map, so unlike getChildren it is not backed by the children.
		return children.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> valueToResourceType(entry.getValue())));
	}

	/**
	 * Returns the resource type determined from the children map entry value.
	 */
	private static EResourceType valueToResourceType(@Nullable String value) {
		if (value == null) {
			return EResourceType.UNKNOWN;
		}
		if (value.startsWith(CONTAINER_HASH_PREFIX)) {
			return EResourceType.CONTAINER;
		}
		return EResourceType.FILE;
	}

	/** {@link #uniformPath} */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Updates a child element. If the hash changed, it will be replaced
	 * transparently.
	 * 
	 * @param relativePath
	 *            Uniform path of the child.
	 * @param hash
	 *            The hash of the child.
	 */
	public void insertOrUpdateChildElementWithHash(String relativePath, String hash) {
		children.put(relativePath, hash);
	}

	/** See {@link #insertOrUpdateChildElementWithHash(String, String)} */
	public void insertOrUpdateChildElementWithHash(UniformPath relativePath, String hash) {
		insertOrUpdateChildElementWithHash(relativePath.toStringAsMigrationFrontier(), hash);
	}

	/**
	 * Updates a folder child element. If the hash changed, it will be replaced
	 * transparently.
	 * 
	 * @param relativePath
	 *            Uniform path of the child.
	 * @param deepestRelativePathWithMoreThanOneChild
	 *            The child's deepest relative path with more than one child,
	 *            may be empty.
	 */
	public void insertOrUpdateChildContainer(String relativePath, String deepestRelativePathWithMoreThanOneChild) {
		// Container entries are told apart from file hashes only by this prefix. For example, deep
		// path "a/b" is stored as "container:a/b", and an empty deep path is stored as
		// "container:".
		children.put(relativePath, CONTAINER_HASH_PREFIX + deepestRelativePathWithMoreThanOneChild);
	}

	/** See {@link #insertOrUpdateChildContainer(String, String)} */
	public void insertOrUpdateChildContainer(UniformPath relativePath, String deepestRelativePathWithMoreThanOneChild) {
		insertOrUpdateChildContainer(relativePath.toStringAsMigrationFrontier(),
				deepestRelativePathWithMoreThanOneChild);
	}

	/**
	 * Deletes the child with the given uniform path.
	 */
	public void deleteChild(String deletedPath) {
		children.remove(deletedPath);
	}

	/** Removes all children that match the given predicate. */
	public void removeMatchingChildren(Predicate<String> condition) {
		// Removes through the key set view, so matching entries leave the children map directly.
		getChildren().removeIf(path -> {
			String fullPath;
			// The root has an empty path, so it adds no leading separator.
			if (uniformPath.isEmpty()) {
				fullPath = path;
			} else {
				fullPath = uniformPath + UniformPathUtils.SEPARATOR + path;
			}

			if (childIsAContainer(path)) {
				// Extends the tested path along the chain of single-child containers. For example,
				// child "x" of "r" with "container:a/b" is tested as "r/x/a/b". As a result, the
				// predicate sees the path shown to users.
				fullPath += UniformPathUtils.SEPARATOR + StringUtils.stripPrefix(children.get(path), "container:");
			}

			return condition.test(fullPath);
		});
	}

	/**
	 * Returns the value of {@code deepestRelativePathWithMoreThanOneChild}. See
	 * {@link ContainerInfo#CONTAINER_HASH_PREFIX} for details.
	 */
	public @NonNull String getDeepestRelativePathWithMoreThanOneChild() {
		return deepestRelativePathWithMoreThanOneChild;
	}

	public void setDeepestRelativePathWithMoreThanOneChild(@NonNull String deepestRelativePathWithMoreThanOneChild) {
		this.deepestRelativePathWithMoreThanOneChild = deepestRelativePathWithMoreThanOneChild;
	}

	/**
	 * Calculates the content hash for the given source code.
	 */
	public static String calculateContentDigest(String sourceCode) {
		// The 64-bit hash is rendered in hex without leading zeros, so string lengths vary.
		return Long.toHexString(XXHashUtils.xxhash64(sourceCode));
	}

	/** Returns whether this folder has any children. */
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/** Returns number of children. */
	public int size() {
		return this.children.size();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(uniformPath + " (" + deepestRelativePathWithMoreThanOneChild + "):");
		for (String key : CollectionUtils.sort(children.keySet())) {
			buffer.append(" " + key + "->" + children.get(key));
		}
		return buffer.toString();
	}
}
