// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

/** Stand-in: opens pages in the system's browser; where there is none, the page is logged. */
public class BrowserUtil {

	private static final Logger LOGGER = Logger.getLogger(BrowserUtil.class.getName());

	/** Opens the URL. */
	public static void browse(String url) {
		browse(URI.create(url));
	}

	/** Opens the URI. */
	public static void browse(URI uri) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(uri);
				return;
			} catch (IOException e) {
				LOGGER.warning("Cannot open " + uri + ": " + e.getMessage());
			}
		}
		LOGGER.info("Open in browser: " + uri);
	}
}
