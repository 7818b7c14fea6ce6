package com.melnevo.index.backup;

import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Keeps track of file uploads/downloads during backup synchronization. Tracks the number of transferred, skipped and
 * still-to-be-processed bytes and files respectively, summarizing that as a human-readable string.
 */
public class FileTransferProgressMonitor {
	/** The total number of files to transfer. */
	private final int totalFiles;
	/** The total number of bytes to transfer. */
	private final long totalBytes;

	/** The number of files that were transferred so far. */
	private int transferredFiles;
	/** The number of files that were skipped so far. */
	private int skippedFiles;

	/** The total number of bytes transferred so far. */
	private long transferredBytes;
	/** The number of bytes that were processed so far. */
	private long processedBytes;
	/** The total number of bytes skipped so far. */
	private long skippedBytes;

	/**
	 * Counters start at zero; the totals are fixed here and never updated, so progress may pass
	 * them if files change size after the totals were computed.
	 */
	public FileTransferProgressMonitor(int totalFiles, long totalBytes) {
		this.totalFiles = totalFiles;
		this.totalBytes = totalBytes;
	}

	/**
	 * Counts toward both transferred and processed bytes, so processedBytes always equals
	 * transferredBytes plus skippedBytes.
	 */
	public void reportFileTransferred(long fileSize) {
		transferredFiles++;
		transferredBytes += fileSize;
		processedBytes += fileSize;
	}

	public void reportFileSkipped(long fileSize) {
		skippedFiles++;
		processedBytes += fileSize;
		skippedBytes += fileSize;
	}

	/** Returns a human-readable description of the current progress. */
	public String getProgress() {
		// Shows processed against total, e.g. 3 of 10 files done gives "[3/10]" followed by the
		// processed and total sizes.
		return String.format("[%d/%d] [%s/%s]",
				processedFiles(), totalFiles,
				ByteUnit.formatHumanReadable(processedBytes), ByteUnit.formatHumanReadable(totalBytes));
	}

	/** Returns a human-readable description of the currently tracked information. */
	public String getSummary() {
		String summary = String.format("%d files (%s) transferred",
				transferredFiles, ByteUnit.formatHumanReadable(transferredBytes));
		// The skipped part is left out when nothing was skipped, so a full transfer reads only "N
		// files (size) transferred".
		if (skippedFiles > 0) {
			summary += String.format(", %d skipped (%s) (unchanged)", skippedFiles,
					ByteUnit.formatHumanReadable(skippedBytes));
		}
		return summary;
	}

	private int processedFiles() {
		return transferredFiles + skippedFiles;
	}

}
