package com.melnevo.index.findings;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Writes the content of elements to a temporary directory (keeping their uniform paths as relative paths), so that
 * external analysis tools can read them.
 */
public class FileToDiskWriter {

	private final TempFileFactory tempFileFactory;

	private CanonicalFile tempDirectory;

	/** Constructor. */
	public FileToDiskWriter(TempFileFactory tempFileFactory) {
		this.tempFileFactory = tempFileFactory;
	}

	/** Returns the directory the files are written to, creating it on first use. */
	public CanonicalFile getTempDirectory() throws IOException {
		if (tempDirectory == null) {
			CanonicalFile directory = tempFileFactory.getTempFile("files", "");
			Files.createDirectories(directory.toPath());
			tempDirectory = directory;
		}
		return tempDirectory;
	}

	/** Writes the (unfiltered) text of the given elements to disk and returns the written files. */
	public List<CanonicalFile> writeFiles(Collection<? extends BasicTokenElementInfo> elements) throws IOException {
		List<CanonicalFile> files = new ArrayList<>(elements.size());
		for (BasicTokenElementInfo element : elements) {
			CanonicalFile file = new CanonicalFile(getTempDirectory(), element.getUniformPath());
			Files.createDirectories(file.toPath().getParent());
			FileSystemUtils.writeFileUTF8(file, element.getText());
			files.add(file);
		}
		return files;
	}

}
