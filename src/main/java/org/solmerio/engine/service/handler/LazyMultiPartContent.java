package org.solmerio.engine.service.handler;

import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.function.SupplierWithException;

/** The content of one part of a multi-part request, which is read only when it is first asked for. */
public class LazyMultiPartContent {

	/** Opens the stream of the content. */
	private final SupplierWithException<InputStream, IOException> contentStream;

	/** The content, once read. */
	private byte[] content;

	/** Constructor. */
	public LazyMultiPartContent(SupplierWithException<InputStream, IOException> contentStream) {
		this.contentStream = contentStream;
	}

	/** Returns the content, reading it on the first call. */
	public synchronized byte[] asByteArray() throws InternalServiceException {
		if (content == null) {
			try (InputStream stream = contentStream.get()) {
				content = stream.readAllBytes();
			} catch (IOException e) {
				throw new InternalServiceException("Could not read the uploaded data: " + e.getMessage(), e);
			}
		}
		return content;
	}
}
