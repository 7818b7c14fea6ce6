package com.melnevo.ide.commons.model;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * A reference to a local file or folder, given by its URI. Folder URIs end with a slash, so a folder's URI is a
 * prefix of the URIs of everything it contains.
 */
public final class ResourceReference {

	/** The URI of the resource. */
	private final URI uri;

	/** Whether the resource is a folder. */
	private final boolean folder;

	private ResourceReference(URI uri, boolean folder) {
		this.uri = Objects.requireNonNull(uri).normalize();
		this.folder = folder;
	}

	/** Creates a reference to the file with the given URI. */
	public static ResourceReference forFile(URI uri) {
		return new ResourceReference(uri, false);
	}

	/** Creates a reference to the folder with the given URI. */
	public static ResourceReference forFolder(URI uri) {
		return new ResourceReference(uri, true);
	}

	/** Returns the URI of the resource. */
	public URI toUri() {
		return uri;
	}

	/** Returns whether the resource is a folder. */
	public boolean isFolder() {
		return folder;
	}

	/** Returns whether the resource lies in the local file system, so it has a file path. */
	public boolean hasPath() {
		return "file".equals(uri.getScheme());
	}

	/**
	 * Returns whether this resource is the given one or, if this is a folder, contains it.
	 */
	public boolean contains(ResourceReference other) {
		if (equals(other)) {
			return true;
		}
		String folderUri = uri.toString();
		return folder && (folderUri.endsWith("/") ? other.uri.toString().startsWith(folderUri)
				: other.uri.toString().startsWith(folderUri + "/"));
	}

	/** Returns the file extension (without the dot) of the resource's name, or an empty string if it has none. */
	public String getFileExtension() {
		String path = uri.getPath();
		String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/** Returns a text for users: the local path for files in the file system, otherwise the URI. */
	public String toDisplayString() {
		if (hasPath()) {
			return Paths.get(uri).toString();
		}
		return uri.toString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceReference that && uri.equals(that.uri) && folder == that.folder;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, folder);
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
