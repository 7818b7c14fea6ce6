package org.solmerio.engine.index.iec;

import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.ITokenElementInfoExtractor;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Turns Bachmann XML exports of Structured Text into IEC 61131-3 elements holding the Structured Text (see
 * {@link IEC61131ContentUtils} for how the export is read). An export is recognized by the vendor's name near its
 * beginning.
 */
public class StructuredTextElementInfoExtractorBachmann implements ITokenElementInfoExtractor {

	/** The vendor marker. */
	private static final Pattern VENDOR_MARKER = Pattern.compile("(?i)Bachmann");

	@Override
	public boolean canExtractFromSourceFile(ELanguage language, byte[] content, String path) {
		return IEC61131ContentUtils.isVendorXmlExport(language, content, VENDOR_MARKER);
	}

	@Override
	public BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String path)
			throws SolmeRioException {
		return IEC61131ContentUtils.extractStructuredText(path, content);
	}
}
