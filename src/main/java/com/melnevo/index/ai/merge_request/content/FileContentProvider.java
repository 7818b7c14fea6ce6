package com.melnevo.index.ai.merge_request.content;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Provides the text contents of a single file identified by its uniform path. Paths are resolved at the source head commit.
 * <p>
 * Unlike the other providers, this one is invoked with a path parameter and therefore does not extend
 * {@link ReviewContentProviderBase}.
 */
public class FileContentProvider {

	/**
	 * Returns the text content of the file at the given uniform path, read from the Melnevo token index.
	 *
	 * @throws ReviewContentException
	 * 			if the path is blank or does not point to an analyzed file (e.g. a binary file, a non-analyzed file, or a
	 * 			path that does not exist)
	 */
	public String provide(String path, ReviewDataContext context) throws ReviewContentException {
		// A null path fails here with a NullPointerException rather than a ReviewContentException.
		if (path.isBlank()) {
			throw new ReviewContentException("File path must be specified.");
		}
		return getFileContent(context, path);
	}

	private static String getFileContent(ReviewDataContext context, String path) throws ReviewContentException {
		try {
			CommitDescriptor sourceHead = context.getSourceHeadCommit();
			// The named "content" index is read at the source head commit, so files are seen as
			// they are after the merge request's changes.
			TokenElementIndex contentIndex = context.getProjectStorageSystem()
					.openProjectIndex(TokenElementIndex.class, "content",
							HistoryAccessOption.readCommit(sourceHead));
			TokenElementInfo tokenElement = contentIndex.getTokenElement(path);
			// A null element covers missing, binary and non-analyzed paths alike; the message
			// lists all three causes because they cannot be told apart here.
			if (tokenElement == null) {
				throw new ReviewContentException("File not found at path '%s'. The file may not exist, may be binary, or may not be analyzed by Melnevo.".formatted(path));
			}
			return tokenElement.getText();
		} catch (StorageException e) {
			// Storage errors are wrapped with the path so callers handle a single exception type.
			throw new ReviewContentException("Failed to load file content for path: " + path, e);
		}
	}
}
