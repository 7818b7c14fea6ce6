package com.melnevo.index.backup;

/**
 * Information about a file in the backup archive.
 * 
 * @param relativePath
 *            relative path of the file.
 * @param size
 *            length in bytes.
 */
public record BackupFileInfo(String relativePath, long size) {

}
