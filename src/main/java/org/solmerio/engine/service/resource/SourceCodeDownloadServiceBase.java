package org.solmerio.engine.service.resource;

import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.service.framework.util.ResponseUtils;

import jakarta.ws.rs.NotAcceptableException;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Base class for services returning source code */
public abstract class SourceCodeDownloadServiceBase extends ApiBase {

	/** The current request's context. */
	@Context
	private ContainerRequestContext requestContext;

	/**
	 * Returns the contents of the given file.
	 * <p>
	 * The requested content type of the file is derived from the accept header.
	 *
	 * @throws StorageException Thrown if there is a problem accessing data.
	 */
	protected Optional<Response> doGetCode(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// Architecture paths have their prefix removed so the file is looked up under its plain
		// uniform path.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = UniformPathCompatibilityUtil
					.convert(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath.toString()));
		}
		Optional<Entity<?>> entity = getEntity(uniformPath, historyOption);
		if (entity.isEmpty()) {
			return Optional.empty();
		}

		// The download file name is the last segment of the resolved path, so after the
		// architecture prefix is removed it is the plain file name.
		String downloadedFileName = uniformPath.getLastSegment();
		MediaType contentType = entity.get().getMediaType();
		return Optional
				.of(ResponseUtils.getFileDownloadResponse(entity.get().getEntity(), contentType, downloadedFileName));
	}

	/** Returns a HTTP entity containing a representation of the file at the given path */
	private Optional<Entity<?>> getEntity(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// Binary content is checked first; the token index is only asked when there is no binary
		// content at the path.
		byte[] binaryElement = getBinaryElement(uniformPath, historyOption);
		if (binaryElement != null) {
			byte[] entity = processBinaryElement(binaryElement);
			// Binary content can only be offered as an octet stream, so an Accept header asking
			// just for text/plain ends in 406.
			List<MediaType> possibleMediaTypes = List.of(MediaType.APPLICATION_OCTET_STREAM_TYPE);
			return Optional.of(
					Entity.entity(entity, getMatchingMediaTypeOrFailWithNotAcceptable(uniformPath, possibleMediaTypes)));
		}
		TokenElementInfo tokenElement = getTokenElement(uniformPath, historyOption);
		if (tokenElement != null) {
			String responseText = processTokenElement(tokenElement);
			// Text content may be sent as plain text or as an octet stream, whichever best matches
			// the Accept header.
			List<MediaType> possibleMediaTypes = List.of(MediaType.TEXT_PLAIN_TYPE,
					MediaType.APPLICATION_OCTET_STREAM_TYPE);
			return Optional.of(Entity.entity(responseText,
					getMatchingMediaTypeOrFailWithNotAcceptable(uniformPath, possibleMediaTypes)));
		}
		return Optional.empty();
	}

	/**
	 * Determine a matching media type from the accept header, given the list of
	 * responses this service can offer.
	 *
	 * @throws NotAcceptableException If there is no matching media type.
	 */
	private MediaType getMatchingMediaTypeOrFailWithNotAcceptable(UniformPath uniformPath,
			List<MediaType> possibleMediaTypes) {
		Iterable<MediaType> acceptableTypes = requestContext.getAcceptableMediaTypes();
		// If no offered media type fits the Accept header, a NotAcceptableException naming the
		// path and the allowed types is thrown.
		return ResponseUtils.getBestMatchingType(acceptableTypes, possibleMediaTypes).orElseThrow(
				() -> mediaTypeNotAcceptableException(uniformPath, possibleMediaTypes));
	}

	/**
	 * Create an exception that this service can only provide files with certain
	 * media types.
	 */
	private static NotAcceptableException mediaTypeNotAcceptableException(UniformPath uniformPath,
			List<MediaType> possibleMediaTypes) {
		return new NotAcceptableException(
				String.format("File \"%s\" can only be provided with media types: %s", uniformPath, possibleMediaTypes));
	}

	/**
	 * This returns null when the binary index holds nothing for the path, and getEntity depends on
	 * that to fall through to token content.
	 */
	private byte[] getBinaryElement(UniformPath uniformPath, HistoryAccessOption historyOption) throws StorageException {
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyOption);
		return binaryElementIndex.getContent(uniformPath.toString());
	}

	private TokenElementInfo getTokenElement(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		TokenElementIndex tokenElementIndex = ResourceServiceUtils.openContentIndex(uniformPath.toString(), historyOption,
				getProjectStorageSystem());
		return tokenElementIndex.getTokenElement(uniformPath);
	}

	/**
	 * Called for {@link TokenElementInfo}s for custom processing of their
	 * {@link TokenElementInfo#getText()}.
	 */
	protected abstract String processTokenElement(TokenElementInfo tokenElement);

	/**
	 * Called for byte[]-files for custom processing.
	 */
	protected abstract byte[] processBinaryElement(byte[] binaryElement);
}
