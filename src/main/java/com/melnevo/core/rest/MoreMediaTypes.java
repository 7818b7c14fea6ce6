/*
 * Supplies media types that JAX-RS's MediaType lacks, plus a fixed map from file extensions to
 * media types. Most types come as a String constant, which is a compile-time constant usable in
 * annotations, and as a MediaType parsed from it. CSS, PDF and SVG have only the MediaType form.
 * Static fields initialize in declaration order, so EXTENSIONS must stay below the constants it
 * uses. Map.ofEntries builds an immutable map and throws at class initialization on a duplicate
 * key, so adding an extension that is already listed breaks class loading. Keys are lower case
 * without the dot, so callers must normalize: "PNG" or ".png" gets null, while "png" gets
 * IMAGE_PNG_TYPE.
 */
package com.melnevo.core.rest;

import jakarta.ws.rs.core.MediaType;

import java.util.Map;

/** Media types that {@link MediaType} lacks, and the media types of file extensions. */
public final class MoreMediaTypes {

	/** CSV. */
	public static final String TEXT_CSV = "text/csv";

	/** CSV. */
	public static final MediaType TEXT_CSV_TYPE = MediaType.valueOf(TEXT_CSV);

	/** Markdown. */
	public static final String TEXT_MARKDOWN = "text/markdown";

	/** Markdown. */
	public static final MediaType TEXT_MARKDOWN_TYPE = MediaType.valueOf(TEXT_MARKDOWN);

	/** JavaScript. */
	public static final String TEXT_JAVASCRIPT = "text/javascript";

	/** JavaScript. */
	public static final MediaType TEXT_JAVASCRIPT_TYPE = MediaType.valueOf(TEXT_JAVASCRIPT);

	/** CSS. */
	public static final MediaType TEXT_CSS_TYPE = MediaType.valueOf("text/css");

	/** YAML. */
	public static final String APPLICATION_YAML = "application/yaml";

	/** YAML. */
	public static final MediaType APPLICATION_YAML_TYPE = MediaType.valueOf(APPLICATION_YAML);

	/** ZIP archives. */
	public static final String APPLICATION_ZIP = "application/zip";

	/** ZIP archives. */
	public static final MediaType APPLICATION_ZIP_TYPE = MediaType.valueOf(APPLICATION_ZIP);

	/** ZIP archives (same as {@link #APPLICATION_ZIP_TYPE}). */
	public static final MediaType ZIP_TYPE = APPLICATION_ZIP_TYPE;

	/** PDF. */
	public static final MediaType APPLICATION_PDF_TYPE = MediaType.valueOf("application/pdf");

	/** PNG images. */
	public static final String IMAGE_PNG = "image/png";

	/** PNG images. */
	public static final MediaType IMAGE_PNG_TYPE = MediaType.valueOf(IMAGE_PNG);

	/** SVG images. */
	public static final MediaType IMAGE_SVG_TYPE = MediaType.valueOf("image/svg+xml");

	/** The media types by file extension (lower case, without dot). */
	public static final Map<String, MediaType> EXTENSIONS = Map.ofEntries(
			Map.entry("html", MediaType.TEXT_HTML_TYPE), Map.entry("htm", MediaType.TEXT_HTML_TYPE),
			Map.entry("txt", MediaType.TEXT_PLAIN_TYPE), Map.entry("css", TEXT_CSS_TYPE),
			Map.entry("js", TEXT_JAVASCRIPT_TYPE), Map.entry("mjs", TEXT_JAVASCRIPT_TYPE),
			Map.entry("json", MediaType.APPLICATION_JSON_TYPE), Map.entry("map", MediaType.APPLICATION_JSON_TYPE),
			Map.entry("xml", MediaType.APPLICATION_XML_TYPE), Map.entry("csv", TEXT_CSV_TYPE),
			Map.entry("md", TEXT_MARKDOWN_TYPE), Map.entry("yaml", APPLICATION_YAML_TYPE),
			Map.entry("yml", APPLICATION_YAML_TYPE), Map.entry("zip", APPLICATION_ZIP_TYPE),
			Map.entry("pdf", APPLICATION_PDF_TYPE), Map.entry("png", IMAGE_PNG_TYPE),
			Map.entry("svg", IMAGE_SVG_TYPE), Map.entry("jpg", MediaType.valueOf("image/jpeg")),
			Map.entry("jpeg", MediaType.valueOf("image/jpeg")), Map.entry("gif", MediaType.valueOf("image/gif")),
			Map.entry("ico", MediaType.valueOf("image/x-icon")), Map.entry("webp", MediaType.valueOf("image/webp")),
			Map.entry("woff", MediaType.valueOf("font/woff")), Map.entry("woff2", MediaType.valueOf("font/woff2")),
			Map.entry("ttf", MediaType.valueOf("font/ttf")), Map.entry("otf", MediaType.valueOf("font/otf")),
			Map.entry("wasm", MediaType.valueOf("application/wasm")));

	/**
	 * The private constructor blocks instantiation, so the class is used only through its static
	 * fields.
	 */
	private MoreMediaTypes() {
		// constants only
	}
}
