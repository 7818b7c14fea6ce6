package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An {@link IArchiveIndexAccess} used when no archive index is available. It registers and removes nothing and knows no
 * archives.
 */
final class NoOpArchiveIndexAccess implements IArchiveIndexAccess {
	/**
	 * Uploads are not recorded, so later lookups through this access find nothing.
	 */
	@Override
	public void registerUploadedArchive(String uploadedPath) {
	}

	@Override
	public List<String> getKnownArchivesForSessionTarget(ExternalAnalysisSessionInfo session) {
		// Knows no archives, so deleting through this access never removes any files.
		return Collections.emptyList();
	}

	@Override
	public void removeArchives(Collection<String> revisions, Collection<String> archivesToRemove) {
	}
}
