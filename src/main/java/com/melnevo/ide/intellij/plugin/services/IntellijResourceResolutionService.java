/*
 * Gives a file's current text and byte size, preferring a document the IDE already holds in memory
 * over the copy on disk.
 */
package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Reads files as the IDE sees them: the text of an open document, including unsaved edits, else the file on disk. */
public class IntellijResourceResolutionService implements IResourceResolutionService {

	private static final Logger LOGGER = LogManager.getLogger(IntellijResourceResolutionService.class);

	@Override
	public Optional<String> readContents(ResourceReference resource) {
		if (!resource.hasPath()) {
			return Optional.empty();
		}
		Path path = Paths.get(resource.toUri());
		VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path.toString());
		// Only an already cached document is used; none is loaded here, and a file the IDE's file
		// system does not know goes straight to disk.
		Document document = file == null ? null : FileDocumentManager.getInstance().getCachedDocument(file);
		if (document != null) {
			return Optional.of(document.getText());
		}
		try {
			return Optional.of(Files.readString(path, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Unreadable files are logged at debug level and reported as empty, so callers get no
			// exception.
			LOGGER.debug("Cannot read {}", path, e);
			return Optional.empty();
		}
	}

	@Override
	public long determineSize(ResourceReference resource) {
		// Counts the UTF-8 bytes of the text readContents returns, so unsaved edits count and "é"
		// adds two bytes; a resource without a path, or one that can't be read, gives 0.
		return readContents(resource).map(content -> content.getBytes(StandardCharsets.UTF_8).length).orElse(0);
	}
}
