package org.solmerio.lib.commons.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for SAX handlers that never access the network or file system to resolve external entities such as
 * DTDs: every external entity resolves to empty content.
 */
public abstract class OfflineSaxHandlerBase extends DefaultHandler {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return emptyEntity(publicId, systemId);
	}

	/** Returns an empty input source for any external entity. */
	/* package */ static InputSource emptyEntity(String publicId, String systemId) {
		InputSource source = new InputSource(new StringReader(""));
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}
}
