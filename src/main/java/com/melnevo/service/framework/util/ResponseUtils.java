package com.melnevo.service.framework.util;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.framework.versioning.VersionedMediaTypeUtils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for JAX-RS operations.
 */
public final class ResponseUtils {

    /**
     * Returns a {@link Response} that handles versioned file downloads.
     *
     * @param payload  Payload data.
     * @param version  File version.
     * @param fileName Name for the file.
     * @param <T>      Payload type.
     * @param <VERSION>version identifier type
     * @return A {@link Response} that handles versioned file downloads.
     */
    public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<?>> Response toFileDownload(T payload,
                                                                                                  VERSION version, String fileName) {
        try {
            // The JSON is converted to bytes here so the download is written as raw bytes, not
            // through a text writer.
            return getFileDownloadResponse(
                    StringUtils.stringToBytes(MelnevoVersionContainer.toJson(payload, version)),
                    MediaType.APPLICATION_JSON_TYPE, fileName);
        } catch (JsonSerializationException e) {
            throw new InternalServerErrorException(e);
        }
    }

    /**
     * Returns a {@link Response} that handles file downloads.
     *
     * @param payload     Payload data. Must be directly usable by the Jax-RS framework.
     * @param contentType the MIME type for the downloaded data stream.
     * @param fileName    Name for the file.
     * @return A {@link Response} that handles file downloads.
     */
    public static Response getFileDownloadResponse(Object payload, MediaType contentType, String fileName) {
        // A size of -1 means no Content-Length or Content-Encoding headers are added.
        return ResponseUtils.getFileDownloadResponse(payload, contentType, fileName, -1);
    }

    /**
     * Returns a {@link Response} that handles file downloads.
     *
     * @param payload     Payload data. Must be directly usable by the Jax-RS framework.
     * @param contentType the MIME type for the downloaded data stream.
     * @param fileName    Name for the file.
     * @param fileSize    The optional size header
     * @return A {@link Response} that handles file downloads.
     */
    public static Response getFileDownloadResponse(Object payload, MediaType contentType, String fileName,
                                                   long fileSize) {
        StringBuilder downloadFileName = new StringBuilder();
        // Name and extension are sanitized separately so the dot between them is kept; a name
        // without an extension gets no trailing dot.
        String filenameWithoutExtension = FileSystemUtils.getFilenameWithoutExtension(fileName);
        downloadFileName.append(FileSystemUtils.toSafeFilename(filenameWithoutExtension));
        String extension = FileSystemUtils.getFileExtension(fileName);
        if (extension != null) {
            downloadFileName.append('.').append(FileSystemUtils.toSafeFilename(extension));
        }
        ResponseBuilder response = Response.ok(payload, contentType)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename = \"" + downloadFileName + "\"");
        if (fileSize >= 0) {
            // Content-Length is set only for a size of 0 or more. Identity encoding marks the body
            // as uncompressed, so the length matches the bytes sent.
            response.header(HttpHeaders.CONTENT_ENCODING, "identity");
            response.header(HttpHeaders.CONTENT_LENGTH, fileSize);
        }
        return response.build();
    }

    /**
     * Computes a proper Response for a given fileName and its content.
     */
    public static Response getResponseForAsset(String fileName, byte[] content) {
        String extension = FileSystemUtils.getFileExtension(fileName);
        // Unknown or missing extensions fall back to application/octet-stream instead of failing.
        MediaType mediaType = MoreMediaTypes.EXTENSIONS.getOrDefault(extension, MediaType.APPLICATION_OCTET_STREAM_TYPE);
        return Response.ok(content, mediaType).build();
    }

    /**
     * Returns the first candidate that is compatible with one of the acceptable types, checked in the order of the
     * acceptable types. Versioned acceptable media types are converted to non-versioned ones before matching.
     */
    public static Optional<MediaType> getBestMatchingType(Iterable<MediaType> acceptableTypes, Iterable<MediaType> candidates) {
        CCSMAssert.isNotNull(acceptableTypes, () -> "Expected \"acceptableTypes\" to be not null");
        CCSMAssert.isNotNull(candidates, () -> "Expected \"candidates\" to be not null");
        // The client's preference order wins over candidate order: with acceptable [json, xml] and
        // candidates [xml, json], json is returned.
        for (MediaType acceptableMediaType : acceptableTypes) {
            for (MediaType candidate : candidates) {
                // Only the acceptable type has its version removed before the compatibility check;
                // candidates are compared as they are.
                if (VersionedMediaTypeUtils.convertToNonVersionedMediaType(acceptableMediaType).isCompatible(candidate)) {
                    return Optional.of(candidate);
                }
            }
        }
        // Returned when no acceptable type matches any candidate, including when either list is
        // empty.
        return Optional.empty();
    }

    private ResponseUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }

}
