/*
 * Converts an IntelliJ VirtualFile into a ResourceReference by building a URI from its file
 * system's protocol and its path, marking directories as folders; an empty Optional stands for a
 * null or mock file.
 */
package com.melnevo.ide.intellij.model;

import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.util.UriUtils;

import java.net.URI;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** IDE-specific implementations to create {@link ResourceReference}. */
public class ResourceReferences {

	private static final Logger LOGGER = LogManager.getLogger(ResourceReferences.class);

	/** Create a resource reference from a virtual file (a file or directory). */
	public static Optional<ResourceReference> fromVirtualFile(@Nullable VirtualFile virtualFile) {
		if (virtualFile == null) {
			return Optional.empty();
		}

		// The mock root URL is rejected with a warning instead of being turned into a reference.
		if (virtualFile.getUrl().equals("mock:///")) {
			LOGGER.warn("Cannot create resource reference for {}", virtualFile);
			return Optional.empty();
		}

		String uriPath = UriPathUtils.toAbsoluteUriPath(virtualFile.getPath());
		String uriProtocol = virtualFile.getFileSystem().getProtocol();

		// URI.create throws IllegalArgumentException if the formatted text is not a valid URI.
		URI uri = URI.create(String.format("%s://%s", uriProtocol, uriPath));
		if (virtualFile.isDirectory()) {
			// Directory URIs get a trailing slash before being wrapped as folder references, while
			// files keep the URI as built.
			return Optional.of(ResourceReference.forFolder(UriUtils.ensurePathHasTrailingSlash(uri)));
		}
		return Optional.of(ResourceReference.forFile(uri));
	}
}
