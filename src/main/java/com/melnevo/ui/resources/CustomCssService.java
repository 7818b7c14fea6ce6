package com.melnevo.ui.resources;

import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Serves a custom CSS file, if a config file called "custom.css" can be located for the Melnevo installation.
 */
@Hidden
@Path("custom.css")
public class CustomCssService {

	public static final String CUSTOM_CSS_FILE = "custom.css";

	/** Returns the contents of the custom CSS file, or fails with "not found" if there is none. */
	@GET
	@RequiresNoLogin
	@Produces("text/css")
	@Cache(maxAge = 60 * 60 * 24 * 365)
	public byte[] getCustomCss() throws IOException {
		// A missing file surfaces as HTTP 404 rather than an empty stylesheet.
		File cssFile = getCustomCssFile().orElseThrow(NotFoundException::new);
		return FileSystemUtils.readFileBinary(cssFile);
	}

	private static Optional<File> getCustomCssFile() {
		return MelnevoInstallationUtils.locateConfigFile(CustomCssService.CUSTOM_CSS_FILE);
	}

	/**
	 * Returns the URL to the custom CSS file, with a checksum-based query parameter for cache busting, or
	 * <code>null</code> if there is no custom CSS file.
	 */
	public static String getCustomCssUrl() throws IOException {
		// The file is located again on every call, so adding or removing it takes effect without a
		// restart.
		Optional<File> cssFile = getCustomCssFile();
		if (cssFile.isEmpty()) {
			return null;
		}

		// Compute the Adler checksum of the CSS file to get cache busting.
		byte[] bytes = FileSystemUtils.readFileBinary(cssFile.get());

		Checksum checksum = new Adler32();
		// Adler32 is fast but weak, which is enough to detect edits for cache busting.
		checksum.update(bytes, 0, bytes.length);

		// The hex checksum changes whenever the file content changes, so browsers fetch a new URL
		// instead of reusing the year-long cached copy; e.g. checksum 0x1A2B3C4D gives
		// "custom.css?1a2b3c4d".
		return "custom.css" + "?" + Long.toHexString(checksum.getValue());
	}
}
