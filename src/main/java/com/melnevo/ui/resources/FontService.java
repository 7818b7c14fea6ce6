package com.melnevo.ui.resources;

import com.melnevo.ui.EMelnevoPerspective;

import java.util.HashMap;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Resource provider for Melnevo fonts.
 */
@Path("fonts/{fontName}")
@ServiceType(EServiceType.WEB_UI)
public class FontService {

	/** The path prefix of the fonts. */
	private static final String FONT_BASE_PATH = "fonts/";

	/** the main fonts Melnevo uses */
	private static final Map<String, EMimeType> MAIN_FONTS = collectMainFonts();

	/**
	 * Returns the font specified in the path parameter.
	 */
	@GET
	@Produces("application/x-font")
	@RequiresNoLogin
	@Cache(maxAge = 31536000)
	public byte[] getFont(@PathParam("fontName") String fontName) {
		// Unknown font names fail with NotFoundException, which the JAX-RS runtime answers with
		// 404.
		return getResource(fontName).getAsByteArray();
	}

	/** Gets the font resource with the given file name from /META-INF/fonts. */
	private static Resource getResource(String libraryFileName) {
		// Fonts are looked up relative to EMelnevoPerspective, so they must ship in the same
		// bundle as that class.
		return Resource.asOptional(EMelnevoPerspective.class, "/META-INF/fonts/" + libraryFileName).orElseThrow(NotFoundException::new);
	}

	/**
	 * Provides a map of the main fonts that the css uses by default, from their path to their mimetype.
	 */
	public static Map<String, EMimeType> getMainFonts() {
		// The map is unmodifiable and built once when the class loads; keys look like
		// "fonts/icons.woff2".
		return MAIN_FONTS;
	}

	/** Collects all Melnevo fonts in a map with their MimeType. */
	private static Map<String, EMimeType> collectMainFonts() {
		Map<String, EMimeType> fontsWithTypes = new HashMap<>();
		// Each font yields two entries, woff and woff2, so three fonts give six map entries.
		addFont(fontsWithTypes, "opensans-regular-webfont");
		addFont(fontsWithTypes, "opensans-semibold-webfont");
		addFont(fontsWithTypes, "icons");
		return CollectionUtils.asUnmodifiable(fontsWithTypes);
	}

	/** Adds the font in multiple formats to the given lookup table. */
	private static void addFont(Map<String, EMimeType> fontsWithTypes, String fontNameWithoutExtension) {
		// Keys carry the "fonts/" prefix, unlike the bare file name taken by getFont.
		fontsWithTypes.put(FONT_BASE_PATH + fontNameWithoutExtension + ".woff", EMimeType.FONT_WOFF);
		fontsWithTypes.put(FONT_BASE_PATH + fontNameWithoutExtension + ".woff2", EMimeType.FONT_WOFF_2);
	}
}
