/*
 * Base for artifact store clients, tied to one repository-info type, whose subclasses query items,
 * upload and delete files, list branches, test the connection and walk the entries of one archive
 * at a revision. The shared static helper picks a decoder from the file extension, unwraps bzip2
 * or gzip around tar, and passes each non-directory entry to a consumer. The consumer gets the
 * open archive stream together with the entry, so it must read that entry's bytes before the loop
 * moves to the next entry. Every branch closes the caller's content stream, including the one that
 * rejects an unknown extension.
 */
package com.melnevo.index.repository.artifact_store;

import static org.solmerio.lib.commons.string.StringUtils.endsWithOneOf;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.jetbrains.annotations.VisibleForTesting;

public abstract class SimpleArtifactStoreClientBase<T extends ArtifactStoreRepositoryInfoBase> {

    protected static final Duration TIMEOUT = Duration.ofMinutes(10);

    /**
     * Subclasses locate the archive by revision and path and deliver its entries to the consumer,
     * typically through forEachEntryInArchiveStream.
     */
    public abstract void forEachEntryInArchive(String revision, String path, BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer) throws RepositoryException, StorageException, ProjectConfigurationException;

    /**
     * Iterate through all the entries in the given archive including subdirectories.
     */
    @VisibleForTesting
    public static void forEachEntryInArchiveStream(
            String path,
            InputStream contentStream,
            BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer
    ) throws IOException, StorageException {
        // Matching is case-insensitive: "Build.TGZ" becomes "build.tgz", which takes the gzip
        // branch and is then read as tar.
        String lowerCasePath = path.toLowerCase();
        if (lowerCasePath.endsWith(".zip")) {
            forEachEntryInZipStream(contentStream, consumer);
        } else if (lowerCasePath.endsWith(".tar")) {
            forEachEntryInTarStream(contentStream, consumer);
        } else if (endsWithOneOf(lowerCasePath, ".tar.bz2", ".tbz2")) {
            // Closing the decompressor also closes contentStream, so the caller's stream is
            // released once the tar walk ends or fails.
            try (InputStream uncompressedStream = new BZip2CompressorInputStream(contentStream)) {
                forEachEntryInTarStream(uncompressedStream, consumer);
            }
        } else if (endsWithOneOf(lowerCasePath, ".tar.gz", ".tgz")) {
            try (InputStream uncompressedStream = new GzipCompressorInputStream(contentStream)) {
                forEachEntryInTarStream(uncompressedStream, consumer);
            }
        } else {
            // The stream is closed here because no archive wrapper exists to close it in this
            // branch.
            contentStream.close();
            throw new IOException("Unknown/unsupported archive file extension in archive " + path);
        }
    }

    private static void forEachEntryInZipStream(
            InputStream contentStream,
            BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer
    ) throws IOException, StorageException {
        try (ZipArchiveInputStream zis = new ZipArchiveInputStream(contentStream)) {
            // getNextZipEntry returns null after the last entry, which ends the loop; directory
            // entries are skipped and never reach the consumer.
            ZipArchiveEntry zipEntry = zis.getNextZipEntry();
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    // zis is positioned at this entry's data, so reads by the consumer return only
                    // this entry's content.
                    consumer.accept(zis, zipEntry);
                }
                zipEntry = zis.getNextZipEntry();
            }
        }
    }

    private static void forEachEntryInTarStream(
            InputStream uncompressedStream,
            BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer
    ) throws IOException, StorageException {
        try (TarArchiveInputStream tarStream = new TarArchiveInputStream(uncompressedStream)) {
            // Same pattern as the zip walk: null ends the loop, directories are skipped, and the
            // consumer reads the current entry from tarStream.
            TarArchiveEntry tarEntry = tarStream.getNextTarEntry();
            while (tarEntry != null) {
                if (!tarEntry.isDirectory()) {
                    consumer.accept(tarStream, tarEntry);
                }
                tarEntry = tarStream.getNextTarEntry();
            }
        }
    }

    /**
     * The startTimeFilter duration is the time window that subclasses use to select items; it may
     * raise a reschedule request instead of a result.
     */
    public abstract ItemQueryResultData findItems(T repositoryInfo, Duration startTimeFilter) throws RepositoryException, ProjectConfigurationException, RescheduleRequestedException;

    public abstract void putFile(String path, IOutgoingExternalStorageFile content) throws RepositoryException;

    public abstract void deleteFiles(String relativePath, Collection<String> fileNames) throws RepositoryException;

    public abstract Set<String> fetchBranches(T info) throws RepositoryException, ProjectConfigurationException;

    public abstract void testConnection(String baseUrl, String project) throws RepositoryException, ProjectConfigurationException;
}
