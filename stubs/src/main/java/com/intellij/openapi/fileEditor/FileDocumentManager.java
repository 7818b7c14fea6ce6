// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: keeps the documents of loaded files and saves their changes (UTF-8). */
public class FileDocumentManager {

	private static final FileDocumentManager INSTANCE = new FileDocumentManager();

	private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();

	/** Returns the document manager. */
	public static FileDocumentManager getInstance() {
		return INSTANCE;
	}

	/** Returns the document of the file, loading it on first request. */
	public Document getDocument(VirtualFile file) {
		return documents.computeIfAbsent(file, key -> {
			try {
				return new Document(Files.readString(key.toNioPath(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	/** Returns the document of the file if it is loaded, else null. */
	public Document getCachedDocument(VirtualFile file) {
		return documents.get(file);
	}

	/** Returns the file of the document, or null. */
	public VirtualFile getFile(Document document) {
		return documents.entrySet().stream().filter(entry -> entry.getValue() == document).map(Map.Entry::getKey)
				.findFirst().orElse(null);
	}

	/** Writes the changes of all documents to their files. */
	public void saveAllDocuments() {
		documents.forEach((file, document) -> {
			if (document.isModified()) {
				try {
					Files.writeString(file.toNioPath(), document.getText(), StandardCharsets.UTF_8);
					document.setSaved();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		});
	}
}
